/*
 * Handles the toolbar of a list of business rules, by default conversion rules. It checks rules
 * in, exports them to a zip, imports zips, and runs git commit, push, revert and pull on the
 * selected rows. Each action starts from the primary keys of the selected rows. Git actions load
 * the rules' design metadata, require exactly one owning app, and pass the work to
 * GitOperationUtil. Results come back through closedCallBack and confirmCallBack, keyed by action
 * id. Between these round trips the page cache holds gitSessionId (from client local storage),
 * ruleIds, gitinfo and gitContext. Subclasses switch the rule family by overriding
 * getBotpTypeForGit and createFileUtil.
 */
package kd.bos.devportal.plugin.botp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.git.GitOperationUtils;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMeta;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;

public class BOTPListFilePlugin extends AbstractTreeListPlugin{
   
    private static final Log logger = LogFactory.getLog(BOTPListFilePlugin.class);
    /**
     * Toolbar keys: initialize shows btngit or btncheckin depending on the git-managed setting,
     * never both at once.
     */
    private static final String BTNCHECKIN = "btncheckin";
    private static final String BTNGIT = "btngit";
    private static final String BTNGIT_COMMIT = "commit";
    private static final String BTNGIT_PUSH = "push";
    private static final String BTNGIT_REVERT = "revert";
    private static final String BTNGIT_PULL = "pull";
    private static final String BTNEXPORT = "btnexport";
    private static final String BTNIMPORT = "btnimport";
    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-botp-formplugin";
    /**
     * Key of the client local-storage entry that holds the git session id. The client answers
     * under this same callback name, and the login dialog's JSON uses it as a field name too.
     */
    private static final String GITMSG = "gitmsg";
    private static final String COMMIT = "commit";
    private static final String SUCCESS = "success";
    /**
     * Callback ids that closedCallBack and confirmCallBack match to route a dialog result to its
     * handler. A dialog closed under any other id is ignored here.
     */
    private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";
    private static final String GIT_COMMIT_PUSH_CONFIRM_BACK = "gitCommitAndPushConfirmBack";
    private static final String GIT_PULL_UPDATE_META_CALLBACK = "gitPullUpdateMetaCallBack";
    private static final String GIT_PULL_CONFLICT_CALLBACK = "gitPullConflictCallBack";
    private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";
    private static final String GIT_RESTORE_CALL_BACK = "gitRestoreCallBack";
    
    @Override
    public void initialize() {
        super.initialize();
        boolean isDevelopEnv = DevportalUtil.isDevelopEnv();
        boolean isGitManageType = DevportalUtil.isGitManageType();
        
        // Inside a development environment exactly one of the git menu or the check-in button is
        // visible. Outside it both are hidden.
        getView().setVisible(isDevelopEnv && isGitManageType, BTNGIT);
        getView().setVisible(isDevelopEnv && !isGitManageType, BTNCHECKIN);
    }
  
    @Override
    public void afterBindData(EventObject e) {
        // Asks the client for its stored gitmsg value. The answer arrives later in clientCallBack,
        // so gitSessionId is not in the page cache until that round trip completes.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.getClientLocalStorage(GITMSG);
    }
    
    /**
     * Only the client's gitmsg answer is handled. The session id is stored only while the cache
     * holds no non-blank value, so the first real value stays for the life of the page. An empty
     * answer stores an empty string.
     */
    public void clientCallBack(ClientCallBackEvent e) {
      Map<String, Object> param = e.getParam();
        if(GITMSG.equals(e.getName())) {
            if(StringUtils.isNotBlank(param)) {
                // The key actonResult is read as it stands from the client's reply.
                String gitSessionId = (String)param.get("actonResult");
                if (StringUtils.isBlank(getPageCache().get("gitSessionId"))) {
                    getPageCache().put("gitSessionId", gitSessionId);
                }
            }else {
                if (StringUtils.isBlank(getPageCache().get("gitSessionId"))) {
                    getPageCache().put("gitSessionId", "");
                }
            }
        }
    }

