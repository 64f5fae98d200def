/*
 * A list plugin that finds link records between a chosen source bill type and target bill type and
 * lets the user inspect them. Picking a bill type fills that side's entity combo. A query then
 * checks the inputs, stores its criteria in the page cache and loads only a record count into a
 * paged LkEntryGridControl, which replaces the normal entry grid. Toolbar actions work on the
 * selected rows: they either mark each row with found or missing flags from three batched service
 * lookups, or open the tr_query, wb_query or lk_query form with ids taken from the rows. Those
 * actions read "tcPageIndex", "targetNumber" and "targetEntity" from the page cache, so a query
 * must have run first.
 */
package kd.bos.form.plugin.botp.link;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.linkquery.QueryLkLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTrackerLinkArgs;
import kd.bos.entity.botp.linkquery.QueryWbSnapArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.botp.customControl.LkEntryGridControl;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.QueryLinkServiceHelper;
import kd.bos.userconfig.GridConfigDAO;

/**
 * Implements BeforeF7SelectListener so the same instance can filter the pickers of both bill-type
 * fields.
 */
public class TcQuery extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call, so all messages shown
     * here come from one resource bundle.
     */
    private static final String BOS_BOTP_FORMPLUGIN= "bos-botp-formplugin";
    /**
     * 分录
     */
    private static final String KEY_ENTRY_ENTITY = "entryentity";

    /**
     * 源单
     */
    private static final String KEY_SOURCE_BILL = "sourcebill";

    /**
     * 目标单
     */
    private static final String KEY_TARGET_BILL = "targetbill";

    /**
     * 源单编号
     */
    private static final String KEY_SOURCE_BILLNO = "sourcebillno";

    /**
     * 目标单编号
     */
    private static final String KEY_TARGET_BILLNO = "targetbillno";

    /**
     * 源单实体
     */
    private static final String KEY_SOURCE_ENTITY = "sourceentity";

    /**
     * 目标单实体
     */
    private static final String KEY_TARGET_ENTITY = "targetentity";

    /**
     * 源单主键
     */
    private static final String KEY_FSOURCEFID = "fsourcefid";

    /**
     * 源单编号
     */
    private static final String KEY_FSOURCEBILLNO = "fsourcebillno";

    /**
     * 源单创建时间
     */
    private static final String KEY_SOURCE_CREATETIME = "sourceCreatetime";

    /**
     * 目标单主键
     */
    private static final String KEY_FTARGETFID = "ftargetfid";

    /**
     * 目标单编号
     */
    private static final String KEY_FTARGETBILLNO = "ftargetbillno";

    /**
     * 目标单创建时间
     */
    private static final String KEY_TARGET_CREATETIME = "targetcreatetime";

    /**
     * 关联体
     */
    private static final String KEY_LINKENTRY = "linkentity";

    /**
     * 源单实体
     */
    private static final String KEY_SOURCEENTITY = "sourceentity1";
    /**
     * 目标单实体
     */
    private static final String KEY_TARGETENTRY = "targetentity1";

    /**
     * 关联子表
     */
    private static final String KEY_LK = "lk";

    /**
     * 单据关系
     */
    private static final String KEY_LOOKDOWN = "lookdown";

    /**
     * 关联追踪
     */
    private static final String KEY_LOOKUP = "lookup";

    /**
     * 反写
     */
    private static final String KEY_WRITEBACK = "writeback";

    /**
     * 关联追踪-ID
     */
    private static final String KEY_TC_FID = "fid";

    /**
     * 关联追踪-目标单ID
     */
    private static final String KEY_TC_TARGET_BILLID = "ftbillid";

    /**
     * 关联追踪-目标分录ID
     */
    private static final String KEY_TC_TARGET_ID = "ftid";

    /**
     * 关联追踪-目标单表ID
     */
    private static final String KEY_TC_TARGET_TABLEID = "fttableid";

    /**
     * 关联追踪-源单ID
     */
    private static final String KEY_TC_SOURCE_BILLID = "fsbillid";

    /**
     * 关联追踪-源单分录ID
     */
    private static final String KEY_TC_SOURCE_ID = "fsid";

    /**
     * 关联追踪-源单表ID
     */
    private static final String KEY_TC_SOURCE_TABLEID = "fstableid";

    /**
     * 关联追踪-查询
     */
    private static final String KEY_QUERY_BTN = "query";

    /**
     * 查询关联追踪
     */
    private static final String KEY_TR_QUERY_BTN = "tr";

    /**
     * 查询关联子表
     */
    private static final String KEY_LK_QUERY_BTN = "lkbtn";

    /**
     * 查询反写
     */
    private static final String KEY_WB_QUERY_BTN = "wb";

    /**
     * 检测
     */
    private static final String KEY_TEST_BTN = "test";

    /**
     * 删除关联追踪数据
     */
    private static final String KEY_DELETE_TC = "deletetc";

    /**
     * 删除所有数据
     */
    private static final String KEY_DELETE_ALL = "deleteall";

    /**
     * 修复关联
     */
    private static final String KEY_REPAIR_LINK = "repairlink";

    /**
     * Registers the entry key as a custom control during initialization. From then on the
     * framework asks onGetControl for that control, and that is where the paged LkEntryGridControl
     * is put in.
     */
    @Override
    public void initialize() {
        super.initialize();
        //注册关联体自定义控件LkEntryGridControl通过该逻辑，分录将使用LkEntryGridControl渲染
        getView().addCustomControls(new String[]{KEY_ENTRY_ENTITY});
    }

    /**
     * Runs whenever new data is created and saves a fixed column layout for form "tc_query", entry
     * "entryentity". Any layout saved earlier for that grid is replaced each time the form opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        // The layout has source, entity, target and check-item column groups, an explain column,
        // and seven hidden tracker key columns. Each fieldKey must match the KEY_ constants the
        // row-reading methods use, or those columns will not line up with the layout.
        String gridConfigStr = "[{\"fieldName\":{\"zh_CN\":\"源单\"},\"colWidth\":0," 
                +
                "\"textAlign\":\"default\",\"fieldKey\":\"entryfieldgroupap\"," +
                "\"hide\":false,\"freeze\":false,\"children\":[{\"fieldName\":" +
                "{\"zh_CN\":\"源单主键\"},\"colWidth\":150,\"textAlign\":\"default\"," +
                "\"fieldKey\":\"fsourcefid\",\"hide\":false,\"freeze\":false," +
                "\"children\":[]},{\"fieldName\":{\"zh_CN\":\"源单编码\"},\"colWidth\":180," 
                +
                "\"textAlign\":\"default\",\"fieldKey\":\"fsourcebillno\"," +
                "\"hide\":false,\"freeze\":false,\"children\":[]},"
                +
                "{\"fieldName\":{\"zh_CN\":\"源单创建时间\"},\"colWidth\":150," 
                +
                "\"textAlign\":\"default\",\"fieldKey\":\"sourceCreatetime\"," +
                "\"hide\":false,\"freeze\":false,\"children\":[]}]},{\"fieldName\":" +
                "{\"zh_CN\":\"实体\"},\"colWidth\":0,\"textAlign\":\"default\"," +
                "\"fieldKey\":\"entryfieldgroupap2\",\"hide\":false,\"freeze\":false," +
                "\"children\":[{\"fieldName\":{\"zh_CN\":\"源单实体\"},\"colWidth\":150," 
                +
                "\"textAlign\":\"default\",\"fieldKey\":\"sourceentity1\"," +
                "\"hide\":false,\"freeze\":false,\"children\":[]}," +
                "{\"fieldName\""
                +
                ":{\"zh_CN\":\"关联实体\"},\"colWidth\":0,\"textAlign\":\"center\",\"fieldKe"
                +
                "y\":\"linkentity\",\"hide\":false,\"freeze\":false,\"children\":[]},{\"fiel"
                +
                "dName\":{\"zh_CN\":\"目标单实体\"},\"colWidth\":150,\"textAlign\":\"default\","
                +
                "\"fieldKey\":\"targetentity1\",\"hide\":false,\"freeze\":false,\"children\":"
                + "[]}]},{\"fieldName\":{\"zh_CN\":\"目标单\"},\"colWidth\":0," +
                "\"textAlign\":\"default\",\"fieldKey\":\"entryfieldgroupap3\"," +
                "\"hide\":false,\"freeze\":false,\"children\":[{\"fieldName\":" +
                "{\"zh_CN\":\"目标单主键\"},\"colWidth\":150,\"textAlign\":\"default\"," +
                "\"fieldKey\":\"ftargetfid\",\"hide\":false,\"freeze\":false," +
                "\"children\":[]},{\"fieldName\":{\"zh_CN\":\"目标单编码\"}," +
                "\"colWidth\":180,\"textAlign\":\"default\",\"fieldKey\"" +
                ":\"ftargetbillno\",\"hide\":false,\"freeze\":false,\"children\":[]},"
                +
                "{\"fieldName\":{\"zh_CN\":\"目标单创建时间\"},\"colWidth\":150," +
                "\"textAlign\":\"default\",\"fieldKey\":\"targetcreatetime\"," +
                "\"hide\":false,\"freeze\":false,\"children\":[]}]},{\"fieldName\":" +
                "{\"zh_CN\":\"检测项\"},\"colWidth\":0,\"textAlign\":\"default\"," +
                "\"fieldKey\":\"entryfieldgroupap1\",\"hide\":false,\"freeze\":false," +
                "\"children\":[{\"fieldName\":{\"zh_CN\":\"单据关系记录\"}," +
                "\"colWidth\":0,\"textAlign\":\"center\",\"fieldKey\":\"lookdown\"," +
                "\"hide\":false,\"freeze\":false,\"children\":[]},{\"fieldName\":" +
                "{\"zh_CN\":\"关联追踪记录\"},\"colWidth\":0,\"textAlign\":\"center\"," +
                "\"fieldKey\":\"lookup\",\"hide\":false,\"freeze\":false,\"children\"" +
                ":[]},{\"fieldName\":{\"zh_CN\":\"关联子表记录\"},\"colWidth\":0," +
                "\"textAlign\":\"center\",\"fieldKey\":\"lk\",\"hide\":false," +
                "\"freeze\":false,\"children\":[]},{\"fieldName\":" +
                "{\"zh_CN\":\"反写记录\"},\"colWidth\":0,\"textAlign\":\"center\"," +
                "\"fieldKey\":\"writeback\",\"hide\":false,\"freeze\":false," +
                "\"children\":[]}]},{\"fieldName\":{\"zh_CN\":\"说明\"},\"colWidth\":0," 
                + "\"textAlign\":\"default\",\"fieldKey\":\"explain\",\"hide\":false," +
                "\"freeze\":false,\"children\":[]},{\"fieldName\":" +
                "{\"zh_CN\":\"关联追踪主键\"},\"colWidth\":0,\"textAlign\":\"default\"," +
                "\"fieldKey\":\"fid\",\"hide\":true,\"freeze\":false," +
                "\"children\":[]},{\"fieldName\":{\"zh_CN\":\"关联追踪源单主键\"}," +
                "\"colWidth\":150,\"textAlign\":\"default\",\"fieldKey\":\"fsbillid\"," +
                "\"hide\":true,\"freeze\":false,\"children\":[]},{\"fieldName\":" +
                "{\"zh_CN\":\"关联追踪源单分录主键\"},\"colWidth\":150," +
                "\"textAlign\":\"default\",\"fieldKey\":\"fsid\"," +
                "\"hide\":true,\"freeze\":false,\"children\":[]},{\"fieldName\":" +
                "{\"zh_CN\":\"关联追踪源单表主键\"},\"colWidth\":150," +
                "\"textAlign\":\"default\",\"fieldKey\":\"fstableid\",\"hide\":true," +
                "\"freeze\":false,\"children\":[]},{\"fieldName\":" +
                "{\"zh_CN\":\"关联追踪目标单主键\"},\"colWidth\":150,\"textAlign\":" +
                "\"default\",\"fieldKey\":\"ftbillid\",\"hide\":true,\"freeze\":false," +
                "\"children\":[]},{\"fieldName\":{\"zh_CN\":\"关联追踪目标单分录主键\"}," +
                "\"colWidth\":180,\"textAlign\":\"default\",\"fieldKey\":\"ftid\"," +
                "\"hide\":true,\"freeze\":false,\"children\":[]},{\"fieldName\":" +
                "{\"zh_CN\":\"关联追踪目标单表主键\"},\"colWidth\":180," +
                "\"textAlign\":\"default\",\"fieldKey\":\"fttableid\"," +
                "\"hide\":true,\"freeze\":false,\"children\":[]}]";
        // Turns the JSON into GridConfigurationRow objects, keeping the nested children of each
        // group. A malformed string would throw here while the form is being created.
        List<GridConfigurationRow> configRows = SerializationUtils.fromJsonStringToList(gridConfigStr,
                GridConfigurationRow.class);
        // 保存列表布局
        gridConfigDAO.saveGridConfig("tc_query"
                , KEY_ENTRY_ENTITY, configRows);
    }

    /**
     * Puts an LkEntryGridControl in place of the entry grid and copies the old grid's child items
     * into it, so its columns stay as they were. Every other key is left to the framework.
     */
    public void onGetControl(OnGetControlArgs e) {
        //如果是分录，则使用LkEntryGridControl
        if (StringUtils.equals(e.getKey(), KEY_ENTRY_ENTITY)) {
            LkEntryGridControl entryGrid = new LkEntryGridControl();
            entryGrid.setView(getView());
            entryGrid.setKey(KEY_ENTRY_ENTITY);
            entryGrid.setEntryKey(KEY_ENTRY_ENTITY);
            // Turns on paging. The other methods use paging to turn a selected index into a row
            // position on the current page.
            entryGrid.setSplitPage(true);
            //获取原有的表格控件
            Control oldGrid = e.getControl();
            // The event may come without a control, so the form tree is searched as a fallback.
            if (oldGrid == null) {
                oldGrid = findControl(KEY_ENTRY_ENTITY);
            }
            // Columns are copied only when the existing control really is an EntryGrid; otherwise
            // the new grid starts with no items.
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }
            //重新设置表格控件
            e.setControl(entryGrid);
        }
    }

    /**
     * Starts the recursive search at the form's root items.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * Depth-first, pre-order search: a control's own key is checked before its children, and the
     * first match is returned. Returns null when nothing in the tree has the key, including when
     * the list is empty.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * Handles three cases. A source or target bill change rebuilds that side's entity combo from
     * the bill type's metadata. A change to either entity combo runs the query again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(KEY_SOURCE_BILL, fieldKey)) {
            DynamicObject sourceBill = (DynamicObject) getModel().getValue(KEY_SOURCE_BILL);
            // Returns before touching the combo when no bill is chosen, so clearing the bill
            // leaves the old combo items in place.
            if (StringUtils.isBlank(sourceBill)) {
                return;
            }
            // The bill record's "number" value is used as the entity key for the metadata lookup.
            MainEntityType type = EntityMetadataCache.getDataEntityType((String) sourceBill.get("number"));
            if (type == null) {
                getModel().setValue(KEY_TARGET_BILL, "");
                return;
            }
            // The item list always begins with a blank item followed by the header item, then one
            // item per entry, as built by buildEntryComboItems.
            List<ComboItem> entryItems = this.buildEntryComboItems(type);
            ComboEdit entryEditor = (ComboEdit) getView().getControl("sourceentity");
            entryEditor.setComboItems(entryItems);
        } else if (StringUtils.equals(KEY_TARGET_BILL, fieldKey)) {
            DynamicObject targetBill = (DynamicObject) getModel().getValue(KEY_TARGET_BILL);
            if (StringUtils.isBlank(targetBill)) {
                return;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType((String) targetBill.get("number"));
            if (type == null) {
                getModel().setValue(KEY_TARGET_BILL, "");
                return;
            }
            List<ComboItem> entryItems = this.buildEntryComboItems(type);
            ComboEdit entryEditor = (ComboEdit) getView().getControl("targetentity");
            entryEditor.setComboItems(entryItems);
        }else if (StringUtils.equals(KEY_TARGET_ENTITY,fieldKey) || StringUtils.equals(KEY_SOURCE_ENTITY,fieldKey)){
            EntryGrid entryGrid = (EntryGrid) getView().getControl(KEY_ENTRY_ENTITY);
            query(entryGrid);
        }
    }

    /**
     * Hooks up the main toolbar clicks and, only when those controls exist, the F7 filters on both
     * bill fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar mbar = (Toolbar) getView().getControl("tbar_main");
        mbar.addItemClickListener(this);

        BasedataEdit sourcebill = (BasedataEdit) getView().getControl("sourcebill");
        if (null != sourcebill) {
            sourcebill.addBeforeF7SelectListener(this);
        }

        BasedataEdit targetbill = (BasedataEdit) getView().getControl("targetbill");
        if (null != targetbill) {
            targetbill.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Each of the four data buttons needs at least one selected row; with none, a tip is shown and
     * nothing runs. Other keys only go to the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The grid is fetched before the super call because every branch needs its selected rows.
        EntryGrid entryGrid = (EntryGrid) getView().getControl(KEY_ENTRY_ENTITY);

        super.itemClick(evt);
        if (StringUtils.equals(KEY_TR_QUERY_BTN, evt.getItemKey())) {
            if (entryGrid.getSelectRows().length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TcQuery_0", BOS_BOTP_FORMPLUGIN, new Object[0]));
                return;
            }
            queryTr(entryGrid);
        } else if (StringUtils.equals(KEY_WB_QUERY_BTN, evt.getItemKey())) {
            if (entryGrid.getSelectRows().length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TcQuery_0", BOS_BOTP_FORMPLUGIN, new Object[0]));
                return;
            }
            queryWb(entryGrid);
        } else if (StringUtils.equals(KEY_TEST_BTN, evt.getItemKey())) {
            if (entryGrid.getSelectRows().length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TcQuery_0", BOS_BOTP_FORMPLUGIN, new Object[0]));
                return;
            }
            test(entryGrid);
        }else if (StringUtils.equals(KEY_LK_QUERY_BTN, evt.getItemKey())) {
            if (entryGrid.getSelectRows().length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TcQuery_0", BOS_BOTP_FORMPLUGIN, new Object[0]));
                return;
            }
            queryLk(entryGrid);
        }
    }

    /**
     * Reruns the query only for the "query" operation and only when the operation succeeded; a
     * failed operation leaves the grid unchanged.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        if (eventArgs.getOperationResult().isSuccess()) {
            EntryGrid entryGrid = (EntryGrid) getView().getControl(KEY_ENTRY_ENTITY);
            if (StringUtils.equals(KEY_QUERY_BTN, eventArgs.getOperateKey())) {
                query(entryGrid);
            }
        }
    }

    /**
     * Both bill pickers show only records whose botp field equals "1"; the one filter serves both
     * fields because both registered this listener.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.addCustomQFilter(new QFilter("botp", "=", "1"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

    }

    /**
     * 1.判定有无关联追踪数据
     * 2。判定有无关联子单数据
     * 3.判定有无单据关系数据
     * 4.判定有无反写数据
     *
     * @param entryGrid 分录表格
     */
    private void test(EntryGrid entryGrid) {
        // Works in two passes over the selected rows. The first pass gathers trimmed ids. Then
        // each of three service calls runs once for the whole selection. The second pass writes
        // found or missing into the four check columns of each row.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        String targetNumber = this.getView().getPageCache().get("targetNumber");
        // Selected indices count across all pages, but rows holds only the current page. The
        // offset is page size times (page index minus 1). Example: with 20 rows per page on page
        // 3, the offset is 40, so selected index 45 reads rows.get(5).
        Integer pageIndex = Integer.valueOf(this.getView().getPageCache().get("tcPageIndex"));
        Integer offset = (((entryGrid.getPageRow() * (pageIndex - 1))));
        int[] selected = entryGrid.getSelectRows();
        // Taken from the cache written by the last query rather than from the combo, so it matches
        // the data that query loaded.
        String targetEntity = getView().getPageCache().get("targetEntity");
        if (StringUtils.isBlank(targetEntity)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择目标单实体","TcQuery_7",BOS_BOTP_FORMPLUGIN,new Object[0]));
            return;
        }
        List<String> fids = new ArrayList<>(16);
        List<String> sourceBillFids = new ArrayList<>(16);
        List<String> sIds = new ArrayList<>(16);
        List<String> tIds = new ArrayList<>(16);
        List<String> targetBillFids = new ArrayList<>(16);
        for (int i : selected) {
            DynamicObject dynamicObject = rows.get(i - offset);
            // The source bill id comes from fsourcefid if it is non-blank, otherwise from the
            // tracker column fsbillid, otherwise "". The target id follows the same rule with
            // ftargetfid and ftbillid.
            String sourceBillFid = StringUtils.isNotBlank(dynamicObject.get(KEY_FSOURCEFID)) ? (String) dynamicObject.get(KEY_FSOURCEFID) : StringUtils.isNotBlank(dynamicObject.get(KEY_TC_SOURCE_BILLID)) ? (String) dynamicObject.get(KEY_TC_SOURCE_BILLID) : "";
            String targetBillFid = StringUtils.isNotBlank(dynamicObject.get(KEY_FTARGETFID)) ? (String) dynamicObject.get(KEY_FTARGETFID) : StringUtils.isNotBlank(dynamicObject.get(KEY_TC_TARGET_BILLID)) ? (String) dynamicObject.get(KEY_TC_TARGET_BILLID) : "";
            String fid = (String) dynamicObject.get(KEY_TC_FID);
            if(StringUtils.isNotBlank(fid)){
                fids.add(fid.trim());
            }
            if(StringUtils.isNotBlank(sourceBillFid)){
                sourceBillFids.add(sourceBillFid.trim());
            }
            if(StringUtils.isNotBlank(targetBillFid)){
                targetBillFids.add(targetBillFid.trim());
            }
            String sId =(String) dynamicObject.get(KEY_TC_SOURCE_ID);
            if(StringUtils.isNotBlank(sId)){
                sIds.add(sId.trim());
            }
            String tId = (String) dynamicObject.get(KEY_TC_TARGET_ID);
            if(StringUtils.isNotBlank(tId)){
                tIds.add(tId.trim());
            }
        }
        // Write-back snapshots are looked up by tracker fids and source bill ids, and the
        // resulting map is keyed by either one, as the second pass shows.
        QueryWbSnapArgs wbArgs = new QueryWbSnapArgs(targetNumber,sourceBillFids,fids);
        Map<String, String> wbMap = QueryLinkServiceHelper.queryWbSnapMap(wbArgs);
        // Tracker map keys are "sourceId,targetId" pairs.
        QueryTrackerLinkArgs trArgs = new QueryTrackerLinkArgs(targetNumber,sourceBillFids,targetBillFids);
        Map<String, String> trMap = QueryLinkServiceHelper.queryTrackerLinkMap(trArgs);
        // Link-subtable map keys combine source bill id, source entry id and target entry id,
        // scoped to the cached target entity.
        QueryLkLinkArgs lkArgs = new QueryLkLinkArgs(targetNumber,targetEntity,sourceBillFids,sIds,tIds);
        Map<String, String> lkMap = QueryLinkServiceHelper.queryLkLinkMap(lkArgs);
        for (int i : selected) {
            DynamicObject dynamicObject = rows.get(i - offset);
            String sourceBillFid = StringUtils.isNotBlank(dynamicObject.get(KEY_FSOURCEFID)) ? (String) dynamicObject.get(KEY_FSOURCEFID) : StringUtils.isNotBlank(dynamicObject.get(KEY_TC_SOURCE_BILLID)) ? (String) dynamicObject.get(KEY_TC_SOURCE_BILLID) : "";
            String targetBillFid = StringUtils.isNotBlank(dynamicObject.get(KEY_FTARGETFID)) ? (String) dynamicObject.get(KEY_FTARGETFID) : StringUtils.isNotBlank(dynamicObject.get(KEY_TC_TARGET_BILLID)) ? (String) dynamicObject.get(KEY_TC_TARGET_BILLID) : "";
            // The lookup flag uses no service call: it is true when any of the six tracker id
            // columns of the row has a value.
            Boolean flag = StringUtils.isNotBlank(dynamicObject.get(KEY_TC_TARGET_BILLID)) || StringUtils.isNotBlank(dynamicObject.get(KEY_TC_TARGET_ID)) || StringUtils.isNotBlank(dynamicObject.get(KEY_TC_TARGET_TABLEID))
                    || StringUtils.isNotBlank(dynamicObject.get(KEY_TC_SOURCE_BILLID)) || StringUtils.isNotBlank(dynamicObject.get(KEY_TC_SOURCE_ID)) || StringUtils.isNotBlank(dynamicObject.get(KEY_TC_SOURCE_TABLEID));

            // The two localized words are the only values ever written into the four check
            // columns.
            String exist = ResManager.loadKDString("有", "TcQuery_5", BOS_BOTP_FORMPLUGIN, new Object[0]);
            String absent = ResManager.loadKDString("无", "TcQuery_6", BOS_BOTP_FORMPLUGIN, new Object[0]);

            // Cell values are written to the row read, i - offset.
            getModel().setValue(KEY_LOOKUP, flag ? exist : absent, i - offset);
            // The key is built the same way as in the tracker map. Example: source "1001" and
            // target "2002" give "1001,2002"; if either is missing the key becomes "1001," or
            // ",2002".
            getModel().setValue(KEY_LOOKDOWN, trMap.get(sourceBillFid.trim() + ","+targetBillFid.trim()) != null ? exist : absent, i - offset);
            // fsid and ftid are trimmed, and a null column is read as "".
            String lkSourceId = dynamicObject.get(KEY_TC_SOURCE_ID) != null ? ((String) dynamicObject.get(KEY_TC_SOURCE_ID)).trim() : "";
            String lkTargetId = dynamicObject.get(KEY_TC_TARGET_ID) != null ? ((String) dynamicObject.get(KEY_TC_TARGET_ID)).trim() : "";
            // Example: source bill "1001", fsid "11", ftid "22" give "1001,11,22". A row with no
            // fsid gives "1001,,22".
            getModel().setValue(KEY_LK, lkMap.get(sourceBillFid.trim() + "," + lkSourceId + "," + lkTargetId ) != null ? exist : absent, i - offset);
            // A row that has a tracker fid is checked by that fid; otherwise its source bill id is
            // the key into the write-back map.
            if (StringUtils.isNotBlank(dynamicObject.get(KEY_TC_FID))) {
                getModel().setValue(KEY_WRITEBACK, wbMap.get((String) dynamicObject.get(KEY_TC_FID)) != null ? exist : absent, i - offset);
            } else {
                getModel().setValue(KEY_WRITEBACK, wbMap.get(sourceBillFid) != null ? exist : absent, i - offset);
            }
        }
    }

    /**
     * 查询关联追踪
     *
     * @param entryGrid 分录表格
     */
    private void queryTr(EntryGrid entryGrid) {

        // Collects distinct source and target bill ids from the selected rows and opens the
        // tracker query form in a new main tab.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        int[] selected = entryGrid.getSelectRows();
        Set<String> sourceIds = new HashSet<>(16);
        Set<String> targetIds = new HashSet<>(16);
        HashMap<String, String> billnoMap = new HashMap<>(16);
        HashMap<String, String> deleteMap = new HashMap<>(16);
        Integer pageIndex = Integer.valueOf(this.getView().getPageCache().get("tcPageIndex"));
        Integer offset = (((entryGrid.getPageRow() * (pageIndex - 1))));
        for (int i : selected) {
            DynamicObject dynamicObject = rows.get(i - offset);
            // Prefers fsourcefid and falls back to fsbillid. The bill number stored with the id
            // always comes from fsourcebillno.
            String sourceId = (String) (StringUtils.isNotBlank(dynamicObject.get(KEY_FSOURCEFID)) ? dynamicObject.get(KEY_FSOURCEFID) : dynamicObject.get(KEY_TC_SOURCE_BILLID));
            if (StringUtils.isNotBlank(sourceId)) {
                sourceIds.add(sourceId);
                billnoMap.put(sourceId,(String) dynamicObject.get(KEY_FSOURCEBILLNO));
            }

            String targetId = (String) (StringUtils.isNotBlank(dynamicObject.get(KEY_FTARGETFID)) ? dynamicObject.get(KEY_FTARGETFID) : dynamicObject.get(KEY_TC_TARGET_BILLID));
            if (StringUtils.isNotBlank(targetId)) {
                targetIds.add(targetId);
                billnoMap.put(targetId,(String) dynamicObject.get(KEY_FTARGETBILLNO));
            }

            // A row with no source bill id column marks its target bill id in deleteMap, and a row
            // with no target id marks its source id. The receiving form gets these ids as flags.
            if (StringUtils.isBlank(dynamicObject.get(KEY_FSOURCEFID))){
                deleteMap.put((String) dynamicObject.get(KEY_FTARGETFID),"true");
            }

            if (StringUtils.isBlank(dynamicObject.get(KEY_FTARGETFID))){
                deleteMap.put((String) dynamicObject.get(KEY_FSOURCEFID),"true");
            }

        }
        // The id sets become lists, so their order is not defined. The two maps are sent as JSON
        // strings made by fastjson.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("tr_query");
        showParameter.setCustomParam("sourceNumber", this.getView().getPageCache().get("sourceNumber"));
        showParameter.setCustomParam("targetNumber", this.getView().getPageCache().get("targetNumber"));
        showParameter.setCustomParam("sourceIds", new ArrayList<>(sourceIds));
        showParameter.setCustomParam("targetIds", new ArrayList<>(targetIds));
        showParameter.setCustomParam("billnoMap", JSON.toJSONString(billnoMap));
        showParameter.setCustomParam("deleteMap", JSON.toJSONString(deleteMap));
        this.getView().showForm(showParameter);
    }

    /**
     * 查询反写
     *
     * @param entryGrid 分录表格
     */
    private void queryWb(EntryGrid entryGrid) {

        // Builds the write-back query parameters. A row that has a tracker fid adds only that fid.
        // Other rows add their source bill id, bill number and fsid instead.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        int[] selected = entryGrid.getSelectRows();
        Set<String> sourceIds = new HashSet<>(16);
        Set<String> sids = new HashSet<>(16);
        Set<String> fids = new HashSet<>(16);
        HashMap<String, String> billnoMap = new HashMap<>(16);
        HashMap<String, String> deleteMap = new HashMap<>(16);
        Integer pageIndex = Integer.valueOf(this.getView().getPageCache().get("tcPageIndex"));
        Integer offset = (((entryGrid.getPageRow() * (pageIndex - 1))));
        for (int i : selected) {
            DynamicObject dynamicObject = rows.get(i - offset);
            String sourceId = (String) (StringUtils.isNotBlank(dynamicObject.get(KEY_FSOURCEFID)) ? dynamicObject.get(KEY_FSOURCEFID) : dynamicObject.get(KEY_TC_SOURCE_BILLID));
            String fid = (String) dynamicObject.get(KEY_TC_FID);
            if (StringUtils.isNotBlank(fid)) {
                fids.add(fid);
            }else {
                if (StringUtils.isNotBlank(sourceId)) {
                    sourceIds.add(sourceId);
                    billnoMap.put(sourceId,(String) dynamicObject.get(KEY_FSOURCEBILLNO));
                }
                String sid = (String) dynamicObject.get(KEY_TC_SOURCE_ID);
                if (StringUtils.isNotBlank(sid)) {
                    sids.add(sid);
                }
            }
            // Runs when either the source or the target bill id column is blank. It flags the
            // row's fid and its source bill id, taking fsourcefid first and then fsbillid.
            if (StringUtils.isBlank(dynamicObject.get(KEY_FSOURCEFID)) || StringUtils.isBlank(dynamicObject.get(KEY_FTARGETFID))){
                if (StringUtils.isNotBlank(fid)) {
                    deleteMap.put(fid,"true");
                }
                if (StringUtils.isNotBlank(dynamicObject.get(KEY_FSOURCEFID))){
                    deleteMap.put((String) dynamicObject.get(KEY_FSOURCEFID),"true");
                }else {
                    if (StringUtils.isNotBlank(dynamicObject.get(KEY_TC_SOURCE_BILLID))){
                        deleteMap.put((String) dynamicObject.get(KEY_TC_SOURCE_BILLID),"true");
                    }
                }
            }
        }
        // Opens wb_query in a new main tab with both bill-type numbers taken from the last query's
        // cache.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("wb_query");
        showParameter.setCustomParam("sourceNumber", this.getView().getPageCache().get("sourceNumber"));
        showParameter.setCustomParam("targetNumber", this.getView().getPageCache().get("targetNumber"));
        showParameter.setCustomParam("sourceIds", new ArrayList<>(sourceIds));
        showParameter.setCustomParam("sids", new ArrayList<>(sids));
        showParameter.setCustomParam("fids", new ArrayList<>(fids));
        showParameter.setCustomParam("billnoMap",JSON.toJSONString(billnoMap));
        showParameter.setCustomParam("deleteMap",JSON.toJSONString(deleteMap));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the link-subtable query parameters from each selected row's source bill id, fsid and
     * ftid, and opens lk_query in a new main tab.
     */
    private void queryLk(EntryGrid entryGrid){

        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        int[] selected = entryGrid.getSelectRows();
        Set<String> sourceIds = new HashSet<>(16);
        Set<String> sids = new HashSet<>(16);
        Set<String> tids = new HashSet<>(16);
        HashMap<String, String> billnoMap = new HashMap<>(16);
        HashMap<String, String> deleteMap = new HashMap<>(16);
        // Unlike test, this reads the live combo value, and it stops with a tip when no target
        // entity is chosen.
        String targetEntity = (String) this.getModel().getValue(KEY_TARGET_ENTITY);
        if (StringUtils.isBlank(targetEntity)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择目标单实体","TcQuery_7",BOS_BOTP_FORMPLUGIN,new Object[0]));
            return;
        }
        Integer pageIndex = Integer.valueOf(this.getView().getPageCache().get("tcPageIndex"));
        Integer offset = (((entryGrid.getPageRow() * (pageIndex - 1))));
        for (int i : selected) {
            DynamicObject dynamicObject = rows.get(i - offset);
            String sourceId = (String) (StringUtils.isNotBlank(dynamicObject.get(KEY_FSOURCEFID)) ? dynamicObject.get(KEY_FSOURCEFID) : dynamicObject.get(KEY_TC_SOURCE_BILLID));
            if (StringUtils.isNotBlank(sourceId)) {
                sourceIds.add(sourceId);
                billnoMap.put(sourceId,(String) dynamicObject.get(KEY_FSOURCEBILLNO));
            }
            String sid = (String) dynamicObject.get(KEY_TC_SOURCE_ID);
            if (StringUtils.isNotBlank(sid)) {
                sids.add(sid);
            }
            String tid = (String) dynamicObject.get(KEY_TC_TARGET_ID);
            if (StringUtils.isNotBlank(tid)) {
                tids.add(tid);
            }
            // A row with no target bill id flags its fsourcefid value. A row with no fsourcefid
            // flags its fsbillid instead, but only when that is non-blank.
            if (StringUtils.isBlank(dynamicObject.get(KEY_FTARGETFID))){
                deleteMap.put((String) dynamicObject.get(KEY_FSOURCEFID),"true");
            }
            if (StringUtils.isBlank(dynamicObject.get(KEY_FSOURCEFID))){
                if (StringUtils.isNotBlank(dynamicObject.get(KEY_TC_SOURCE_BILLID))){
                    deleteMap.put((String) dynamicObject.get(KEY_TC_SOURCE_BILLID),"true");
                }
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("lk_query");
        showParameter.setCustomParam("sourceNumber",this.getView().getPageCache().get("sourceNumber"));
        showParameter.setCustomParam("targetNumber",this.getView().getPageCache().get("targetNumber"));
        // The receiving form gets the same target entity that was checked above.
        showParameter.setCustomParam("targetEntity", this.getModel().getValue(KEY_TARGET_ENTITY));
        showParameter.setCustomParam("sourceIds", new ArrayList<>(sourceIds));
        showParameter.setCustomParam("sids",  new ArrayList<>(sids));
        showParameter.setCustomParam("tids",  new ArrayList<>(tids));
        showParameter.setCustomParam("billnoMap",JSON.toJSONString(billnoMap));
        showParameter.setCustomParam("deleteMap",JSON.toJSONString(deleteMap));
        this.getView().showForm(showParameter);
    }

    /**
     * 1.校验源单、目标单，源单编号、目标单编号
     * 2。查询关联追踪
     * 3.调整分页
     *
     * @param entryGrid 分录表格
     */
    private void query(EntryGrid entryGrid) {
        // A bill-type number is cached only when that bill is chosen, so a blank bill leaves the
        // previous number in the cache.
        DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(KEY_SOURCE_BILL);
        DynamicObject targetBill = (DynamicObject) this.getModel().getValue(KEY_TARGET_BILL);
        String sourceBillNumber = "";
        String targetBillNumber = "";

        if (sourceBill != null) {
            sourceBillNumber = (String) sourceBill.get("number");
            this.getView().getPageCache().put("sourceNumber", sourceBillNumber);
        }
        if (targetBill != null) {
            targetBillNumber = (String) targetBill.get("number");
            this.getView().getPageCache().put("targetNumber", targetBillNumber);
        }
        String sourceBillNo = (String) this.getModel().getValue(KEY_SOURCE_BILLNO);
        String targetBillNo = (String) this.getModel().getValue(KEY_TARGET_BILLNO);
        String sourceEntity = (String) this.getModel().getValue(KEY_SOURCE_ENTITY);
        String targetEntity = (String) this.getModel().getValue(KEY_TARGET_ENTITY);
        // Cached before any checks, so test and the other actions see the latest entity choice
        // even when the query then stops with a tip.
        this.getView().getPageCache().put("targetEntity", targetEntity);
        if (StringUtils.isBlank(sourceBill) && StringUtils.isBlank(targetBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择源单、目标单","TcQuery_8",BOS_BOTP_FORMPLUGIN,new Object[0]));
            return;
        }

        if (StringUtils.isBlank(sourceBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择源单","TcQuery_9",BOS_BOTP_FORMPLUGIN,new Object[0]));
            return;
        }

        if (StringUtils.isBlank(targetBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择目标单","TcQuery_10",BOS_BOTP_FORMPLUGIN,new Object[0]));
            return;
        }
        // At least one of the two bill-number fields must be filled; the other may be empty, and
        // it is then sent as an empty list.
        if (StringUtils.isBlank(sourceBillNo) && StringUtils.isBlank(targetBillNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("源单编号或者目标单编号必须选填一项","TcQuery_11",BOS_BOTP_FORMPLUGIN,new Object[0]));
            return;
        }
        List<String> sourceBillNos = new ArrayList<>(16);
        List<String> targetBillNos = new ArrayList<>(16);
        if (StringUtils.isNotBlank(targetBillNo)) {
            // Splits on commas without trimming. Example: "A001, A002" gives "A001" and " A002"
            // with a leading space.
            targetBillNos = Arrays.asList(targetBillNo.split(","));
        }

        if (StringUtils.isNotBlank(sourceBillNo)) {
            sourceBillNos = Arrays.asList(sourceBillNo.split(","));
        }
        //查询关联追踪
        Integer pageSize = entryGrid.getPageRow();

        // Of the keys written here, only targetEntity is read back within this class.
        this.getView().getPageCache().put("sourceBillNumber", sourceBillNumber);
        this.getView().getPageCache().put("targetBillNumber", targetBillNumber);
        this.getView().getPageCache().put("sourceBillNo", sourceBillNo);
        this.getView().getPageCache().put("targetBillNo", targetBillNo);
        this.getView().getPageCache().put("sourceEntity", sourceEntity);
        this.getView().getPageCache().put("targetEntity", targetEntity);
        // The argument order is target before source, for both the type numbers and the
        // bill-number lists.
        QueryTcLinkArgs args = new QueryTcLinkArgs(targetBillNumber, sourceBillNumber, targetBillNos, sourceBillNos, sourceEntity, targetEntity);
        // Only the count of matching records is fetched here; row data is not loaded in this
        // method.
        Integer count = QueryLinkServiceHelper.queryTcLinkCount(args);
        this.refreshEntryGrid(count, pageSize);
    }

    /**
     * 刷新分录
     *
     * @param count    数据量
     * @param pageSize 分页大小
     */
    private void refreshEntryGrid(Integer count, Integer pageSize) {

        // Sets the entry's paging state on the data entity: total rows, start index 0 and page
        // size. The paged grid uses these to work out its pages; 45 rows at 20 per page make 3
        // pages.
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final LkEntryGridControl control = (LkEntryGridControl) this.getView().getControl(KEY_ENTRY_ENTITY);
        control.setPageIndex(1);
        // Sets the cached page index to "1", so the offset used by the row-reading methods is 0
        // right after every query.
        this.getView().getPageCache().put("tcPageIndex", "1");
        dataEntity.getDataEntityState().setEntryRowCount(KEY_ENTRY_ENTITY, count);
        dataEntity.getDataEntityState().setEntryStartRowIndex(KEY_ENTRY_ENTITY, 0);
        dataEntity.getDataEntityState().setEntryPageSize(KEY_ENTRY_ENTITY, pageSize);
        // The refresh sends the new paging state to the client grid.
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    /**
     * 构建下拉
     *
     * @param mainType 单据主实体
     * @return 空白项、单据头及各分录的下拉项
     */
    private List<ComboItem> buildEntryComboItems(MainEntityType mainType) {
        // The combo value is the entity key, and the blank item lets the user choose no entity.
        List<ComboItem> entryItems = new ArrayList<>(16);
        // The header caption is stored under the current language id only.
        String currLCId = Lang.get().toString();
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        entryItems.add(blankItem);
        if (mainType != null) {
            Map<String, EntityType> entitys = mainType.getAllEntities();
            ComboItem headItem = new ComboItem();
            headItem.setValue(mainType.getName());
            headItem.setCaption(new LocaleString(currLCId, ResManager.loadKDString("单据头","TcQuery_12",BOS_BOTP_FORMPLUGIN,new Object[0])));
            entryItems.add(headItem);
            // The order of entry items follows the iteration order of the entity map. Link entries
            // are skipped before the EntryType check, so only ordinary entries are listed.
            for (EntityType entity : entitys.values()) {
                if (entity instanceof LinkEntryType) {
                    continue;
                }
                if (entity instanceof EntryType) {
                    ComboItem entryItem = new ComboItem();
                    entryItem.setValue(entity.getName());
                    entryItem.setCaption(entity.getDisplayName());
                    entryItems.add(entryItem);
                }
            }
        }
        return entryItems;
    }
}
