// Stand-in for the Capgo updater's install listener: passes each install state to its plugin.
package unnamed;

import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

public final class UpdaterInstallListener implements InstallListener {
    public final CapacitorUpdaterPlugin plugin;

    public UpdaterInstallListener(CapacitorUpdaterPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onStateUpdate(UpdateInstallState state) {
        CapacitorUpdaterPlugin.I(plugin, state);
    }
}