    /**
     * Returns the primary keys of the selected rows in selection order, cast to String. Every
     * caller checks for null, which stands for an empty selection.
     */
    private String[] getSelectedRuleIds() {
        ListSelectedRowCollection rows = ((IListView)getView()).getSelectedRows();
        if (rows == null || rows.size() == 0) {
            return null;
        }
        String[] ruleIds = new String[rows.size()];
        for (int index = 0; index < rows.size(); index++) {
            String ruleId = (String)rows.get(index).getPrimaryKeyValue();
            ruleIds[index] = ruleId;
        }
        return ruleIds;
    }
    
    
    /**
     * Rule-family tag passed to gitOperate. Overriding it with botp_wb or botp_bur makes
     * gitOperate load write-back or balance rule metadata instead of conversion rules.
     */
    protected String getBotpTypeForGit()
    {
        return "botp_cr";
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String barItemKey = evt.getItemKey();
        // 签入
        if (barItemKey.equalsIgnoreCase(BTNCHECKIN)) {
            doCheckIn();
        }
        // 导出
        else if (barItemKey.equalsIgnoreCase(BTNEXPORT)) {
            doExport();
        }
        // 导入
        else if (barItemKey.equalsIgnoreCase(BTNIMPORT)) {
            showImportForm();           
        }
        // git提交
        else if (barItemKey.equalsIgnoreCase(COMMIT)) {
            gitOperate(getBotpTypeForGit(), COMMIT);
        }
        // git推送
        else if (barItemKey.equalsIgnoreCase(BTNGIT_PUSH)) {
            gitOperate(getBotpTypeForGit(), BTNGIT_PUSH);
        }
        // git回退
        else if (barItemKey.equalsIgnoreCase(BTNGIT_REVERT)) {
            gitOperate(getBotpTypeForGit(), BTNGIT_REVERT);
        }
        // git拉取
        else if (barItemKey.equalsIgnoreCase(BTNGIT_PULL)) {
            gitOperate(getBotpTypeForGit(), BTNGIT_PULL);
        }
    }
    
