/*
 * Rejects every rule and reports the current rows as untracked. It differs from the cancel
 * controller only in that second answer, which makes the target count as rowless.
 */
package kd.bos.service.botp.track.opcontroller;

import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.service.botp.track.BFTrackerOpType;

/**
 * 删除：目标单视同没有任何行，关联关系删除，已反写的量全部撤回
 */
public class DeleteOpController implements IOpController {

    @Override
    public BFTrackerOpType getOpType() {
        return BFTrackerOpType.Delete;
    }

    @Override
    public boolean isOpValidRule(WriteBackRuleElement rule) {
        return false;
    }

    @Override
    public boolean isTrackCurrentRows() {
        return false;
    }
}
