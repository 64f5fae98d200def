// Stand-in for the host platform's plugin of the developer portal's git operation form
// (bos_devportal_git_operate, shown by GitOperateHandler with the operation's gitcontext): on OK it
// runs the operation and gives back its result as the list's callbacks read it: a commit (with the
// message the user typed, and commitandpush: push after it) {type, result, gitContext}; a push
// {result}; a revert "success"; a pull the context with the files pulled.
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GitOperatePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        GitContext context = SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("gitcontext"), GitContext.class);
        Object returnData;
        if ("commit".equals(context.operateKey)) {
            boolean andPush = Boolean.TRUE.equals(getModel().getValue("commitandpush"));
            String result = GitOperateHandler.commit(context, (String) getModel().getValue("message"));
            Map<String, String> commit = new HashMap<>();
            commit.put("type", andPush ? "commitandpush" : "commit");
            commit.put("result", andPush && "nochange".equals(result) ? "nochange_commitandpush" : result);
            commit.put("gitContext", SerializationUtils.toJsonString(context));
            returnData = commit;
        } else if ("push".equals(context.operateKey)) {
            GitOperateHandler.copy(context.repository, "local", "remote");
            Map<String, String> push = new HashMap<>();
            push.put("result", "success");
            returnData = push;
        } else if ("revert".equals(context.operateKey)) {
            returnData = GitOperateHandler.revert(context);
        } else {
            context.files.addAll(GitOperateHandler.copy(context.repository, "remote", "local"));
            returnData = SerializationUtils.toJsonString(context);
        }
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
