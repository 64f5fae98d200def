package kd.bos.service.botp.track.opcontroller;

import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.service.botp.track.BFTrackerOpType;

/**
 * 操作控制器：决定一种操作下哪些反写规则生效、目标单的当前行是否仍然关联
 */
public interface IOpController {

    /**
     * Save, Draft, UnAudit, UnCancel (and Unknown) write back the save-time rules; Audit writes
     * back the save-time and the audit-time rules; Cancel keeps the links but writes back no rule,
     * so every earlier write-back is taken back; Delete drops the rows and their links too.
     */
    static IOpController create(BFTrackerOpType opType) {
        // A null op type behaves as Save and reports Unknown.
        if (opType == null) {
            return new SaveOpController(BFTrackerOpType.Unknown);
        }
        switch (opType) {
            case Audit:
                return new AuditOpController();
            case Cancel:
                return new CancelOpController();
            case Delete:
                return new DeleteOpController();
            // Every other type, Draft and UnAudit included, gets the save-time rules while still
            // reporting its own type.
            default:
                return new SaveOpController(opType);
        }
    }

    /** 控制器对应的操作类型 */
    BFTrackerOpType getOpType();

    /** 反写规则在本操作中是否生效 */
    boolean isOpValidRule(WriteBackRuleElement rule);

    /**
     * 目标单的当前行是否参与关联：false 时视同目标单已无任何行（删除），其关联与反写全部撤销
     */
    boolean isTrackCurrentRows();
}
