// Stand-in for the host platform's class: the description of one stored attachment.
package kd.bos.mservice.attachment;

import java.util.Date;

/**
 * In this stub a plain holder: each setter only stores its value and each getter returns it, with
 * no checks; fileSize starts at 0 and the rest at null.
 */
public class AttachmentInfo {
    private AttachmentType attSourceType;
    private FieldType fieldType;
    private String fieldKey;
    private String ext;
    private String fileName;
    private long fileSize;
    private String downloadUrl;
    private String previewUrl;
    private String mark;
    private Date createTime;

    public AttachmentType getAttSourceType() {
        return attSourceType;
    }

    public void setAttSourceType(AttachmentType attSourceType) {
        this.attSourceType = attSourceType;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
