/*
 * Lists bill conversion paths in a grid and opens the conversion rule designer for a chosen
 * source/target pair. The full path list is loaded once when the form's data is created. It is
 * kept both as JSON in the page cache and in an in-memory field. Clicking a tree node or searching
 * only rebuilds the grid from that list. The business-cloud/application tree builder is serialized
 * into the page cache when the tree is built, because tree filtering later reads it back to map
 * node ids to application ids. New, modify and delete arrive as successful toolbar operations and
 * continue through a modal callback, the rule form or a Yes/No confirmation.
 */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertPath;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * Acts as listener for the tree, the grid's row and hyperlink clicks and the search box; the
 * registrations are made in initialize.
 */
public class ConvertPathEdit extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener,
		SearchEnterListener, HyperLinkClickListener {

    private static Log log = LogFactory.getLog(ConvertPathEdit.class);

    private static final String KEY_TREEVIEW = "treeviewap";

    private static final String KEY_NEW = "new";
    private static final String KEY_MODIFY = "modify";
    private static final String KEY_DELETE = "delete";

    private static final String KEY_FSOURCE_ENTITY_NUMBER = "fsourceentitynumber";
    private static final String KEY_FSOURCE_ENTITY_NAME = "fsourceentityname";
    private static final String KEY_FTARGET_ENTITY_NUMBER = "ftargetentitynumber";
    private static final String KEY_FTARGET_ENTITY_NAME = "ftargetentityname";
    private static final String KEY_ENTRY_ENTITY = "entryentity";

    private static final String KEY_SEARCH_PATH = "searchpath";

    private static final String FORMID_NEW_CONVERT_PATH = "botp_newconvertpath";
    private static final String FORMID_CONVERT_RULE = "botp_convertrule";

    /**
     * Page-cache key for the JSON list of all ConvertPath objects written by putPathCache.
     */
    private static final String CACHEID_CONVERT_PATHS = "paths";
    /**
     * Page-cache key for the serialized BizAppTreeBuilder, written by buildTreeNodes and read by
     * doSearchByNodeId.
     */
    private static final String CACHEID_TREE_NODES = "nodes";
    /**
     * Page-cache key for the id of the last tree node whose paths were shown; treeNodeClick uses
     * it to skip repeat clicks.
     */
    private static final String CACHEID_CURR_NODE = "currnode";

    /**
     * Keys of the map returned by the new-path dialog; the source and target keys also name the
     * custom parameters passed to the rule form.
     */
    public final static String ParamKey_SourceBill = "SourceBill";
    public final static String ParamKey_TargetBill = "TargetBill";

    public final static String ParamKey_SourceBillName = "SourceBillName";
    public final static String ParamKey_TargetBillName = "TargetBillName";

    public final static String ParamKey_RuleId = "ruleId";

    /**
     * Resource project name passed to every ResManager.loadKDString call here.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-botp-formplugin";
    private static final String KEY_CONVERT_RULE_TAG = "convertrule_";

    /**
     * Null until putPathCache or getPathCache fills it; when null, getPathCache rebuilds the list
     * from the page cache JSON. Several methods declare a local named allPaths that hides this
     * field.
     */
    private List<ConvertPath> allPaths; // 所有转换路径


    @Override
    public void initialize() {
        // Registers the tree, toolbar, grid and search listeners so the click and search callbacks
        // below are delivered to this plugin.
        super.initialize();

        // 添加节点点击监听
        TreeView tView = this.getControl(KEY_TREEVIEW);
        tView.addTreeNodeClickListener(this);

        // 添加按钮点击监听，使该页面的按钮起作用
        this.addItemClickListeners(new String[] { "tbar_main" });

        // 添加行点击监听
        EntryGrid grid = (EntryGrid) this.getView().getControl(KEY_ENTRY_ENTITY);
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);

        // 添加搜索框监听
        Search search = this.getControl(KEY_SEARCH_PATH);
        search.addEnterListener(this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Only the path list is dropped on close; the tree builder and current-node entries stay
        // in the page cache.
        this.getPageCache().remove(CACHEID_CONVERT_PATHS);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loads every path through the service, caches it and fills the grid; a blank node id
        // makes doSearchByNodeId show everything.
        super.afterCreateNewData(e);

        // 获取所有的转换规则路径
        List<ConvertPath> paths = ConvertMetaServiceHelper.loadAllConvertPaths();
        // 缓存所有的转换路线
        this.putPathCache(paths);

        // 显示所有转换路线
        this.doSearchByNodeId(paths, "");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Tree building also caches the tree builder JSON, which tree-node filtering needs, so
        // this must run before any node click is handled.
        super.afterBindData(e);

        // 构建树节点
        TreeNode rootNode = buildTreeNodes();

        // 应用根节点到树
        TreeView tView = this.getControl(KEY_TREEVIEW);
        tView.addNode(rootNode);
        tView.focusNode(rootNode);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // A missing or failed operation result stops here, so none of the dialogs open.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess())
            return;

        String opKey = e.getOperateKey();;

        // New opens the modal dialog, modify opens the rule form for the current row, and delete
        // only asks for confirmation; the actual deletion happens in confirmCallBack.
        if(opKey.equalsIgnoreCase(KEY_NEW))
            doNew();
        else if(opKey.equalsIgnoreCase(KEY_MODIFY))
            doModify();
        else if(opKey.equalsIgnoreCase(KEY_DELETE))
            doBeforeDelete();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Only the dialog opened by doNew uses this action id, so its return data goes to
        // afterShowNewForm.
        if(actionId.equalsIgnoreCase(KEY_NEW)){
            afterShowNewForm(closedCallBackEvent);
        }

    }

    //Confirm对话框返回
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Deletes only when the callback id is the one set by doBeforeDelete and the user chose
        // Yes; No or closing the box does nothing.
        if(StringUtils.equalsIgnoreCase(KEY_DELETE, messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){

            doDelete();
        }
    }


    @Override
    public void treeNodeClick(TreeNodeEvent e) {

        // The current-node entry is absent at first, so the first click always filters; clicking
        // the node already shown is ignored.
        String newNodeId = (String) e.getNodeId();
        String currNodeId = this.getPageCache().get(CACHEID_CURR_NODE);
        if (newNodeId.equals(currNodeId)) {
            return;
        }

        List<ConvertPath> allPaths = this.getPathCache();

        // 根据节点ID搜索节点下的转换路线
        doSearchByNodeId(allPaths, newNodeId);

        // 缓存新节点
        this.getPageCache().put(CACHEID_CURR_NODE, newNodeId);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * Uses the numbers of the row that was double-clicked rather than the grid's current row.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {

        int rowIndex = evt.getRow();

        // 已经确定一个转换路线了，那么直接选取规则信息，以便进行设置
        String sourceBill = (String)(this.getModel().getValue(KEY_FSOURCE_ENTITY_NUMBER, rowIndex ));
        String targetBill = (String)(this.getModel().getValue(KEY_FTARGET_ENTITY_NUMBER, rowIndex ));

        showRuleForm(sourceBill, targetBill);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // The hyperlink opens the same rule form as a double-click, using the clicked row's index.
        int rowIndex = evt.getRowIndex();

        String sourceBill = (String)(this.getModel().getValue(KEY_FSOURCE_ENTITY_NUMBER, rowIndex ));
        String targetBill = (String)(this.getModel().getValue(KEY_FTARGET_ENTITY_NUMBER, rowIndex ));

        showRuleForm(sourceBill, targetBill);
    }

    /**
     * Looks up a form id by number; on failure, a trailing "_mob" is stripped and the check
     * repeats. For example, "abc_mob" with no form falls back to "abc". A name without the suffix
     * and with no form returns false.
     */
    private boolean isMetadataExist(String number) {

        // 检查编码对应的单据是否存在
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if (id != null)
            return true;

        if (number.endsWith("_mob")) {
            // 如 number为：WF_FormTask_mob， 则尝试判断： WF_FormTask
            number = number.substring(0, number.length() - 4);
            return isMetadataExist(number);
        }

        return false;

    }

    @Override
    public List<String> getSearchList(SearchEnterEvent e) {

        // Suggestions are given only for the path search box, and blank text gives null rather
        // than a list.
        Search search = (Search) e.getSource();

        if (StringUtils.equals(KEY_SEARCH_PATH, search.getKey())) {

            String searchText = e.getText();
            if (StringUtils.isNotBlank(searchText)) {
                return this.doSearchList(searchText);
            } else {
                return null;
            }
        }

        return null;
    }

    @Override
    public void search(SearchEnterEvent e) {

        // Blank text is passed on too, and doSearchByBill then shows every cached path.
        Search search = (Search) e.getSource();

        if (StringUtils.equals(KEY_SEARCH_PATH, search.getKey())) {

            String searchText = e.getText();

            this.doSearchByBill(searchText);
        }
    }

    /**
     * Opens the new-path dialog modally; the close callback id KEY_NEW routes its return data
     * through closedCallBack to afterShowNewForm.
     */
    private void doNew() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_NEW_CONVERT_PATH);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 设置回调
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_NEW);
        showParameter.setCloseCallBack(closeCallBack);

        getView().showForm(showParameter);
    }

    private void doModify() {

        // An empty grid has no current row, so nothing opens.
        int rowCount = this.getModel().getEntryRowCount(KEY_ENTRY_ENTITY);
        if (rowCount == 0)
            return;

        int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);

        String sourceBill = (String) this.getModel().getValue(KEY_FSOURCE_ENTITY_NUMBER, rowIndex);
        String targetBill = (String) this.getModel().getValue(KEY_FTARGET_ENTITY_NUMBER, rowIndex);

        showRuleForm(sourceBill, targetBill);
    }

    /**
     * Shows the confirmation only when the current row matches a cached path; the message fills in
     * the source and target display names.
     */
    private void doBeforeDelete() {

        ConvertPath myPath = getSelectPath();

        if (myPath != null) {

            String strDeleteConfirmTip =
                String.format(ResManager.loadKDString("您确认要删除[%1$s]->[%2$s]之间的转换规则吗？",
                    "ConvertPathEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]), myPath.getSourceEntityName(),
                    myPath.getTargetEntityName());

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_DELETE, this);
            getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
        }
    }

    /**
     * Looks up the selected path again at confirmation time, since the current row may have
     * changed while the box was open.
     */
    private void doDelete() {

        ConvertPath myPath = getSelectPath();
        if (myPath != null) {

            Map<String, Object> delResult = ConvertMetaServiceHelper.delete(myPath.getSourceEntityNumber(),
                myPath.getTargetEntityNumber());
            // A null result, or one without a "success" entry, ends the method silently with no
            // notification.
            if (delResult == null || !delResult.containsKey("success")) {
                return;
            }

            boolean success = (boolean)delResult.get("success");
            String message = (String) delResult.get("message");
            if (!success) {
                this.getView().showTipNotification(message);
            } else {
                // The order of steps is: write the log, remove the grid's current row, then drop
                // the path from the cached list and write that list back. This keeps the grid and
                // the cache in step.
                writeDeleteLog(myPath.getSourceEntityNumber(),myPath.getTargetEntityNumber());
                // 删除转换规则路线表
                int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
                this.getModel().deleteEntryRow(KEY_ENTRY_ENTITY, rowIndex);
                // 从缓存的路线集合中也删除该路线
                List<ConvertPath> allPaths = this.getPathCache();
                // myPath came from the same list returned by getPathCache, so remove finds that
                // very object.
                allPaths.remove(myPath);
                this.putPathCache(allPaths);

                this.getView().showSuccessNotification(message);
            }
        }
    }

    /**
     * Returns null for an empty grid or when no cached path matches; otherwise it returns the
     * first path whose source and target numbers match the current row, ignoring case.
     */
    private ConvertPath getSelectPath() {
        int rowCount = this.getModel().getEntryRowCount(KEY_ENTRY_ENTITY);
        if (rowCount == 0)
            return null;

        int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
        String sourceBill = (String) this.getModel().getValue(KEY_FSOURCE_ENTITY_NUMBER, rowIndex);
        String targetBill = (String) this.getModel().getValue(KEY_FTARGET_ENTITY_NUMBER, rowIndex);

        List<ConvertPath> allPaths = this.getPathCache();

        ConvertPath myPath = null;
        for (ConvertPath path : allPaths) {
            if (StringUtils.equalsIgnoreCase(sourceBill, path.getSourceEntityNumber()) && StringUtils
                .equalsIgnoreCase(targetBill, path.getTargetEntityNumber())) {
                myPath = path;
                break;
            }
        }
        return myPath;
    }

    /**
     * 根据名称或编码进行搜索
     */
    private List<String> doSearchList(String searchText) {
        Set<String> searchList = new HashSet<String>();

        if (StringUtils.isBlank(searchText)) {
            // 如果为空，则返回空列表
            return new ArrayList<>();
        }

        List<ConvertPath> allPaths = this.getPathCache();

        for (ConvertPath path : allPaths) {

            if (StringUtils.isNotBlank(path.getSourceEntityName())
                && path.getSourceEntityName().indexOf(searchText) == 0) {
                searchList.add(path.getSourceEntityName());
            } else if (StringUtils.isNotBlank(path.getSourceEntityNumber())
                && path.getSourceEntityNumber().indexOf(searchText) == 0) {
                searchList.add(path.getSourceEntityNumber());
            } else if (StringUtils.isNotBlank(path.getTargetEntityName())
                && path.getTargetEntityName().indexOf(searchText) == 0) {
                searchList.add(path.getTargetEntityName());
            } else if (StringUtils.isNotBlank(path.getTargetEntityNumber())
                && path.getTargetEntityNumber().indexOf(searchText) == 0) {
                searchList.add(path.getTargetEntityNumber());
            }

            // The limit is checked after each path, and a path adds at most one entry, so the list
            // never exceeds ten.
            if (searchList.size() >= 10) {
                break;
            }
        }

        return new ArrayList<>(searchList);

    }

    /**
     * Filters the cached paths by a case-sensitive substring match on any of the four name/number
     * fields; blank text keeps all paths. It then redraws the grid.
     */
    private void doSearchByBill(String searchText) {

        List<ConvertPath> allPaths = this.getPathCache();

        List<ConvertPath> myPaths = new ArrayList<ConvertPath>();

        if (StringUtils.isBlank(searchText)) {
            myPaths.addAll(allPaths);
        } else {
            for (ConvertPath path : allPaths) {
                if (checkPathSourceAndTarget(path, searchText)) {
                    myPaths.add(path);
                }
            }
        }

        // 显示
        this.refreshEntryGrid(myPaths);

    }

    /**
     * Each field is tested only when it is not blank, so a path with a null name is skipped for
     * that field instead of failing.
     */
    private boolean checkPathSourceAndTarget(ConvertPath path, String searchText) {
        // 匹配名称和编码
        return (StringUtils.isNotBlank(path.getSourceEntityNumber())
            && path.getSourceEntityNumber().indexOf(searchText) >= 0)
            || (StringUtils.isNotBlank(path.getSourceEntityName())
            && path.getSourceEntityName().indexOf(searchText) >= 0)
            || (StringUtils.isNotBlank(path.getTargetEntityNumber())
            && path.getTargetEntityNumber().indexOf(searchText) >= 0)
            || (StringUtils.isNotBlank(path.getTargetEntityName())
            && path.getTargetEntityName().indexOf(searchText) >= 0);

    }

    /**
     * Picks paths by tree node. A blank id or the root id "0" shows all paths. An id among the
     * root's direct children is treated as a cloud: its child application ids plus their extension
     * application ids are collected. Any other id is taken as an application id plus its
     * extensions. A path is kept when its source or target application id is in that set. For
     * example, a cloud with applications A and B, where A has extension A1, gives {A, A1, B}.
     */
    private void doSearchByNodeId(List<ConvertPath> allPaths, String nodedId) {

        List<ConvertPath> myPaths = new ArrayList<ConvertPath>();

        if (StringUtils.isBlank(nodedId)) {
            myPaths.addAll(allPaths);
        } else {

            // 获取缓存节点
            String rootNodeJson = this.getPageCache().get(CACHEID_TREE_NODES);
            // Relies on the JSON cached by buildTreeNodes, which keeps both the node tree and the
            // extension-id map.
            BizAppTreeBuilder bizAppTreeBuilder =
                SerializationUtils.fromJsonString(rootNodeJson, BizAppTreeBuilder.class);

            TreeNode rootNode = bizAppTreeBuilder.getRootNode();
            if (!rootNode.getId().equals(nodedId)) {

                TreeNode cloudNode = null;
                for(TreeNode node : rootNode.getChildren()) {
                    if(node.getId().equals(nodedId)) {
                        cloudNode = node;
                        break;
                    }
                }

                // 获取云下面的所有应用
                Set<String> bizAppIds = new HashSet<>();
                if (cloudNode != null) {
                    if(cloudNode.getChildren() != null) {
                        for (TreeNode bizAppNode : cloudNode.getChildren()) {
                            bizAppIds.add(bizAppNode.getId());
                            // 加上该应用的扩展应用ID
                            bizAppIds.addAll((Collection) bizAppTreeBuilder.getAppExtIds().get(bizAppNode.getId()));
                        }
                    }
                } else {
                    // 搜索的是应用
                    bizAppIds.add(nodedId);
                    // 加上该应用的扩展应用ID
                    bizAppIds.addAll((Collection) bizAppTreeBuilder.getAppExtIds().get(nodedId));
                }

                for (ConvertPath path : allPaths) {
                    if (bizAppIds.contains(path.getSourceBizAppId())
                        || bizAppIds.contains(path.getTargetBizAppId())) {
                        myPaths.add(path);
                    }
                }
            } else {
                myPaths.addAll(allPaths);
            }

        }

        // 显示
        this.refreshEntryGrid(myPaths);
    }

    /**
     * Replaces all grid rows with the given paths, numbering seq from 1 in list order. updateView
     * then sends the rebuilt entry to the client.
     */
    private void refreshEntryGrid(List<ConvertPath> paths) {

        int i = 1;

        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        rows.clear();

        // Rows are created from the entry's own EntryType so that the field keys set below exist
        // on each row.
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_ENTITY);

        for (ConvertPath path : paths) {
            DynamicObject row = new DynamicObject(entryType);
            row.set("seq", i);
            row.set(KEY_FSOURCE_ENTITY_NUMBER, path.getSourceEntityNumber());
            row.set(KEY_FSOURCE_ENTITY_NAME, path.getSourceEntityName());

            row.set(KEY_FTARGET_ENTITY_NUMBER, path.getTargetEntityNumber());
            row.set(KEY_FTARGET_ENTITY_NAME, path.getTargetEntityName());
            rows.add(row);

            i++;
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    private void afterShowNewForm(ClosedCallBackEvent closedCallBackEvent) {

        // Null return data, for example when the dialog was closed without confirming, ends here.
        Map<String, String> params = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (params == null)
            return;

        String sourceBill = params.get(ParamKey_SourceBill);
        String sourceBillName = params.get(ParamKey_SourceBillName);
        String targetBill = params.get(ParamKey_TargetBill);
        String targetBillName = params.get(ParamKey_TargetBillName);

        if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBill))
            return;

        List<ConvertPath> allPaths = this.getPathCache();

        // A pair that already exists, matched ignoring case, is not added again; its rule form is
        // still opened below.
        if (!existPath(allPaths, sourceBill, targetBill)) {

            // 不存在，则创建新的转换规则Path
            ConvertPath newPath = new ConvertPath();
            newPath.setSourceEntityNumber(sourceBill);
            newPath.setSourceEntityName(sourceBillName);
            newPath.setTargetEntityNumber(targetBill);
            newPath.setTargetEntityName(targetBillName);

            // Both application ids come from the form id of each bill number. The path's own
            // application id is set to the target's, so tree filtering can match the new path by
            // source or target.
            String targetFormId = MetadataDao.getIdByNumber(targetBill, MetaCategory.Form);
            String targetAppId = MetadataDao.getAppIdByFormId(targetFormId);
            newPath.setBizAppId(targetAppId);
            newPath.setTargetBizAppId(targetAppId);

            // 获取源单的appId
            String sourceFormId = MetadataDao.getIdByNumber(sourceBill, MetaCategory.Form);
            String sourceAppId = MetadataDao.getAppIdByFormId(sourceFormId);
            newPath.setSourceBizAppId(sourceAppId);

            // The cache is written back before the grid row is added, so delete and search see the
            // new path at once.
            allPaths.add(newPath);
            this.putPathCache(allPaths);

            // The new row is appended even if the current tree filter would hide it; the row index
            // is the last one after creation.
            this.getModel().createNewEntryRow(KEY_ENTRY_ENTITY);
            int rowIndex = this.getModel().getEntryRowCount(KEY_ENTRY_ENTITY) - 1;
            this.getModel().setValue(KEY_FSOURCE_ENTITY_NUMBER, sourceBill, rowIndex);
            this.getModel().setValue(KEY_FSOURCE_ENTITY_NAME, sourceBillName, rowIndex);
            this.getModel().setValue(KEY_FTARGET_ENTITY_NUMBER, targetBill, rowIndex);
            this.getModel().setValue(KEY_FTARGET_ENTITY_NAME, targetBillName, rowIndex);

        }

        // 显示单据转换规则页面
        showRuleForm(sourceBill, targetBill);
    }

    /**
     * Blank numbers return quietly. A number with no form metadata, even after the "_mob"
     * fallback, shows an error and stops before the rule form opens.
     */
    private void showRuleForm(String sourceBill, String targetBill) {

        if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBill))
            return;

        // 检查源单和目标单元数据存不存在
        if (!isMetadataExist(sourceBill)) {
            getView().showErrorNotification(
                String.format(ResManager.loadKDString("number为%s的元数据不存在。", "ConvertPathEdit_4", BOS_DESIGNER_PLUGIN, new Object[0]), sourceBill));
            return;
        }
        if (!isMetadataExist(targetBill)) {
            getView().showErrorNotification(
                String.format(ResManager.loadKDString("number为%s的元数据不存在。", "ConvertPathEdit_4", BOS_DESIGNER_PLUGIN, new Object[0]), targetBill));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_CONVERT_RULE);
        // Opens the rule designer in a new main tab with both bill numbers. It also passes this
        // form's application id under "checkRightAppId".
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam(ParamKey_SourceBill, sourceBill);
        showParameter.setCustomParam(ParamKey_TargetBill, targetBill);
        showParameter.getCustomParams().put("checkRightAppId", this.getView().getFormShowParameter().getAppId());
        getView().showForm(showParameter);
    }

    /**
     * Compares numbers ignoring case, the same way getSelectPath matches grid rows to paths.
     */
    private boolean existPath(List<ConvertPath> allPaths, String sourceBill, String targetBill) {
        for (ConvertPath path : allPaths) {
            if (StringUtils.equalsIgnoreCase(path.getSourceEntityNumber(), sourceBill)
                && StringUtils.equalsIgnoreCase(path.getTargetEntityNumber(), targetBill))
                return true;
        }
        return false;
    }

    /**
     * Builds the runtime application tree and fixes the root id to "0", which doSearchByNodeId
     * compares against to mean all paths. The whole builder is cached rather than the node alone,
     * because filtering also needs its extension application id map.
     */
    private TreeNode buildTreeNodes() {

        // 获取树节点
        BizAppTreeBuilder bizAppTreeBuilder = new BizAppTreeBuilder();
        bizAppTreeBuilder.setRuntime(true);
        TreeNode root = bizAppTreeBuilder.buildTree();
        root.setId("0"); // 根节点id使用0
        root.setText(ResManager.loadKDString("业务云", "ConvertPathEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        root.setParentid(""); // 空表示根节点

        root.setIsOpened(true);

        // 放入缓存
        String json = SerializationUtils.toJsonString(bizAppTreeBuilder);
        this.getPageCache().put(CACHEID_TREE_NODES, json);

        return root;
    }

    /**
     * Keeps the page-cache JSON and the allPaths field pointing at the same content; every change
     * to the list goes through here.
     */
    private void putPathCache(List<ConvertPath> paths) {
        String pathsJsonString = SerializationUtils.toJsonString(paths);
        this.getPageCache().put(CACHEID_CONVERT_PATHS, pathsJsonString);
        allPaths = paths;
    }

    /**
     * Returns the in-memory list when set; otherwise it parses the page-cache JSON. A blank entry
     * gives an empty list that is not written to the page cache.
     */
    private List<ConvertPath> getPathCache() {

        if (allPaths != null) {
            return allPaths;
        }

        String pathsJsonString = this.getPageCache().get(CACHEID_CONVERT_PATHS);

        if (StringUtils.isBlank(pathsJsonString)) {
            allPaths = new ArrayList<ConvertPath>();
        } else {
            allPaths = SerializationUtils.fromJsonStringToList(pathsJsonString, ConvertPath.class);
        }

        return allPaths;
    }

    /**
     * 写删除日志
     */
    private void writeDeleteLog(String srcEntityNumber,String targetEntityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        MainEntityType srcMainType = null;
        MainEntityType targetMainType = null;
        try {
            srcMainType = EntityMetadataCache.getDataEntityType(srcEntityNumber);
            targetMainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        } catch (Throwable exp) {
            log.error("读取元数据失败,err:"+exp.getMessage());
        }
        // 业务应用编码
        String appNumber = srcMainType == null ? "" : srcMainType.getBizAppNumber();
        String appId = " ";
        if(StringUtils.isNotEmpty(appNumber)) {
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
                if(null != appInfo) {
                    appId = appInfo.getId();
                }
            } catch(KDException e){
                log.error(e);
            }
        }
        logInfo.setBizAppID(appId);
        // 业务对象ID
        logInfo.setBizObjID("botp_crlist");
        // 组织ID
        logInfo.setOrgID(0L);
        long currentSystemTime = new TimeService().getCurrentSystemTime();
        logInfo.setOpTime(currentSystemTime);// 操作时间
        logInfo.setClientType(RequestContext.get().getClient());// 操作终端
        logInfo.setClientIP(RequestContext.get().getLoginIP());// 客户端IP
        logInfo.setOpName(ResManager.loadKDString("删除","ConvertPathEdit_2",BOS_DESIGNER_PLUGIN,new Object[0]));// 操作行为
        String msg = String.format(ResManager.loadKDString("删除转换路线：%1$s(%2$s) 到 %3$s(%4$s)","ConvertPathEdit_3",
                BOS_DESIGNER_PLUGIN,new Object[0]),
                srcMainType == null ? "" : srcMainType.getDisplayName().toString(),srcEntityNumber,
                targetMainType == null ? "" : targetMainType.getDisplayName().toString(),targetEntityNumber);
        logInfo.setOpDescription(msg);// 内容描述
        logService.addLog(logInfo);
    }

}
