/*
 * Lists write-back snapshot records in an entry grid and lets the user open one of them in a
 * detail form. When the form is created, and when the refresh button is clicked, query() reads the
 * source number, target number and id lists from the parameters the form was opened with. For the
 * id lists it falls back to the header fields, calls QueryLinkServiceHelper for the snapshots, and
 * refreshEntryGrid rebuilds the rows from them. The look button takes the single selected row,
 * turns it back into a snapshot object with getWriteBackSnap, and shows it as JSON in a modal
 * detail form.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.botp.linkquery.QueryWbSnapArgs;
import kd.bos.entity.botp.linkquery.QueryWriteBackSnapPo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.botp.QueryLinkServiceHelper;

public class WbQuery extends AbstractListPlugin {

    /**
     * Resource project name passed to ResManager.loadKDString for the tip texts shown by look().
     */
    private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_TBAR = "tbar_main";

    //按钮标识
    private static final String KEY_BTN_LOOK = "look";
    private static final String KEY_BTN_DELETE = "delete";
    private static final String KEY_BTN_REFRESH = "refresh";

    /**
     * Form id of the detail form that look() opens modally.
     */
    private static final String KEY_DETAIL_FORMID = "write_back_snap_detail";

    //单据头字段
    private static final String KEY_TARGET_NUMBER = "targetNumber";
    /**
     * Header fields hold the source bill and entry ids joined with commas; query() reads them back
     * whenever the matching parameter is absent.
     */
    private static final String KEY_SOURCE_BILL_IDS = "sourcebillids";
    private static final String KEY_SOURCE_ENTRY_IDS = "sourceentryids";
    private static final String KEY_SOURCE_NUMBER = "sourceNumber";
    /**
     * Keys of custom parameters read from the form's show parameter on every query.
     */
    private static final String KEY_SOURCEIDS = "sourceIds";
    private static final String KEY_SIDS = "sids";
    private static final String KEY_FIDS = "fids";
    /**
     * Parameter holding a JSON object that maps a source bill id to its bill number, used to fill
     * the sourcebillno column.
     */
    private static final String KEY_BILLNOMAP = "billnoMap";
    private static final String KEY_DELETEMAP = "deleteMap";

    /**
     * Parameter key under which look() hands the selected snapshot, as a JSON string, to the
     * detail form.
     */
    private static final String KEY_WRITEBACKSNAP = "writeBackSnap";

    /*********************数据实体字段********************/
    //行号
    private static final String KEY_SOURCEBILLNO = "sourcebillno";
    private static final String KEY_SEQ = "seq";

    //快照表字段
    private static final String KEY_FRULEID = "fruleid";
    private static final String KEY_FORIVERSION = "foriversion";
    private static final String KEY_FEXTVERSION = "fextversion";
    private static final String KEY_FDATA = "fdata";
    private static final String KEY_FID = "fid";
    private static final String KEY_FENTRYID = "fentryid";
    private static final String KEY_FSEQ = "fseq";
    private static final String KEY_FRULEVERID = "fruleverid";
    private static final String KEY_FRULEITEMID = "fruleitemid";
    private static final String KEY_FOPERATE = "foperate";
    private static final String KEY_FSTABLEID = "fstableid";
    private static final String KEY_FSID = "fsid";
    private static final String KEY_FSBILLID = "fsbillid";
    private static final String KEY_FWRITEVALUE = "fwritevalue";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Running query() here fills the grid as soon as the form's data is created, without a
        // click.
        super.afterCreateNewData(e);
        /************************查询出快照表数据********************/
        query();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener itemClick would not receive the toolbar's button clicks.
        Toolbar mbar = (Toolbar) this.getView().getControl(KEY_TBAR);
        mbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the look and refresh keys are acted on here; any other key, the delete button
        // included, only reaches the base class.
        if (StringUtils.equals(KEY_BTN_LOOK, evt.getItemKey())) {
            look();
        } else if (StringUtils.equals(KEY_BTN_REFRESH, evt.getItemKey())) {
            query();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    /****************************查询逻辑*****************************/

    private void query() {
        // Parameters are re-read on each call, so a refresh repeats the query with the values the
        // form was opened with.
        String sourceNumber = (String) this.getView().getFormShowParameter().getCustomParam(KEY_SOURCE_NUMBER);
        String targetNumber = (String) this.getView().getFormShowParameter().getCustomParam(KEY_TARGET_NUMBER);
        List<String> sourceIds = (List<String>) this.getView().getFormShowParameter().getCustomParam(KEY_SOURCEIDS);
        List<String> sids = (List<String>) this.getView().getFormShowParameter().getCustomParam(KEY_SIDS);
        List<String> fids = (List<String>) this.getView().getFormShowParameter().getCustomParam(KEY_FIDS);
        String mapJson = (String) this.getView().getFormShowParameter().getCustomParam(KEY_BILLNOMAP);
        // The map is null when no bill number map was passed; refreshEntryGrid then leaves
        // sourcebillno unset.
        HashMap<String, String> map = JSON.parseObject(mapJson, HashMap.class);


        this.getView().getModel().setValue(KEY_TARGET_NUMBER, targetNumber);
        // Ids are stored comma-joined, e.g. ["101","102"] becomes "101,102", and are split back
        // below when the parameter is missing.
        if (sourceIds != null) {
            this.getView().getModel().setValue(KEY_SOURCE_BILL_IDS, String.join(",", sourceIds));
        }
        if (sids != null) {
            this.getView().getModel().setValue(KEY_SOURCE_ENTRY_IDS, String.join(",", sids));
        }

        // These empty lists are what the query receives when neither the parameter nor the header
        // field supplies ids.
        List<String> sourceBillIds = new ArrayList<>(16);
        List<String> sourceEntryIds = new ArrayList<>(16);

        //读取单据头
        String number = "";
        if (targetNumber != null) {
            number = targetNumber;
        } else {
            number = (String) this.getView().getModel().getValue(KEY_TARGET_NUMBER);
        }

        if (sourceIds != null) {
            sourceBillIds = sourceIds;
        } else {
            String sourceBill = (String) this.getModel().getValue(KEY_SOURCE_BILL_IDS);
            if (StringUtils.isNotBlank(sourceBill)) {
                // Splitting "101,102" gives the fixed-size list ["101","102"]; a blank field keeps
                // the empty list.
                sourceBillIds =  Arrays.asList(sourceBill.split(","));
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

        // fids has no header field to fall back on, so an empty list stands in for an absent
        // parameter.
        if (fids == null) {
            fids = new ArrayList<>(16);
        }

        // Argument order is source number, target number, source bill ids, source entry ids, fids.
        QueryWbSnapArgs args = new QueryWbSnapArgs(sourceNumber, number, sourceBillIds, sourceEntryIds, fids);

        //服务端查询
        List<QueryWriteBackSnapPo> list =
                QueryLinkServiceHelper.queryWbSnp(args);

        //刷新表单
        refreshEntryGrid(list, map);
    }

    private void look() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        EntryGrid entryGrid = this.getView().getControl(KEY_ENTRY_ENTITY);
        // Exactly one selected row is required; with zero or several rows a tip is shown and
        // nothing opens.
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据",
                    "WbQuery_1", BOS_BOTP_FORMPLUGIN));
            return;
        }
        if (entryGrid.getSelectRows().length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据查看",
                    "WbQuery_2", BOS_BOTP_FORMPLUGIN));
            return;
        }

        // The selected index addresses the entry collection directly, because refreshEntryGrid
        // adds rows in the same order the grid shows them.
        DynamicObject dynamicObject = rows.get(entryGrid.getSelectRows()[0]);
        QueryWriteBackSnapPo writeBackSnap = getWriteBackSnap(dynamicObject);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(KEY_DETAIL_FORMID);
        showParameter.setCustomParam(KEY_WRITEBACKSNAP, JSON.toJSONString(writeBackSnap));
        showParameter.setCustomParam(KEY_SOURCEBILLNO,
                String.valueOf(dynamicObject == null ? "" : dynamicObject.get(KEY_SOURCEBILLNO)));
        // Modal, so the detail form must be closed before this list can be used again.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**************************实体逻辑**********************************/

    private void refreshEntryGrid(List<QueryWriteBackSnapPo> writeBackSnaps, HashMap<String, String> map) {
        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        // Clearing first makes each query replace the grid's contents instead of appending to
        // them.
        rows.clear();
        // New rows are built on the entry's own type so that every field key set below exists on
        // them.
        EntryType entryType = (EntryType)this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_ENTITY);
        // Rows are numbered from 1 in the order the service returned them, e.g. three snapshots
        // get seq 1, 2 and 3.
        int seq = 1;
        DynamicObject row;
        for (QueryWriteBackSnapPo writeBackSnap: writeBackSnaps) {
            row = new DynamicObject(entryType);
            row.set(KEY_SEQ, seq);
            // The bill number is looked up by the snapshot's source bill id; an id missing from
            // the map leaves the field null.
            if (map != null) {
                row.set(KEY_SOURCEBILLNO, map.get(writeBackSnap.getFsbillid()));
            }
            row.set(KEY_FRULEID, writeBackSnap.getFruleid());
            row.set(KEY_FORIVERSION, writeBackSnap.getForiversion());
            row.set(KEY_FEXTVERSION, writeBackSnap.getFextversion());
            row.set(KEY_FDATA, writeBackSnap.getFdata());
            row.set(KEY_FID, writeBackSnap.getFid());
            row.set(KEY_FENTRYID, writeBackSnap.getFentryid());
            row.set(KEY_FSEQ, writeBackSnap.getFseq());
            row.set(KEY_FRULEVERID, writeBackSnap.getFruleverid());
            row.set(KEY_FRULEITEMID, writeBackSnap.getFruleitemid());
            row.set(KEY_FOPERATE, writeBackSnap.getFoperate());
            row.set(KEY_FSTABLEID, writeBackSnap.getFstableid());
            row.set(KEY_FSID, writeBackSnap.getFsid());
            row.set(KEY_FSBILLID, writeBackSnap.getFsbillid());
            row.set(KEY_FWRITEVALUE, writeBackSnap.getFwritevalue());
            rows.add(row);
            seq++;
        }
        // The rows were changed in the model only; updateView pushes them to the grid on screen.
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    /**
     * Inverse of the row filling in refreshEntryGrid: each field is turned into a string with
     * String.valueOf, and a null row gives null, which look() then serialises.
     */
    private QueryWriteBackSnapPo getWriteBackSnap(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        QueryWriteBackSnapPo writeBackSnap = new QueryWriteBackSnapPo();
        writeBackSnap.setFruleid(String.valueOf(dynamicObject.get(KEY_FRULEID)));
        writeBackSnap.setForiversion(String.valueOf(dynamicObject.get(KEY_FORIVERSION)));
        writeBackSnap.setFextversion(String.valueOf(dynamicObject.get(KEY_FEXTVERSION)));
        writeBackSnap.setFdata(String.valueOf(dynamicObject.get(KEY_FDATA)));
        writeBackSnap.setFid(String.valueOf(dynamicObject.get(KEY_FID)));
        writeBackSnap.setFentryid(String.valueOf(dynamicObject.get(KEY_FENTRYID)));
        writeBackSnap.setFseq(String.valueOf(dynamicObject.get(KEY_FSEQ)));
        writeBackSnap.setFruleverid(String.valueOf(dynamicObject.get(KEY_FRULEVERID)));
        writeBackSnap.setFruleitemid(String.valueOf(dynamicObject.get(KEY_FRULEITEMID)));
        writeBackSnap.setFoperate(String.valueOf(dynamicObject.get(KEY_FOPERATE)));
        writeBackSnap.setFstableid(String.valueOf(dynamicObject.get(KEY_FSTABLEID)));
        writeBackSnap.setFsid(String.valueOf(dynamicObject.get(KEY_FSID)));
        writeBackSnap.setFsbillid(String.valueOf(dynamicObject.get(KEY_FSBILLID)));
        writeBackSnap.setFwritevalue(String.valueOf(dynamicObject.get(KEY_FWRITEVALUE)));
        return writeBackSnap;
    }
}
