/*
 * Controls the audit operation. Non-null rules whose op type is Save or Audit are accepted, and
 * the target's current rows stay tracked, so both kinds of rule write back.
 */
package kd.bos.service.botp.track.opcontroller;

import kd.bos.entity.botp.WriteBackOpType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.service.botp.track.BFTrackerOpType;

/**
 * 审核：保存时反写与审核时反写的规则都生效
 */
public class AuditOpController implements IOpController {

    @Override
    public BFTrackerOpType getOpType() {
        return BFTrackerOpType.Audit;
    }

    @Override
    public boolean isOpValidRule(WriteBackRuleElement rule) {
        // A null rule is rejected before its op type is read.
        return rule != null
                && (rule.getOpType() == WriteBackOpType.Save || rule.getOpType() == WriteBackOpType.Audit);
    }

    @Override
    public boolean isTrackCurrentRows() {
        return true;
    }
}
