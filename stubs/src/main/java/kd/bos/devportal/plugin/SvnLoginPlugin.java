// Stand-in for the host platform's plugin of the developer portal's SVN check-in form
// (bos_devportal_svn_login, shown with the rule type, the rule ids and their app): on OK it checks
// the rules in as the user typed (username, password, url) through the rule file util of the type,
// from a fresh working copy, and shows the result.
package kd.bos.devportal.plugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.EventObject;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devportal.plugin.botp.BOTPFileUtil;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SvnLoginPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        JSONObject svnMsg = new JSONObject();
        svnMsg.put("username", getModel().getValue("username"));
        svnMsg.put("password", getModel().getValue("password"));
        svnMsg.put("url", getModel().getValue("url"));
        try {
            svnMsg.put("localpath", Files.createTempDirectory("kd-svn-checkout").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String type = (String) getView().getFormShowParameter().getCustomParam("type");
        JSONArray ruleIds = JSONArray.parseArray((String) getView().getFormShowParameter().getCustomParam("ruleids"));
        JSONObject result = new BOTPFileUtil(type).chickInRule(svnMsg, ruleIds,
                (String) getView().getFormShowParameter().getCustomParam("bizappid"));
        if (result.get("error") != null) {
            getView().showErrorNotification(result.getString("error"));
            return;
        }
        getView().showSuccessNotification(result.getString("success"));
        getView().close();
    }
}
