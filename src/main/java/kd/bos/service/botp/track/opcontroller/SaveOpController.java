/*
 * Serves every operation type the IOpController factory does not route to the audit, cancel or
 * delete controllers, Unknown included for a null type. Only non-null rules whose op type is Save
 * pass, and the current target rows stay tracked.
 */
package kd.bos.service.botp.track.opcontroller;

import kd.bos.entity.botp.WriteBackOpType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.service.botp.track.BFTrackerOpType;

/**
 * 保存（暂存、反审核、生效）：只有保存时反写的规则生效；审核时反写的规则，其已反写的量被撤回
 */
public class SaveOpController implements IOpController {

    /**
     * Set once in the constructor and returned unchanged, so this one class can report whichever
     * type the factory routed here.
     */
    private final BFTrackerOpType opType;

    public SaveOpController(BFTrackerOpType opType) {
        this.opType = opType;
    }

    @Override
    public BFTrackerOpType getOpType() {
        return opType;
    }

    @Override
    public boolean isOpValidRule(WriteBackRuleElement rule) {
        return rule != null && rule.getOpType() == WriteBackOpType.Save;
    }

    @Override
    public boolean isTrackCurrentRows() {
        return true;
    }
}
