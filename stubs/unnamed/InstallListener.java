// Stand-in for Play Core's install state listener.
package unnamed;

public interface InstallListener {
    void onStateUpdate(UpdateInstallState state);
}
