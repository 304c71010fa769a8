// Stand-in for the Capgo updater's bundle manager: where downloaded bundles live and how their files
// are listed and copied.
package unnamed;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class UpdateManager {
    public final Activity activity;
    public final UpdaterLogger logger;

    public UpdateManager(Activity activity, UpdaterLogger logger) {
        this.activity = activity;
        this.logger = logger;
    }

    public File getBundleDirectory(String bundleId) {
        return new File(activity.getFilesDir(), "versions/" + bundleId);
    }

    // Adds every regular file under dir, depth first.
    public void collectFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
