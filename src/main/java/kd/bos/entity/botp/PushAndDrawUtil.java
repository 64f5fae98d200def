package kd.bos.entity.botp;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.list.ListShowParameter;

/** What the push and draw operations and dialogs share. */
public class PushAndDrawUtil {
    private PushAndDrawUtil() {
    }

    /** Rethrows the error unless it is that metadata was not found (which the caller reports itself). */
    public static void nonMetaNotFound(KDException e) {
        // An error without an error code is always rethrown.
        if (e.getErrorCode() == null || !BosErrorCode.metadataNotFound.getCode().equals(e.getErrorCode().getCode())) {
            throw e;
        }
    }

    /**
     * The list to draw from: the list of the source bill in the given layout (a form id); when no
     * such form is registered, the source bill's own list, with the reason in the custom parameter
     * "errmsg".
     */
    public static ListShowParameter tryCreateShowListForm(String formId, String entityNumber) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        // The requested layout is kept when its type exists. Otherwise the source bill's own list
        // is used, and errmsg carries the reason for the list to show.
        if (EntityMetadataCache.getDataEntityType(formId) == null) {
            parameter.setBillFormId(entityNumber);
            parameter.setCustomParam("errmsg", String.format(ResManager.loadKDString("源单布局%1$s不存在，已按源单%2$s的列表打开。",
                    "PushAndDrawUtil_1", "bos-botp-core"), formId, entityNumber));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getBillFormId());
        // When neither id resolves to a type, the form id itself serves as the caption.
        parameter.setCaption(type == null ? parameter.getBillFormId() : type.getDisplayName().toString());
        return parameter;
    }
}
