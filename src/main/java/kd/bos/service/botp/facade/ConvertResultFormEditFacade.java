package kd.bos.service.botp.facade;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * The hooks of the push result workbench (botp_convertresult, ConvertResultFormEdit): they record
 * in the workbench's page cache which bill its embedded bill page is about to show, and the
 * options of the last operation it ran on several bills at once.
 */
public class ConvertResultFormEditFacade {
    /** Page cache: the key of the bill the embedded page shows. */
    public static final String CACHEKEY_CHILDVIEW_BILLID = "botp_childview_billid";
    /** Page cache: the options (JSON) of the last batch operation. */
    public static final String CACHEKEY_BATCHOPERATION = "botp_batchoperation";

    /**
     * The class holds no state, so one shared instance serves every workbench; everything it
     * records goes to the page cache passed in.
     */
    private static final ConvertResultFormEditFacade INSTANCE = new ConvertResultFormEditFacade();

    private ConvertResultFormEditFacade() {
    }

    public static ConvertResultFormEditFacade getInstance() {
        return INSTANCE;
    }

    /** Before a pushed bill is put into the embedded bill page. */
    public void beforeCreateDataForChildView(IPageCache pageCache, DynamicObject dataEntity) {
        // String.valueOf stores a null key as the text "null".
        pageCache.put(CACHEKEY_CHILDVIEW_BILLID, String.valueOf(dataEntity.getPkValue()));
    }

    /** Before an operation runs on several of the pushed bills. */
    public void beforeDoOperation(IPageCache pageCache, OperateOption option) {
        // Each batch operation overwrites the options left by the previous one.
        pageCache.put(CACHEKEY_BATCHOPERATION, SerializationUtils.toJsonString(option.getVariables()));
    }
}
