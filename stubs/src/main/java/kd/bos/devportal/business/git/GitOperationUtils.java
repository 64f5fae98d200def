// Stand-in for the host platform's class: after a pull, writes the pulled rule files into the
// metadata (see GitOperateHandler).
package kd.bos.devportal.business.git;

import kd.bos.form.plugin.AbstractFormPlugin;

public class GitOperationUtils {
    private GitOperationUtils() {
    }

    public static void updateMetadata(GitContext context, AbstractFormPlugin plugin) {
        GitOperateHandler.deploy(context.repository, context.files);
        plugin.getView().showSuccessNotification(String.format("已拉取 %d 个文件并更新元数据。", context.files.size()));
    }
}
