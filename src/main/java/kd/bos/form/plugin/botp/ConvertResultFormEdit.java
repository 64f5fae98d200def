/*
 * Lists the target bills produced by a push-down conversion and shows them one at a time in an
 * embedded child bill form. On creation it reads two serialized conversion results from the parent
 * page's cache. It stores the full result in its own page cache under "ConvertOperationResult" and
 * fills the bill grid from the simple one. Before switching bills it writes the child form's data
 * back into the cached result, then pushes the next bill in. Save, submit and audit run on the
 * current child form or, for the "all" variants, on every eligible row, sometimes in batches on
 * thread pools polled by client callbacks. Successful operations update row status, counts,
 * attachments and data mutex locks, which pageRelease frees along with the source-bill push-down
 * locks.
 */
package kd.bos.form.plugin.botp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.ca.ISignOperateCallback;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.mc.BotpMCParam;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataProvider;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.botp.batchop.BatchCallOperation;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.AutoReleaseLock;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.service.botp.facade.ConvertResultFormEditFacade;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.ca.SignServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.log4j.Logger;

/**
 * Receives toolbar item clicks, clicks on the four navigation buttons, grid row clicks and client
 * signature callbacks. Apart from the lazily built attachment helper and the mutex group id, it
 * keeps state between requests in the page cache as strings, so each handler re-reads and parses
 * what it needs.
 */
public class ConvertResultFormEdit extends AbstractFormPlugin implements RowClickEventListener, SignCallbackLisenter, ICloseCallBack {

    private static final long serialVersionUID = -96803951999592516L;
    private static Logger log = Logger.getLogger(ConvertResultFormEdit.class);
    /**
     * Name of a JVM system property that isMainThreadSaveAll reads on every call. When it equals
     * "mainthread", ignoring case, save-all, submit-all and audit-all take the single-operation
     * path on the current thread even for large sets.
     */
    private static final String KEY_MC_SAVE_ALL_MODE = "botp.convert.result.saveallmode";
    private static final String VALUE_MC_SAVE_ALL_MODE_MAINTHREAD = "mainthread";

    /**
     * Page cache flag set to "true" by showBill and showChildView. While it parses as true,
     * showBill returns at once, so further row clicks and navigation are ignored.
     */
    public static final String CacheKey_ChildPageIsLoading = "isload";
    /**
     * Page id of the embedded child form. It stays blank until showChildView first opens the form,
     * and customEvent replaces it when the child navigates to another page inside the panel.
     */
    private static final String CACHEKEY_CHILDPAGEID = "childpageid";
    /**
     * Zero-based grid row of the bill shown in the child form, stored as text. move, save, submit,
     * audit and doAfterOperation parse it with Integer.parseInt, so they depend on a bill having
     * been shown first.
     */
    private static final String CACHEKEY_CURRBILLINDEX = "currbillindex";
    /**
     * Number of bill rows, stored as text. afterCreateNewData writes "0" first, so move and
     * refreshNavBarItem can parse it even when no conversion result is found.
     */
    private static final String CACHEKEY_BILLCOUNT = "billcount";
    /**
     * Number of rows whose status is not UN_SAVE, stored as text. save, submit and audit raise it
     * by one, and doAfterOperation recomputes it over the whole grid.
     */
    private static final String CACHEKEY_SAVECOUNT = "savecount";
    /**
     * JSON list of primary-key strings whose data mutex requestMutex obtained. releaseMutex reads
     * this list to free each key.
     */
    private static final String CACHEKEY_MUTEX = "mutxt";
    /**
     * Batch progress as a percentage string. processCallBack keeps polling while it parses below
     * 100; updateAsyncBatchProgress caps it at "99", and only the coordinating task's finally
     * block writes 100.
     */
    private static final String CACHEKEY_PROGRESS = "progress";

    //控件key
    private static final String BARMAIN = "tbmain";
    /**
     * Grid listing the generated bills. Each row carries the pageid, savestatus, pkvalue and
     * billno fields named by the constants below.
     */
    private static final String KEY_BILLLISTENTRY = "billlist";
    /**
     * Row field holding the bill's cache page id within the conversion result. It is blank for
     * bills that exist only in the database until showBill caches them.
     */
    private static final String KEY_CACHEPAGEID = "pageid";
    /**
     * Row field holding a SaveStatus number as a string; for example, "2" means Submit.
     */
    private static final String KEY_SAVESTATUS = "savestatus";
    /**
     * Row field holding the bill's primary key. fillBillListEntry writes 0 for unsaved bills, and
     * getOpBillObjs replaces an empty key with a generated one.
     */
    private static final String KEY_PKVALUE = "pkvalue";
    private static final String KEY_BILLNO = "billno";
    private static final String KEY_PANELBILL = "panelbill";
    private static final String KEY_PANELREPORT = "panelreport";
    private static final String KEY_TBSAVE = "tbsave";
    private static final String KEY_TBSAVEALL = "tbsaveall";
    private static final String KEY_TBSUBMIT = "tbsubmit";
    private static final String KEY_TBSUBMITALL = "tbsubmitall";
    private static final String KEY_TBAUDIT = "tbaudit";
    private static final String KEY_TBAUDITALL = "tbauditall";
    private static final String KEY_TBCALLLIST = "tbcalllist";
    private static final String KEY_TBFIRST = "tbfirst";
    private static final String KEY_TBPREVIOUS = "tbprevious";
    private static final String KEY_TBNEXT = "tbnext";
    private static final String KEY_TBLAST = "tblast";
    private static final String BOS_BOTP_FORMPLUGIN = "bos-botp-formplugin";
    private static final String KEY_LBLBILLCOUNT = "lblbillcount";
    private static final String KEY_LBLSAVESTATUS = "lblsavestatus";
    /**
     * Operation key used for every mutex this form requires or releases. loadMutexGroupId also
     * matches it against the entity's network control configuration.
     */
    private static final String MUTEX_OPERATIONKEY = "modify";
    /**
     * Error code used both when acquiring locks fails and when releasing them fails.
     */
    private static final String MUTEX_REQUIRE_ERROR = "MUTEX_REQUIRE_ERROR";
    /**
     * Lazily resolved mutex group. null means not looked up yet; an empty string means the target
     * entity has no group for "modify", in which case requestMutex does nothing.
     */
    private String mutex_NetCtrlGroupId = null;


    /**
     * Keys of the first, previous, next and last buttons. click only reacts when its source key is
     * in this set.
     */
    private static HashSet<String> moveBarItemKeys = new HashSet<>();

    /**
     * Attachment helper built on first use by getAttachment for the current view. It caches
     * attachment info taken from the conversion result and later saves attachment panels for
     * successful bills.
     */
    private ConvertResultAttachment attachment;

    static {
        moveBarItemKeys.add(KEY_TBFIRST);
        moveBarItemKeys.add(KEY_TBPREVIOUS);
        moveBarItemKeys.add(KEY_TBNEXT);
        moveBarItemKeys.add(KEY_TBLAST);
    }

    /**
     * Facade that prepares the page cache before child data is pushed and records each batch
     * operation's options before it runs.
     */
    private ConvertResultFormEditFacade convertFormEditFacade = ConvertResultFormEditFacade.getInstance();

    /**
     * Row statuses ordered by progress. getLastStatus compares the numbers so a row's status never
     * moves backward, and the number is what the savestatus field stores as text.
     */
    private enum SaveStatus {
        UN_SAVE(0),
        SAVED(1),
        Submit(2),
        AUDIT(3);


        private int value;

        private SaveStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a stored number back to a status, alongside the enum's built-in valueOf(String).
         * Any number outside 0 to 3, such as 7, falls back to UN_SAVE instead of throwing.
         */
        public static SaveStatus valueOf(int value) {
            switch (value) {
                case 0:
                    return UN_SAVE;
                case 1:
                    return SAVED;
                case 2:
                    return Submit;
                case 3:
                    return AUDIT;
                default:
                    return UN_SAVE;
            }
        }


    }

    /**
     * Subscribes to toolbar item clicks, plain clicks on the navigation buttons and row clicks on
     * the bill grid. These feed itemClick, click and entryRowClick respectively.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(BARMAIN);
        this.addClickListeners(KEY_TBFIRST, KEY_TBPREVIOUS, KEY_TBNEXT, KEY_TBLAST);
        EntryGrid grid = this.getView().getControl(KEY_BILLLISTENTRY);
        grid.addRowClickListener(this);
    }

    /**
     * Fills the grid when the form's data is created. With no parent form or no simple result it
     * returns, leaving the grid empty and the bill count at "0".
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        //重置列表
        this.getPageCache().put(CACHEKEY_BILLCOUNT, "0");
        //从父视图获取下推结果，并且填充到列表

        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (null == parentView) {
            return;
        }

        // The parent's page cache carries two results. The simple one, with ids, cache page ids
        // and bill numbers, fills the grid; the full one holds the bill data loaded later.
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String simpleConvertResultJson = pageCache.get("ConvertOperationResult_Simple");
        ConvertOperationResult simpleConvertResult = SerializationUtils.fromJsonString(simpleConvertResultJson, ConvertOperationResult.class);

        if (null == simpleConvertResult) {
            return;
        }

        //缓存附件信息并清理下推结果中的附件数据
        this.getAttachment().cacheAttachmentInfosAndCleanConvertResult(simpleConvertResult);
        // The full result JSON is copied unchanged into this page's cache. Every later
        // getConvertResult call reads this copy, not the parent's.
        String ConvertOperationResultJson = pageCache.get("ConvertOperationResult");
        this.updateConvertResult(ConvertOperationResultJson);
        fillBillListEntry(simpleConvertResult);
    }


    /**
     * After binding, move(tbfirst) shows row 0, which opens the child form when at least one row
     * exists. The report panel is then shown or hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        move(KEY_TBFIRST);
        //显示统计报表
        this.showReport();
    }

    /**
     * On release, frees the row-level mutexes first, then the push-down locks on source bills.
     * Finally the conversion result releases its cached target data using the target type and a
     * reference loader.
     */
    public void pageRelease(EventObject e) {
        releaseMutex();
        releasePushaMutex();
        ConvertOperationResult convertResult = this.getConvertResult();
        if (convertResult == null) {
            return;
        }
        MainEntityType mainType = this.getTargetMainType();
        convertResult.release(this.buildRefLoader(), mainType);
    }

