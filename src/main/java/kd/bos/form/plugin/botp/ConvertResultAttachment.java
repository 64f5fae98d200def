package kd.bos.form.plugin.botp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.helper.AttachmentPanelConvertHelper;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;

/**
 * The attachments a push gave its target bills while the push result workbench
 * (ConvertResultFormEdit) shows them. They are kept in the workbench's page cache by bill key and
 * attachment panel key (as AttachmentItemInfo maps), taken over from the embedded bill page when
 * the user leaves a bill, and bound to the bills through the attachment service once the bills
 * are saved.
 */
public class ConvertResultAttachment {
    /**
     * Page cache key of the kept attachments, stored as JSON: bill key, then attachment panel key,
     * then a list of attachment info maps.
     */
    private static final String CACHEKEY_ATTACHMENTS = "botp_billattachments";
    /** Operation option: the attachments (JSON) the workbench binds to the bills after the operation. */
    private static final String OPTION_ATTACHMENTS = "botp_convertattachments";
    /**
     * The embedded bill page keeps its temporary attachments under this prefix followed by its own
     * page id.
     */
    private static final String CACHEKEY_TEMPATTACHMENT = "TampAttCache";

    private final IFormView view;

    public ConvertResultAttachment(IFormView view) {
        this.view = view;
    }

    /** Keeps the push result's attachments in the page cache and takes them out of the result. */
    public void cacheAttachmentInfosAndCleanConvertResult(ConvertOperationResult convertResult) {
        // Bill keys become strings because the map round-trips through JSON. A later push result
        // replaces the entry a bill already had.
        Map<String, Map<String, List<Map<String, Object>>>> attachments = load();
        for (Map.Entry<Object, Map<String, List<AttachmentItemInfo>>> bill : convertResult.getBillAttachmentPanelInfos().entrySet()) {
            attachments.put(String.valueOf(bill.getKey()),
                    AttachmentPanelConvertHelper.convertBillAttachmentInfosToBillAttachmentInfoMaps(bill.getValue()));
        }
        store(attachments);
        // Cleared only after the maps are stored, so the result object no longer carries the
        // attachments.
        convertResult.getBillAttachmentPanelInfos().clear();
    }

    /** Takes over what the attachment panels of the embedded bill page show now, for the bill. */
    public void updateChildViewAttachment(Object pkValue, IBillView billView) {
        Map<String, Map<String, List<Map<String, Object>>>> attachments = load();
        // Bills with no kept entry are skipped, so a bill the push gave no attachments to never
        // has its panels taken over.
        Map<String, List<Map<String, Object>>> billAttachments = attachments.get(String.valueOf(pkValue));
        if (billAttachments == null) {
            return;
        }
        for (Map.Entry<String, List<Map<String, Object>>> panel : billAttachments.entrySet()) {
            AttachmentPanel control = billView.getControl(panel.getKey());
            // A panel the page does not have keeps its kept list.
            if (control != null) {
                panel.setValue(AttachmentPanelConvertHelper.convertBindAttachmentsToAttachmentInfoMaps(control.getAttachmentData()));
            }
        }
        store(attachments);
    }

    public void updateCurrentChildViewAttachment(IFormView childView) {
        // The child view is cast to IBillView, so it must be a bill page.
        updateChildViewAttachment(childView.getModel().getDataEntity().getPkValue(), (IBillView) childView);
    }

    /** Tells the operation which attachments the workbench binds to its bills afterwards. */
    public void setAttachmentOption(OperateOption option) {
        String attachments = view.getPageCache().get(CACHEKEY_ATTACHMENTS);
        // Blank when nothing is kept; the option is then left unset.
        if (StringUtils.isNotBlank(attachments)) {
            option.setVariableValue(OPTION_ATTACHMENTS, attachments);
        }
    }

    /** The embedded page's temporary attachments are the workbench's now. */
    public void clearChildViewTempAttCache(IBillView billView) {
        if (billView != null) {
            billView.getPageCache().remove(CACHEKEY_TEMPATTACHMENT + billView.getPageId());
        }
    }

    /** Binds the kept attachments to the saved bills, once each. */
    public void saveAttachmentPanals(String appId, String entityNumber, Set<Object> billIds) {
        Map<String, Map<String, List<Map<String, Object>>>> attachments = load();
        for (Object billId : billIds) {
            // Each entry is removed as it is bound, so a bill passed again later is not bound a
            // second time.
            Map<String, List<Map<String, Object>>> billAttachments = attachments.remove(String.valueOf(billId));
            if (billAttachments == null) {
                continue;
            }
            AttachmentInfoPackage pkg = new AttachmentInfoPackage();
            pkg.setAppId(appId);
            pkg.setFormId(entityNumber);
            pkg.setPkId(billId);
            for (Map.Entry<String, List<Map<String, Object>>> panel : billAttachments.entrySet()) {
                pkg.getAttachmentInfo().put(panel.getKey(),
                        AttachmentPanelConvertHelper.convertAttachmentInfoMapsToAttachmentInfos(panel.getValue()));
            }
            pkg.persist();
        }
        // Writes back what is left; once every bill is bound the cache key is cleared.
        store(attachments);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, List<Map<String, Object>>>> load() {
        String json = view.getPageCache().get(CACHEKEY_ATTACHMENTS);
        // A blank cache gives an empty map, so callers never get null.
        return StringUtils.isBlank(json) ? new HashMap<>() : SerializationUtils.fromJsonString(json, Map.class);
    }

    private void store(Map<String, Map<String, List<Map<String, Object>>>> attachments) {
        // An empty map is written as null, not as JSON.
        view.getPageCache().put(CACHEKEY_ATTACHMENTS, attachments.isEmpty() ? null : SerializationUtils.toJsonString(attachments));
    }
}
