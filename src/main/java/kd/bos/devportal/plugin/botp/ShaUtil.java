package kd.bos.devportal.plugin.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The hash of an exported rule file: a salted SHA-256 of the file's name and content. It is
 * written beside the file, as metadata/&lt;file name without extension&gt;.shacode, so that it is
 * zipped with it; the import reads the hashes back from the zip and refuses a rule file whose hash
 * differs from its own.
 */
public class ShaUtil {
    private static final Log logger = LogFactory.getLog(ShaUtil.class);
    /**
     * Changing the salt makes every hash exported before it fail the import's check.
     */
    private static final String SALT = "kd.bos.botp.rulefile.v1";
    private static final String SUFFIX = ".shacode";
    private static final String SUBPATH_METADATA = "metadata";

    private ShaUtil() {
    }

    /** The hash of the file, as 64 hex digits. */
    public static String encryptSha256Salt(String content, String fileName) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SALT.getBytes(StandardCharsets.UTF_8));
            // The newline ends the name, so the same text split otherwise between name and content
            // hashes differently.
            digest.update((fileName + "\n").getBytes(StandardCharsets.UTF_8));
            // The 32 digest bytes give 64 lowercase hex digits.
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the hash of the file under exportPath/metadata; the path of the hash file, or "" when it could not be written. */
    public static String saveShaCodeFile(String exportPath, String code, String fileName) {
        // Keyed by base name: "a.xml" and "a.json" share one hash file, and the later write wins.
        Path file = Paths.get(exportPath, SUBPATH_METADATA, baseName(fileName) + SUFFIX);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, code.getBytes(StandardCharsets.UTF_8));
            return file.toString();
        } catch (IOException e) {
            logger.error(e.getMessage());
            // Failures are only logged; callers must treat "" as no hash written.
            return "";
        }
    }

    /**
     * Reads the hash files of the zip (up to limit bytes each) into the map, keyed by the name of
     * the file they hash without its extension; a zip that cannot be read leaves what was read.
     */
    public static void getCode(InputStream zipStream, int limit, Map<String, String> map) {
        try (ZipInputStream zip = new ZipInputStream(zipStream)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Only the last path segment counts, so a hash file in any folder is read and a
                // later entry of the same name overwrites an earlier one.
                String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
                if (!entry.isDirectory() && name.endsWith(SUFFIX)) {
                    // A hash file longer than limit is cut; trim drops a trailing newline.
                    map.put(baseName(name), new String(zip.readNBytes(limit), StandardCharsets.UTF_8).trim());
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
    }

    private static String baseName(String fileName) {
        // Cuts at the last dot: "r.v1.xml" gives "r.v1"; a name without a dot stays whole.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }
}
