package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The arguments of a before-draw: the open target bill's page, the rule, and whether source rows
 * (whole bills, or entry rows) that were drawn before are left out of the source list.
 */
public class BeforeDrawArgs extends AbstractConvertServiceArgs {
    /**
     * The page through which getTargetDataEntity finds the open target bill's data.
     */
    private String targetPageId;
    /**
     * Held as primitives, so the getters never return null whatever the setters receive.
     */
    private boolean duplicateRemove;
    private boolean duplicateEntryRemove;

    public String getTargetPageId() {
        return targetPageId;
    }

    public void setTargetPageId(String targetPageId) {
        this.targetPageId = targetPageId;
    }

    public boolean isDuplicateRemove() {
        return duplicateRemove;
    }

    /** A null value (the option was not passed) counts as false. */
    public void setDuplicateRemove(Boolean duplicateRemove) {
        this.duplicateRemove = Boolean.TRUE.equals(duplicateRemove);
    }

    public boolean isDuplicateEntryRemove() {
        return duplicateEntryRemove;
    }

    /** A null value (the option was not passed) counts as false. */
    public void setDuplicateEntryRemove(Boolean duplicateEntryRemove) {
        this.duplicateEntryRemove = Boolean.TRUE.equals(duplicateEntryRemove);
    }

    /**
     * The data of the open target bill (see DrawArgs.getTargetDataEntity), or null when the page
     * holds no data.
     */
    public DynamicObject getTargetDataEntity(BiFunction<List<Object>, IDataEntityType, ?> refLoader) {
        // Uses this argument's target entity number and page id; refLoader is handed on unchanged.
        return DrawArgs.loadPageDataEntity(getTargetEntityNumber(), targetPageId, refLoader);
    }
}
