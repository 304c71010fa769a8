package unnamed;

/** The backend's answer to a device-ticket request. */
public final class DeviceTicket {
    public final String controlUrl;
    public final String ticket;

    public DeviceTicket(String controlUrl, String ticket) {
        this.controlUrl = controlUrl;
        this.ticket = ticket;
    }
}
