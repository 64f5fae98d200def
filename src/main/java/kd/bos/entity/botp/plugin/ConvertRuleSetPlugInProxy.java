package kd.bos.entity.botp.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRPlugin;

/**
 * The plugins of the convert-rule designer that the source and target bills register on their
 * link sets, with the two bills they design rules between.
 */
public class ConvertRuleSetPlugInProxy {
    private final List<CRPlugin> plugIns;
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;

    public ConvertRuleSetPlugInProxy(List<CRPlugin> plugIns) {
        // Copies the list, so later changes to the caller's list do not reach this proxy; a null
        // list throws NullPointerException.
        this.plugIns = new ArrayList<>(plugIns);
    }

    public void setContext(BillEntityType srcMainType, BillEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }
}
