// Stand-in for the host platform's class: the developer portal's git operations on the rules a
// list selected: a confirm box, the login (bos_devportal_git_login, unless the session is logged
// in), then the operation (GitOperateHandler). The logins are kept by session id, in memory.
package kd.bos.devportal.business.hosting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GitOperationUtil {
    private static final Map<String, GitContext> LOGINS = new ConcurrentHashMap<>();

    private GitOperationUtil() {
    }

    /** Keeps the operation in the page cache (gitinfo) and asks the user to confirm it (gitOperateCallBack). */
    public static void gitConfirmOperate(String bizAppId, String type, String operateKey, String sessionId, AbstractFormPlugin plugin) {
        JSONObject info = new JSONObject();
        info.put("gitoperateid", bizAppId);
        info.put("gitoperatetype", type);
        info.put("gitoperatekey", operateKey);
        info.put("gitoperatesessionid", sessionId);
        plugin.getPageCache().put("gitinfo", info.toJSONString());
        plugin.getView().showConfirm(String.format("确定对所选规则执行 git %s 吗？", operateKey), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("gitOperateCallBack", plugin));
    }

    /** Runs the operation with the session's login, or shows the login form first (gitlogincallback). */
    public static void beforeGitOperate(String operateKey, String bizAppId, String type, String sessionId, AbstractFormPlugin plugin) {
        GitContext login = LOGINS.get(sessionId);
        if (login != null) {
            gitOperate(bizAppId, login.gitUrl, login.repository, login.branch, login.rootPath, null, login.userName, null,
                    operateKey, bizAppId, type, plugin);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_git_login");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("gitmsg", sessionId);
        parameter.setCustomParam("gitoperatekey", operateKey);
        parameter.setCustomParam("gitoperateid", bizAppId);
        parameter.setCustomParam("gitoperatetype", type);
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam("giturl", System.getProperty("kd.devportal.giturl", "http://localhost/git"));
        parameter.setCustomParam("gitrepository", bizAppId);
        parameter.setCustomParam("gitbranch", "master");
        parameter.setCustomParam("gitrootpath", bizAppId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "gitlogincallback"));
        plugin.getView().showForm(parameter);
    }

    /** The login form's user logged the session in. */
    public static void login(String sessionId, GitContext login) {
        LOGINS.put(sessionId, login);
    }

    /** Runs the operation on the rules the list cached (ruleIds) as the user, in the repository given. */
    public static void gitOperate(String bizAppId, String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
            String personalGitRepository, String userName, String passWord, String operateKey, String operateId,
            String operateType, AbstractFormPlugin plugin) {
        GitContext context = new GitContext();
        context.bizAppId = bizAppId;
        context.type = operateType;
        context.operateKey = operateKey;
        context.userName = userName;
        context.gitUrl = gitUrl;
        context.repository = personalGitRepository == null || personalGitRepository.isEmpty() ? gitRepository : personalGitRepository;
        context.branch = gitBranch;
        context.rootPath = gitRootpath;
        String ruleIds = plugin.getPageCache().get("ruleIds");
        if (ruleIds != null) {
            context.ruleIds.addAll(JSONArray.parseArray(ruleIds, String.class));
        }
        new GitOperateHandler().handler(context, plugin);
    }
}