    /**
     * Validates the selection, loads its design metadata by rule type, and resolves the single app
     * that owns the rules. It then hands the app id, type, operation and session id to
     * GitOperationUtil.gitConfirmOperate, which can answer through the callbacks below.
     */
    private void gitOperate(String type, String operateKey) {
        String[] ruleIds = getSelectedRuleIds();
        if (ruleIds == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要签入的规则。", "BOTPListFilePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        // The type picks which metadata entity the ids are read as. Any other type is rejected
        // before anything is loaded.
        Object[] designMetas = null;
        if (type.equals("botp_cr")) {
            designMetas = BusinessDataReader.load(ruleIds, 
                    OrmUtils.getDataEntityType(DesignConvertRuleMeta.class));
        } else if (type.equals("botp_wb")) {
            designMetas = BusinessDataReader.load(ruleIds, 
                    OrmUtils.getDataEntityType(DesignWriteBackRuleMeta.class));
        } else if (type.equals("botp_bur")) {
            designMetas = BusinessDataReader.load(ruleIds, 
                    OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class));
        } else {
            getView().showTipNotification(ResManager.loadKDString("ruleType只能支持cr, wb, bur", "BOTPListFilePlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        JSONArray idsArray = new JSONArray();
        HashSet<String> bizAppIds = new HashSet<String>();
        // Collects every loaded rule id and the distinct non-blank app ids of those rules.
        for (Object designMeta : designMetas) {
            String ruleId = ((DesignMeta)designMeta).getId();
            String bizAppId = ((DesignMeta)designMeta).getBizappId();
            idsArray.add(ruleId);
            if (StringUtils.isNotBlank(bizAppId) && !bizAppIds.contains(bizAppId)) {
                bizAppIds.add(bizAppId);
            }
        }
        if (idsArray.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存规则。", "BOTPListFilePlugin_5", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        // Example: two rules both in app A give a set of size 1 and continue. Rules in apps A and
        // B give size 2 and are refused. Rules with blank app ids give size 0 and are refused
        // because no repository path can be found.
        if (bizAppIds.size() == 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不明确规则所属的应用，找不到需要提交的%s路径，无法提交。", "BOTPListFilePlugin_6", BOS_DEVPORTAL_PLUGIN, new Object[0]), "git"));
            return;
        }
        if (bizAppIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("一次不能提交属于多个应用的规则，请分开提交", "BOTPListFilePlugin_7", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }
        String id = bizAppIds.iterator().next();
        // The request's global session is the default, but a non-blank git session id cached from
        // client storage takes precedence.
        String sessionId = RequestContext.get().getGlobalSessionId();
        String gitSessionId = getPageCache().get("gitSessionId");
        if (StringUtils.isNotBlank(gitSessionId)) {
            sessionId = gitSessionId;
        }
        // Stores the selected ids as a JSON array string in the page cache before the hand-off, so
        // they survive the dialog round trips.
        getView().getPageCache().put("ruleIds", idsArray.toJSONString());
        GitOperationUtil.gitConfirmOperate(id, type, operateKey, sessionId, this);
    }
    
    /**
     * Runs after the user answers Yes to the git confirmation. It reads the operation parameters,
     * which must already sit in the page cache under gitinfo, removes that entry so it is consumed
     * once, then starts the operation.
     */
    private void handleGitOperateConfirmCallBack() {
        JSONObject gitInfo = JSONObject.parseObject(getPageCache().get("gitinfo"));
        String id = gitInfo.getString("gitoperateid");
        String type = gitInfo.getString("gitoperatetype");
        String operateKey = gitInfo.getString("gitoperatekey");
        String sessionId = gitInfo.getString("gitoperatesessionid");
        getPageCache().remove("gitinfo");
        GitOperationUtil.beforeGitOperate(operateKey, id, type, sessionId, this);
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer proceeds. No or closing the box leaves everything as it was, including
        // any cached gitContext.
        if("gitOperateCallBack".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            handleGitOperateConfirmCallBack();
        } else if (GIT_COMMIT_PUSH_CONFIRM_BACK.equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            handleGitCommitAndPushConfirmBack();
        }
    }
    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Export closes are ignored. Import return data goes to doImport even when null, since
        // doImport returns on blank input. The git branches run only when the dialog returned
        // data.
        if(!e.getActionId().equalsIgnoreCase(BTNEXPORT)) {
            if(e.getActionId().equalsIgnoreCase(BTNIMPORT)) {
                doImport((String)e.getReturnData());
            }else if("gitlogincallback".equals(e.getActionId()) && e.getReturnData() != null){
                handleGitLoginCallback(e);
            }else if("gitcommitcallback".equals(e.getActionId()) && e.getReturnData() != null) {
                handleGitCommitCallback(e);
            }else if(GIT_COMMIT_NEW_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
                handleGitCommitNewCallBack(e);
            }else if (GIT_PULL_UPDATE_META_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
                handleGitPullUpdateMetaCallBack(e);
            }else if (GIT_PULL_CONFLICT_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
                handleGitPullConflictCallBack(e);
            }else if (GIT_PUSH_NEW_CALLBACK.equals(e.getActionId()) && e.getReturnData() != null) {
                handleGitPushNewCallBack(e);
            }else if (GIT_RESTORE_CALL_BACK.equals(e.getActionId()) && e.getReturnData() != null) {
                handleGitRestoreCallBack(e);
            }
        }
    }
    
    /**
     * Second half of commit-and-push. It rebuilds the GitContext that handleGitCommitNewCallBack
     * cached, switches its operation to push and runs it through GitOperateHandler.
     */
    private void handleGitCommitAndPushConfirmBack() {
        String gitContext = getPageCache().get("gitContext");
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        context.setOperateKey(BTNGIT_PUSH);
        GitOperateHandler handler = new GitOperateHandler();
        handler.handler(context, this);
    }
    
    private void handleGitRestoreCallBack(ClosedCallBackEvent e) {
        String msg = (String)e.getReturnData();
        // Only success is reported. Any other return value closes silently.
        if (SUCCESS.equals(msg)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已将选择元数据从本地仓库还原至数据库。", "BOTPListFilePlugin_12", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
        return;
    }
    
    private void handleGitPushNewCallBack(ClosedCallBackEvent e) {
        // Reads a map whose result entry is success or error text. For example, a result of
        // rejected shows the push-failed message with rejected in place of %s.
        Map<String, String> res = (Map<String, String>)e.getReturnData();
        String result = res.get("result");
        if (SUCCESS.equals(result)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("推送成功。", "BOTPListFilePlugin_13", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("推送失败：%s", "BOTPListFilePlugin_14", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[] { result }));
        }
        return;
    }
    
    private void handleGitPullConflictCallBack(ClosedCallBackEvent e) {
        // Only success is reported, confirming the conflicting files were committed. Other values
        // show nothing.
        String res = (String)e.getReturnData();
        if (SUCCESS.equals(res)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已将冲突文件进行提交。", "BOTPListFilePlugin_15", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
        return;
    }
    
    private void handleGitPullUpdateMetaCallBack(ClosedCallBackEvent e) {
        // The pull dialog returns a serialized GitContext. It is rebuilt and passed to
        // GitOperationUtils.updateMetadata to write the pulled metadata back.
        String gitContext = (String)e.getReturnData();
        GitContext context = SerializationUtils.fromJsonString(gitContext, GitContext.class);
        GitOperationUtils.updateMetadata(context, this);
        return;
    }
    
    private void handleGitCommitNewCallBack(ClosedCallBackEvent e) {
        // The map carries type and result. Both no-change results show one tip, whatever the type.
        Map<String, String> res = (Map<String, String>)e.getReturnData();
        String gitType = res.get("type");
        String result = res.get("result");
        if (!"nochange".equals(result) && !"nochange_commitandpush".equals(result)) {
            // A plain commit only reports success or failure. Any other type means
            // commit-and-push.
            if (COMMIT.equals(gitType)) {
                if (SUCCESS.equals(result)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BOTPListFilePlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "BOTPListFilePlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[] { result }));
                }
            } else if (SUCCESS.equals(result)) {
                // On commit-and-push success the context is cached, and a Yes in the confirm box
                // leads through confirmCallBack to handleGitCommitAndPushConfirmBack.
                String context = res.get("gitContext");
                getPageCache().put("gitContext", context);
                String info = ResManager.loadKDString("提交成功，所有文件将推送至远程仓库，是否继续推送？", "BOTPListFilePlugin_16", BOS_DEVPORTAL_PLUGIN, new Object[0]);
                this.getView().showConfirm(info, MessageBoxOptions.YesNo, new kd.bos.form.ConfirmCallBackListener("gitCommitAndPushConfirmBack"));
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "BOTPListFilePlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[] { result }));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("内容没有变化，无需提交。", "BOTPListFilePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }
        return;
    }
    
    /**
     * The login dialog returns a JSON string holding the credentials, repository details and
     * pending operation, which are passed straight to GitOperationUtil.gitOperate.
     */
    private void handleGitLoginCallback(ClosedCallBackEvent event) {
        JSONObject sourceMsg = JSONObject.parseObject((String)event.getReturnData());
        String userName = sourceMsg.getString("username");
        String passWord = sourceMsg.getString("password");
        String sessionId = sourceMsg.getString(GITMSG);
        String gitUrl = sourceMsg.getString("giturl");
        String gitOperateKey = sourceMsg.getString("gitoperatekey");
        String gitOperateId = sourceMsg.getString("gitoperateid");
        String gitOperateType = sourceMsg.getString("gitoperatetype");
        String gitRepository = sourceMsg.getString("gitrepository");
        String gitBranch = sourceMsg.getString("gitbranch");
        String gitRootpath = sourceMsg.getString("gitrootpath");
        String bizAppId = sourceMsg.getString("bizappid");
        String personalGitRepository = sourceMsg.getString("personalgitrepository");
        GitOperationUtil.gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootpath, personalGitRepository, userName, passWord, gitOperateKey, gitOperateId, gitOperateType, this);
        Boolean isChecked = sourceMsg.getBoolean("ischecked");
        // When the remember option is checked, the client is told to save the session id.
        // afterBindData can then read it back on a later load.
        if(isChecked) {
            JSONObject saveGitMsg = new JSONObject();
            saveGitMsg.put("sessionid", sessionId);
            this.getView().getService(IClientViewProxy.class).addAction("SAVE_GIT_SESSIONID", saveGitMsg);
        }
        return;
    }
    
    private void handleGitCommitCallback(ClosedCallBackEvent event) {
        // Older commit callback: the return data is turned to a string and parsed as JSON. Success
        // and no-change use a message box, and failure uses an error notification.
        JSONObject returnResult = JSONObject.parseObject(event.getReturnData().toString());
        String result = returnResult.getString("result");
        if (!"nochange".equals(result) && !"nochange_commitandpush".equals(result)) {            
            if (SUCCESS.equals(result)) {
                this.getView().showMessage(ResManager.loadKDString("提交成功。", "BOTPListFilePlugin_9", BOS_DEVPORTAL_PLUGIN, new Object[0]));                
            }
            else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("提交失败：%s", "BOTPListFilePlugin_10", BOS_DEVPORTAL_PLUGIN, new Object[0]), new Object[] { result }));               
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("内容没有变化，无需提交。", "BOTPListFilePlugin_8", BOS_DEVPORTAL_PLUGIN, new Object[0]));           
        }
        return;
    }
    
    /**
     * Check-in needs a selection. The file util builds the check-in form and reports problems
     * through the buildResult out-parameter under the key error.
     */
    private void doCheckIn() {
        String[] ruleIds = getSelectedRuleIds();
        if (ruleIds == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要签入的规则。", "BOTPListFilePlugin_0", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }       
        BOTPFileUtil fileUtil = createFileUtil();
        JSONObject buildResult = new JSONObject();
        FormShowParameter showParameter = fileUtil.buildCheckInShowParameter(ruleIds, buildResult);
        Object errMessage = buildResult.get("error");
        // A non-blank error means no form is built, so the form is never shown.
        if (StringUtils.isNotBlank(errMessage)) {
            this.getView().showTipNotification((String)errMessage);
            return;
            }
        getView().showForm(showParameter);
        
    }
    
    /**
     * Factory for the file helper. Its tag cr pairs with botp_cr from getBotpTypeForGit, so a
     * subclass that changes one changes the rule family only for the actions that use it.
     */
    protected BOTPFileUtil createFileUtil() {
        return new BOTPFileUtil("cr");
    }
    
    private void doExport() {
        String[] ruleIds = getSelectedRuleIds();

        if (ruleIds == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要引出的规则。", "BOTPListFilePlugin_1", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            return;
        }

        // Builds a scratch folder under the user home, named by a new global long id, so parallel
        // exports write to separate directories.
        String property = DevportalUtil.checkFilePath(System.getProperty("user.home"));
        String tempPath = String.valueOf(DB.genGlobalLongId());
        String localPath = property + File.separator + "KINGDEEDOWNLOAD" + File.separator + tempPath;
        File file = new File(DevportalUtil.checkFilePath(localPath));
        if (!file.exists()) {
            file.mkdirs();
        }

        BOTPFileUtil fileUtil = createFileUtil();
        JSONObject exportResult = new JSONObject();
        // exportRule writes the zip into that folder and returns its path. Failures appear in
        // exportResult under error instead of as a thrown exception.
        String zipFileName = fileUtil.exportRule(localPath, ruleIds, exportResult);
        Object errMessage = exportResult.get("error");
        if (StringUtils.isNotBlank(errMessage)) {
            this.getView().showTipNotification((String)errMessage);
            return;
        }
        Path zipPath = Paths.get(DevportalUtil.checkFilePath(zipFileName));
        // Copies the zip into the temp-file cache under the first selected rule id plus .zip. The
        // browser then opens the returned download URL.
        try (InputStream in = new BufferedInputStream(Files.newInputStream(zipPath))) {
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ruleIds[0] + ".zip", in,
                    5000);
            urls = appendAppIdAndFormId(urls);
            getView().openUrl(urls);
        } catch (IOException e) {
            // An IOException here is only logged.
            logger.error(e.getMessage());
        }
        // Removes the scratch folder once the zip has been handed to the cache.
        AppUtils.deleteKd(file);
        getView().showSuccessNotification(ResManager.loadKDString("引出成功。", "BOTPListFilePlugin_11", BOS_DEVPORTAL_PLUGIN, new Object[0]),
                Integer.valueOf(5000));
    }
    
    /**
     * The import form closes with action id btnimport, which closedCallBack routes to doImport
     * with the form's returned file list.
     */
    private void showImportForm() {
        BOTPFileUtil fileUtil = createFileUtil();
        FormShowParameter showParameter = fileUtil.buildImportShowParameter();
        CloseCallBack closeCallBack = new CloseCallBack(this, BTNIMPORT);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }
    
    /**
     * Takes a semicolon-separated list of uploaded file URLs. Each is uploaded in turn, and all
     * write into the same importResult.
     */
    private void doImport(String importFile) {
        if (StringUtils.isBlank(importFile)) {
            return;
        }
        String[] fieldUrls = StringUtils.split(importFile, ";");
        BOTPFileUtil fileUtil = createFileUtil();
        JSONObject importResult = new JSONObject();
        for (String fileUrl : fieldUrls) {
            fileUtil.uploadRule(fileUrl, importResult);
        }
        // The base-data warning is shown on its own and does not stop the outcome checks below.
        Object checkBaseDataWarnMsg = importResult.get("checkBaseDataWarnMsg");
        if (StringUtils.isNotBlank(checkBaseDataWarnMsg)) {
            this.getView().showTipNotification(checkBaseDataWarnMsg.toString());
        }
        Object importDataWarnMsg = importResult.get("ImportDataWarnMsg");
        Object importDataDetailWarnMsg = importResult.get("ImportDataDetailWarnMsg");
        Object errMessage = importResult.get("ERROR");
        // Outcomes are checked in order. ERROR as a Throwable or non-blank text goes first, then
        // the general warning, then the tamper-control detail. Only when none is set does the
        // success branch show its text and refresh the list.
        if(errMessage instanceof Throwable) {
            logger.error("error:" + errMessage);
            this.getView().showErrMessage(((Throwable)errMessage).getMessage(), ResManager.loadKDString("引入失败", "BOTPListFilePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        } else if(StringUtils.isNotBlank(errMessage)) {
            logger.error("error:" + errMessage);
            this.getView().showErrMessage((String)errMessage, ResManager.loadKDString("引入失败", "BOTPListFilePlugin_3", BOS_DEVPORTAL_PLUGIN, new Object[0]));
        }else if (StringUtils.isNotBlank(importDataWarnMsg)) {        
            this.getView().showErrorNotification(importDataWarnMsg.toString());
        }else if (StringUtils.isNotBlank(importDataDetailWarnMsg)) {
            // 开启引入防篡改控制   %s引入失败，出厂规则存在引入防篡改控制，仅允许引入符合出厂规则管控策略的转换规则。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("%s引入失败，出厂规则存在引入防篡改控制，仅允许引入符合出厂规则管控策略的转换规则。", "BOTPFileUtil_7", "bos-botp-formplugin", new Object[] { importDataDetailWarnMsg }));
        } else {
            Object success = importResult.get("SUCCESS");
            if (StringUtils.isNotBlank(success)) {
                this.getView().showSuccessNotification((String)success);
            }
            ((IListView)this.getView()).refresh();
        }
    }
  
    /**
     * Appends appId and fId, taken from the list's show parameters, to the download URL. An empty
     * URL is returned unchanged.
     */
    private String appendAppIdAndFormId(String url) {
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        String splitStr = "&";
        // Uses & when the URL already has a query and ? otherwise. A URL ending in download?id=7
        // becomes download?id=7&appId=..., while one without a query gains ?appId=....
        if (!url.contains("?")) {
            splitStr = "?";
        }
        try {
            FormShowParameter fsp = getView().getFormShowParameter();
            // 获取appId
            String appId = fsp.getAppId();
            // 将billFormId附加到下载地址
            String fId = ((ListShowParameter) fsp).getBillFormId();
            return url + splitStr + String.format("appId=%s&fId=%s", appId, fId);
        } catch (Exception e) {
            logger.error("appendAppIdAndFormId error", e);
            return url;
        }
    }
}
