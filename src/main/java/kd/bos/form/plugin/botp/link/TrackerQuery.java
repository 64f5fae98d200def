/*
 * Lists tracker link records from QueryLinkServiceHelper.queryTrackerLink in the entryentity grid,
 * each row pairing a source bill with a target bill. The target number, the source and target bill
 * id lists and a JSON bill-number map arrive as show parameters. query runs after the form's data
 * is created and again on the toolbar's refresh item. It stores the id lists in header fields,
 * falls back to those fields when a parameter is missing, and passes the result to
 * refreshEntryGrid, which discards existing rows and rebuilds them.
 */
package kd.bos.form.plugin.botp.link;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.linkquery.LinkTrackerPo;
import kd.bos.entity.botp.linkquery.QueryTrackerLinkArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.botp.QueryLinkServiceHelper;

/**
 *关联关系插件类，用于展示的中间传递的关联数据
 */
public class TrackerQuery extends AbstractListPlugin {

    private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";

    /**
     * 单据体
     */
    private static final String KEY_ENTRY_ENTITY = "entryentity";

    private static final String KEY_TBAR = "tbar_main";
    /**
     * 删除按钮
     */
    private static final String KEY_BTN_DELETE = "delete";
    /**
     * 刷新按钮
     */
    private static final String KEY_BTN_REFRESH = "refresh";

    /**
     * Header fields holding the source and target bill id lists joined by commas, filled from the
     * parameters and read back when a parameter is absent.
     */
    private static final String KEY_SOURCE_BILL_IDS = "sourcebillfids";
    private static final String KEY_TARGET_BILL_IDS = "targetbillfids";

    private static final String KEY_SOURCEIDS = "sourceIds";
    private static final String KEY_TARGETIDS = "targetIds";
    private static final String KEY_TARGETNUMBER = "targetNumber";
    private static final String KEY_FIDS = "fids";
    /**
     * Show parameter with a JSON object from bill id to bill number; one map serves both the
     * sourcebillno and targetbillno lookups.
     */
    private static final String KEY_BILLNOMAP = "billnoMap";
    private static final String KEY_DELETEMAP = "deleteMap";


    private static final String KEY_SEQ = "seq";
    private static final String KEY_SOURCEBILLNO = "sourcebillno";
    private static final String KEY_TARGETBILLNO = "targetbillno";
    private static final String KEY_FID = "fid";
    private static final String KEY_FSTABLEID = "fstableid";
    private static final String KEY_FSBILLID = "fsbillid";
    private static final String KEY_FTTABLEID = "fttableid";
    private static final String KEY_FTBILLID = "ftbillid";
    private static final String KEY_FCREATETIME = "fcreatetime";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.query();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener on tbar_main, clicks on the refresh item would never reach
        // itemClick.
        Toolbar mbar = this.getView().getControl(KEY_TBAR);
        mbar.addItemClickListener(this);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 实现自己的itemclick相关逻辑
        if (StringUtils.equals(KEY_BTN_REFRESH, evt.getItemKey())) {
            this.query();
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }


    private void query() {
        List<String> sourceIds = (List<String>) this.getView().getFormShowParameter().getCustomParam(KEY_SOURCEIDS);
        List<String> targetIds = (List<String>) this.getView().getFormShowParameter().getCustomParam(KEY_TARGETIDS);
        // Unlike the id lists, targetNumber has no model-field fallback and goes to
        // QueryTrackerLinkArgs as read, possibly null.
        String targetNumber = (String) this.getView().getFormShowParameter().getCustomParam(KEY_TARGETNUMBER);
        String mapJson = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BILLNOMAP);
        HashMap<String, String>map = JSON.parseObject(mapJson, HashMap.class);
        if (sourceIds != null) {
            this.getView().getModel().setValue(KEY_SOURCE_BILL_IDS, String.join(",", sourceIds));
        }
        if (targetIds != null) {
            this.getView().getModel().setValue(KEY_TARGET_BILL_IDS, String.join(",", targetIds));
        }
        List<String> sourceBillIds = new ArrayList<>(16);
        List<String> targetBillIds = new ArrayList<>(16);
        // Parameter lists win; otherwise the stored field is split on commas, e.g. "7,8" becomes
        // ["7", "8"], and a blank field leaves an empty list.
        if (sourceIds != null) {
            sourceBillIds = sourceIds;
        } else {
            String sourceBill = (String) this.getModel().getValue(KEY_SOURCE_BILL_IDS);
            if (StringUtils.isNotBlank(sourceBill)) {
                sourceBillIds = Arrays.asList(sourceBill.split(","));
            }
        }
        if (targetIds != null) {
            targetBillIds = targetIds;
        } else {
            String targetBill = (String) this.getModel().getValue(KEY_TARGET_BILL_IDS);
            if (StringUtils.isNotBlank(targetBill)) {
                targetBillIds = Arrays.asList(targetBill.split(","));
            }
        }
        QueryTrackerLinkArgs args = new QueryTrackerLinkArgs(targetNumber, sourceBillIds, targetBillIds);
        List<LinkTrackerPo> list = QueryLinkServiceHelper.queryTrackerLink(args);
        this.refreshEntryGrid(list, map);
    }

    private void refreshEntryGrid(List<LinkTrackerPo> linkTrackers, HashMap<String, String> map) {
        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        // Clearing first means a refresh replaces the grid rows rather than appending duplicates.
        rows.clear();
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_ENTITY);
        // Row numbers start at 1 and follow the order of the service's result list.
        int seq = 1;
        for (LinkTrackerPo linkTracker : linkTrackers) {
            DynamicObject row = new DynamicObject(entryType);
            row.set(KEY_SEQ, seq);
            // Both bill numbers come from the same map keyed by bill id; an id missing from the
            // map leaves that number null, and a null map leaves both columns unset.
            if (map != null) {
                row.set(KEY_SOURCEBILLNO, map.get(linkTracker.getFsbillid()));
                row.set(KEY_TARGETBILLNO, map.get(linkTracker.getFtbillid()));
            }
            row.set(KEY_FID, linkTracker.getFid());
            row.set(KEY_FSTABLEID, linkTracker.getFstableid());
            row.set(KEY_FSBILLID, linkTracker.getFsbillid());
            row.set(KEY_FTTABLEID, linkTracker.getFttableid());
            row.set(KEY_FTBILLID, linkTracker.getFtbillid());
            row.set(KEY_FCREATETIME, linkTracker.getFcreatetime());
            rows.add(row);
            seq++;
        }
        // Refreshes the entryentity control so the rebuilt rows are shown.
        getView().updateView(KEY_ENTRY_ENTITY);
    }

}
