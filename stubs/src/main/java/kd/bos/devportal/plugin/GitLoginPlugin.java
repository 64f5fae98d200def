// Stand-in for the host platform's plugin of the developer portal's git login form
// (bos_devportal_git_login): on OK it logs the session (its gitmsg) in as the user typed
// (username, password; ischecked: have the client keep the session), and gives back the login with
// the repository and operation it was shown with, as JSON.
package kd.bos.devportal.plugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GitLoginPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        String userName = (String) getModel().getValue("username");
        if (userName == null || userName.trim().isEmpty()) {
            getView().showTipNotification("请输入用户名。");
            return;
        }
        JSONObject login = new JSONObject(getView().getFormShowParameter().getCustomParams());
        login.put("username", userName);
        login.put("password", getModel().getValue("password"));
        login.put("ischecked", Boolean.TRUE.equals(getModel().getValue("ischecked")));
        GitContext session = new GitContext();
        session.userName = userName;
        session.gitUrl = login.getString("giturl");
        session.repository = login.getString("gitrepository");
        session.branch = login.getString("gitbranch");
        session.rootPath = login.getString("gitrootpath");
        GitOperationUtil.login(login.getString("gitmsg"), session);
        getView().returnDataToParent(login.toJSONString());
        getView().close();
    }
}
