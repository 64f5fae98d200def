package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.helper.AttachmentPanelConvertHelper;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * The attachments a conversion gives one saved target bill, by attachment panel key, and what
 * persist does with them: it binds them to the bill's panels through the attachment service.
 */
public class AttachmentInfoPackage {
    private String appId;
    private String formId;
    private Object pkId;
    /**
     * Starts empty. setAttachmentInfo may replace it with null, which persist treats like an empty
     * map.
     */
    private Map<String, List<AttachmentItemInfo>> attachmentInfo = new HashMap<>();

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Map<String, List<AttachmentItemInfo>> getAttachmentInfo() {
        return attachmentInfo;
    }

    public void setAttachmentInfo(Map<String, List<AttachmentItemInfo>> attachmentInfo) {
        this.attachmentInfo = attachmentInfo;
    }

    /**
     * Binds the attachments to the target bill's panels. Only attachments the conversion brought
     * (temporary botp attachments with a url) are saved; a package without a bill or attachments
     * saves nothing.
     */
    public void persist() {
        // Without a pk id there is no bill to bind to. The null check covers a map cleared through
        // setAttachmentInfo.
        if (pkId == null || attachmentInfo == null || attachmentInfo.isEmpty()) {
            return;
        }
        Map<String, Object> attachments = AttachmentPanelConvertHelper.convertToSaveTempAttachments(attachmentInfo);
        // formId and appId are passed unchecked and are read nowhere else.
        AttachmentServiceHelper.saveTempAttachments(formId, pkId, appId, attachments);
    }
}
