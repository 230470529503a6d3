package sdk.internal.core.videocache.file;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The cache file name of a URL: the MD5 hex of the URL plus the extension of its path, if any.
 */
public class FileNameGenerator {

    public String generate(String url) {
        // Query and fragment are cut so they never become the extension. The hash still covers the
        // full URL.
        String name = url.replaceFirst("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The dot plus at most four characters is kept: "clip.mp4" gives ".mp4", and "a.b/clip"
        // gives "".
        String extension = dot != -1 && name.length() - dot <= 5 ? name.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two hex digits per byte: the 16-byte digest gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
