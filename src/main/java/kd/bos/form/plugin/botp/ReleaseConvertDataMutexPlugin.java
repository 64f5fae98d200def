package kd.bos.form.plugin.botp;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.util.botp.ReleaseConvertDataMutexUtil;

/**
 * Added to a target bill's page by a draw: releases the data mutexes the draw took on its source
 * bills once the page is saved or closed. They are kept in the page cache "convertdatamutex", as
 * ReleaseConvertDataMutexUtil keeps them: {"items": {entity: {"srcEntityNumber", "srcBillIds"}}}.
 */
public class ReleaseConvertDataMutexPlugin extends AbstractFormPlugin {
    private static final String CACHEKEY_CONVERTDATAMUTEX = "convertdatamutex";

    /** Records the source bills whose mutexes the page releases. */
    public static void addConvertDataMutex(IFormView view, String srcEntityNumber, Collection<String> srcBillIds) {
        ReleaseConvertDataMutexUtil.addConvertDataMutex(view, srcEntityNumber, srcBillIds);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Only a successful save releases the mutexes. After a failed save they stay held while
        // the page is open, and closing the page releases them later.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            release();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Closing the page releases whatever is still recorded, whether or not the bill was saved.
        release();
    }

    @SuppressWarnings("unchecked")
    private void release() {
        String json = getPageCache().get(CACHEKEY_CONVERTDATAMUTEX);
        // Nothing was recorded, or an earlier save already released and cleared it.
        if (StringUtils.isBlank(json)) {
            return;
        }
        Map<String, Map<String, Object>> items = (Map<String, Map<String, Object>>) SerializationUtils
                .fromJsonString(json, Map.class).get("items");
        // Each entry holds one source entity and the ids of its bills. The id list is copied into
        // a set for the release call.
        for (Map<String, Object> item : items.values()) {
            ConvertServiceHelper.releasePushMutex((String) item.get("srcEntityNumber"),
                    new HashSet<>((List<String>) item.get("srcBillIds")));
        }
        // Clearing the entry lets a save followed by closing the page release each mutex only
        // once.
        getPageCache().remove(CACHEKEY_CONVERTDATAMUTEX);
    }
}
