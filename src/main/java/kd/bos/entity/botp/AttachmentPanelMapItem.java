package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One row of the attachment panel map: the attachments of a source bill's panel go to a target
 * bill's panel; merge type "merge" takes the attachments of every source bill merged into one
 * target bill, any other value only the first one's. A row without a source panel maps nothing.
 */
public class AttachmentPanelMapItem implements Serializable {
    /**
     * Changing this breaks Java deserialization of items serialized before.
     */
    private static final long serialVersionUID = 2312245560153937180L;

    private String id;

    private int seq;

    /**
     * Blank makes the row map nothing; the policy check skips it and does not count it as a map.
     */
    private String sourceAttachmentPanel;

    /**
     * Must be set whenever the source panel is, and no two rows may name the same target panel.
     */
    private String targetAttachmentPanel;

    private String attachmentPanelMergeType;

    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute
    public String getSourceAttachmentPanel() {
        return sourceAttachmentPanel;
    }

    public void setSourceAttachmentPanel(String sourceAttachmentPanel) {
        this.sourceAttachmentPanel = sourceAttachmentPanel;
    }

    @SimplePropertyAttribute
    public String getTargetAttachmentPanel() {
        return targetAttachmentPanel;
    }

    public void setTargetAttachmentPanel(String targetAttachmentPanel) {
        this.targetAttachmentPanel = targetAttachmentPanel;
    }

    @SimplePropertyAttribute
    public String getAttachmentPanelMergeType() {
        return attachmentPanelMergeType;
    }

    public void setAttachmentPanelMergeType(String attachmentPanelMergeType) {
        this.attachmentPanelMergeType = attachmentPanelMergeType;
    }
}
