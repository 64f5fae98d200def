/*
 * Shows link records returned by QueryLinkServiceHelper.queryLkLink in the entryentity grid of a
 * list form. Parameters come from the form's show parameter: target number, target entity, source
 * bill ids, source entry ids, target ids and a JSON bill-number map. They drive a query when the
 * form's data is first created and again when the toolbar's refresh item is clicked. query copies
 * the id lists into header fields, falls back to those fields when a parameter is absent, builds
 * QueryLkLinkArgs and hands the result to refreshEntryGrid, which rebuilds the grid rows from
 * scratch.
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
import kd.bos.entity.botp.linkquery.LinkLkPo;
import kd.bos.entity.botp.linkquery.QueryLkLinkArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.botp.QueryLinkServiceHelper;

/**
 *关联关系插件类，用于展示的自由端关联数据
 */

public class LkQuery extends AbstractListPlugin {
    private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";
    /**
     * 单据体
     */
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    /**
     * 删除按钮
     */
    private static final String KEY_BTN_DELETE = "delete";
    /**
     * 刷新按钮
     */
    private static final String KEY_BTN_REFRESH = "refresh";
    private static final String KEY_TBAR = "tbar_main";
    private static final String KEY_SEQ = "seq";
    private static final String KEY_SOURCE_BILLNO = "sourcebillno";
    private static final String KEY_FID = "fid";
    private static final String KEY_FPKID = "fpkid";
    private static final String KEY_FSEQ = "fseq";
    private static final String KEY_FSTABLEID = "fstableid";
    private static final String KEY_FSID = "fsid";
    private static final String KEY_FSBILLID = "fsbillid";
    /**
     * Keys of custom parameters read from the form's show parameter in query; the three list
     * parameters are cast to List<String> and may be absent (null).
     */
    private static final String KEY_TARGET_NUMBER = "targetNumber";
    private static final String KEY_TARGETENTITY = "targetEntity";
    private static final String KEY_SOURCEIDS = "sourceIds";
    private static final String KEY_SIDS = "sids";
    private static final String KEY_TIDS = "tids";
    /**
     * Show parameter holding a JSON object whose keys are source bill ids (fsbillid) and whose
     * values are the bill numbers written to each row's sourcebillno.
     */
    private static final String KEY_BILLNOMAP = "billnoMap";
    private static final String KEY_DELETEMAP = "deleteMap";

    /**
     * Header fields that keep the id lists joined by commas; query writes them whenever the
     * matching parameter is present and splits them back into lists when it is not.
     */
    private static final String KEY_SOURCE_BILL_IDS = "sourcebillids";
    private static final String KEY_SOURCE_ENTRY_IDS = "sourceentryids";
    private static final String KEY_TARGET_ENTRY_IDS = "targetentryids";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.query();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener on tbar_main is what routes toolbar clicks to itemClick; without it the
        // refresh item would not rerun the query.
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
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
    }


    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    private void query() {
        String targetNumber = (String) this.getView().getFormShowParameter().getCustomParam(KEY_TARGET_NUMBER);
        String targetEntity = (String) this.getView().getFormShowParameter().getCustomParam(KEY_TARGETENTITY);
        List<String> sourceIds = (List<String>) this.getView().getFormShowParameter().getCustomParam(KEY_SOURCEIDS);
        List<String> sids = (List<String>) this.getView().getFormShowParameter().getCustomParam(KEY_SIDS);
        List<String> tids = (List<String>) this.getView().getFormShowParameter().getCustomParam(KEY_TIDS);
        String mapJson = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BILLNOMAP);
        // The map may be null, in which case refreshEntryGrid leaves sourcebillno unset on every
        // row.
        HashMap<String, String> map = JSON.parseObject(mapJson, HashMap.class);
        //显示编码
        this.getView().getModel().setValue(KEY_TARGET_NUMBER, targetNumber);
        if (sourceIds != null) {
            this.getView().getModel().setValue(KEY_SOURCE_BILL_IDS, String.join(",", sourceIds));
        }
        if (sids != null) {
            this.getView().getModel().setValue(KEY_SOURCE_ENTRY_IDS, String.join(",", sids));
        }
        if (tids != null) {
            this.getView().getModel().setValue(KEY_TARGET_ENTRY_IDS, String.join(",", tids));
        }
        List<String> sourceBillIds = new ArrayList<>(16);
        List<String> sourceEntryIds = new ArrayList<>(16);
        // The query number comes from the targetNumber parameter when given, otherwise from the
        // targetNumber field already on the model.
        String number = "";
        if (targetNumber != null) {
            number = targetNumber;
        } else {
            number = (String) this.getView().getModel().getValue(KEY_TARGET_NUMBER);
        }
        // Each id list prefers the parameter and otherwise splits the stored field on commas: a
        // field holding "101,102" gives ["101", "102"], while a blank field leaves the empty list
        // created above.
        if (sourceIds != null) {
            sourceBillIds = sourceIds;
        } else {
            String sourceBill = (String) this.getModel().getValue(KEY_SOURCE_BILL_IDS);
            if (StringUtils.isNotBlank(sourceBill)) {
                sourceBillIds = Arrays.asList(sourceBill.split(","));
            }
        }
        if (sids != null) {
            sourceEntryIds = sids;
        } else {
            String sourceEntryId = (String) this.getModel().getValue(KEY_SOURCE_ENTRY_IDS);
            if (StringUtils.isNotBlank(sourceEntryId)) {
                sourceEntryIds = Arrays.asList(sourceEntryId.split(","));
            }
        }
        // A missing tids parameter becomes an empty list so QueryLkLinkArgs always receives a
        // non-null target id list; targetEntity, by contrast, is passed on as read, even when
        // null.
        if (tids == null) {
            tids = new ArrayList<>(16);
        }
        QueryLkLinkArgs args = new QueryLkLinkArgs(number, targetEntity, sourceBillIds, sourceEntryIds, tids);
        List<LinkLkPo> list = QueryLinkServiceHelper.queryLkLink(args);
        this.refreshEntryGrid(list, map);
    }

    private void refreshEntryGrid(List<LinkLkPo> linkLks, HashMap<String, String> map) {
        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        // Clearing the entry collection first makes each query replace the grid contents instead
        // of appending to them.
        rows.clear();
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_ENTITY);
        // seq numbers the rows 1, 2, 3 in the order the service returned the links.
        int seq = 1;
        for (LinkLkPo linkLk : linkLks) {
            DynamicObject row = new DynamicObject(entryType);
            row.set(KEY_SEQ, seq);
            if (map != null) {
                // A source bill id missing from the map sets sourcebillno to null for that row.
                row.set(KEY_SOURCE_BILLNO, map.get(linkLk.getFsbillid()));
            }
            row.set(KEY_FID, linkLk.getFid());
            row.set(KEY_FPKID, linkLk.getFpkid());
            row.set(KEY_FSEQ, linkLk.getFseq());
            row.set(KEY_FSTABLEID, linkLk.getFstableid());
            row.set(KEY_FSID, linkLk.getFsid());
            row.set(KEY_FSBILLID, linkLk.getFsbillid());
            rows.add(row);
            seq++;
        }
        // Refreshes the entryentity control so the rebuilt rows are displayed.
        getView().updateView(KEY_ENTRY_ENTITY);
    }
}
