// Stand-in for the host platform's class: the developer portal's settings and file helpers. The
// settings are system properties: kd.devportal.develop (a development environment, true unless
// set to false) and kd.devportal.vcs (the version control the portal manages with: git unless
// set to svn).
package kd.bos.devportal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSONObject;

public class DevportalUtil {
    private DevportalUtil() {
    }

    public static boolean isDevelopEnv() {
        return !"false".equals(System.getProperty("kd.devportal.develop"));
    }

    public static boolean isGitManageType() {
        return !"svn".equals(System.getProperty("kd.devportal.vcs"));
    }

    /** The path, refused when a segment of it climbs up (".."). */
    public static String checkFilePath(String path) {
        for (Path segment : Paths.get(path)) {
            if ("..".equals(segment.toString())) {
                throw new IllegalArgumentException("Not a file path of the portal: " + path);
            }
        }
        return path;
    }

    /**
     * Unzips the zip into a folder beside it named as the zip without its extension; that folder,
     * or, when the zip cannot be read, null with the message under "error" of the result.
     */
    public static String unZipSingleFile(String zipFileName, JSONObject result) {
        Path folder = Paths.get(checkFilePath(zipFileName.replaceAll("\\.zip$", "")));
        try (InputStream in = Files.newInputStream(Paths.get(zipFileName)); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path file = folder.resolve(checkFilePath(entry.getName()));
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    Files.createDirectories(file.getParent());
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            result.put("error", "解压失败：" + e.getMessage());
            return null;
        }
        return folder.toString();
    }
}
