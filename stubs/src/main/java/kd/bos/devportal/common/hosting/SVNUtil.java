// Stand-in for the host platform's class: the developer portal's SVN client. It reaches no server:
// the repository of an SVN url is a local folder (under the system property
// kd.devportal.repository, the temp folder's kd-devportal unless set: svn/<the url as a name>),
// which keeps the files committed to it, and its log (.svnlog: a line per revision: the revision,
// the user, the files).
package kd.bos.devportal.common.hosting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

public class SVNUtil {
    private static final String LOG = ".svnlog";

    private SVNUtil() {
    }

    /** The folder of the repository of an SVN url. */
    public static Path repository(String url) {
        String root = System.getProperty("kd.devportal.repository", Paths.get(System.getProperty("java.io.tmpdir"), "kd-devportal").toString());
        return Paths.get(root, "svn", String.valueOf(url).replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /**
     * Checks the repository of svnMsg's url out into its localpath, as its user; without a user the
     * result holds "error".
     */
    public static JSONObject checkOutFiles(JSONObject svnMsg) {
        if (svnMsg.getString("username") == null || svnMsg.getString("username").trim().isEmpty()) {
            svnMsg.put("error", "SVN 登录失败：请输入用户名。");
            return svnMsg;
        }
        Path repository = repository(svnMsg.getString("url"));
        Path local = Paths.get(svnMsg.getString("localpath"));
        try {
            Files.createDirectories(local);
            if (Files.exists(repository)) {
                try (Stream<Path> files = Files.walk(repository)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        Path copy = local.resolve(repository.relativize(file).toString());
                        Files.createDirectories(copy.getParent());
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return svnMsg;
    }

    /**
     * Commits the files (under svnMsg's localpath) to the repository at the same places: a new
     * revision of the log; the result holds "revision" and "success".
     */
    public static JSONObject commitToSVN(List<String> files, JSONObject svnMsg) {
        Path repository = repository(svnMsg.getString("url"));
        Path local = Paths.get(svnMsg.getString("localpath"));
        List<String> committed = new ArrayList<>();
        try {
            for (String file : files) {
                String name = local.relativize(Paths.get(file)).toString().replace('\\', '/');
                Path copy = repository.resolve(name);
                Files.createDirectories(copy.getParent());
                Files.copy(Paths.get(file), copy, StandardCopyOption.REPLACE_EXISTING);
                committed.add(name);
            }
            Path log = repository.resolve(LOG);
            long revision = Files.exists(log) ? Files.readAllLines(log).size() + 1 : 1;
            Files.write(log, (revision + " " + svnMsg.getString("username") + " " + String.join(",", committed) + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            svnMsg.put("revision", revision);
            svnMsg.put("success", String.format("已签入 %d 个文件，版本 %d。", committed.size(), revision));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return svnMsg;
    }
}