    /**
     * Dispatches toolbar items by key, ignoring case. The single-bill actions work on the child
     * form; the "all" actions work on every row in the grid.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equalsIgnoreCase(KEY_TBSAVE)) {
            save();
        } else if (itemKey.equalsIgnoreCase(KEY_TBSAVEALL)) {
            this.saveAll(false, null);
        } else if (itemKey.equalsIgnoreCase(KEY_TBSUBMIT)) {
            submit();
        } else if (itemKey.equalsIgnoreCase(KEY_TBSUBMITALL)) {
            this.submitAll();
        } else if (itemKey.equalsIgnoreCase(KEY_TBAUDIT)) {
            audit();
        } else if (itemKey.equalsIgnoreCase(KEY_TBAUDITALL)) {
            this.auditAll();
        } else if (itemKey.equalsIgnoreCase(KEY_TBCALLLIST)) {
            this.showList();
        }
    }

    /**
     * The navigation buttons are registered as clickable controls, so they arrive here rather than
     * in itemClick.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        if (moveBarItemKeys.contains(srcControl.getKey())) {
            move(srcControl.getKey());
        }
    }

    /**
     * A row click shows that bill. showBill ignores it when the row is already shown or a load is
     * in progress.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        int rowIndex = e.getRow();
        showBill(rowIndex);
    }

    /**
     * Handles only the "InCurrentForm" event whose JSON arguments carry oldPageId and newPageId.
     * The cached child page id is replaced only when it equals oldPageId, so later lookups follow
     * the page the embedded form moved to.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        if (!StringUtils.equals(e.getKey(), "InCurrentForm") || !StringUtils.isNotBlank(e.getEventArgs())) {
            return;
        }
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(e.getEventArgs(), Map.class);
        String cachePageId = this.getPageCache().get(CACHEKEY_CHILDPAGEID);
        String oldPageId = (String) params.get("oldPageId");
        String newPageId = (String) params.get("newPageId");
        //在当前内嵌页面中跳转单据则替换新页面Id
        if (StringUtils.equals(cachePageId, oldPageId)) {
            this.getPageCache().put(CACHEKEY_CHILDPAGEID, newPageId);
        }
    }

    /**
     * 填充下推结果到列表
     *
     * @param simpleConvertResult
     */
    private void fillBillListEntry(ConvertOperationResult simpleConvertResult) {
        // Sizes the grid to one row per bill, with cached unsaved bills first and bills already in
        // the database after them. For 3 cache page ids, 2 saved ids and 6 existing rows: row 5 is
        // deleted, rows 0-2 get UN_SAVE and key 0, rows 3-4 get SAVED with their keys and numbers,
        // and the cache gets billcount 5 and savecount 2.
        int count = simpleConvertResult.getTargetBillIds().size() + simpleConvertResult.getCachePageIds().size();
        int rowCount = this.getModel().getEntryRowCount(KEY_BILLLISTENTRY);
        if (rowCount < count) {
            this.getModel().batchCreateNewEntryRow(KEY_BILLLISTENTRY, count - rowCount);
        } else {
            // Rows are deleted from the end backward, so the indexes still to be deleted do not
            // shift.
            for (int i = rowCount - 1; i >= count; i--) {
                this.getModel().deleteEntryRow(KEY_BILLLISTENTRY, i);
            }

        }

        MainEntityType mainType = this.getTargetMainType();
        int rowIndex = 0;
        int savedCount = 0;
        //新生成的单据
        for (String cachePageId : simpleConvertResult.getCachePageIds()) {
            this.getModel().setValue(KEY_CACHEPAGEID, cachePageId, rowIndex);
            this.getModel().setValue(KEY_SAVESTATUS, String.valueOf(SaveStatus.UN_SAVE.getValue()), rowIndex);
            this.getModel().setValue(KEY_BILLNO, getPushedBillNo(simpleConvertResult, mainType, cachePageId), rowIndex);
            this.getModel().setValue(KEY_PKVALUE, 0, rowIndex);
            rowIndex++;
        }

        //已经生成的单据
        Map<Object, String> billNos = loadBillNoFromDB(simpleConvertResult.getTargetEntityNumber(), simpleConvertResult.getTargetBillIds().toArray());
        for (Object pkId : simpleConvertResult.getTargetBillIds()) {
            this.getModel().setValue(KEY_CACHEPAGEID, "", rowIndex);
            this.getModel().setValue(KEY_SAVESTATUS, String.valueOf(SaveStatus.SAVED.getValue()), rowIndex);
            this.getModel().setValue(KEY_BILLNO, billNos.get(pkId), rowIndex);
            this.getModel().setValue(KEY_PKVALUE, pkId, rowIndex);
            rowIndex++;
            savedCount++;
        }
        this.getPageCache().put(CACHEKEY_BILLCOUNT, String.valueOf(count));
        this.getPageCache().put(CACHEKEY_SAVECOUNT, String.valueOf(savedCount));
        this.refreshSaveTips();
    }

    /**
     * 获取下推生成的单据编号（单据未保存）
     *
     * @param convertResult
     * @param mainType
     * @param cachePageId
     * @return
     */
    private String getPushedBillNo(ConvertOperationResult convertResult, MainEntityType mainType, String cachePageId) {
        // Returns an empty string when the target is not a bill type or has no bill-number field.
        // Otherwise it returns the number the conversion recorded for the cache page id, which is
        // null when none was recorded.
        if (!(mainType instanceof BillEntityType)) {
            return "";
        }
        String billNoKey = ((BillEntityType) mainType).getBillNo();
        if (StringUtils.isBlank(billNoKey)) {
            return "";
        }

        return convertResult.getCacheTargetBillno().get(cachePageId);
    }

    /**
     * 从数据库获取下推生成的单据编号（单据已保存）
     *
     * @param entityNumber
     * @param ids
     * @return
     */
    private Map<Object, String> loadBillNoFromDB(String entityNumber, Object[] ids) {
        Map<Object, String> billNos = new HashMap<>();
        // An empty entity number or no ids gives an empty map without touching the database.
        // Otherwise the entity must be a bill type because of the cast below.
        if (StringUtils.isBlank(entityNumber) || ids.length == 0) {
            return billNos;
        }

        BillEntityType mainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        if (StringUtils.isNotBlank(mainType.getBillNo())) {
            // Only the id and bill-number fields are loaded, through a sub-entity type. Each
            // loaded primary key maps to its number; with no bill-number field the map stays
            // empty.
            List<String> selectedFields = new ArrayList<>();
            selectedFields.add("id");
            selectedFields.add(mainType.getBillNo());
            BillEntityType subMainType = (BillEntityType) mainType.getSubEntityType(selectedFields);
            DynamicObject[] objs = BusinessDataServiceHelper.load(ids, subMainType);
            for (DynamicObject obj : objs) {
                String billNo = obj.getString(mainType.getBillNo());
                billNos.put(obj.getPkValue(), billNo);
            }
        }
        return billNos;
    }

