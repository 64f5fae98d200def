package kd.bos.entity.botp.runtime;

import kd.bos.entity.MainEntityType;

/**
 * A compiled attachment panel mapping of a convert rule: which source panel's attachments go to
 * which target panel, and whether the attachments of all grouped source bills are merged (merge
 * type "merge") or only the first source bill's are taken.
 */
public class AttachmentPanelMap {
    public static final String MERGE_TYPE_MERGE = "merge";

    /**
     * Both types are fixed at construction. The panel keys and the merge type are set later and
     * start null.
     */
    private final MainEntityType sourceEntityType;
    private final MainEntityType targetEntityType;
    private String sourceAttachmentPanelKey;
    private String targetAttachmentPanelKey;
    private String attachmentPanelMergeType;

    public AttachmentPanelMap(MainEntityType sourceEntityType, MainEntityType targetEntityType) {
        this.sourceEntityType = sourceEntityType;
        this.targetEntityType = targetEntityType;
    }

    public String getSourceAttachmentPanelKey() {
        return sourceAttachmentPanelKey;
    }

    public void setSourceAttachmentPanelKey(String sourceAttachmentPanelKey) {
        this.sourceAttachmentPanelKey = sourceAttachmentPanelKey;
    }

    public String getTargetAttachmentPanelKey() {
        return targetAttachmentPanelKey;
    }

    public void setTargetAttachmentPanelKey(String targetAttachmentPanelKey) {
        this.targetAttachmentPanelKey = targetAttachmentPanelKey;
    }

    public String getAttachmentPanelMergeType() {
        return attachmentPanelMergeType;
    }

    public void setAttachmentPanelMergeType(String attachmentPanelMergeType) {
        this.attachmentPanelMergeType = attachmentPanelMergeType;
    }

    public boolean isMergeAttachments() {
        // Calling equals on the constant means a null merge type reads as not merging, with no
        // exception. The match is case-sensitive, so "Merge" does not merge.
        return MERGE_TYPE_MERGE.equals(attachmentPanelMergeType);
    }
}
