// Stand-in for the host platform's class: runs the developer portal's git operations. It reaches no
// server: a repository is a local folder (under the system property kd.devportal.repository, the
// temp folder's kd-devportal unless set: git/<repository>), whose local/ is the user's clone (the
// rule files under <root path>/metadata, and the log .gitlog: a line per commit: the user, the
// message, the files) and remote/ the remote repository. handler shows the operation's form
// (bos_devportal_git_operate), whose OK runs it: commit, push, revert or pull.
package kd.bos.devportal.business.git;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.plugin.botp.BOTPFileUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.dao.MetadataDao;

public class GitOperateHandler {
    /** Shows the form of the operation, which calls the plugin back with its result when it closes. */
    public void handler(GitContext context, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_git_operate");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("gitcontext", SerializationUtils.toJsonString(context));
        String callBack = "commit".equals(context.operateKey) ? "gitCommitNewCallBack" : "push".equals(context.operateKey)
                ? "gitPushNewCallBack" : "revert".equals(context.operateKey) ? "gitRestoreCallBack" : "gitPullUpdateMetaCallBack";
        parameter.setCloseCallBack(new CloseCallBack(plugin, callBack));
        plugin.getView().showForm(parameter);
    }

    /** The folder of the user's clone (local) or of the remote repository (remote). */
    public static Path folder(String repository, String side) {
        String root = System.getProperty("kd.devportal.repository", Paths.get(System.getProperty("java.io.tmpdir"), "kd-devportal").toString());
        return Paths.get(root, "git", repository, side);
    }

    /**
     * Writes the rule files of the context's rules into the clone and logs the commit; "nochange"
     * when every file is there as it is, else "success" (the files in the context).
     */
    public static String commit(GitContext context, String message) {
        Path local = folder(context.repository, "local");
        Path metadata = local.resolve(context.rootPath).resolve("metadata");
        try {
            for (String ruleId : context.ruleIds) {
                List<DeployFile> files = BOTPFileUtil.getRuleFile(context.type, ruleId);
                for (DeployFile file : files == null ? new ArrayList<DeployFile>() : files) {
                    Path path = metadata.resolve(file.getFileName());
                    byte[] content = file.getFileContent().getBytes(StandardCharsets.UTF_8);
                    if (!Files.exists(path) || !Arrays.equals(Files.readAllBytes(path), content)) {
                        Files.createDirectories(metadata);
                        Files.write(path, content);
                        context.files.add(local.relativize(path).toString().replace('\\', '/'));
                    }
                }
            }
            if (context.files.isEmpty()) {
                return "nochange";
            }
            Files.write(local.resolve(".gitlog"), (context.userName + " " + message + ": " + String.join(",", context.files) + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "success";
    }

    /** Copies the files of the from side that differ to the to side; their names. */
    public static List<String> copy(String repository, String from, String to) {
        Path source = folder(repository, from);
        Path target = folder(repository, to);
        List<String> copied = new ArrayList<>();
        if (!Files.exists(source)) {
            return copied;
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (!Files.exists(copy) || !Arrays.equals(Files.readAllBytes(copy), Files.readAllBytes(file))) {
                    Files.createDirectories(copy.getParent());
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    copied.add(source.relativize(file).toString().replace('\\', '/'));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return copied;
    }

    /** Writes the context's rules back into the metadata as the clone has them; "success". */
    public static String revert(GitContext context) {
        List<String> files = new ArrayList<>();
        Path metadata = folder(context.repository, "local").resolve(context.rootPath).resolve("metadata");
        for (String ruleId : context.ruleIds) {
            String name = ruleId + "." + context.type.substring(context.type.indexOf('_') + 1);
            if (Files.exists(metadata.resolve(name))) {
                files.add(context.rootPath + "/metadata/" + name);
            }
        }
        deploy(context.repository, files);
        return "success";
    }

    /** Deploys the rule files of the clone named (metadata files; others are left). */
    public static void deploy(String repository, List<String> files) {
        Path local = folder(repository, "local");
        try {
            for (String file : files) {
                if (file.contains("/metadata/")) {
                    MetadataDao.deployMetadata(new String(Files.readAllBytes(local.resolve(file)), StandardCharsets.UTF_8), null, null);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
