/*
 * Drives a conversion-rule designer form for one source bill and one target bill. When the form
 * opens, it loads that pair's rules from storage, creating a blank default rule if there are none.
 * It builds them into a RuleTreeNode tree kept through RuleCacheHelper, fills the tree view and
 * shows one rule. Every switch of rule or toolbar action first runs doModify, which writes the
 * form's values back into the current tree node. New, carry, copy, inherit, extend and delete
 * change only the cached tree; doSaveAll validates, persists, logs and rebuilds the tree from
 * storage. The three ExtControl domains get before/after hooks around toolbar and tree changes and
 * can veto clicks.
 */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.designer.botp.common.RuleFormConst;
import kd.bos.designer.botp.common.RuleFormHelper;
import kd.bos.designer.botp.extcontrol.domain.ExtControlCarryDomain;
import kd.bos.designer.botp.extcontrol.domain.ExtControlEditDomain;
import kd.bos.designer.botp.extcontrol.domain.ExtControlLockDomain;
import kd.bos.designer.botp.extcontrol.helper.CarryParamDataHelper;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LinkRecordType;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.plugin.ConvertRuleSetPlugInProxy;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.ConvertRuleTemplate;
import kd.bos.metadata.botp.ConvertRuleVer;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.common.RuleIsvHelper;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class ConvertRuleEdit extends AbstractFormPlugin implements TabSelectListener, TreeNodeClickListener, HyperLinkClickListener, RuleFormConst {

    /**
     * Logger used by writeLog and FunctionHelper to record metadata and lookup failures.
     */
    private static Log log = LogFactory.getLog(ConvertRuleEdit.class);
    /**
     * Per-instance copy of the rule tree root, read lazily from RuleCacheHelper; doModify,
     * doDelete, doSaveAll and others read RuleCacheHelper directly instead of this field.
     */
    private RuleTreeNode rootRuleNode;
    /**
     * Node of the rule currently shown; assigned explicitly by the create, copy, inherit, extend
     * and delete paths, otherwise resolved lazily from the "fid" model value by getCurrRuleNode.
     */
    private RuleTreeNode currRuleNode;
    /**
     * Deserialized metadata of the rule shown in the form; setRule and setFocusRule read it
     * through getCacheRuleMetadata, so callers assign it before calling them.
     */
    private ConvertRuleMetadata ruleMetadata;

    /**
     * The four helpers below are created on first use and share this form's view, this plugin and,
     * for three of them, extControlLockDomain.
     */
    private GetRuleHelper getRuleHelper;
    private SetRuleHelper setRuleHelper;
    private LockRuleHelper lockRuleHelper;
    private FieldEventHandler eventHandler;

    /**
     * Built once by getRuleSetPlugInProxy and reused afterwards.
     */
    private ConvertRuleSetPlugInProxy ruleSetPlugInProxy;
    /**
     * Stored versions of the rules in the modify list, loaded by doSaveAll just before they are
     * overwritten and keyed by rule id; writeMetadataLog uses them to write an initial history
     * entry.
     */
    private Map<String, ConvertRuleMetadata> beforeModifyRuleMap = new HashMap<>(16);

    /**
     * Supplies the source and target entity numbers that nearly every action here uses.
     */
    private RuleFormHelper ruleFormHelper = new RuleFormHelper(this);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-botp-formplugin";
    private static final String CONVERT_RULE_EDIT_58 = "ConvertRuleEdit_58";
    /**
     * Form id and custom-parameter keys used by openWriteBackList.
     */
    private static final String BOTP_WRITEBACKRULE = "botp_writebackrule";
    private static final String TARGETENTIRYNUMBER_ID = "targetentitynumber.id";
    private static final String SOURCEENTIRYNUMBER_ID = "sourceentitynumber.id";


    public RuleFormHelper getRuleFormHelper() {
        return ruleFormHelper;
    }

    /**
     * Reads the root from RuleCacheHelper on the first call and keeps it in the field for later
     * calls on this instance.
     */
    private RuleTreeNode getRootRuleNode() {
        if (this.rootRuleNode == null) {
            this.rootRuleNode = RuleCacheHelper.getRootRuleNode(this);
        }

        return this.rootRuleNode;
    }

    /**
     * Looks up the "fid" rule in the tree; returns null when "fid" is blank or not in the tree,
     * and a null result is not kept, so the next call searches again.
     */
    private RuleTreeNode getCurrRuleNode() {
        if (this.currRuleNode == null) {
            String ruleId = (String) getModel().getValue("fid");
            if (StringUtils.isNotBlank(ruleId )) {
                RuleTreeNode rootRuleNode = getRootRuleNode();
                this.currRuleNode = rootRuleNode.searchRule(ruleId);
            }
        }

        return this.currRuleNode;
    }

    /**
     * With no current node a blank ConvertRuleMetadata is used, so setRule and setFocusRule always
     * get a non-null object; otherwise the node is deserialized with the root for context.
     */
    private ConvertRuleMetadata getCacheRuleMetadata() {
        if (this.ruleMetadata == null) {
            RuleTreeNode currRuleNode = getCurrRuleNode();
            if (currRuleNode == null) {
                this.ruleMetadata = new ConvertRuleMetadata();
            } else {
                this.ruleMetadata = currRuleNode.deserialize(getRootRuleNode());
            }
        }

        return this.ruleMetadata;
    }

    private GetRuleHelper getGetRuleHelper() {
        if (getRuleHelper == null)
            getRuleHelper = new GetRuleHelper(this.getView(), this, extControlLockDomain);
        return getRuleHelper;
    }

    private SetRuleHelper getSetRuleHelper() {
        if (setRuleHelper == null)
            setRuleHelper = new SetRuleHelper(this.getView(), this, extControlLockDomain);
        return setRuleHelper;
    }

    private LockRuleHelper getLockRuleHelper() {
        if (lockRuleHelper == null)
            lockRuleHelper = new LockRuleHelper(this.getView(), this);
        return lockRuleHelper;
    }

    private FieldEventHandler getEventHandler() {
        if (eventHandler == null)
            eventHandler = new FieldEventHandler(this.getView(), this, extControlLockDomain);
        return eventHandler;
    }

    /**
     * Collects conversion-rule plugins from the source bill's link set first and then the target
     * bill's, wraps them in one proxy, and caches it; a blank entity number skips that side and
     * leaves its entity type null in the context.
     */
    public ConvertRuleSetPlugInProxy getRuleSetPlugInProxy() {
        if (ruleSetPlugInProxy != null)
            return ruleSetPlugInProxy;

        // plugins
        BillEntityType srcMainType = null;
        BillEntityType tgtMainType = null;
        List<CRPlugin> plugins = new ArrayList<>();
        String srcEntityNumber = ruleFormHelper.getSourceEntityNumber();
        if (StringUtils.isNotBlank(srcEntityNumber)) {
            // The cast throws ClassCastException if the entity type is not a BillEntityType.
            srcMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(srcEntityNumber);
            LinkSetElement srcLinkSet = ConvertMetaServiceHelper.loadLinkSet(srcEntityNumber);
            if (srcLinkSet != null && srcLinkSet.getConvRulePlugIns() != null)
                plugins.addAll(srcLinkSet.getConvRulePlugIns());
        }

        String tgtEntityNumber = ruleFormHelper.getTargetEntityNumber();
        if (StringUtils.isNotBlank(tgtEntityNumber)) {
            tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(tgtEntityNumber);
            LinkSetElement tgtLinkSet = ConvertMetaServiceHelper.loadLinkSet(tgtEntityNumber);
            if (tgtLinkSet != null && tgtLinkSet.getConvRulePlugIns() != null)
                plugins.addAll(tgtLinkSet.getConvRulePlugIns());
        }

        // proxy
        ruleSetPlugInProxy = new ConvertRuleSetPlugInProxy(plugins);
        ruleSetPlugInProxy.setContext(srcMainType, tgtMainType);

        return ruleSetPlugInProxy;
    }

    @Override
    public void initialize() {
        super.initialize();

        addItemClickListeners("tbar_main", "tbar_treeview", "tbar_billtypemap", "tbar_fieldmap", "tbar_bizrule", "tbar_plugin");
        FieldEventHandler fieldEventHandler = this.getEventHandler();
        fieldEventHandler.addClickListeners();
        fieldEventHandler.addHyperLinkClickListener();

        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addTreeNodeClickListener(this);
        // Clicks on these two buttons reach click(), which passes them to FieldEventHandler and
        // extControlEditDomain.
        addClickListeners("button_down_extclose", "button_up_extclose");

        Tab tab = (Tab) this.getView().getControl("tbctrl_design");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);

        // 设置Help文本的显示
        SetRuleHelper.setHelpText(this.getView());

        // 从FFormShowParameter里面拿源单、目标单
        String sourceBill = ruleFormHelper.getSourceEntityNumber();
        String targetBill = ruleFormHelper.getTargetEntityNumber();

        // 设置标题Label控件的文案
        getModel().setValue("fsourcebill", sourceBill);
        getModel().setValue("ftargetbill", targetBill);

        // 读元数据
        List<ConvertRuleMetadata> ruleMetadatas = loadMetas(sourceBill, targetBill, true);
        // Records the id of the first rule flagged as default whose devType is not "2" (the type
        // doExt assigns); if none matches, no default id is stored here.
        for (ConvertRuleMetadata ruleMetadata : ruleMetadatas) {
            if (ruleMetadata.getRuleElement().isDefRule() && !ruleMetadata.getDevType().equals("2")) {
                RuleCacheHelper.putDefRuleId(this, ruleMetadata.getRuleElement().getId());
                break;
            }
        }

        // 建树
        RuleTreeNode rootRuleNode = RuleTreeNode.BuildRuleTree(ruleMetadatas);
        RuleCacheHelper.putRootRuleNode(this, rootRuleNode);

        // 填充树
        TreeNode rootNode = rootRuleNode.buildTreeNodes();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        // Only the root's direct children are added to the view.
        for (TreeNode childNode : rootNode.getChildren())
            tView.addNode(childNode);

        // 设置控件属性
        setCtrlPropsValue();

        // 设置要显示的规则
        RuleTreeNode firstRuleNode = null;
        // A "ruleId" custom parameter selects the rule to show first; when it is blank or not in
        // the tree, the first entry of the root's children map is used instead.
        Object ruleId = this.getView().getFormShowParameter().getCustomParam("ruleId");
        if (ruleId != null && StringUtils.isNotBlank(ruleId.toString())) {
            firstRuleNode = rootRuleNode.searchRule(ruleId.toString());
            if (firstRuleNode == null)
                firstRuleNode = rootRuleNode.getChildren().entrySet().iterator().next().getValue();
        } else {
            firstRuleNode = rootRuleNode.getChildren().entrySet().iterator().next().getValue();
        }

        // Both fields are assigned before setRule because setRule reads the metadata through
        // getCacheRuleMetadata, which would otherwise try to resolve it from "fid".
        ConvertRuleMetadata ruleMetadata = firstRuleNode.deserialize(rootRuleNode);
        this.currRuleNode = firstRuleNode;
        this.ruleMetadata = ruleMetadata;
        setRule();
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // 设置焦点规则
        setFocusRule();
        // 根据参数设置控件隐藏
        setControlVisible();

        extControlEditDomain.visitExtControlButton(this.getView());
        extControlCarryDomain.visitExtControlButton(this.getView());

        extControlLockDomain.afterTreeNodeChange(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        FieldEventHandler fieldEventHandler = this.getEventHandler();
        fieldEventHandler.Click(source.getKey());

        extControlEditDomain.clickExtControlButton(this, source.getKey());
    }

    /**
     * Lets the lock domain stop a toolbar item before it runs and show a tip.
     */
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        extControlLockDomain.stopAndTipsButton(evt, this.getView());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String barItemKey = evt.getItemKey();

        // 扩展版本兼容处理
        extControlLockDomain.beforeTreeNodeChange(this, barItemKey);

        // doModify runs first so the form's pending edits are in the cached tree before doSaveAll
        // serializes every node.
        if (barItemKey.equalsIgnoreCase("btnsave")) {
            // 保存当前规则
            doModify();

            // 保存所有规则及设置
            doSaveAll();
        }
        else if (barItemKey.equalsIgnoreCase("btnwriteback")) {
            // 显示反写列表
            openWriteBackList();
        }
        else if (barItemKey.equalsIgnoreCase("btnnewrule")) {
            // 保存当前规则
            doModify();

            // 新增/携带新增
            doNewOrCarry();
        }
        else if (barItemKey.equalsIgnoreCase("tbncopy")) {
            // 保存当前规则
            ConvertRuleMetadata currRuleMeta = doModify();
            // doModify returns null when "fid" is blank or not in the tree; copy, extend, inherit
            // and XML display then do nothing.
            if (currRuleMeta != null)
                // 复制当前规则，形成新规则
                doCopy(currRuleMeta);
        }
        else if (barItemKey.equalsIgnoreCase("btnext")) {
            // 保存当前规则
            ConvertRuleMetadata currRuleMeta = doModify();
            if (currRuleMeta != null)
                // 扩展当前规则，形成新规则
                doExt(currRuleMeta);
        }
        else if (barItemKey.equalsIgnoreCase("btninherit")) {
            // 保存当前规则
            ConvertRuleMetadata currRuleMeta = doModify();
            if (currRuleMeta != null)
                // 继承当前，升级
                doInherit(currRuleMeta);
        }
        else if (barItemKey.equalsIgnoreCase("btndelete")) {
            // 删除当前规则
            doDelete();
        }
        else if (barItemKey.equalsIgnoreCase("btnxml")) {
            // 显示Xml
            ConvertRuleMetadata currRuleMeta = doModify();
            if (currRuleMeta != null)
                doShowXML();
        }
        else if (barItemKey.equalsIgnoreCase("btnautomatchfield")) {
            // 自动匹配字段映射
            SetRuleHelper setRuleHelper = getSetRuleHelper();
            setRuleHelper.autoMatchFields();
        }
        else if(barItemKey.equalsIgnoreCase("btn_control_create_rule")){
            //打开配置列表
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("botp_control_settings");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("fsourcebill", ruleFormHelper.getSourceEntityNumber());
            formShowParameter.setCustomParam("ftargetbill", ruleFormHelper.getTargetEntityNumber());
            this.getView().showForm(formShowParameter);
        }
        else {
            // 分发事件処理
            FieldEventHandler eventHandler = this.getEventHandler();
            eventHandler.itemClick(evt);
        }

        // 扩展版本兼容处理
        extControlLockDomain.afterTreeNodeChange(this, barItemKey);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String currRuleId = (String) getModel().getValue("fid");
        String nextRuleId = (String)e.getNodeId();
        if (StringUtils.isBlank(nextRuleId))
            nextRuleId = "0";

        if (nextRuleId.equals("0") || nextRuleId.equals(currRuleId))
            return;

        // 扩展版本兼容处理
        extControlLockDomain.beforeTreeNodeChange(this);

        // 保存当前规则
        ConvertRuleMetadata currRuleMeta = doModify();
        if (currRuleMeta != null) {
            this.ruleMetadata = RuleCacheHelper.getRule(this, nextRuleId);

            // 设置规则
            setRule();

            // 设置焦点规则
            setFocusRule();
        }

        // 扩展版本兼容处理
        extControlLockDomain.afterTreeNodeChange(this);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        extControlEditDomain.changeTabSelected(this, evt.getTabKey());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // 扩展版本兼容处理
        if(extControlLockDomain.stopAndTipsHyperLink(e, this.getView()))
            return;

        FieldEventHandler eventHandler = this.getEventHandler();
        eventHandler.hyperLinkClick(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (closedCallBackEvent.getActionId().equalsIgnoreCase("botp_convertrulexml")) {
            doReceiveXML(closedCallBackEvent);
        } else if(closedCallBackEvent.getActionId().equals("selectRule")){

            // The "selectRule" popup, opened by the no-argument doCarry, returns a map whose
            // "node" entry is the id of the rule to carry from.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

            if(returnData != null){

                String node = (String)returnData.get("node");

                if(org.apache.commons.lang3.StringUtils.isNotBlank(node)){

                    // The chosen rule is read from the cached tree and handed to doCarry as the
                    // template for the new rule.
                    ConvertRuleMetadata rule = RuleCacheHelper.getRule(this, node);

                    // 扩展版本兼容处理
                    extControlLockDomain.beforeTreeNodeChange(this);
                    doCarry(rule);
                    extControlLockDomain.afterTreeNodeChange(this);

                }
            }
        }
        else {
            FieldEventHandler clickHandler = this.getEventHandler();
            clickHandler.closedCallBack(closedCallBackEvent.getActionId(),
                    closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        FieldEventHandler fieldEventHandler = this.getEventHandler();
        fieldEventHandler.propertyChanged(e);
    }


    /**
     * 新建，或者携带新建规则
     */
    private void doNewOrCarry() {
        if (this.extControlCarryDomain.enableNew()) {
            if (this.extControlCarryDomain.enableCarry()) {

                doCarry();
            }else {
                doNew();
            }
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("当前转换路线已出厂控制，不允许新建转换规则。", "ConvertRuleEdit_202", BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * 新增转换规则
     */
    private void doNew() {
        if (!ConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(), "47156aff000000ac")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }

        String sourceBill = ruleFormHelper.getSourceEntityNumber();
        String targetBill = ruleFormHelper.getTargetEntityNumber();

        ConvertRuleMetadata newRuleMeta = createBlankRule(sourceBill, targetBill);
        this.ruleMetadata = newRuleMeta;
        RuleTreeNode ruleTreeNode = RuleCacheHelper.addRule(this, newRuleMeta);
        this.currRuleNode = ruleTreeNode;

        // 设置规则
        getModel().beginInit();
        setRule();
        getModel().endInit();
        this.getView().updateView();

        // 填充树
        TreeNode treeNode = ruleTreeNode.buildTreeNode();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addNode(treeNode);

        // 设置焦点规则
        setFocusRule();
    }
    /**
     * Offers the user every top-level rule that is not marked deleted, passed to a modal popup as
     * a JSON map of id to name; the popup closes with action "selectRule". Collectors.toMap throws
     * IllegalStateException if two children share an id.
     */
    private void doCarry() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("botp_extclose_takenew_pop");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        RuleTreeNode rootRuleNode = getRootRuleNode();
        Map<String, String> ruleNodes = rootRuleNode.getChildren().values().stream().filter(x -> !x.isDeleted()).collect(Collectors.toMap(RuleTreeNode::getId, RuleTreeNode::getName));

        formShowParameter.setCustomParam("nodes", SerializationUtils.toJsonString(ruleNodes));

        formShowParameter.setCaption(ResManager.loadKDString("选择新增携带规则", "ConvertRuleEdit_201", BOS_DESIGNER_PLUGIN));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectRule"));

        getView().showForm(formShowParameter);
    }


    /**
     * 携带新增规则
     */
    private void doCarry(ConvertRuleMetadata currRuleMeta) {
        if (!ConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(), "47156aff000000ac")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }

        String sourceBill = ruleFormHelper.getSourceEntityNumber();
        String targetBill = ruleFormHelper.getTargetEntityNumber();

        ConvertRuleMetadata newRuleMeta = createBlankRule(sourceBill, targetBill);

        this.ruleMetadata = newRuleMeta;

        //携带相关的属性
        this.extControlCarryDomain.carryRule(newRuleMeta, currRuleMeta);

        RuleTreeNode ruleTreeNode = RuleCacheHelper.addRule(this, newRuleMeta);
        this.currRuleNode = ruleTreeNode;

        // 设置规则
        getModel().beginInit();
        setRule();
        getModel().endInit();
        this.getView().updateView();

        // 填充树
        TreeNode treeNode = ruleTreeNode.buildTreeNode();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addNode(treeNode);

        // 设置焦点规则
        setFocusRule();
    }

    /**
     * 复制当前转换规则
     * @param currRuleMeta
     */
    private void doCopy(ConvertRuleMetadata currRuleMeta) {
        if (!ConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(), "4730fc9f000020ae")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }

        currRuleMeta.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        currRuleMeta.getName().setLocaleValue_zh_CN(String.format(ResManager.loadKDString("%s_复制", "ConvertRuleEdit_72", BOS_DESIGNER_PLUGIN), currRuleMeta.getName().getLocaleValue_zh_CN()));
        currRuleMeta.setMasterId("");
        currRuleMeta.setParentId("");
        currRuleMeta.setInheritPath("");
        currRuleMeta.setDevType("0");
        currRuleMeta.getRuleElement().setEnabled(false);
        currRuleMeta.setCreateDate(TimeServiceHelper.now());

        RuleTreeNode ruleTreeNode = RuleCacheHelper.addRule(this, currRuleMeta);
        this.currRuleNode = ruleTreeNode;
        this.ruleMetadata = currRuleMeta;

        // Only id, name and enabled are written to the model; the other fields already show the
        // source rule's values, which the copy shares.
        getModel().setValue("fid", currRuleMeta.getId());
        getModel().setValue("fname", currRuleMeta.getName().toString());
        getModel().setValue("fenabled", currRuleMeta.getRuleElement().isEnabled());

        // 填充树
        TreeNode treeNode = ruleTreeNode.buildTreeNode();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addNode(treeNode);

        // 设置焦点规则
        setFocusRule();
    }

    /**
     * 继承当前转换规则
     * @param currRuleMeta
     */
    private void doInherit(ConvertRuleMetadata currRuleMeta) {
        if (!ConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(), "47156aff000000ac")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }

        String parentId = currRuleMeta.getId();
        ConvertRuleMetadata parentRuleMeta = currRuleMeta;
        // A rule with a master is resolved to that master from the cache, so inheriting from an
        // extension inherits from the rule it extends.
        if (StringUtils.isNotBlank(currRuleMeta.getMasterId())) {
            parentId = currRuleMeta.getMasterId();
            parentRuleMeta = RuleCacheHelper.getRule(this, parentId);
        }

        if (parentRuleMeta == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到原生规则。", "ConvertRuleEdit_73", BOS_DESIGNER_PLUGIN));
            return;
        }

        currRuleMeta.setParentId(parentId);
        currRuleMeta.setMasterId("");
        // The inherit path is the parent's path plus the parent id: parent path "A" and parent id
        // "B" give "A,B"; a blank parent path gives "B".
        String inheritPath = parentRuleMeta.getInheritPath();
        if (StringUtils.isBlank(inheritPath))
            inheritPath = parentId;
        else
            inheritPath = inheritPath + "," + parentId;
        currRuleMeta.setInheritPath(inheritPath);
        currRuleMeta.setDevType("1");
        currRuleMeta.getRuleElement().setDefRule(false);

        currRuleMeta.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        currRuleMeta.getName().setLocaleValue_zh_CN(String.format(ResManager.loadKDString("%s_继承", "ConvertRuleEdit_78", BOS_DESIGNER_PLUGIN), currRuleMeta.getName().getLocaleValue_zh_CN()));
        currRuleMeta.getRuleElement().setEnabled(false);
        currRuleMeta.setCreateDate(TimeServiceHelper.now());

        RuleTreeNode ruleTreeNode = RuleCacheHelper.addRule(this, currRuleMeta);
        this.currRuleNode = ruleTreeNode;
        this.ruleMetadata = currRuleMeta;

        getModel().setValue("fid", currRuleMeta.getId());
        getModel().setValue("fname", currRuleMeta.getName().toString());
        getModel().setValue("fenabled", currRuleMeta.getRuleElement().isEnabled());

        // 填充树
        TreeNode treeNode = ruleTreeNode.buildTreeNode();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addNode(treeNode);

        // 设置焦点规则
        setFocusRule();
    }

    /**
     * 扩展当前转换规则
     * @param currRuleMeta
     */
    private void doExt(ConvertRuleMetadata currRuleMeta) {
        if (!ConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(), "4715a0df000000ac")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }

        RuleTreeNode currRuleNode = getCurrRuleNode();
        int extCount = 0;
        // Counts child nodes not marked deleted with devType "2"; any count above zero blocks the
        // action, so a rule has at most one extension.
        for (RuleTreeNode childNode : currRuleNode.getChildren().values()) {
            if (!childNode.isDeleted() && "2".equals(childNode.getDevType()))
                extCount++;
        }

        if (extCount > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("您所选的规则，已经存在了扩展，不允许扩展多次。", "ConvertRuleEdit_66", BOS_DESIGNER_PLUGIN));
            return;
        }

        // Parent, master and inherit path are taken from the old id, so they must be set before
        // setId replaces it below.
        currRuleMeta.setParentId(currRuleMeta.getId());
        if (StringUtils.isBlank(currRuleMeta.getMasterId()))
            currRuleMeta.setMasterId(currRuleMeta.getId());

        // Example: current id "C" with inherit path "A,B" gives "A,B,C"; a blank path gives "C".
        String inheritPath = currRuleMeta.getInheritPath();
        if (StringUtils.isBlank(inheritPath))
            inheritPath = currRuleMeta.getId();
        else
            inheritPath = inheritPath + "," + currRuleMeta.getId();
        currRuleMeta.setInheritPath(inheritPath);
        currRuleMeta.setDevType("2");
        currRuleMeta.getRuleElement().setDefRule(false);

        currRuleMeta.setId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        currRuleMeta.getName().setLocaleValue_zh_CN(String.format(ResManager.loadKDString("%s_扩展", "ConvertRuleEdit_79", BOS_DESIGNER_PLUGIN), currRuleMeta.getName().getLocaleValue_zh_CN()));
        currRuleMeta.setCreateDate(TimeServiceHelper.now());

        RuleTreeNode ruleTreeNode = RuleCacheHelper.addRule(this, currRuleMeta);
        this.currRuleNode = ruleTreeNode;
        this.ruleMetadata = currRuleMeta;

        getModel().setValue("fid", currRuleMeta.getId());
        getModel().setValue("fname", currRuleMeta.getName().toString());
        getModel().setValue("fdefault", false);

        // 填充树
        TreeNode treeNode = ruleTreeNode.buildTreeNode();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.addNode(treeNode);

        // 设置焦点规则
        setFocusRule();
    }

    /**
     * 保存对当前转换树节点的修改
     */
    private ConvertRuleMetadata doModify() {
        String currRuleId = (String) getModel().getValue("fid");
        if (StringUtils.isBlank(currRuleId))
            return null;

        RuleTreeNode rootRuleNode = RuleCacheHelper.getRootRuleNode(this);
        RuleTreeNode currRuleNode = rootRuleNode.searchRule(currRuleId);
        if (currRuleNode == null)
            return null;
        ConvertRuleMetadata ruleMetadata = currRuleNode.deserialize(rootRuleNode);

        boolean newDefFlag = (boolean) getModel().getValue("fdefault");
        boolean oldDefFlag = isDefRule(ruleMetadata);
        // A checked default box stores the rule's master id when it has one, otherwise its own id,
        // so marking an extension default marks its master; unchecking a rule that was default
        // clears the stored id.
        if (newDefFlag) {
            String defRuleId = ruleMetadata.getId();
            if (StringUtils.isNotBlank(ruleMetadata.getMasterId()))
                defRuleId = ruleMetadata.getMasterId();
            RuleCacheHelper.putDefRuleId(this, defRuleId);
        } else if (oldDefFlag) {
            RuleCacheHelper.putDefRuleId(this, "");
        }

        // 仅需更新树节点中基本属性即可
        currRuleNode.setEnabled((boolean) getModel().getValue("fenabled"));
        currRuleNode.setChanged(true);

        if (!currRuleNode.isCanModify()) {
            RuleCacheHelper.putRootRuleNode(this, rootRuleNode);
        } else {
            // Reads the form into the metadata, then builds a temporary node against the parent
            // rule and the user's ISV only to obtain the design JSON that replaces the node's.
            ruleMetadata = getRule(ruleMetadata);
            currRuleNode.setName(ruleMetadata.getName().toString());

            String currentIsv = RuleIsvHelper.getUserIsv();
            ConvertRuleMetadata parentRuleMeta = RuleCacheHelper.getRule(this, ruleMetadata.getParentId());
            RuleTreeNode newNode = RuleTreeNode.buildRuleNode(parentRuleMeta, ruleMetadata, currentIsv);
            currRuleNode.setDesignJson(newNode.getDesignJson());

            // Writes the mutated tree back to RuleCacheHelper so later reads from the cache see
            // the change.
            RuleCacheHelper.putRootRuleNode(this, rootRuleNode);
        }

        return ruleMetadata;
    }

    /**
     * 删除当前规则树节点
     */
    private void doDelete() {
        String currRuleId = (String) getModel().getValue("fid");
        if (StringUtils.isBlank(currRuleId))
            return;

        RuleTreeNode rootRuleNode = RuleCacheHelper.getRootRuleNode(this);
        RuleTreeNode currRuleNode = rootRuleNode.searchRule(currRuleId);
        if (currRuleNode == null)
            return;

        // Rules that were never saved skip both the permission check and the enabled check; stored
        // rules need permission and must be disabled in the form.
        if (!currRuleNode.isNewed()) {
            if (!ConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(), "4715e1f1000000ac")) {
                this.getView().showTipNotification(getMultiLNoOperationPermission());
                return;
            }

            // 如果是原生的规则，并且已经启用的，不允许删除规则树节点
            boolean isEnable = (boolean) getModel().getValue("fenabled");
            if (isEnable) {
                this.getView().showTipNotification(ResManager.loadKDString("已启用的规则，不允许删除。", "ConvertRuleEdit_60", BOS_DESIGNER_PLUGIN));
                return;
            }
        }

        // Locked rules cannot be deleted, whether new or stored.
        if (!currRuleNode.isCanModify()) {
            this.getView().showTipNotification(ResManager.loadKDString("您所选的是预置规则，不允许被删除。", "ConvertRuleEdit_3", BOS_DESIGNER_PLUGIN));
            return;
        }

        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        tView.deleteNode(currRuleId);
        RuleTreeNode nextRuleNode = RuleCacheHelper.deleteRule(this, currRuleId);
        this.currRuleNode = nextRuleNode;

        // 设置规则
        getModel().beginInit();
        ConvertRuleMetadata nextRuleMeta = null;
        if (nextRuleNode == null) {
            nextRuleMeta = new ConvertRuleMetadata();
        } else {
            nextRuleMeta = nextRuleNode.deserialize(rootRuleNode);
        }
        this.ruleMetadata = nextRuleMeta;
        setRule();
        getModel().endInit();
        this.getView().updateView();

        // 设置焦点规则
        setFocusRule();
    }

    /**
     * 显示转换规则的XML
     */
    private void doShowXML() {
        String currRuleId = (String) getModel().getValue("fid");
        if (StringUtils.isBlank(currRuleId)) {
            this.getView().showMessage(ResManager.loadKDString("请选择需要查看XML的转换规则。", "ConvertRuleEdit_4", BOS_DESIGNER_PLUGIN));
            return;
        }

        RuleTreeNode rootRuleNode = RuleCacheHelper.getRootRuleNode(this);
        RuleTreeNode currNode = rootRuleNode.searchRule(currRuleId);
        if (currNode == null) {
            this.getView().showMessage(ResManager.loadKDString("在规则树上，没有找到当前规则。", "ConvertRuleEdit_5", BOS_DESIGNER_PLUGIN));
            return;
        }

        RuleTreeNode parentNode = rootRuleNode.searchRule(currNode.getParentId());

        String xml = "";
        if (parentNode == null) {
            ConvertRuleTemplate template = new ConvertRuleTemplate();
            ConvertRuleMetadata currRule = currNode.deserialize(rootRuleNode);
            xml = template.buildDiffXml(currRule, null,false);
        } else {
            ConvertRuleMetadata currRule = currNode.deserialize(rootRuleNode);
            ConvertRuleMetadata parentRule = parentNode.deserialize(rootRuleNode);
            ConvertRuleTemplate template = new ConvertRuleTemplate();
            xml = template.buildDiffXml(currRule, parentRule, false);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_convertrulexml");
        showParameter.setCustomParam("xml", xml);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Locked rules open read-only with "lock" and no close callback, so edits cannot come
        // back; other rules return their XML through doReceiveXML.
        if (!currNode.isCanModify()) {
            showParameter.setCustomParam("lock", "true");
        } else {
            CloseCallBack callBack = new CloseCallBack(this, "botp_convertrulexml");
            showParameter.setCloseCallBack(callBack);
        }

        this.getView().showForm(showParameter);
    }

    /**
     * Applies XML returned from the XML form: parses it against the parent rule (or none), lays
     * the node's design metadata onto the result, and stores the re-diffed XML in the node's
     * design JSON, marked changed. It then refreshes the form in init mode. A blank return value
     * is ignored.
     */
    private void doReceiveXML(ClosedCallBackEvent closedCallBackEvent) {
        String xml = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isBlank(xml))
            return;

        RuleTreeNode rootRuleNode = RuleCacheHelper.getRootRuleNode(this);
        String currRuleId = (String) getModel().getValue("fid");
        RuleTreeNode currNode = rootRuleNode.searchRule(currRuleId);

        String designJson = currNode.getDesignJson();
        DesignConvertRuleMeta designMeta = SerializationUtils.fromJsonString(designJson, DesignConvertRuleMeta.class);
        RuleTreeNode parentNode = rootRuleNode.searchRule(currNode.getParentId());

        ConvertRuleTemplate template = new ConvertRuleTemplate();
        ConvertRuleMetadata xmlRule = null;
        ConvertRuleMetadata parentRule = null;
        if (parentNode == null) {
            xmlRule = template.getMetadata(xml, null);
        } else {
            parentRule = parentNode.deserialize(rootRuleNode);
            xmlRule = template.getMetadata(xml, parentRule);
            parentRule = parentNode.deserialize(rootRuleNode);
        }

        xmlRule.convertFromDesignMeta(designMeta);

        // The stored XML is again a diff against the parent, matching what doShowXML displayed.
        String diffXml = template.buildDiffXml(xmlRule, parentRule, false);
        designMeta.setDataXml(diffXml);

        designJson = SerializationUtils.toJsonString(designMeta);
        currNode.setDesignJson(designJson);
        currNode.setChanged(true);

        RuleCacheHelper.putRootRuleNode(this, rootRuleNode);

        getModel().beginInit();

        getModel().setValue("isv_tag", xmlRule.getIsv());

        SetRuleHelper helper = new SetRuleHelper(this.getView(), this, extControlLockDomain);
        helper.setRule(xmlRule.getRuleElement());

        getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 打开当前转换规则的反写列表
     */
    private void openWriteBackList() {
        String sourceBill = ruleFormHelper.getSourceEntityNumber();
        String targetBill = ruleFormHelper.getTargetEntityNumber();

        if (StringUtils.isBlank(sourceBill))
            this.getView().showErrorNotification(ResManager.loadKDString("当前规则没有确定源单，不能调用反写列表。", "ConvertRuleEdit_6", BOS_DESIGNER_PLUGIN));
        else if (StringUtils.isBlank(targetBill))
            this.getView().showErrorNotification(ResManager.loadKDString("当前规则没有确定目标单，不能调用反写列表。", "ConvertRuleEdit_7", BOS_DESIGNER_PLUGIN));
        else {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setCustomParam(TARGETENTIRYNUMBER_ID, targetBill);
            parameter.setCustomParam(SOURCEENTIRYNUMBER_ID, sourceBill);
            parameter.setBillFormId(BOTP_WRITEBACKRULE);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 保存所有规则
     */
    private void doSaveAll() {
        if (!ConvertRuleRightChecker.hasRight(this.getView().getFormShowParameter().getCheckRightAppId(), "4715a0df000000ac")) {
            this.getView().showTipNotification(getMultiLNoOperationPermission());
            return;
        }

        // Source and target here come from the "SourceBill" and "TargetBill" custom parameters,
        // not from ruleFormHelper.
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("SourceBill");
        String targetBill = (String) this.getView().getFormShowParameter().getCustomParam("TargetBill");

        // 读取转换路线的必录控制参数
        DynamicObject data = carryParamDataHelper.loadData(sourceBill, targetBill);
        String mustInputJson = null;
        if(data != null){
            mustInputJson = carryParamDataHelper.getMustInputJson(data);
        }
        List<ExtControlElement> elements = new ArrayList<>();
        if(StringUtils.isNotBlank(mustInputJson)){
            elements = SerializationUtils.fromJsonStringToList(mustInputJson, ExtControlElement.class);
        }

        if (StringUtils.isBlank(sourceBill)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前规则没有确定源单，不允许保存。", "ConvertRuleEdit_8", BOS_DESIGNER_PLUGIN));
            return;
        }

        if (StringUtils.isBlank(targetBill)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前规则没有确定目标单，不允许保存。", "ConvertRuleEdit_9", BOS_DESIGNER_PLUGIN));
            return;
        }

        RuleTreeNode rootRuleNode = RuleCacheHelper.getRootRuleNode(this);
        List<RuleTreeNode> ruleNodes = rootRuleNode.mergeAllChildren();

        //对节点进行分类
        List<ConvertRuleMetadata> addList = new ArrayList<>();
        List<ConvertRuleMetadata> modifyList = new ArrayList<>();
        List<ConvertRuleMetadata> delList = new ArrayList<>();
        List<String> delRuleIds = new ArrayList<>();
        List<ConvertRuleMetadata> oriRuleList = new ArrayList<>();
        ConvertRuleMetadata defRuleNode = null;
        String defRuleId = RuleCacheHelper.getDefRuleId(this);
        // A deleted node that was never saved is dropped entirely; a new node is added even if
        // unchanged; a stored node is updated only when flagged changed; untouched nodes are still
        // used for default flags.
        for (RuleTreeNode ruleNode : ruleNodes) {
            ConvertRuleMetadata ruleMetadata = ruleNode.deserialize(rootRuleNode);
            ruleMetadata.getRuleElement().setEnabled(ruleNode.isEnabled());

            if (ruleNode.isDeleted()) {
                if (!ruleNode.isNewed()) {
                    delRuleIds.add(ruleNode.getId());
                    delList.add(ruleMetadata);
                }
            } else {
                if (ruleNode.isNewed())
                    addList.add(ruleMetadata);
                else if (ruleNode.isChanged()) {
                    modifyList.add(ruleMetadata);
                    if (ruleNode.isCanModify()) {
                        // 可修改的规则，更新最后修改人和最后修改日期
                        ruleMetadata.setModifierId(RequestContext.get().getUserId());
                        ruleMetadata.setModifyDate(TimeServiceHelper.now());
                    }
                }

                // Only rules whose devType is not "2" take part in default handling; exactly the
                // one matching the stored default id gets true, all others false.
                if (!StringUtils.equals(ruleNode.getDevType(), "2")) {
                    oriRuleList.add(ruleMetadata);

                    if (StringUtils.equals(defRuleId, ruleMetadata.getId())) {
                        ruleMetadata.getRuleElement().setDefRule(true);
                        defRuleNode = ruleMetadata;
                    } else {
                        ruleMetadata.getRuleElement().setDefRule(false);
                    }
                }
            }
        }


        //先校验后保存
        List<ConvertRuleMetadata> allSaveList = new ArrayList<>();
        allSaveList.addAll(modifyList);
        allSaveList.addAll(addList);

        CheckResult checkResult = new CheckResult();
        // Validation runs before any write, so a failed check leaves storage untouched.
        if (!doCheck(allSaveList, checkResult, elements)) {
            doShowCheckResult(checkResult);
            return;
        }
        // The stored versions are read before save overwrites them, so writeMetadataLog can log
        // the pre-save state.
        for(ConvertRuleMetadata convertRuleMetadata : modifyList){
            beforeModifyRuleMap.put(convertRuleMetadata.getId(), ConvertMetaServiceHelper.loadMeta(convertRuleMetadata.getId(),false));
        }

        // 保存更新列表
        for (ConvertRuleMetadata ruleMetadata : modifyList)
            ConvertMetaServiceHelper.save(ruleMetadata);

        // 记录设计历史与审计日志
        if (!modifyList.isEmpty()) {
            // The log calls read the cached tree, which is replaced only further down, so they
            // record the rules as just saved.
            writeSaveLog(modifyList, true);
        }

        // 保存新增列表
        for (ConvertRuleMetadata ruleMetadata : addList) {
            ConvertMetaServiceHelper.save(ruleMetadata);
        }

        // 记录设计历史与审计日志
        if (!addList.isEmpty()) {
            writeSaveLog(addList, false);
        }

        // 保存删除列表
        if (delRuleIds.size() > 0) {
            ConvertMetaServiceHelper.delete(delRuleIds.toArray(new String[delRuleIds.size()]));
            writeDeleteLog(delList);
        }

        // 保存默认规则标识
        if (defRuleNode != null) {
            ConvertMetaServiceHelper.saveDefaultStatus(defRuleNode);
        } else {
            for (ConvertRuleMetadata ruleMetadata : oriRuleList) {
                ConvertMetaServiceHelper.saveDefaultStatus(ruleMetadata);
            }
        }

        // 重新建树，并填充界面
        List<ConvertRuleMetadata> ruleMetas = loadMetas(sourceBill, targetBill, false);

        // 作为版本快照保存
        ConvertRuleVer.saveAsVer(ruleMetas);

        // The cached tree is replaced by one built from the reloaded rules, and each top-level
        // view node is updated from it.
        rootRuleNode = RuleTreeNode.BuildRuleTree(ruleMetas);
        RuleCacheHelper.putRootRuleNode(this, rootRuleNode);

        // 填充树
        TreeNode rootTreeNode = rootRuleNode.buildTreeNodes();
        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        for (TreeNode childTreeNode : rootTreeNode.getChildren())
            tView.updateNode(childTreeNode);

        // 设置焦点规则
        String ruleId = (String) getModel().getValue("fid");
        if (StringUtils.isNotBlank(ruleId)) {
            TreeNode currNode = new TreeNode();
            currNode.setId(ruleId);
            tView.focusNode(currNode);
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ConvertRuleEdit_10", BOS_DESIGNER_PLUGIN));
    }

    /**
     * Indexes the control elements by model type (a duplicate model type makes Collectors.toMap
     * throw IllegalStateException) and checks each enabled rule into one shared CheckResult;
     * disabled rules are saved without checks.
     */
    private boolean doCheck(List<ConvertRuleMetadata> ruleMetadatas, CheckResult checkResult, List<ExtControlElement> elements) {
        Map<Integer, ExtControlElement> elementMap = elements.stream().collect(Collectors.toMap(ExtControlElement::getModelType, Function.identity()));
        CheckPoint checkPoint = new CheckPoint(null, "");
        for (ConvertRuleMetadata ruleMetadata : ruleMetadatas) {
            if (ruleMetadata.getRuleElement().isEnabled())
                ruleMetadata.getRuleElement().check(checkPoint, checkResult, elementMap);
        }

        return checkResult.isPass();
    }

    /**
     * Shows the failed check result, serialized as JSON, in a modal report form.
     */
    private void doShowCheckResult(CheckResult checkResult) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_rulecheckreport");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("规则启用检查失败，不允许保存。", "ConvertRuleEdit_11", BOS_DESIGNER_PLUGIN));

        String json = SerializationUtils.toJsonString(checkResult);
        showParameter.setCustomParam("checkresult", json);

        this.getView().showForm(showParameter);
    }

    /**
     * When storage has no rules and autoCreateNew is true, adds one blank default rule tagged with
     * the user's ISV; it is saved only when both bill numbers are non-blank, but is returned
     * either way.
     */
    private List<ConvertRuleMetadata> loadMetas(String soureBill, String targetBill, boolean autoCreateNew) {
        List<ConvertRuleMetadata> ruleMetas = ConvertMetaServiceHelper.loadMetas(soureBill, targetBill);

        // 自动创建新默认规则
        if (ruleMetas.isEmpty() && autoCreateNew) {
            ConvertRuleMetadata newRuleMeta = createBlankRule(soureBill, targetBill);
            newRuleMeta.getRuleElement().setDefRule(true);

            String currentIsv = RuleIsvHelper.getUserIsv();
            newRuleMeta.setIsv(currentIsv);

            if (StringUtils.isNotBlank(soureBill) && StringUtils.isNotBlank(targetBill)) {
                ConvertMetaServiceHelper.save(newRuleMeta);
            }

            ruleMetas.add(newRuleMeta);
        }

        return ruleMetas;
    }

    /**
     * Starts from the template's blank rule, sets source, target and both visibility flags, and
     * takes entry keys from the first item of each bill's link set; the target side also sets the
     * link record type to Link. A missing or empty link set leaves that side as the template made
     * it.
     */
    private ConvertRuleMetadata createBlankRule(String sourceBill, String targetBill) {
        ConvertRuleTemplate template = new ConvertRuleTemplate();
        ConvertRuleMetadata newRuleMeta = template.CreateBlankRule();
        newRuleMeta.getRuleElement().setSourceEntityNumber(sourceBill);
        newRuleMeta.getRuleElement().setTargetEntityNumber(targetBill);
        newRuleMeta.getRuleElement().setVisibled(true);
        newRuleMeta.getRuleElement().setDrawVisibled(true);

        if (StringUtils.isNotBlank(targetBill)) {
            LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(targetBill);
            if (linkSet != null && linkSet.getItems().size() > 0) {
                newRuleMeta.getRuleElement().getLinkEntityPolicy().setTargetEntryKey(linkSet.getItems().get(0).getParentEntityKey());
                newRuleMeta.getRuleElement().getLinkEntityPolicy().setLinkRecordType(LinkRecordType.Link);
            }
        }

        if (StringUtils.isNotBlank(sourceBill)) {
            LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(sourceBill);
            if (linkSet != null && linkSet.getItems().size() > 0)
                newRuleMeta.getRuleElement().getLinkEntityPolicy().setSourceEntryKey(linkSet.getItems().get(0).getParentEntityKey());
        }

        return newRuleMeta;
    }

    /**
     * Hands the metadata's rule element to GetRuleHelper.getRule and returns the same metadata
     * object to doModify.
     */
    private ConvertRuleMetadata getRule(ConvertRuleMetadata ruleMetadata) {
        ConvertRuleElement rule = ruleMetadata.getRuleElement();

        GetRuleHelper helper = getGetRuleHelper();
        rule = helper.getRule(rule);

        return ruleMetadata;
    }

    /**
     * Pushes the cached rule into the form: default flag, ISV tag, all rule settings, then the
     * filter grid fields.
     */
    private void setRule() {
        ConvertRuleMetadata ruleMetadata = getCacheRuleMetadata();

        ConvertRuleElement ruleElement = ruleMetadata.getRuleElement();
        boolean isDefault = isDefRule(ruleMetadata);
        getModel().setValue("fdefault", isDefault);
        getModel().setValue("isv_tag", ruleMetadata.getIsv());

        SetRuleHelper setRuleHelper = getSetRuleHelper();
        setRuleHelper.setRule(ruleElement);
        setRuleHelper.fillFilterGridFields();
    }

    /**
     * Hides the base-data combo when the check-base-enable value is false, then lets SetRuleHelper
     * set the bill push attributes.
     */
    private void setControlVisible() {
        //检查是否启用
        if (!Boolean.parseBoolean(this.getView().getModel().getValue("checkbaseenable").toString()))
            this.getView().setVisible(false, "mulcombobaseenable");

        SetRuleHelper setRuleHelper = getSetRuleHelper();
        setRuleHelper.setBillPushAttr();
    }

    /**
     * Applies the filter condition and default flag, focuses the "fid" node in the tree view and
     * sets the lock state. With no current node the form is locked and the ISV label hidden;
     * otherwise lock and ISV label follow !isCanModify, and auto-save and bill push are enabled
     * only when modifiable.
     */
    private void setFocusRule() {
        RuleTreeNode currRuleNode = getCurrRuleNode();

        ConvertRuleMetadata ruleMetadata = getCacheRuleMetadata();
        ConvertRuleElement ruleElement = ruleMetadata.getRuleElement();

        SetRuleHelper setRuleHelper = getSetRuleHelper();
        setRuleHelper.setFilterCondition(ruleElement);

        boolean isDefault = isDefRule(ruleMetadata);
        getModel().setValue("fdefault", isDefault);

        TreeView tView = (TreeView) this.getView().getControl("tv_rules");
        String ruleId = (String) getModel().getValue("fid");
        if (StringUtils.isNotBlank(ruleId)) {
            TreeNode currNode = new TreeNode();
            currNode.setId(ruleId);
            tView.focusNode(currNode);
        }

        LockRuleHelper lockRuleHelper = getLockRuleHelper();
        if (currRuleNode == null) {
            lockRuleHelper.lockRule(true);
            lockRuleHelper.setLabelIsvVisiable(false);
        } else {
            lockRuleHelper.lockRule(!currRuleNode.isCanModify());
            lockRuleHelper.setLabelIsvVisiable(!currRuleNode.isCanModify());

            lockRuleHelper.setAutoSaveEnable(currRuleNode.isCanModify());
            lockRuleHelper.setBillPushEnable(currRuleNode.isCanModify());
        }
    }

    /**
     * 设置一些控件的初始属性值
     */
    private void setCtrlPropsValue() {
        if (StringUtils.isBlank(ruleFormHelper.getSourceEntityNumber()) || StringUtils.isBlank(ruleFormHelper.getTargetEntityNumber()))
            return;

        SetRuleHelper helper = getSetRuleHelper();
        helper.fillLinkEntityCombo();
        helper.fillCheckBaseEnableCombo();
    }

    /**
     * True when the rule's id equals the stored default id, or when its non-blank master id does:
     * with default "100", a rule "200" whose master is "100" counts as default.
     */
    private boolean isDefRule(ConvertRuleMetadata ruleMetadata) {
        String defRuleId = RuleCacheHelper.getDefRuleId(this);
        if (StringUtils.equals(ruleMetadata.getId(), defRuleId))
            return true;
        else {
            return StringUtils.isNotBlank(ruleMetadata.getMasterId()) && StringUtils.equals(ruleMetadata.getMasterId(), defRuleId);
        }
    }

    /**
     * Writes one audit entry per rule with operation "保存", then design history of type BotpSave;
     * the remark gains "_修改" for modifications, and writeMetadataLog adds a type suffix for
     * additions.
     */
    private void writeSaveLog(List<ConvertRuleMetadata> rules, boolean isNeedInit) {
        // 审计日志
        String opName = ResManager.loadKDString("保存", "ConvertRuleEdit_64", BOS_DESIGNER_PLUGIN);
        writeLog(rules, opName);

        StringBuilder remarkBuilder = new StringBuilder(ResManager.loadKDString("转换规则", "ConvertRuleEdit_70", BOS_DESIGNER_PLUGIN));
        if (isNeedInit)
            remarkBuilder.append(ResManager.loadKDString("_修改", "ConvertRuleEdit_71", BOS_DESIGNER_PLUGIN));

        // 设计历史
        writeMetadataLog(rules, MetaLogType.BotpSave.getValue(), isNeedInit, remarkBuilder.toString());
    }

    /**
     * Deleted rules get audit entries only, no design history.
     */
    private void writeDeleteLog(List<ConvertRuleMetadata> rules) {
        // 审计日志
        String opName = ResManager.loadKDString("删除", "ConvertRuleEdit_62", BOS_DESIGNER_PLUGIN);
        writeLog(rules, opName);
    }

    /**
     * Builds one audit entry per rule and submits them in one batch. Entity display names come
     * from the first rule's source and target. Any failure loading them is logged and the names
     * become empty; callers only pass non-empty lists.
     */
    private void writeLog(List<ConvertRuleMetadata> rules, String opName) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(10);

        MainEntityType srcMainType = null;
        MainEntityType targetMainType = null;
        try {
            srcMainType = EntityMetadataCache.getDataEntityType(rules.get(0).getRuleElement().getSourceEntityNumber());
            targetMainType = EntityMetadataCache.getDataEntityType(rules.get(0).getRuleElement().getTargetEntityNumber());
        } catch (Throwable exp) {
            log.error("读取元数据失败", exp);
        }

        for (ConvertRuleMetadata ruleMetadata : rules) {
            AppLogInfo logInfo = new AppLogInfo();
            logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
            String appNumber = srcMainType == null ? "" : srcMainType.getBizAppNumber();
            // The app id stays a single space when the source type has no app number, the lookup
            // returns null, or it throws KDException.
            String appId = " ";
            if (StringUtils.isNotEmpty(appNumber)) {
                try {
                    AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
                    if (null != appInfo) {
                        appId = appInfo.getId();
                    }
                } catch (KDException e) {
                    log.error(e);
                }
            }
            logInfo.setBizAppID(appId);
            logInfo.setBizObjID("botp_crlist");
            logInfo.setOrgID(0l);
            logInfo.setOpTime(TimeServiceHelper.now());
            logInfo.setClientType(RequestContext.get().getClient());
            logInfo.setClientIP(RequestContext.get().getLoginIP());
            logInfo.setOpName(opName);

            // Message arguments in order: source name, target name, rule name, rule id, operation
            // name.
            String msg = String.format(ResManager.loadKDString("%1$s -> %2$s：%3$s(%4$s)，%5$s成功", "ConvertRuleEdit_80", BOS_DESIGNER_PLUGIN),
                    srcMainType == null ? "" : srcMainType.getDisplayName().toString(),
                    targetMainType == null ? "" : targetMainType.getDisplayName().toString(),
                    ruleMetadata.getRuleElement().getName().toString(), ruleMetadata.getId(), opName);
            logInfo.setOpDescription(msg);

            appLogInfoList.add(logInfo);
        }

        logService.addBatchLog(appLogInfoList);
    }

    /**
     * Allocates one global id per rule in a single call (three rules give ids[0..2]) and writes
     * one history entry per rule with the XML from the cached tree.
     */
    private void writeMetadataLog(List<ConvertRuleMetadata> rules, int metaLogType, boolean isNeedInit, String remark) {
        MetadataLogService logService = ServiceFactory.getService(MetadataLogService.class);
        long[] globalLongIds = new long[0];
        if (!rules.isEmpty()) {
            globalLongIds = DB.genGlobalLongIds(rules.size());
        }
        for (int i = 0; i < rules.size(); i++) {
            ConvertRuleMetadata rule = rules.get(i);
            long logId = globalLongIds[i];
            String metaId = rule.getId();
            String metaNumber = rule.getRuleElement().getSourceEntityNumber() + "-" + rule.getRuleElement().getTargetEntityNumber();

            // For modifications with no history yet under this rule id, first writes a BotpInit
            // entry holding the pre-save XML from beforeModifyRuleMap, so history starts from the
            // stored state.
            if (isNeedInit && CollectionUtils.isEmpty(logService.queryMetaIds(Stream.of(metaId).collect(Collectors.toList())))) {
                ConvertRuleTemplate template = new ConvertRuleTemplate();
                String sourceXmlData = template.buildDiffXml(beforeModifyRuleMap.get(rule.getId()), null, false);
                long initLogId = DB.genGlobalLongId();
                logService.addBotpMetaLog(metaId, metaNumber, sourceXmlData, MetaLogType.BotpInit.getValue(), initLogId, rule.getBizappId(), remark);
            }

            String remarkDesc = remark;
            // Additions get a suffix by devType: "1" gives "_继承", "2" gives "_扩展", anything else
            // "_新增".
            if (!isNeedInit) {
                String remarkSuffix = ResManager.loadKDString("_新增", "ConvertRuleEdit_67", BOS_DESIGNER_PLUGIN);
                if ("1".equals(rule.getDevType()))
                    remarkSuffix = ResManager.loadKDString("_继承", "ConvertRuleEdit_61", BOS_DESIGNER_PLUGIN);
                else if ("2".equals(rule.getDevType()))
                    remarkSuffix = ResManager.loadKDString("_扩展", "ConvertRuleEdit_69", BOS_DESIGNER_PLUGIN);
                remarkDesc = remark + remarkSuffix;
            }

            logService.addBotpMetaLog(metaId, metaNumber,
                    getRuleXml(rule.getId()), metaLogType, logId, rule.getBizappId(), remarkDesc);
        }
    }

    /**
     * Returns the rule's full XML with no parent diff, or an empty string when the id is not in
     * the cached tree.
     */
    private String getRuleXml(String ruleId) {
        RuleTreeNode rootRuleNode = RuleCacheHelper.getRootRuleNode(this);
        RuleTreeNode currNode = rootRuleNode.searchRule(ruleId);

        String xml = "";
        if (currNode != null) {
            ConvertRuleTemplate template = new ConvertRuleTemplate();
            ConvertRuleMetadata currRule = currNode.deserialize(rootRuleNode);
            xml = template.buildDiffXml(currRule, null, false);
        }

        return xml;
    }

    private String getMultiLNoOperationPermission() {
        return ResManager.loadKDString("没有操作权限!", "ConvertRuleEdit_74", BOS_DESIGNER_PLUGIN);
    }


    /**
     *
     * 扩展版本的changeSet
     */
    private ExtControlLockDomain extControlLockDomain;

    /**
     * Created in the constructor and used for button visibility, clicks and tab changes.
     */
    private ExtControlEditDomain extControlEditDomain;

    /**
     * Created in the constructor; decides whether new and carry are allowed and copies attributes
     * when carrying.
     */
    private ExtControlCarryDomain extControlCarryDomain;

    /**
     * Gives the ExtControl domains two lookups on the rule in "fid", resolved from the cached tree
     * on every call rather than from this plugin's fields.
     */
    class FunctionHelper {
        private AbstractFormPlugin plugin;

        public FunctionHelper(AbstractFormPlugin plugin) {
            this.plugin = plugin;
        }

        // 获取当前规则，是否isv的
        private String getRuleIsv() {
            // Returns the rule's ISV, or an empty string after logging when "fid" is blank, not in
            // the tree, or deserializes to null.
            RuleTreeNode currentRuleNode = null;

            String ruleId = (String) plugin.getView().getModel().getValue("fid");
            if (StringUtils.isNotBlank(ruleId)) {
                RuleTreeNode rootRuleNode = RuleCacheHelper.getRootRuleNode(plugin);
                currentRuleNode = rootRuleNode.searchRule(ruleId);
            }

            if (currentRuleNode == null) {
                log.error("ConvertRuleEdit#getRuleIsv error, not find metadata from current node.");
                return "";
            }

            ConvertRuleMetadata ruleMetadata = currentRuleNode.deserialize(getRootRuleNode());
            if (ruleMetadata == null) {
                log.error("ConvertRuleEdit#getRuleIsv error, not find metadata from current node.");
                return "";
            }

            return ruleMetadata.getIsv();
        }

        // 判断当前选择的是否第一层转换规则
        private boolean isRootNode() {
            // A rule is top-level when its parent id is blank; a blank or unknown "fid" logs an
            // error and gives false.
            RuleTreeNode currentRuleNode = null;

            String ruleId = (String) plugin.getView().getModel().getValue("fid");
            if (StringUtils.isNotBlank(ruleId)) {
                RuleTreeNode rootRuleNode = RuleCacheHelper.getRootRuleNode(plugin);
                currentRuleNode = rootRuleNode.searchRule(ruleId);
            }

            if (currentRuleNode == null) {
                log.error("ConvertRuleEdit#isRootNode error, not find current node.");
                return false;
            }

            return org.apache.commons.lang3.StringUtils.isBlank(currentRuleNode.getParentId());
        }
    }

    private FunctionHelper functionHelper;

    /**
     * Field initializers run before this body, so ruleFormHelper exists when captured. The lambdas
     * defer every lookup until a domain calls it, after the form has data.
     */
    public ConvertRuleEdit() {
        functionHelper = new FunctionHelper(this);

        // 扩展版本的changeSet， 相关初始化
        extControlEditDomain = new ExtControlEditDomain(() -> functionHelper.getRuleIsv(), () -> functionHelper.isRootNode());
        extControlLockDomain = new ExtControlLockDomain(() -> functionHelper.getRuleIsv(), () -> functionHelper.isRootNode());
        extControlCarryDomain = new ExtControlCarryDomain(() -> ruleFormHelper.getSourceEntityNumber(), () -> ruleFormHelper.getTargetEntityNumber());
    }

    /**
     * Loads the pair's must-input control settings for doSaveAll.
     */
    private CarryParamDataHelper carryParamDataHelper = new CarryParamDataHelper();
}