    /**
     * 显示已保存的下推列表
     */
    private void showList() {
        // Collects the distinct non-zero keys of rows that are not UN_SAVE. If none remain, an
        // error notification is shown and no list opens.
        HashSet<Long> billIds = new HashSet<>();
        this.getModel().getDataEntity(true);
        int rowCount = this.getModel().getEntryRowCount(KEY_BILLLISTENTRY);
        int saveStatus = 0;
        Long zero = 0L;
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            // The status cell holds text, so it is parsed here; the key cell is read as a Long,
            // and 0 marks a bill that has no saved key.
            saveStatus = Integer.parseInt((String) this.getModel().getValue(KEY_SAVESTATUS, rowIndex));
            if (saveStatus == SaveStatus.UN_SAVE.getValue()) {
                continue;
            }
            Long billId = (Long) this.getModel().getValue(KEY_PKVALUE, rowIndex);
            if (billId.compareTo(zero) != 0 && !billIds.contains(billId)) {
                billIds.add(billId);
            }
        }
        if (billIds.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先保存生成的单据，然后再打开列表，进行其他操作。",
                    "ConvertResultFormEdit_0", BOS_BOTP_FORMPLUGIN));
            return;
        }
        QFilter qFilter = null;
        if (billIds.size() == 1) {
            qFilter = new QFilter("id", "=", billIds.iterator().next());
        } else {
            qFilter = new QFilter("id", "in", billIds.toArray(new Long[billIds.size()]));
        }

        // The list form id defaults to the target entity number, but a target bill form named in
        // the conversion result takes precedence.
        String billFormId = this.getTargetEntityNumber();
        ConvertOperationResult convertOperationResult = this.getConvertResult();
        if (convertOperationResult != null && StringUtils.isNotBlank(convertOperationResult.getTargetBillFormId())) {
            billFormId = convertOperationResult.getTargetBillFormId();
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("下推列表", "ConvertResultFormEdit_1", BOS_BOTP_FORMPLUGIN));
        // The custom parameter and the ConvertResultList plugin mark the list as opened from
        // push-down tracking. Each saved key is added as a link-query key, so the list shows
        // exactly those bills.
        showParameter.getCustomParams().put("bos_call_source_type", "botp_track");
        showParameter.addCustPlugin("kd.bos.form.plugin.botp.ConvertResultList");
        for (Long billId : billIds) {
            showParameter.addLinkQueryPkId(billId);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 显示统计报表
     */
    private void showReport() {
        // The report panel is shown only when the "showreport" custom parameter parses as true; a
        // blank or any other value hides the panel. The embedded report receives the parent page
        // id, where the conversion results are cached.
        boolean showReport = false;
        String parmValue = (String) this.getView().getFormShowParameter().getCustomParam("showreport");
        if (StringUtils.isNotBlank(parmValue)) {
            showReport = Boolean.parseBoolean(parmValue);
        }
        if (!showReport) {
            this.getView().setVisible(false, KEY_PANELREPORT);
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_convertreport");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_PANELREPORT);
        showParameter.setShowTitle(false);
        showParameter.getCustomParams().put("convertresultpageid", this.getView().getFormShowParameter().getParentPageId());
        this.getView().showForm(showParameter);
    }

    /**
     * 显示Z单据
     *
     * @param billIndex
     */
    private void showBill(int billIndex) {
        // The guards run in this order: a load in progress, an attachment upload in the child
        // form, the same row already shown, and a failed write-back of the current child data.
        // Each returns without changing the shown bill.
        boolean processing = false;
        String cacheProcessing = this.getPageCache().get(CacheKey_ChildPageIsLoading);
        if (StringUtils.isNotBlank(cacheProcessing)) {
            processing = Boolean.parseBoolean(cacheProcessing);
        }
        if (processing) {
            return;
        }

        //附件上传中的，不能切换单据
        if (isUploadingAttachments()) {
            this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "ConvertResultFormEdit_32", BOS_BOTP_FORMPLUGIN));
            return;
        }

        String cacheRowIndex = this.getPageCache().get(ConvertResultFormEdit.CACHEKEY_CURRBILLINDEX);
        if (StringUtils.isNotBlank(cacheRowIndex)) {
            int currRowIndex = Integer.parseInt(cacheRowIndex);
            if (billIndex == currRowIndex) {
                return;
            }
            //获取当前单据最新数据和附件信息到缓存，用于支持单据切换前后的数据和附件不丢失
            if (this.updateChildViewDataChange() == null) {
                return;
            }
        }

        // Set before the child form is opened or refreshed, so further row clicks and navigation
        // are ignored while it is set.
        this.getPageCache().put(CacheKey_ChildPageIsLoading, String.valueOf(true));
        //获取单据的缓存页面ID，新生成的单据可能需要先拉取数据库数据入缓存
        String cachePageId = (String) this.getModel().getValue(KEY_CACHEPAGEID, billIndex);
        Object pk = this.getModel().getValue(KEY_PKVALUE, billIndex);
        // A row with a key but no cache page id comes from the database. Its bill is loaded
        // through the conversion result and cached, so it can be shown like a generated bill.
        if (StringUtils.isBlank(cachePageId) && StringUtils.isNotBlank(pk)) {
            ConvertOperationResult result = getConvertResult();
            if (result == null) {
                return;
            }
            // The anonymous provider loads reference data one at a time or in a batch through
            // BusinessDataServiceHelper, mapping each loaded object by its primary key.
            DynamicObject object = result.loadAutoSavedDataObjects(new IDataProvider() {
                @Override
                public DynamicObject loadReferenceData(DynamicObjectType dynamicObjectType, Object key) {
                    return BusinessDataServiceHelper.loadSingle(key, dynamicObjectType);
                }
                @Override
                public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dynamicObjectType, Object[] objects) {
                    DynamicObject[] datas = BusinessDataServiceHelper.load(objects, dynamicObjectType);
                    Map<Object, DynamicObject> result = new HashMap<Object, DynamicObject>(16);
                    for (DynamicObject obj : datas) {
                        result.put(obj.getPkValue(), obj);
                    }
                    return result;
                }
            }, this.getTargetMainType(), pk);

            // Caching one object returns one page id. Element 0 becomes the row's cache page id,
            // and the updated result is stored back in the page cache.
            List<String> list = result.cacheAutoSavedDataObjects(null, this.getTargetMainType(), Collections.singletonList(object));
            cachePageId = String.valueOf(list.get(0));
            this.getModel().setValue(KEY_CACHEPAGEID, list.get(0), billIndex);
            this.updateConvertResult(result);
        }

        String childPageId = this.getPageCache().get(CACHEKEY_CHILDPAGEID);
        // The new index is stored before the child form is shown, so refreshNavBarItem and later
        // operations see the new row.
        this.getPageCache().put(CACHEKEY_CURRBILLINDEX, String.valueOf(billIndex));

        //首次打开，则显示子视图，否则刷新子视图内容
        if (StringUtils.isBlank(childPageId)) {
            this.showChildView(cachePageId);
        } else {
            this.refreshChildView(cachePageId);
        }
        //更新导航条
        this.refreshNavBarItem();
    }

    /**
     * Reports an upload in progress when the child form's page cache holds a non-blank value under
     * "UploadingAtt" plus the child page id. Before any child form exists it reports false.
     */
    private boolean isUploadingAttachments() {
        boolean isUploading = false;
        String childPageId = this.getPageCache().get(ConvertResultFormEdit.CACHEKEY_CHILDPAGEID);
        if (StringUtils.isNotBlank(childPageId)) {
            IFormView childView = this.getView().getView(childPageId);
            String attachmentUploading = childView.getPageCache().get("UploadingAtt" + childPageId);
            isUploading = StringUtils.isNotBlank(attachmentUploading);
        }
        return isUploading;
    }

    /**
     * 首次显示子视图
     *
     * @param cachePageId
     */
    private void showChildView(String cachePageId) {
        // Opens the target form inside the bill panel in add-new mode, using a BaseShowParameter
        // for basedata targets and a BillShowParameter otherwise. Its cache page id makes the form
        // read the bill from the conversion result cache. Custom parameters mark it as a child of
        // this form and hide its main bar, and ConvertTrackerEdit is attached.
        String targetEntityNumber = this.getTargetEntityNumber();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        boolean isBasedata = mainType instanceof BasedataEntityType;
        BillShowParameter showParameter = isBasedata ? new BaseShowParameter() : new BillShowParameter();
        showParameter.setFormId(targetEntityNumber);
        showParameter.setStatus(OperationStatus.ADDNEW);
        //单据头读取缓存中的数据，必须要设定相同的pageId
        showParameter.setCachePageId(cachePageId);
        //设置有权限，可以编辑
        showParameter.setHasRight(true);
        showParameter.getCustomParams().put("isIgnoreLicense", true);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_PANELBILL);
        //隐藏主功能栏
        showParameter.getCustomParams().put("hidemainbar", String.valueOf(true));
        showParameter.getCustomParams().put("keepresult", String.valueOf(true));
        showParameter.getCustomParams().put("botptag_of_datasource", String.valueOf(true));
        showParameter.getCustomParams().put("botp_child_view_from_Convert_Result_Form", String.valueOf(true));
        //挂载下推跟踪插件
        showParameter.addCustPlugin("kd.bos.form.plugin.botp.ConvertTrackerEdit");
        this.getView().showForm(showParameter);
        // Recording the new page id as the child page id makes later showBill calls refresh this
        // form instead of opening another.
        this.getPageCache().put(CACHEKEY_CHILDPAGEID, showParameter.getPageId());
        this.getPageCache().put(CacheKey_ChildPageIsLoading, String.valueOf(true));
    }

    /**
     * 显示子视图
     *
     * @param cachePageId
     */
    private void refreshChildView(String cachePageId) {
        // Loads the cached bill for the page id with references filled. The facade prepares the
        // page cache, then the bill is pushed into the existing child form; a null bill leaves the
        // child unchanged.
        MainEntityType mainEntityType = getTargetMainType();
        IRefrencedataProvider refLoader = this.buildRefLoader();

        ConvertOperationResult convertResult = this.getConvertResult();
        DynamicObject dataEntity = convertResult.loadTargetDataObject(refLoader, mainEntityType, cachePageId);
        if (dataEntity == null) {
            return;
        }
        convertFormEditFacade.beforeCreateDataForChildView(this.getPageCache(), dataEntity);
        refreshChildView(dataEntity);
    }

    /**
     * 刷新子页面
     *
     * @param dataEntity
     */
    private void refreshChildView(DynamicObject dataEntity) {

        // Pushes the data into the child model and sets the child's bill status from the data's
        // status field. It then clears temporary attachment cache, updates the child view, and
        // sends the child's pending actions to the client through this view.
        String childPageId = this.getPageCache().get(CACHEKEY_CHILDPAGEID);
        IFormView childView = this.getView().getView(childPageId);

        //更新表单数据
        ((IBillModel) childView.getModel()).push(dataEntity);
        BillOperationStatus billOperationStatus = this.getBillOperationStatus(dataEntity);
        if (billOperationStatus != null) {
            ((BillShowParameter) childView.getFormShowParameter()).setBillStatus(billOperationStatus);
        }

        clearChildViewTempAttCacheAfterSaveAll();

        //刷新表单数据到界面
        childView.updateView();
        this.getView().sendFormAction(childView);
    }

    /**
     * 获取单据状态
     *
     * @param dataEntity
     * @return
     */
    private BillOperationStatus getBillOperationStatus(DynamicObject dataEntity) {
        // Maps the status field value to a bill status. "A" gives EDIT when the data came from the
        // database and ADDNEW otherwise, "B" gives SUBMIT and "C" gives AUDIT. A missing field, a
        // null value or any other value gives null, and the caller then leaves the child's status
        // alone.
        BillOperationStatus status = null;
        BillEntityType billDT = (BillEntityType) dataEntity.getDataEntityType();
        String billStatusFieldKey = billDT.getBillStatus();
        Object billStatus = null;
        if (StringUtils.isNotBlank(billStatusFieldKey)) {

            billStatus = dataEntity.get(billStatusFieldKey);
        }
        if (billStatus != null) {
            if ("A".equals(billStatus)) {
                boolean bFromDb = dataEntity.getDataEntityState().getFromDatabase();
                if (bFromDb) {
                    status = BillOperationStatus.EDIT;
                } else {
                    status = BillOperationStatus.ADDNEW;
                }
            } else if ("B".equals(billStatus)) {
                status = BillOperationStatus.SUBMIT;

            } else if ("C".equals(billStatus)) {
                status = BillOperationStatus.AUDIT;

            }
        }
        return status;
    }

    /**
     * 获取当前单据的数据到缓存
     */
    private ConvertOperationResult updateChildViewDataChange() {
        //获取Z单据数据
        String childPageId = this.getPageCache().get(CACHEKEY_CHILDPAGEID);
        // Copies the child form's current bill into the cached conversion result under the current
        // row's page id, together with its attachment info, and stores the result. It shows a tip
        // and returns null when no child form or current row is known yet or the child is still
        // loading. Callers treat null as a signal to stop, and otherwise read all bills from the
        // returned result.
        String currRowIndex = this.getPageCache().get(CACHEKEY_CURRBILLINDEX);
        if (StringUtils.isBlank(childPageId) || StringUtils.isBlank(currRowIndex)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据页面内容还在加载中，请稍后再试。",
                    "ConvertResultFormEdit_21", BOS_BOTP_FORMPLUGIN));
            return null;
        }
        int rowIndex = Integer.parseInt(currRowIndex);
        String cachePageId = (String) this.getModel().getValue(KEY_CACHEPAGEID, rowIndex);

        IBillView billView = (IBillView) this.getView().getView(childPageId);

        //数据未加载完成
        if (!billView.getModel().isDataLoaded()) {
            this.getView().showTipNotification(ResManager.loadKDString("单据页面内容还未加载完毕，请稍后再试。",
                    "ConvertResultFormEdit_22", BOS_BOTP_FORMPLUGIN));
            return null;
        }
        DynamicObject billObj = billView.getModel().getDataEntity(true);

        //更新附件信息到缓存
        this.getAttachment().updateChildViewAttachment(billObj.getPkValue(), billView);

        ConvertOperationResult convertResult = this.getConvertResult();
        convertResult.updateTargetDataObject(cachePageId, billObj);
        this.updateConvertResult(convertResult);
        return convertResult;
    }

    /**
     * 保存
     */
    private void save() {
        // Saves only the bill in the child form by invoking that form's own "save" operation with
        // the options below. It returns silently when the child form cannot be found.
        String childPageId = this.getPageCache().get(CACHEKEY_CHILDPAGEID);
        IFormView childView = this.getView().getView(childPageId);
        if (childView == null) {
            return;
        }


        //更新附件数据到下推操作单据
        this.getAttachment().updateCurrentChildViewAttachment(childView);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        operateOption.setVariableValue("isStrict", "false");
        //单独保存操作，要补充数据源
        operateOption.setVariableValue("botptag_of_datasource", String.valueOf(true));
        //调用当前单据的保存操作
        OperationResult saveResult = childView.invokeOperation("save", operateOption);

        // The child form's updates from the save are sent to the client whether or not the save
        // succeeded.
        this.getView().sendFormAction(childView);
        // Non-empty success keys mean the current bill was saved. The saved count rises only for a
        // row that was UN_SAVE, so saving an already saved bill again does not count it twice.
        if (!saveResult.getSuccessPkIds().isEmpty()) {
            //更新保存状态
            int rowIndex = Integer.parseInt(this.getPageCache().get(CACHEKEY_CURRBILLINDEX));
            int saveStatus = Integer.parseInt((String) this.getModel().getValue(KEY_SAVESTATUS, rowIndex));
            if (saveStatus == SaveStatus.UN_SAVE.getValue()) {
                int saveCount = Integer.parseInt(this.getPageCache().get(CACHEKEY_SAVECOUNT));
                saveCount++;
                this.getPageCache().put(CACHEKEY_SAVECOUNT, String.valueOf(saveCount));
                this.getModel().setValue(KEY_SAVESTATUS, String.valueOf(SaveStatus.SAVED.getValue()), rowIndex);
                this.refreshSaveTips();
            }
            // The row takes the bill's key and, when the type has a bill-number field, the number
            // now shown in the child form. The key is then locked with requestMutex.
            BillEntityType mainType = (BillEntityType) this.getTargetMainType();
            Long billId = (Long) childView.getModel().getDataEntity().getPkValue();
            this.getModel().setValue(KEY_PKVALUE, billId, rowIndex);
            if (StringUtils.isNotBlank(mainType.getBillNo())) {
                IDataEntityProperty billNoProp = mainType.findProperty(mainType.getBillNo());
                String billNo = (String) childView.getModel().getValue(billNoProp.getName());
                this.getModel().setValue(KEY_BILLNO, billNo, rowIndex);
            }
            requestMutex(new Object[]{billId});

        }

        // The result is shown when the save succeeded or carries a message or validation message.
        // A failure with no message shows nothing here.
        if (saveResult.isSuccess() || !StringUtils.isBlank(saveResult.getMessage()) ||
                !StringUtils.isBlank(saveResult.getValidateResult().getMessage())) {
            showOperationResult(ResManager.loadKDString("保存", "ConvertResultFormEdit_2", BOS_BOTP_FORMPLUGIN), saveResult);
        }
    }


    /**
     * 全部保存
     */
    private void saveAll(boolean signCallback, SignCallbackEvent evt) {

        //获取Z单单据数据
        ConvertOperationResult convertResult = this.updateChildViewDataChange();
        // Saves every cached bill whose row is UN_SAVE or SAVED. The signCallback and evt
        // arguments carry the client signature when signCallback re-enters this method. It stops
        // when the write-back of the child data fails.
        if (convertResult == null) {
            return;
        }

        Map<SaveStatus, List<DynamicObject>> billObjs = new HashMap<>(16);
        // Passing null for the id map makes getOpBillObjs skip bills that exist only in the
        // database, so save-all saves only cached bill data.
        this.getOpBillObjs(convertResult, billObjs, null);

        //批量保存未提交的单据
        int count = this.getModel().getEntryEntity(KEY_BILLLISTENTRY).size();
        List<DynamicObject> beforeSaveObjs = getSaveObjs(billObjs, count);
        if (beforeSaveObjs.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("单据已经全部保存成功。",
                    "ConvertResultFormEdit_20", BOS_BOTP_FORMPLUGIN));
            return;
        }

        // A signature requirement for "save" on the target entity keeps saveAllByAnsy off the
        // threaded path.
        boolean needSign = SignServiceHelper.needSign("", this.getTargetEntityNumber(), "save");
        this.saveAllByAnsy(signCallback, evt, convertResult, beforeSaveObjs, needSign);

    }

    /**
     * Takes the threaded path when no signature is needed, the "mainthread" property is not set,
     * and there are more objects than "botp_min_batch_save_all_size". That path shows a progress
     * mask, submits batches and returns at once while clientCallBack polls. Otherwise everything
     * is saved in one operation here. With a threshold of 50, 50 objects stay on this thread and
     * 51 go threaded.
     */
    private void saveAllByAnsy(boolean signCallback, SignCallbackEvent evt, ConvertOperationResult convertResult, List<DynamicObject> beforeSaveObjs, boolean needSign) {
        //分批保存
        if (!needSign && !isMainThreadSaveAll() &&
                beforeSaveObjs.size() > BotpMCParam.getIntValue("botp_min_batch_save_all_size")) {
            this.showProgressLoading(ResManager.loadKDString("保存全部单据", "ConvertResultFormEdit_25", BOS_BOTP_FORMPLUGIN), "checkSaveProgresslater");
            this.splitBatchCallOpService(convertResult, beforeSaveObjs, signCallback, evt);
            return;
        }
        //在当前线程中一次性保存
        OperationResult mergeResult = batchSaveAll("save", SaveStatus.SAVED, beforeSaveObjs.toArray(new DynamicObject[0]), null, signCallback, evt);
        // A null result means the signature flow took over in batchSaveAll, so rows are neither
        // updated nor reported here. A non-null result is shown even when nothing succeeded.
        if (mergeResult != null) {
            if (mergeResult.getSuccessPkIds() != null && !mergeResult.getSuccessPkIds().isEmpty()) {
                doAfterOperation(mergeResult, SaveStatus.SAVED, convertResult);
            }

        }
        if (mergeResult != null) {
            refreshSaveTips();
            showOperationResult(ResManager.loadKDString("保存", "ConvertResultFormEdit_2", BOS_BOTP_FORMPLUGIN), mergeResult);
        }
    }

    /**
     * Reads the system property on every call, so a change takes effect without a restart. An
     * absent property gives false.
     */
    private boolean isMainThreadSaveAll() {
        final String saveAllMode = System.getProperty(KEY_MC_SAVE_ALL_MODE);
        return VALUE_MC_SAVE_ALL_MODE_MAINTHREAD.equalsIgnoreCase(saveAllMode);
    }

    /**
     * Static pool shared by every instance of the plugin. It runs the save-all coordinating task
     * and the submit-all and audit-all BatchCallOperation tasks.
     */
    protected static ThreadPool threadPool = ThreadPools.newCachedThreadPool("BotpOpThreadPool", 2, 12);

    /**
     * The batches of a save-all run here, not in threadPool, where the save-all task that waits on
     * them holds a thread.
     */
    private static ThreadPool batchThreadPool = ThreadPools.newCachedThreadPool("BotpOpBatchThreadPool", 2, 12);

    /**
     * 启动线程池按行数分割并执行保存操作
     *
     * @param beforeSaveObjs
     */
    private void splitBatchCallOpService(ConvertOperationResult convertResult, final List<DynamicObject> beforeSaveObjs, boolean signCallback, SignCallbackEvent evt) {
        // Submits one coordinating task to threadPool and returns straight away. The task writes
        // progress and the merged result into this view's page cache, where processCallBack reads
        // them. Both counters are reset to "0" first, so a previous run's values are not shown.
        final IFormView view = this.getView();
        final int totalSaveObjCount = beforeSaveObjs.size();

        view.getPageCache().put("currentSaveCount", "0");
        view.getPageCache().put(CACHEKEY_PROGRESS, "0");
        threadPool.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    // Objects are grouped by entry row weight, so each batch holds about the
                    // configured number of rows.
                    List<List<DynamicObject>> subSaveObjs = splitObjs(beforeSaveObjs);
                    // doBatchCallOp waits for each batch before submitting the next.
                    // doAsyncBatchCallOp submits every batch first and then waits on the futures
                    // in order.
                    OperationResult mergeResult = isAsyncBatchEnabled() ? doAsyncBatchCallOp(subSaveObjs) : doBatchCallOp(subSaveObjs);
                    if (mergeResult != null) {
                        //缓存合并后的保存结果，供进度回调显示
                        view.getPageCache().put("saveallresult", SerializationUtils.toJsonString(mergeResult));
                    }
                } finally {
                    // Progress is forced to 100 even when an exception escapes, so the polling
                    // callback stops and hides the mask. saveChanges persists the cache writes
                    // made on this worker thread.
                    view.getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100));
                    view.getPageCache().saveChanges();
                }
                return null;
            }

            private OperationResult doBatchCallOp(List<List<DynamicObject>> subSaveObjs) {
                List<OperationResult> batchResults = new ArrayList<>(subSaveObjs.size());
                for (List<DynamicObject> objs : subSaveObjs) {
                    Future<OperationResult> saveResultFuture = doAsyncBatch(view, objs, totalSaveObjCount, signCallback, evt);
                    OperationResult operationResult = getFutureResult(saveResultFuture, batchResults.size() + 1);
                    batchResults.add(operationResult);
                }

                // The first batch result becomes the accumulator and each later result is merged
                // into it. The merged result is therefore the first batch's object.
                OperationResult mergeResult = null;
                //合并保存结果
                for (OperationResult result : batchResults) {
                    if (mergeResult == null) {
                        mergeResult = result;
                        continue;
                    }
                    mergeResult.mergeOperateResult(result);
                }
                if (mergeResult != null) {

                    if (mergeResult.getSuccessPkIds() != null && !mergeResult.getSuccessPkIds().isEmpty()) {
                        // Row statuses, counts and locks for all successful keys are updated once,
                        // on the worker thread, after every batch has finished.
                        doAfterOperation(mergeResult, SaveStatus.SAVED, convertResult);
                    }
                }
                return mergeResult;
            }

            private OperationResult doAsyncBatchCallOp(List<List<DynamicObject>> subSaveObjs) {
                List<Future<OperationResult>> batchResultFutures = new ArrayList<>(subSaveObjs.size());

                for (final List<DynamicObject> objs : subSaveObjs) {
                    Future<OperationResult> saveResultFuture = doAsyncBatch(view, objs, totalSaveObjCount, signCallback, evt);
                    batchResultFutures.add(saveResultFuture);
                }
                OperationResult mergeResult = null;
                OperationResult tempResult = null;
                int size = batchResultFutures.size();
                for (int i = 0; i < size; i++) {
                    tempResult = getFutureResult(batchResultFutures.get(i), i + 1);
                    if (mergeResult == null) {
                        mergeResult = tempResult;
                        continue;
                    }
                    mergeResult.mergeOperateResult(tempResult);
                }
                //合并保存结果
                if (mergeResult != null) {
                    if (mergeResult.getSuccessPkIds() != null && !mergeResult.getSuccessPkIds().isEmpty()) {
                        doAfterOperation(mergeResult, SaveStatus.SAVED, convertResult);
                    }
                }
                return mergeResult;
            }

            // Each batch runs batchSaveAll on batchThreadPool and then adds its object count to
            // the cached progress.
            private Future<OperationResult> doAsyncBatch(final IFormView view, final List<DynamicObject> objs, final int totalSaveObjCount, boolean signCallback, SignCallbackEvent evt) {
                return batchThreadPool.submit(new Callable<OperationResult>() {
                    @Override
                    public OperationResult call() throws Exception {
                        OperationResult saveResult = batchSaveAll("save", SaveStatus.SAVED, objs.toArray(new DynamicObject[0]), null, signCallback, evt);
                        updateAsyncBatchProgress(view, totalSaveObjCount, objs.size());
                        return saveResult;
                    }
                });
            }

            // Parallel batches are used only when the target's bill parameters exist, define an
            // "asyncdobatchsave" property, and that property is true; otherwise batches run one
            // after another.
            private boolean isAsyncBatchEnabled() {
                DynamicObject billParams = ParameterReader.getBillParameter(getTargetEntityNumber());
                return billParams != null && billParams.getDataEntityType().getProperties().containsKey("asyncdobatchsave")
                        && billParams.getBoolean("asyncdobatchsave");
            }

            // Any Throwable from the future, including interruption, is logged and turned into a
            // failed result whose message carries the 1-based batch number. One failing batch
            // therefore does not stop the others from being merged.
            private OperationResult getFutureResult(Future<OperationResult> future, int batchSeq) {
                try {
                    return future.get();
                } catch (Throwable e) {
                    return buildExceptionResult(String.format(ResManager.loadKDString("下推结果全部保存时，第%1$d批数据的保存失败：%2$s",
                            "ConvertResultFormEdit_27", BOS_BOTP_FORMPLUGIN), batchSeq, e.getMessage()), e);
                }
            }

            private OperationResult buildExceptionResult(String msg, Throwable e) {

                log.error(msg, e);
                OperationResult result = new OperationResult();
                result.setSuccess(false);
                result.setMessage(msg);
                return result;
            }
        });
    }

    /**
     * Runs one operation on bill objects or, when the object array is null, on keys, skipping
     * warnings and interaction and passing the current app id. When both arrays are null it
     * returns null. If the operation fails because a signature is needed, the sign flow starts
     * with the status name as callback id, any error is shown, and null is returned.
     */
    private OperationResult batchSaveAll(String opKey, SaveStatus status, DynamicObject[] billObjs, Object[] billIds, boolean signCallback, SignCallbackEvent evt) {
        BillEntityType mainType = (BillEntityType) this.getTargetMainType();
        String targetEntityNumber = mainType.getName();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isStrict", "false");
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("botptag_of_datasource", String.valueOf(true));
        operateOption.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
        this.getAttachment().setAttachmentOption(operateOption);
        // When re-entered from signCallback, the client's signature result and clear text are
        // passed on, so the operation can go ahead with the signature already given.
        if (signCallback) {
            ClientMethodResult ret = evt.getResult();
            operateOption.setVariableValue("signCallbackFlag", "true");
            operateOption.setVariableValue("signFirstSave", "false");
            operateOption.setVariableValue("signResult",  SerializationUtils.toJsonString(ret.getResult()));
            operateOption.setVariableValue("clearResult",evt.getClearText());
        }
        log.info("botp结果下批量操作参数：" +operateOption);
        //记录批量操作
        convertFormEditFacade.beforeDoOperation(this.getPageCache(), operateOption);
        OperationResult opResult = null;
        if (billObjs != null) {
            opResult = OperationServiceHelper.executeOperate(opKey, targetEntityNumber, billObjs, operateOption);
        } else if (billIds != null) {
            opResult = OperationServiceHelper.executeOperate(opKey, targetEntityNumber, billIds, operateOption);
        }

        if (opResult != null && !opResult.isSuccess() && opResult.isNeedSign()) {
            ISignOperateCallback signOperateCallback = TypesContainer.createInstance("kd.bos.form.operate.SignOperateCallback");
            opResult = signOperateCallback.beforeSign(this.getView(), this, operateOption,
                    ClientCallback.SignClientType.Secondry, status.toString()).sign(opResult);
            if (!opResult.isSuccess() && opResult.isShowMessage()) {
                getView().showOperationResult(opResult, opKey);
            }
            return null;
        }

        return opResult;
    }

    /**
     * Adds the batch size to the cached count and stores the new percentage. For 200 objects, an
     * old count of 40 and a batch of 60, the progress is 100 * 100 / 200 = 50.0. The count is
     * written only when the percentage rises. The stored value is capped at "99", leaving 100 to
     * the coordinating task.
     */
    private void updateAsyncBatchProgress(IFormView view, int totalSaveObjCount, int currentBatchSize) {
        IPageCache cache = view.getPageCache();
        String oldProgressStr = cache.get(CACHEKEY_PROGRESS);
        double oldProgress = StringUtils.isBlank(oldProgressStr) ? 0.0 : Double.parseDouble(oldProgressStr);

        String oldSaveCountStr = cache.get("currentSaveCount");
        int oldSaveCount = StringUtils.isBlank(oldSaveCountStr) ? 0 : Integer.parseInt(oldSaveCountStr);

        int currentSaveCount = oldSaveCount + currentBatchSize;
        double progress = (double) currentSaveCount * 100 / totalSaveObjCount;
        if (progress > oldProgress) {
            cache.put("currentSaveCount", String.valueOf(currentSaveCount));
        }

        cache.put(CACHEKEY_PROGRESS, progress < 100 ? String.valueOf(progress) : "99");
        cache.saveChanges();
    }

    /**
     * 按约定行数拆分提交对象
     *
     * @param beforeObjs
     * @return
     */
    private List<List<DynamicObject>> splitObjs(final List<DynamicObject> beforeObjs) {
        // The batch size in rows is "botp_min_batch_save_all_size" or one hundredth of the object
        // count, whichever is larger; each object weighs max(1, countEntryRow). An object starts a
        // new batch when adding it would exceed the size, but a batch is never left empty. With
        // size 50 and weights 30, 30, 10, the batches are [30] and [30, 10].
        int rowBatchSize = Math.max(BotpMCParam.getIntValue("botp_min_batch_save_all_size"), beforeObjs.size() / 100);

        List<List<DynamicObject>> groupBatchObjs = new ArrayList<>();
        List<DynamicObject> batchObjs = new ArrayList<>();
        int batchRowCount = 0;
        for (DynamicObject obj : beforeObjs) {
            int entryRowCount = countEntryRow(obj);
            int realRowCount = Math.max(1, entryRowCount);
            if (!batchObjs.isEmpty() && (batchRowCount + realRowCount) > rowBatchSize) {
                groupBatchObjs.add(batchObjs);
                batchObjs = new ArrayList<>();
                batchRowCount = 0;
            }
            batchObjs.add(obj);
            batchRowCount += realRowCount;
        }
        if (!batchObjs.isEmpty()) {
            groupBatchObjs.add(batchObjs);
        }
        return groupBatchObjs;
    }

    /**
     * 按约定行数拆分提交ID
     *
     * @param beforeOpIds
     * @return
     */
    private List<List<Long>> splitIds(final List<Long> beforeOpIds) {
        // Uses the same batch size, counting one per key. A new batch starts only once the count
        // is already above the size, so with size 3 the keys 1 to 9 split as [1-4], [5-8], [9].
        int rowBatchSize = Math.max(BotpMCParam.getIntValue("botp_min_batch_save_all_size"), beforeOpIds.size() / 100);

        List<List<Long>> groupBatchIds = new ArrayList<>();
        List<Long> batchIds = new ArrayList<>();
        int batchCount = 0;
        for (Long id : beforeOpIds) {
            if (!batchIds.isEmpty() && (batchCount > rowBatchSize)) {
                groupBatchIds.add(batchIds);
                batchIds = new ArrayList<>();
                batchCount = 0;
            }
            batchIds.add(id);
            batchCount++;
        }
        if (!batchIds.isEmpty()) {
            groupBatchIds.add(batchIds);
        }
        return groupBatchIds;
    }

    /**
     * 统计单据支持的最多行数（单据体+分录）
     *
     * @param obj
     * @return
     */
    private int countEntryRow(DynamicObject obj) {
        // For each entry collection, adds its row count to the largest total row count of any of
        // its sub-entries, subtracting one per level, and returns the largest result over all
        // entries. An entry with 5 rows whose sub-entry holds 8 rows in total gives 5 + (8 - 1) -
        // 1 = 11. A bill with no entries gives 0, which splitObjs raises to 1.
        final IDataEntityType entityType = obj.getDataEntityType();
        int entryRowCount = 0;
        for (ICollectionProperty entry : entityType.getProperties().<ICollectionProperty>getCollectionProperties(true)) {
            DynamicObjectCollection coll = obj.getDynamicObjectCollection(entry);
            int subEntryRowCount = 0;
            for (ICollectionProperty subentry : entry.getItemType().getProperties().<ICollectionProperty>getCollectionProperties(true)) {
                int subRowCount = 0;
                for (DynamicObject row : coll) {
                    subRowCount += row.getDynamicObjectCollection(subentry).getRowCount();
                }
                subEntryRowCount = Math.max(subEntryRowCount, subRowCount - 1);
            }
            entryRowCount = Math.max(entryRowCount, (coll.getRowCount() + subEntryRowCount - 1));
        }
        return entryRowCount;
    }

    /**
     * 获取需要保存的提交对象
     *
     * @param billObjs
     * @param count    单据清单总行数
     * @return
     */
    private List<DynamicObject> getSaveObjs(Map<SaveStatus, List<DynamicObject>> billObjs, int count) {
        // Keeps the objects of UN_SAVE and SAVED rows and leaves out submitted and audited ones.
        // The order follows HashMap iteration over statuses, not grid order; count only sizes the
        // list.
        List<DynamicObject> beforeSaveObjs = new ArrayList<>(count);
        for (Map.Entry<SaveStatus, List<DynamicObject>> entry : billObjs.entrySet()) {
            if (entry.getKey() == SaveStatus.UN_SAVE || entry.getKey() == SaveStatus.SAVED) {
                beforeSaveObjs.addAll(entry.getValue());
            }
        }
        return beforeSaveObjs;
    }

    /**
     * Shows the loading mask with the operation's subtitle and schedules the named client callback
     * in 2000 ms. The name must be one that clientCallBack recognises, or polling stops.
     */
    private void showProgressLoading(String subtitle, String callBackName) {
        final IFormView view = this.getView();
        //显示进度条,交由页面缓存后台实现
        view.showLoading(new LocaleString(String.format(ResManager.loadKDString("正在%s，请稍后",
                "ConvertResultFormEdit_23", ConvertResultFormEdit.BOS_BOTP_FORMPLUGIN), subtitle)));
        this.getView().addClientCallBack(callBackName, 2000);
    }

    /**
     * Routes each polling callback name to processCallBack, together with the page-cache key under
     * which that operation's merged result is stored and the label used to report it.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        if ("checkSaveProgresslater".equals(e.getName())) {
            processCallBack("checkSaveProgresslater", "saveallresult",
                    ResManager.loadKDString("保存", "ConvertResultFormEdit_2", BOS_BOTP_FORMPLUGIN));
        } else if ("checkSubmitProgresslater".equals(e.getName())) {
            processCallBack("checkSubmitProgresslater", "submitallresult",
                    ResManager.loadKDString("提交", "ConvertResultFormEdit_8", BOS_BOTP_FORMPLUGIN));
        } else if ("checkAuditProgresslater".equals(e.getName())) {
            processCallBack("checkAuditProgresslater", "auditallresult",
                    ResManager.loadKDString("审核", "ConvertResultFormEdit_18", BOS_BOTP_FORMPLUGIN));
        }

    }

    /**
     * Below 100 it updates the mask with the whole percentage and schedules itself again in 2000
     * ms; for example, "37.5" shows 37%. At 100 it shows the stored result if present, refreshes
     * the save tips and grid, hides the mask, and removes the result so it is not shown twice.
     */
    private void processCallBack(String callBackName, String resultKey, String operationName) {
        // A missing progress entry counts as 0, so polling continues until a worker writes a
        // value.
        Map<String, String> cache = getPageCache().getAll();
        int progress = (int) Double.parseDouble(cache.getOrDefault(CACHEKEY_PROGRESS, "0.0"));
        if (progress < 100) {
            getView().showLoading(new LocaleString(String.format(ResManager.loadKDString("已执行到%d%%，请稍后",
                    "ConvertResultFormEdit_24", BOS_BOTP_FORMPLUGIN), progress)));
            getView().addClientCallBack(callBackName, 2000);
        } else {
            //更新状态信息
            String saveAllResult = getPageCache().get(resultKey);
            if (StringUtils.isNotBlank(saveAllResult)) {
                showOperationResult(operationName, SerializationUtils.fromJsonString(saveAllResult, OperationResult.class));
            }
            refreshSaveTips();
            getView().updateView(KEY_BILLLISTENTRY);
            getView().hideLoading();
            getPageCache().remove(resultKey);
        }
    }

    /**
     * Chooses between three label texts: none saved when the saved count is 0 or less, all saved
     * when it reaches the bill count, and partly saved otherwise. For 5 bills with 2 saved, the
     * partial text reports 5, 2 and 3. Both cache entries must hold integers.
     */
    private void refreshSaveTips() {
        int billCount = Integer.parseInt(this.getPageCache().get(CACHEKEY_BILLCOUNT));
        int saveCount = Integer.parseInt(this.getPageCache().get(CACHEKEY_SAVECOUNT));
        String tipSaveStatus = "";
        if (saveCount <= 0) {
            tipSaveStatus = String.format(ResManager.loadKDString("共生成了%d张单据，均未保存",
                    "ConvertResultFormEdit_3", BOS_BOTP_FORMPLUGIN), billCount);
        } else if (saveCount >= billCount) {
            tipSaveStatus = String.format(ResManager.loadKDString("共生成了%d张单据，均已保存",
                    "ConvertResultFormEdit_4", BOS_BOTP_FORMPLUGIN), billCount);
        } else {
            tipSaveStatus = String.format(ResManager.loadKDString("共生成了%1$d张单据：已保存%2$d张，还有%3$d张单据未保存",
                    "ConvertResultFormEdit_5", BOS_BOTP_FORMPLUGIN), billCount, saveCount, billCount - saveCount);
        }
        Label lblSaveStatus = (Label) this.getView().getControl(KEY_LBLSAVESTATUS);
        lblSaveStatus.setText(tipSaveStatus);

    }

    /**
     * 提交
     */
    private void submit() {
        // Submits only the child form's bill with that form's own "submit" operation. Rows already
        // submitted or audited just get a success notice. It returns silently when the child form
        // cannot be found.
        int currRowIndex = Integer.parseInt(this.getPageCache().get(CACHEKEY_CURRBILLINDEX));
        int status = Integer.parseInt((String) this.getModel().getValue(KEY_SAVESTATUS, currRowIndex));
        if (status == SaveStatus.Submit.getValue() || status == SaveStatus.AUDIT.getValue()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("单据已经提交。", "ConvertResultFormEdit_7", BOS_BOTP_FORMPLUGIN));
            return;
        }
        String childPageId = this.getPageCache().get(CACHEKEY_CHILDPAGEID);
        IFormView childView = this.getView().getView(childPageId);
        if (childView == null) {
            return;
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        operateOption.setVariableValue("isStrict", "false");
        //单独提交操作，要补充数据源
        operateOption.setVariableValue("botptag_of_datasource", String.valueOf(true));
        OperationResult submitResult = childView.invokeOperation("submit", operateOption);
        if (!submitResult.getSuccessPkIds().isEmpty()) {
            Long billId = (Long) childView.getModel().getDataEntity().getPkValue();
            // On success the bill's key is locked, and the bill is reloaded from the database and
            // pushed into the child form, so the child shows the status and fields written by the
            // submit.
            requestMutex(new Object[]{billId});

            //从数据库重新加载单据并刷新子页面
            BillEntityType mainType = (BillEntityType) this.getTargetMainType();
            DynamicObject[] fromDBObjs = BusinessDataServiceHelper.load(submitResult.getSuccessPkIds().toArray(), mainType);
            if (fromDBObjs != null && fromDBObjs.length == 1) {
                DynamicObject billObj = fromDBObjs[0];
                ((IBillModel) childView.getModel()).push(billObj);
                childView.updateView();
                childView.getModel().updateCache();
            }

            //更新状态
            this.getModel().setValue(KEY_SAVESTATUS, String.valueOf(SaveStatus.Submit.getValue()), currRowIndex);
            this.getModel().setValue(KEY_PKVALUE, billId, currRowIndex);
            if (StringUtils.isNotBlank(mainType.getBillNo())) {
                IDataEntityProperty billNoProp = mainType.findProperty(mainType.getBillNo());
                String billNo = (String) childView.getModel().getValue(billNoProp.getName());
                this.getModel().setValue(KEY_BILLNO, billNo, currRowIndex);
            }
            // A bill submitted directly from UN_SAVE is now saved as well, so the saved count
            // rises by one.
            if (status == SaveStatus.UN_SAVE.getValue()) {
                int saveCount = Integer.parseInt(this.getPageCache().get(ConvertResultFormEdit.CACHEKEY_SAVECOUNT));
                saveCount++;
                this.getPageCache().put(ConvertResultFormEdit.CACHEKEY_SAVECOUNT, String.valueOf(saveCount));
                refreshSaveTips();
            }
        }

        this.getView().sendFormAction(childView);
        if (submitResult.isSuccess() || !StringUtils.isBlank(submitResult.getMessage())
                || !StringUtils.isBlank(submitResult.getValidateResult().getMessage())) {
            showOperationResult(ResManager.loadKDString("提交", "ConvertResultFormEdit_8", BOS_BOTP_FORMPLUGIN), submitResult);
        }
    }

    /**
     * 全部提交
     */
    private void submitAll() {
        this.doSubmitAll(false, null);
    }

    /**
     * Collects both cached bill objects and database-only keys whose rows are neither submitted
     * nor audited. When both lists are empty it shows a success notice and stops.
     */
    private void doSubmitAll(boolean signCallback, SignCallbackEvent evt) {
        //获取Z单单据数据
        ConvertOperationResult convertResult = this.updateChildViewDataChange();
        if (convertResult == null) {
            return;
        }

        Map<SaveStatus, List<DynamicObject>> billObjs = new HashMap<>(16);
        Map<SaveStatus, List<Long>> billIds = new HashMap<>(16);
        this.getOpBillObjs(convertResult, billObjs, billIds);

        int count = this.getModel().getEntryEntity(KEY_BILLLISTENTRY).size();
        List<DynamicObject> submitObjs = new ArrayList<>(count);
        for (Map.Entry<SaveStatus, List<DynamicObject>> entry : billObjs.entrySet()) {
            if (entry.getKey() == SaveStatus.Submit || entry.getKey() == SaveStatus.AUDIT) {
                continue;
            }
            submitObjs.addAll(entry.getValue());
        }
        List<Long> submitIds = new ArrayList<>(count);
        for (Map.Entry<SaveStatus, List<Long>> entry : billIds.entrySet()) {
            if (entry.getKey() == SaveStatus.Submit || entry.getKey() == SaveStatus.AUDIT) {
                continue;
            }
            submitIds.addAll(entry.getValue());
        }

        if (submitObjs.isEmpty() && submitIds.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("单据已经全部提交成功。", "ConvertResultFormEdit_9", BOS_BOTP_FORMPLUGIN));
            return;
        }

        //批量操作提交
        boolean needSign = SignServiceHelper.needSign("", this.getTargetEntityNumber(), "submit");
        submitAllByAnsy(signCallback, evt, convertResult, submitObjs, submitIds, needSign);
    }

    /**
     * Only the cached objects count toward the threaded threshold; database-only keys do not. On
     * this thread, objects are submitted first and then keys, with the configured submit key. A
     * null from either step means the signature flow took over, and the method stops without a
     * message; otherwise the two results are merged and shown.
     */
    private void submitAllByAnsy(boolean signCallback, SignCallbackEvent evt, ConvertOperationResult convertResult, List<DynamicObject> submitObjs, List<Long> submitIds, boolean needSign) {
        if (!needSign && !isMainThreadSaveAll() &&
                submitObjs.size() > BotpMCParam.getIntValue("botp_min_batch_save_all_size")) {
            this.showProgressLoading(ResManager.loadKDString("提交全部单据", "ConvertResultFormEdit_33", BOS_BOTP_FORMPLUGIN), "checkSubmitProgresslater");
            this.splitBatchCallSubmitOpService(convertResult, submitObjs, submitIds, signCallback, evt);
            return;
        }

        //在当前线程中一次性提交
        OperationResult submitResult = null;
        String submitOpKey = getSubmitOpKey();
        if (!submitObjs.isEmpty()) {
            OperationResult submitResult1 = batchCallOpService(submitOpKey, SaveStatus.Submit, convertResult, submitObjs.toArray(new DynamicObject[0]), null, signCallback, evt);
            if (submitResult1 == null) {
                return;
            }
            submitResult = submitResult1;
        }
        //批量操作提交
        if (!submitIds.isEmpty()) {
            OperationResult submitResult2 = batchCallOpService(submitOpKey, SaveStatus.Submit, convertResult, null, submitIds.toArray(), signCallback, evt);
            if (submitResult2 == null) {
                return;
            }
            if (submitResult == null) {
                submitResult = submitResult2;
            } else {
                submitResult.mergeOperateResult(submitResult2);
            }
        }

        if (submitResult != null) {
            this.getView().updateView(KEY_BILLLISTENTRY);
            refreshSaveTips();
            showOperationResult(ResManager.loadKDString("提交", "ConvertResultFormEdit_8", BOS_BOTP_FORMPLUGIN), submitResult);
        }
    }

    /**
     * 启动线程池按约定行数拆分并执行提交操作
     *
     * @param submitObjs
     * @param submitIds
     */
    private void splitBatchCallSubmitOpService(final ConvertOperationResult convertResult, final List<DynamicObject> submitObjs, final List<Long> submitIds, boolean signCallback, SignCallbackEvent evt) {
        // Hands the submit batches of objects and keys to a BatchCallOperation on threadPool, then
        // blocks on its future in this thread. An exception is logged and leaves the result null.
        // Only successful keys go on to doAfterOperation, and this method does not show the merged
        // result itself.
        final IFormView view = this.getView();
        final int totalSubmitObjCount = submitObjs.size() + submitIds.size();

        view.getPageCache().put("currentsubmitCount", "0");

        final BillEntityType mainType = (BillEntityType) this.getTargetMainType();

        List<List<DynamicObject>> subSubmitObjs = splitObjs(submitObjs);
        List<List<Long>> subSubmitIds = splitIds(submitIds);

        BatchCallOperation operation = new BatchCallOperation(view, "submit",
                subSubmitObjs, subSubmitIds, mainType, totalSubmitObjCount, signCallback, evt);
        Future<OperationResult> opResultFuture = ConvertResultFormEdit.threadPool.submit(operation);

        OperationResult mergeResult = null;
        try {
            mergeResult = opResultFuture.get();
        } catch (Exception e) {
            log.error(e);
        }

        //合并保存结果
        if (mergeResult != null) {

            if (mergeResult.getSuccessPkIds() != null && !mergeResult.getSuccessPkIds().isEmpty()) {
                doAfterOperation(mergeResult, SaveStatus.Submit, convertResult);
            }

        }
    }

    /**
     * 审核
     */
    private void audit() {
        // Audits only the child form's bill with the configured audit key. The row must be in
        // Submit status: an audited row gets a success notice, and any other status gets a tip to
        // submit first. Unlike save and submit, the result is always passed to
        // showOperationResult.
        int currRowIndex = Integer.parseInt(this.getPageCache().get(CACHEKEY_CURRBILLINDEX));
        int status = Integer.parseInt((String) this.getModel().getValue(KEY_SAVESTATUS, currRowIndex));
        if (status == SaveStatus.AUDIT.getValue()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("单据已经审核。", "ConvertResultFormEdit_15", BOS_BOTP_FORMPLUGIN));
            return;
        } else if (status != SaveStatus.Submit.getValue()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先提交单据，然后再审核。", "ConvertResultFormEdit_16", BOS_BOTP_FORMPLUGIN));
            return;
        }

        String childPageId = this.getPageCache().get(CACHEKEY_CHILDPAGEID);
        IFormView childView = this.getView().getView(childPageId);
        if (childView == null) {
            return;
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        operateOption.setVariableValue("isStrict", "false");
        String auditOpKey = getAuditOpKey();
        OperationResult auditResult = childView.invokeOperation(auditOpKey, operateOption);

        // On success the bill is locked and reloaded from the database into the child form, so the
        // child shows the audited status before the row is marked AUDIT.
        if (!auditResult.getSuccessPkIds().isEmpty()) {
            Long billId = (Long) childView.getModel().getDataEntity().getPkValue();
            requestMutex(new Object[]{billId});

            //从数据库重新加载单据并刷新子页面
            BillEntityType mainType = (BillEntityType) this.getTargetMainType();
            DynamicObject[] fromDBObjs = BusinessDataServiceHelper.load(auditResult.getSuccessPkIds().toArray(), mainType);
            if (fromDBObjs != null && fromDBObjs.length == 1) {
                DynamicObject billObj = fromDBObjs[0];
                ((IBillModel) childView.getModel()).push(billObj);
                childView.updateView();
                childView.getModel().updateCache();
            }

            this.getModel().setValue(KEY_SAVESTATUS, String.valueOf(SaveStatus.AUDIT.getValue()), currRowIndex);
            this.getModel().setValue(KEY_PKVALUE, billId, currRowIndex);
            if (StringUtils.isNotBlank(mainType.getBillNo())) {
                IDataEntityProperty billNoProp = mainType.findProperty(mainType.getBillNo());
                String billNo = (String) childView.getModel().getValue(billNoProp.getName());
                this.getModel().setValue(KEY_BILLNO, billNo, currRowIndex);
            }
            if (status == SaveStatus.UN_SAVE.getValue()) {
                int saveCount = Integer.parseInt(this.getPageCache().get(ConvertResultFormEdit.CACHEKEY_SAVECOUNT));
                saveCount++;
                this.getPageCache().put(ConvertResultFormEdit.CACHEKEY_SAVECOUNT, String.valueOf(saveCount));
                refreshSaveTips();
            }
        }

        this.getView().sendFormAction(childView);

        showOperationResult(ResManager.loadKDString("审核", "ConvertResultFormEdit_18", BOS_BOTP_FORMPLUGIN), auditResult);
    }

    /**
     * 全部审核
     */
    private void auditAll() {
        this.doAuditAll(false, null);
    }

    /**
     * Compares the number of audited rows, among both objects and keys, with the grid's row count;
     * when the audited rows cover it, a success notice is shown. Only rows in Submit status are
     * audited, and when there are none the user is asked to submit first.
     */
    private void doAuditAll(boolean signCallback, SignCallbackEvent evt) {
        //获取Z单单据数据
        ConvertOperationResult convertResult = this.updateChildViewDataChange();
        if (convertResult == null) {
            return;
        }

        Map<SaveStatus, List<DynamicObject>> billObjs = new HashMap<>(16);
        Map<SaveStatus, List<Long>> billIds = new HashMap<>(16);
        this.getOpBillObjs(convertResult, billObjs, billIds);

        int count = this.getModel().getEntryEntity(KEY_BILLLISTENTRY).size();
        int audited = billObjs.containsKey(SaveStatus.AUDIT) ? billObjs.get(SaveStatus.AUDIT).size() : 0;
        audited += billIds.containsKey(SaveStatus.AUDIT) ? billIds.get(SaveStatus.AUDIT).size() : 0;
        if (audited >= count) {
            this.getView().showSuccessNotification(ResManager.loadKDString("单据已经全部审核成功。", "ConvertResultFormEdit_19", BOS_BOTP_FORMPLUGIN));
            return;
        }

        List<DynamicObject> submitedObjs = billObjs.get(SaveStatus.Submit);
        // A missing key list becomes an empty list, so auditAllByAnsy and the splitter can take
        // its size without a null check.
        List<Long> submitedIds = (billIds.get(SaveStatus.Submit) == null ? new ArrayList<Long>() : billIds.get(SaveStatus.Submit));
        if ((submitedObjs == null || submitedObjs.isEmpty()) && (submitedIds == null || submitedIds.isEmpty())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先提交单据，然后再审核。", "ConvertResultFormEdit_16", BOS_BOTP_FORMPLUGIN));
            return;
        }

        boolean needSign = SignServiceHelper.needSign("", this.getTargetEntityNumber(), "audit");
        auditAllByAnsy(signCallback, evt, convertResult, submitedObjs, submitedIds, needSign);
    }

    /**
     * Takes the threaded path only when submitted objects exist and exceed
     * "botp_min_batch_save_all_size"; keys alone never trigger it. On this thread, objects are
     * audited before keys, and a null from either step stops the method silently because the
     * signature flow has taken over.
     */
    private void auditAllByAnsy(boolean signCallback, SignCallbackEvent evt, ConvertOperationResult convertResult, List<DynamicObject> submitedObjs, List<Long> submitedIds, boolean needSign) {
        if (!needSign && !isMainThreadSaveAll() && submitedObjs != null &&
                submitedObjs.size() > BotpMCParam.getIntValue("botp_min_batch_save_all_size")) {
            this.showProgressLoading(ResManager.loadKDString("审核全部单据", "ConvertResultFormEdit_34", BOS_BOTP_FORMPLUGIN), "checkAuditProgresslater");
            this.splitBatchCallAuditOpService(convertResult, submitedObjs, submitedIds, signCallback, evt);
            return;
        }

        //在当前线程中一次性审核
        String auditOpKey = getAuditOpKey();
        OperationResult auditResult = null;
        //批量操作审核
        if (submitedObjs != null && !submitedObjs.isEmpty()) {
            OperationResult auditResult1 = batchCallOpService(auditOpKey, SaveStatus.AUDIT, convertResult, submitedObjs.toArray(new DynamicObject[0]), null, signCallback, evt);
            if (auditResult1 == null) {
                return;
            }
            auditResult = auditResult1;
        }
        //批量操作审核
        if (submitedIds != null && !submitedIds.isEmpty()) {
            OperationResult auditResult2 = batchCallOpService(auditOpKey, SaveStatus.AUDIT, convertResult, null, submitedIds.toArray(), signCallback, evt);
            if (auditResult2 == null) {
                return;
            }
            if (auditResult == null) {
                auditResult = auditResult2;
            } else {
                auditResult.mergeOperateResult(auditResult2);
            }
        }

        if (auditResult != null) {
            this.getView().updateView(KEY_BILLLISTENTRY);
            refreshSaveTips();
            showOperationResult(ResManager.loadKDString("审核", "ConvertResultFormEdit_18", BOS_BOTP_FORMPLUGIN), auditResult);
        }
    }

    /**
     * 启动线程池按约定行数拆分并执行审核操作
     *
     * @param submitObjs
     * @param submitIds
     */
    private void splitBatchCallAuditOpService(final ConvertOperationResult convertResult, final List<DynamicObject> submitObjs, final List<Long> submitIds, boolean signCallback, SignCallbackEvent evt) {
        // Splits the submitted objects and keys with the same rules as save-all and passes them to
        // a BatchCallOperation running "audit" on threadPool. It then waits for the result in this
        // thread; successful keys go on to doAfterOperation with AUDIT.
        final IFormView view = this.getView();
        final int totalAuditObjCount = submitObjs.size() + submitIds.size();

        view.getPageCache().put("currentauditCount", "0");

        final BillEntityType mainType = (BillEntityType) this.getTargetMainType();

        List<List<DynamicObject>> subSubmitObjs = this.splitObjs(submitObjs);
        List<List<Long>> subSubmitIds = this.splitIds(submitIds);

        BatchCallOperation operation = new BatchCallOperation(view, "audit", subSubmitObjs, subSubmitIds, mainType, totalAuditObjCount, signCallback, evt);
        Future<OperationResult> opResultFuture = ConvertResultFormEdit.threadPool.submit(operation);

        OperationResult mergeResult = null;
        try {
            mergeResult = opResultFuture.get();
        } catch (Exception e) {
            log.error(e);
        }

        //合并保存结果
        if (mergeResult != null) {

            if (mergeResult.getSuccessPkIds() != null && !mergeResult.getSuccessPkIds().isEmpty()) {
                doAfterOperation(mergeResult, SaveStatus.AUDIT, convertResult);
            }

        }
    }

    /**
     * Groups the grid rows by status. Rows with a cache page id load their bill from the
     * conversion result into the object map. Rows without one add their key to the id map, but
     * only when that map is given. A bill the result cannot load is skipped, though its status
     * list has already been created and may stay empty.
     */
    private void getOpBillObjs(ConvertOperationResult convertResult, Map<SaveStatus, List<DynamicObject>> billObjs, Map<SaveStatus, List<Long>> billIds) {
        MainEntityType mainType = this.getTargetMainType();
        IDataEntityProperty pkProp = mainType.getPrimaryKey();
        IRefrencedataProvider refLoader = this.buildRefLoader();

        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_BILLLISTENTRY);
        int billIndex = 0;
        for (DynamicObject row : rows) {
            int statusValue = Integer.parseInt(row.getString(KEY_SAVESTATUS));
            SaveStatus status = SaveStatus.valueOf(statusValue);
            String cachePageId = row.getString(KEY_CACHEPAGEID);
            if (StringUtils.isNotBlank(cachePageId)) {
                if (!billObjs.containsKey(status)) {
                    billObjs.put(status, new ArrayList<>(rows.size()));
                }
                DynamicObject billObj = convertResult.loadTargetDataObject(refLoader, mainType, cachePageId);
                if (billObj == null) {
                    continue;
                }

                billObjs.get(status).add(billObj);
                Object pkValue = billObj.getPkValue();
                //主键为空时生成新的主键
                if (((IValidatorHanlder) pkProp).getValueComparator().compareValue(pkValue)) {
                    pkValue = DBServiceHelper.genGlobalLongId();
                    pkProp.setValue(billObj, pkValue);
                }
                row.set(KEY_PKVALUE, pkValue);
            } else {
                Object pkValue = row.getLong(KEY_PKVALUE);
                if (billIds != null) {
                    if (!billIds.containsKey(status)) {
                        billIds.put(status, new ArrayList<>(rows.size()));
                    }
                    billIds.get(status).add((Long) pkValue);
                }
            }
            billIndex++;
        }
    }

    /**
     * Uses the same option setup and signature handling as batchSaveAll, returning null once the
     * sign flow starts. It also runs doAfterOperation when any key succeeded, so the single-thread
     * submit-all and audit-all paths have rows updated before they refresh the grid.
     */
    private OperationResult batchCallOpService(String opKey, SaveStatus status, ConvertOperationResult convertResult, DynamicObject[] billObjs, Object[] billIds, boolean signCallback, SignCallbackEvent evt) {
        BillEntityType mainType = (BillEntityType) this.getTargetMainType();
        String targetEntityNumber = mainType.getName();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isStrict", "false");
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("botptag_of_datasource", String.valueOf(true));
        operateOption.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
        this.getAttachment().setAttachmentOption(operateOption);
        if (signCallback) {
            ClientMethodResult ret = evt.getResult();
            operateOption.setVariableValue("signCallbackFlag", "true");
            operateOption.setVariableValue("signFirstSave", "false");
            operateOption.setVariableValue("signResult",  SerializationUtils.toJsonString(ret.getResult()));
            operateOption.setVariableValue("clearResult", evt.getClearText());
        }

        log.info("botp结果下批量操作参数：" +operateOption);
        //记录批量操作
        convertFormEditFacade.beforeDoOperation(this.getPageCache(), operateOption);
        OperationResult opResult = null;
        if (billObjs != null) {
            opResult = OperationServiceHelper.executeOperate(opKey, targetEntityNumber, billObjs, operateOption);
        } else if (billIds != null) {
            opResult = OperationServiceHelper.executeOperate(opKey, targetEntityNumber, billIds, operateOption);
        }
        if (opResult != null && !opResult.isSuccess() && opResult.isNeedSign()) {
            ISignOperateCallback signOperateCallback = TypesContainer.createInstance("kd.bos.form.operate.SignOperateCallback");
            opResult = signOperateCallback.beforeSign(this.getView(), this, operateOption,
                    ClientCallback.SignClientType.Secondry, status.toString()).sign(opResult);
            if (!opResult.isSuccess() && opResult.isShowMessage()) {
                getView().showOperationResult(opResult, opKey);
            }
            return null;
        }

        if (opResult != null && opResult.getSuccessPkIds() != null && !opResult.getSuccessPkIds().isEmpty()) {
            doAfterOperation(opResult, status, convertResult);
        }

        return opResult;
    }

    /**
     * Uses the entity's configured submit operation key, falling back to "submit". It throws
     * KDBizException when the entity has no operation under that key, before anything is
     * submitted.
     */
    private String getSubmitOpKey() {
        BillEntityType mainType = (BillEntityType) this.getTargetMainType();
        final String targetEntityNumber = mainType.getName();
        //获取单据提交按钮操作Key
        String submitOpKey = "submit";
        Operations ops = EntityMetadataCache.getDataEntityOperations(targetEntityNumber);
        if (StringUtils.isNotBlank(ops.getSubmit())) {
            submitOpKey = ops.getSubmit();
        }
        Map<String, Object> subOp = EntityMetadataCache.getDataEntityOperate(targetEntityNumber, submitOpKey);
        if (subOp == null) {
            throw new KDBizException(ResManager.loadKDString("单据没有配置提交操作。",
                    "ConvertResultFormEdit_28", BOS_BOTP_FORMPLUGIN));
        }
        return submitOpKey;
    }

    /**
     * Uses the entity's configured audit operation key, falling back to "audit". It throws
     * KDBizException when no operation exists under that key, before anything is audited.
     */
    private String getAuditOpKey() {
        BillEntityType mainType = (BillEntityType) this.getTargetMainType();
        final String targetEntityNumber = mainType.getName();
        //获取单据审核按钮操作Key
        String auditOpKey = "audit";
        Operations ops = EntityMetadataCache.getDataEntityOperations(targetEntityNumber);
        if (StringUtils.isNotBlank(ops.getAudit())) {
            auditOpKey = ops.getAudit();
        }
        Map<String, Object> auditOp = EntityMetadataCache.getDataEntityOperate(targetEntityNumber, auditOpKey);
        if (auditOp == null) {
            throw new KDBizException(ResManager.loadKDString("单据没有配置审核操作，不能审核。",
                    "ConvertResultFormEdit_17", BOS_BOTP_FORMPLUGIN));
        }
        return auditOpKey;
    }

    private void doAfterOperation(OperationResult opResult, SaveStatus newStatus, ConvertOperationResult convertResult) {
        //保存已更新的附件列表
        if (newStatus.getValue() == SaveStatus.SAVED.getValue() || newStatus.getValue() == SaveStatus.Submit.getValue()) {
            saveAttachmentPanels(opResult, convertResult);
        }
        //成功更新列表状态
        BillEntityType mainType = (BillEntityType) this.getTargetMainType();
        IDataEntityProperty billNoProp = null;
        if (StringUtils.isNotBlank(mainType.getBillNo())) {
            billNoProp = mainType.getProperties().get(mainType.getBillNo());
        }
        Map<Long, DynamicObject> successObjs = new HashMap<>(16);
        // Successful bills are reloaded in full from the database and mapped by their Long key, so
        // each row is matched by its pkvalue.
        DynamicObject[] fromDBObjs = BusinessDataServiceHelper.load(opResult.getSuccessPkIds().toArray(), mainType);
        for (DynamicObject obj : fromDBObjs) {
            successObjs.put((Long) obj.getPkValue(), obj);
        }

        int saveCount = 0;
        DynamicObject successObjFromSimpleType;
        int currRowIndex = Integer.parseInt(this.getPageCache().get(CACHEKEY_CURRBILLINDEX));
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_BILLLISTENTRY);
        // Rows whose key succeeded take the higher of their old status and the new one, their key
        // and bill number, and have their cached data replaced by the database copy. The saved
        // count is recomputed as rows that succeeded plus rows not UN_SAVE.
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            DynamicObject row = rows.get(rowIndex);
            Long billId = row.getLong(KEY_PKVALUE);
            int status = Integer.parseInt(row.getString(KEY_SAVESTATUS));
            successObjFromSimpleType = null;
            if (!successObjs.containsKey(billId)) {
                if (status == SaveStatus.UN_SAVE.getValue()) {
                    continue;
                }
                saveCount++;
                continue;
            }
            successObjFromSimpleType = successObjs.get(billId);
            saveCount++;
            String cachePageId = row.getString(KEY_CACHEPAGEID);
            if (StringUtils.isNotBlank(cachePageId)) {
                convertResult.updateTargetDataObject(cachePageId, successObjFromSimpleType, false);
            }
            SaveStatus currStatus = this.getLastStatus(newStatus, row.getString(KEY_SAVESTATUS));
            row.set(KEY_SAVESTATUS, String.valueOf(currStatus.getValue()));
            row.set(KEY_PKVALUE, billId);
            row.set(KEY_BILLNO, billNoProp == null ? "" : ((String) billNoProp.getValue(successObjFromSimpleType)));
            //如果保存成功了的单据与当前show 的是同一个单据，立刻刷新到子页面上，以防在效验过程中修改了单据数据而没有显示。
            if (rowIndex == currRowIndex) {
                // The current row's child form is refreshed from a fresh single load, so values
                // changed during validation show at once.
                this.refreshChildView(BusinessDataServiceHelper.loadSingle(successObjFromSimpleType.getPkValue(), mainType));
            }
        }
        this.getPageCache().put(CACHEKEY_SAVECOUNT, String.valueOf(saveCount));

        //更新Z单数据
        this.updateConvertResult(convertResult);

        // Every successful key is locked and recorded for release in pageRelease.
        requestMutex(opResult.getSuccessPkIds().toArray());

        IDataModel model = this.getModel();
        // Rows were changed with row.set rather than the model's setValue, so the entry cache, the
        // grid view and the model cache are updated explicitly here.
        model.updateEntryCache(rows);
        this.getView().updateView(KEY_BILLLISTENTRY);
        model.updateCache();
    }

    /**
     * Passes the current child form to the attachment helper, which clears its temporary
     * attachment cache whenever bill data is pushed into it.
     */
    private void clearChildViewTempAttCacheAfterSaveAll() {
        String childPageId = this.getPageCache().get(CACHEKEY_CHILDPAGEID);
        IBillView billView = (IBillView) this.getView().getView(childPageId);

        getAttachment().clearChildViewTempAttCache(billView);
    }

    /**
     * 保存附件面板
     *
     * @param opResult
     * @param convertResult
     */
    private void saveAttachmentPanels(OperationResult opResult, ConvertOperationResult convertResult) {
        // Collects the keys of rows that either succeeded in this operation or are not UN_SAVE.
        // Attachment panels are then saved for them under the target's app id and entity name; an
        // unsaved row whose key succeeded now is included through the first test.
        Set<Object> successPks = new HashSet<>(opResult.getSuccessPkIds());

        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_BILLLISTENTRY);
        Set<Object> successRowIds = new HashSet<>();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            DynamicObject row = rows.get(rowIndex);
            Long billId = row.getLong(KEY_PKVALUE);
            int status = Integer.parseInt(row.getString(KEY_SAVESTATUS));
            if (successPks.contains(billId) || status != SaveStatus.UN_SAVE.getValue()) {
                successRowIds.add(billId);
            }
        }

        MainEntityType mainType = this.getTargetMainType();
        this.getAttachment().saveAttachmentPanals(mainType.getAppId(), mainType.getName(), successRowIds);
    }

    /**
     * Keeps whichever status is further along. An audited row (3) that is saved again (1) stays
     * AUDIT, and a blank old value counts as UN_SAVE, so the new status wins.
     */
    private SaveStatus getLastStatus(SaveStatus newStatus, String oldStatusVal) {
        SaveStatus oldStatus = SaveStatus.UN_SAVE;
        if (StringUtils.isNotBlank(oldStatusVal)) {
            oldStatus = SaveStatus.valueOf(Integer.parseInt(oldStatusVal));
        }
        if (oldStatus.getValue() > newStatus.getValue()) {
            return oldStatus;
        }
        return newStatus;
    }

    /**
     * A null result is ignored. A success with no error or validation info and no message gets a
     * short notice naming the operation. Anything else opens the full result only when the result
     * asks for its message to be shown.
     */
    private void showOperationResult(String opName, OperationResult opResult) {
        if (opResult == null) {
            return;
        }
        if (opResult.isSuccess() && opResult.getAllErrorOrValidateInfo().isEmpty() && StringUtils.isBlank(opResult.getMessage())) {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。",
                    "ConvertResultFormEdit_10", BOS_BOTP_FORMPLUGIN), opName));
            return;
        } else if (opResult.isShowMessage()) {
            this.getView().showOperationResult(opResult, opName);
        }
    }

    /**
     * 显示前一张/后一张或第一张/最后一张
     *
     * @param barItemKey
     */
    private void move(String barItemKey) {
        // With no rows it does nothing. First gives 0 and last gives count - 1; previous and next
        // stop at the ends. With 5 rows at index 4, next stays at 4, and showBill then returns
        // because that row is already shown. An unknown key gives row 0.
        int rowCount = Integer.parseInt(this.getPageCache().get(CACHEKEY_BILLCOUNT));
        if (rowCount == 0) {
            return;
        }

        int currRowIndex = 0;
        if (barItemKey.equals(KEY_TBFIRST)) {
            currRowIndex = 0;
        } else if (barItemKey.equals(KEY_TBPREVIOUS)) {
            currRowIndex = Integer.parseInt(this.getPageCache().get(CACHEKEY_CURRBILLINDEX));
            currRowIndex = currRowIndex > 0 ? (currRowIndex - 1) : currRowIndex;
        } else if (barItemKey.equals(KEY_TBNEXT)) {
            currRowIndex = Integer.parseInt(this.getPageCache().get(CACHEKEY_CURRBILLINDEX));
            currRowIndex = (currRowIndex < (rowCount - 1)) ? (currRowIndex + 1) : currRowIndex;
        } else if (barItemKey.equals(KEY_TBLAST)) {
            currRowIndex = rowCount - 1;
        }
        showBill(currRowIndex);
    }

    /**
     * 更新导航按钮状态
     */
    private void refreshNavBarItem() {
        // Disables first and previous at row 0, and next and last at the final row, so a single
        // row disables all four. The label is one-based: index 2 of 5 shows "3/5".
        int rowCount = Integer.parseInt(this.getPageCache().get(CACHEKEY_BILLCOUNT));
        int currBillIndex = Integer.parseInt(this.getPageCache().get(CACHEKEY_CURRBILLINDEX));
        if (currBillIndex == 0) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{KEY_TBFIRST, KEY_TBPREVIOUS});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{KEY_TBFIRST, KEY_TBPREVIOUS});
        }
        if (currBillIndex >= (rowCount - 1)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{KEY_TBLAST, KEY_TBNEXT});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{KEY_TBLAST, KEY_TBNEXT});
        }

        String tipBillCount = String.format("%d/%d", (currBillIndex + 1), rowCount);
        Label lblBillCount = (Label) this.getView().getControl(KEY_LBLBILLCOUNT);
        lblBillCount.setText(tipBillCount);
    }

    /**
     * 申请互斥锁
     *
     * @param pkValues
     */
    protected void requestMutex(Object[] pkValues) {
        //如果系统开启了意图锁，则不通过数据层方式加锁
        if (MutexHelper.isOpenIntentLocks()) {
            // With intent locks turned on, no data-layer mutex is taken here, and nothing is
            // cached for releaseMutex.
            return;
        }
        // A blank group id means the entity has no "modify" group, so no lock is requested.
        final String netGroupId = loadMutexGroupId();
        if (StringUtils.isBlank(netGroupId)) {
            //未配置互斥group Id
            return;
        }
        final String entityId = getTargetEntityNumber();
        final boolean isStrict = false;
        // Builds one non-strict "modify" request per key within the group. Each key is turned into
        // its string form, which is also the form cached and later released.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(10);
        for (Object pkValue : pkValues) {
            String objId = String.valueOf(pkValue);
            Map<String, Object> requireParam = new HashMap<>(16);
            requireParam.put("dataObjId", objId);
            requireParam.put("groupId", netGroupId);
            requireParam.put("entityKey", entityId);
            requireParam.put("operationKey", MUTEX_OPERATIONKEY);
            requireParam.put("isStrict", isStrict);
            mutexRequireList.add(requireParam);
        }
        HashSet<String> failObjIds = new HashSet<>();
        HashSet<String> successObjIds = new HashSet<>();
        // The mutex is closed by try-with-resources. Each granted key is registered for automatic
        // release, and an IOException is rethrown as KDException carrying the MUTEX_REQUIRE_ERROR
        // code.
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                Boolean isMutexLocked = mutexItem.getValue();
                if (!isMutexLocked) {
                    //申请互斥锁失败
                    failObjIds.add(objId);
                    continue;
                }
                //加入自动释放锁
                AutoReleaseLock.create().register(objId, entityId, ConvertResultFormEdit.MUTEX_OPERATIONKEY);
                successObjIds.add(objId);
            }
        } catch (IOException e) {
            ErrorCode ec = new ErrorCode(MUTEX_REQUIRE_ERROR,
                    String.format(ResManager.loadKDString("申请互斥锁出错;err:%s",
                            "ConvertResultFormEdit_30", BOS_BOTP_FORMPLUGIN), e.getMessage()));
            throw new KDException(e, ec, new Object[0]);
        }

        //先记录加锁成功的数据到缓存，再检查是否有加锁失败的数据，避免已加的锁得不到释放
        cacheMutexPKValue(successObjIds.toArray(new String[0]));
        if (!failObjIds.isEmpty()) {

            ErrorCode ec = new ErrorCode(MUTEX_REQUIRE_ERROR,
                    ResManager.loadKDString("用户自己刚下推的单据马上被其他人锁定，不可思议",
                            "ConvertResultFormEdit_11", BOS_BOTP_FORMPLUGIN));
            throw new KDException(ec, new Object[0]);
        }
    }

    //互斥锁缓存记录到列表
    private void cacheMutexPKValue(String[] pkValues) {
        // Merges keys into the cached JSON list, keeping their order and dropping duplicates.
        // Cached ["1","2"] plus ["2","3"] gives ["1","2","3"].
        final String mutexString = this.getPageCache().get(ConvertResultFormEdit.CACHEKEY_MUTEX);
        List<String> cachePKValues = null;
        if (StringUtils.isBlank(mutexString)) {
            cachePKValues = new ArrayList<>();
        } else {
            cachePKValues = (List<String>) SerializationUtils.fromJsonString(mutexString, List.class);
        }
        Set<String> set = new HashSet<>(cachePKValues);
        for (String pkValue : pkValues) {
            if (set.add(pkValue)) {
                cachePKValues.add(pkValue);
            }
        }

        this.getPageCache().put(ConvertResultFormEdit.CACHEKEY_MUTEX, SerializationUtils.toJsonString(cachePKValues));
    }

    /**
     * Releases every cached key in one batch. Keys that are released are unregistered from
     * automatic release, while failures are only logged. An empty or missing list returns before
     * any mutex is created.
     */
    private void releaseMutex() {
        final String entityNumber = getTargetEntityNumber();
        final String netGroupId = loadMutexGroupId();
        final String mutexString = this.getPageCache().get(ConvertResultFormEdit.CACHEKEY_MUTEX);
        List<String> cachePKValues = null;
        if (StringUtils.isBlank(mutexString)) {
            cachePKValues = new ArrayList<>();
        } else {
            cachePKValues = (List<String>) SerializationUtils.fromJsonString(mutexString, List.class);
        }
        if (cachePKValues.isEmpty()) {
            return;
        }

        List<Map<String, Object>> mutexRequireList = new ArrayList<>(10);
        for (String pkValue : cachePKValues) {
            Map<String, Object> requireParam = new HashMap<>(16);
            requireParam.put("dataObjId", pkValue);
            requireParam.put("groupId", netGroupId);
            requireParam.put("entityKey", entityNumber);
            requireParam.put("operationKey", MUTEX_OPERATIONKEY);
            mutexRequireList.add(requireParam);
        }

        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
            for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                boolean releaseRet = releaseItem.getValue();
                String pkValue = releaseItem.getKey();
                if (releaseRet) {
                    AutoReleaseLock.create().unRegister(pkValue, entityNumber, MUTEX_OPERATIONKEY);
                } else {
                    log.error("释放数据对象[" + pkValue + "]互斥锁失败.");
                }
            }
        } catch (IOException e) {
            ErrorCode ec = new ErrorCode(MUTEX_REQUIRE_ERROR,
                    String.format(ResManager.loadKDString("释放数据对象互斥锁出错。%s",
                            "ConvertResultFormEdit_31", BOS_BOTP_FORMPLUGIN), e.getMessage()));
            throw new KDException(e, ec, new Object[0]);
        }

    }

    /**
     * Looks through the entity's network control configuration for a group listing the "modify"
     * operation and caches the answer in the field for this plugin instance. The break leaves only
     * the inner loop, so when several groups list it, the last one iterated is kept; no match
     * stores an empty string.
     */
    private String loadMutexGroupId() {
        if (mutex_NetCtrlGroupId != null) {
            return mutex_NetCtrlGroupId;
        }
        String entityNumber = getTargetEntityNumber();
        Map<String, List<Map<String, Object>>> netCtrlConf = EntityMetadataCache.getDataEntityNetCtrlOperate(entityNumber);
        if (netCtrlConf == null) {
            mutex_NetCtrlGroupId = "";
        } else {
            for (Map.Entry<String, List<Map<String, Object>>> groupId : netCtrlConf.entrySet()) {
                for (Map<String, Object> oper : groupId.getValue()) {
                    String operKey = (String) oper.get("operationKey");
                    if (StringUtils.equals(MUTEX_OPERATIONKEY, operKey)) {
                        mutex_NetCtrlGroupId = groupId.getKey();
                        break;
                    }
                }
            }
            if (mutex_NetCtrlGroupId == null) {
                mutex_NetCtrlGroupId = "";
            }
        }
        return mutex_NetCtrlGroupId;
    }

    /**
     * 释放下推互斥锁占用的单据
     */
    private void releasePushaMutex() {
        // Releases the push-down locks the conversion holds on source bills. The recorded set is
        // then cleared, but only on this deserialized copy of the result.
        ConvertOperationResult convertResult = this.getConvertResult();
        if (convertResult == null) {
            return;
        }
        if (convertResult.getDataMutexSrcBillIds().isEmpty()) {
            return;
        }
        Set<String> srcBillIds = new HashSet<>(convertResult.getDataMutexSrcBillIds());
        ConvertServiceHelper.releasePushMutex(convertResult.getSourceEntityNumber(), srcBillIds);
        convertResult.getDataMutexSrcBillIds().clear();
    }

    /**
     * Every metadata lookup in this plugin, as well as the mutex entity key, comes from the
     * "targetentitynumber" custom parameter of this form.
     */
    private String getTargetEntityNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("targetentitynumber");
    }

    private MainEntityType getTargetMainType() {
        String entityNUmber = this.getTargetEntityNumber();
        return EntityMetadataCache.getDataEntityType(entityNUmber);
    }

    /**
     * Deserializes the full result on every call, so each call returns a new object and changes
     * must be stored with updateConvertResult. A blank cache entry is logged and raised as
     * KDBizException rather than returned as null.
     */
    private ConvertOperationResult getConvertResult() {
        String convertResultJson = this.getPageCache().get("ConvertOperationResult");
        if (StringUtils.isBlank(convertResultJson)) {
            log.warn(ResManager.loadKDString("botp 下推结果已清除",
                    "ConvertResultFormEdit_29", BOS_BOTP_FORMPLUGIN));
            throw new KDBizException(ResManager.loadKDString("botp 下推结果已清除",
                    "ConvertResultFormEdit_29", BOS_BOTP_FORMPLUGIN));
        }
        return SerializationUtils.fromJsonString(convertResultJson, ConvertOperationResult.class);
    }

    /**
     * Stores the result as JSON under the same key that getConvertResult reads.
     */
    private void updateConvertResult(ConvertOperationResult convertResult) {
        this.getPageCache().put("ConvertOperationResult", SerializationUtils.toJsonString(convertResult));
    }

    /**
     * Stores JSON that is already serialized, such as the parent's copy, without parsing it.
     */
    private void updateConvertResult(String convertResultJson) {
        this.getPageCache().put("ConvertOperationResult", convertResultJson);
    }

    /**
     * Creates the helper on first use for this plugin instance, bound to the current view.
     */
    private ConvertResultAttachment getAttachment() {
        if (attachment == null) {
            this.attachment = new ConvertResultAttachment(this.getView());
        }
        return attachment;
    }

    /**
     * Fills reference data for the given objects through BusinessDataReader. It is used whenever
     * cached bill data is loaded from or released by the conversion result.
     */
    private IRefrencedataProvider buildRefLoader() {

        IRefrencedataProvider refLoader = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        };
        return refLoader;
    }

    @Override
    public void signCallback(SignCallbackEvent evt) {
        // A null event is logged and ignored. On a successful client signature, the callback id,
        // which the batch methods set to a status name, picks what reruns: "AUDIT" reruns
        // audit-all, "SAVED" reruns save-all, and any other id reruns submit-all, each with the
        // signature passed on. A failed signature only shows an error notification.
        if (evt == null) {
            log.warn("botp 下推签名回调结果为空。。。");
            return;
        }
        log.warn("botp 下推结果批量提交签名成功回调。。。");
        ClientMethodResult ret = evt.getResult();
        if (ret.getSuccess()) {
            if (StringUtils.equalsIgnoreCase(evt.getCallbackId(), SaveStatus.AUDIT.toString())) {
                this.doAuditAll(true, evt);
            } else if (StringUtils.equalsIgnoreCase(evt.getCallbackId(), SaveStatus.SAVED.toString())) {
                this.saveAll(true, evt);
            } else {
                this.doSubmitAll(true, evt);
            }

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("客户端签名失败。",
                    "ConvertResultFormEdit_14", BOS_BOTP_FORMPLUGIN));
        }
    }

}
