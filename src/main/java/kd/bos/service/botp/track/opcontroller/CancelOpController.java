/*
 * Makes isOpValidRule return false for any rule, null included, while isTrackCurrentRows stays
 * true, so the current target rows are still tracked but no rule writes for them.
 */
package kd.bos.service.botp.track.opcontroller;

import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.service.botp.track.BFTrackerOpType;

/**
 * 失效（保留关联关系）：关联保留，但没有规则生效，已反写的量全部撤回
 */
public class CancelOpController implements IOpController {

    @Override
    public BFTrackerOpType getOpType() {
        return BFTrackerOpType.Cancel;
    }

    @Override
    public boolean isOpValidRule(WriteBackRuleElement rule) {
        return false;
    }

    @Override
    public boolean isTrackCurrentRows() {
        return true;
    }
}
