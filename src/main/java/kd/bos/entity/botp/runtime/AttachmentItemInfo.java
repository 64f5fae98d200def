/*
 * Describes one attachment a conversion carries from a source bill to a target bill's attachment
 * panel. It extends the stored attachment description with fields saying where the attachment came
 * from and where it goes. AttachmentInfoPackage keeps lists of these by panel key. toMap flattens
 * the inherited values and this class's own values into one map keyed by bean name.
 */
package kd.bos.entity.botp.runtime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.attachment.AttachmentInfo;

/**
 * An attachment of a source bill carried to a target bill's attachment panel by a conversion: the
 * stored attachment's description plus where it came from and where it goes.
 */
public class AttachmentItemInfo extends AttachmentInfo {
    private String uid;
    /**
     * Boxed, so this stays null when never set, where a primitive flag would read false.
     */
    private Boolean tempBotpAttachment;
    private String attKey;
    private String entityNum;
    private String billPkId;
    /**
     * Primitive, so an unset id reads 0, and toMap puts it as a boxed 0L, never null.
     */
    private long attPkId;
    private String createUserId;
    private Date modifyTime;
    private String billno;
    private String client;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Boolean getTempBotpAttachment() {
        return tempBotpAttachment;
    }

    public void setTempBotpAttachment(Boolean tempBotpAttachment) {
        this.tempBotpAttachment = tempBotpAttachment;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public long getAttPkId() {
        return attPkId;
    }

    public void setAttPkId(long attPkId) {
        this.attPkId = attPkId;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    /** Every value by its bean name (ext, fileName, fileSize, downloadUrl, previewUrl, mark, ...). */
    public Map<String, Object> toMap() {
        // The 20 entries stay below the resize threshold of 32 × 0.75 = 24, so the map never
        // rehashes while it is filled.
        Map<String, Object> map = new HashMap<>(32);
        // Unset values go in as null, so every key is present whether or not its value was set;
        // these first ten come from the inherited getters.
        map.put("attSourceType", getAttSourceType());
        map.put("fieldType", getFieldType());
        map.put("fieldKey", getFieldKey());
        map.put("ext", getExt());
        map.put("fileName", getFileName());
        map.put("fileSize", getFileSize());
        map.put("downloadUrl", getDownloadUrl());
        map.put("previewUrl", getPreviewUrl());
        map.put("mark", getMark());
        map.put("createTime", getCreateTime());
        // From here on the values are this class's own fields, read directly rather than through
        // getters.
        map.put("uid", uid);
        map.put("tempBotpAttachment", tempBotpAttachment);
        map.put("attKey", attKey);
        map.put("entityNum", entityNum);
        map.put("billPkId", billPkId);
        map.put("attPkId", attPkId);
        map.put("createUserId", createUserId);
        map.put("modifyTime", modifyTime);
        map.put("billno", billno);
        map.put("client", client);
        return map;
    }
}
