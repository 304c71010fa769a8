// Stand-in for the Capgo updater's file hashing: the SHA-256 of a file's bytes in lower-case hex.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHasher {
    private FileHasher() {
    }

    // An unreadable file hashes to "".
    public static String hashFile(File file) {
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("SHA-256"))) {
            byte[] chunk = new byte[8192];
            while (in.read(chunk) != -1) {
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : ((DigestInputStream) in).getMessageDigest().digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
