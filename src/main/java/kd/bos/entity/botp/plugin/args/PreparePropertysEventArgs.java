package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.entity.BillEntityType;

/**
 * Event args of preparePropertys: a plugin adds to getFieldKeys() the keys of the target bill
 * fields it needs, and the operation loads them too.
 */
public class PreparePropertysEventArgs {
    private BillEntityType targetMainType;
    private List<String> fieldKeys;

    /**
     * @param targetMainType the target bill type
     * @param fieldKeys the live list the keys are added to
     */
    public PreparePropertysEventArgs(BillEntityType targetMainType, List<String> fieldKeys) {
        this.targetMainType = targetMainType;
        // Kept by reference, not copied, so keys a plugin adds land in the caller's list. A null
        // list stays null.
        this.fieldKeys = fieldKeys;
    }

    public BillEntityType getTargetMainType() {
        return this.targetMainType;
    }

    /**
     * The live list: keys added here are loaded with the target bill.
     */
    public List<String> getFieldKeys() {
        return this.fieldKeys;
    }
}
