package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.args.AfterBuildSourceBillIdsEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveTransEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;

/**
 * A write-back plugin: told the target bill, the operation and the link being tracked, then
 * called at each step of linking the target bill's rows and writing back to their source bills.
 * The events are listed in the order the tracker raises them.
 */
public interface IWriteBackPlugIn {

    /**
     * Called before any event: the target bill type (with the fields loaded for the operation),
     * the operation and the link set item (target entry and its link entry) being tracked.
     */
    void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem);

    /**
     * The plugin may add target fields it needs loaded for the operation.
     */
    void preparePropertys(PreparePropertysEventArgs e);

    /**
     * Before one target bill is tracked; cancel skips the whole bill.
     */
    void beforeTrack(BeforeTrackEventArgs e);

    /**
     * Before the link rows of one target entry row are tracked; cancel skips the row.
     */
    void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e);

    /**
     * Before a write-back rule item is applied; cancel skips that item.
     */
    void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e);

    /**
     * After the value to write back has been computed for a target row; the plugin may change the
     * share of each source row.
     */
    void afterCalcWriteValue(AfterCalcWriteValueEventArgs e);

    /**
     * After the source bill ids to write back to are known; the plugin may add source rows.
     */
    void afterBuildSourceBillIds(AfterBuildSourceBillIdsEventArgs e);

    /**
     * Before the source bills are read; the plugin may ask for more source fields.
     */
    void beforeReadSourceBill(BeforeReadSourceBillEventArgs e);

    /**
     * After the source bills are read.
     */
    void afterReadSourceBill(AfterReadSourceBillEventArgs e);

    /**
     * After an amount has been written to a source row's field.
     */
    void afterCommitAmount(AfterCommitAmountEventArgs e);

    /**
     * Before a source row is checked for excess; cancel skips the check.
     */
    void beforeExcessCheck(BeforeExcessCheckEventArgs e);

    /**
     * After a source row was checked for excess; the plugin may change the outcome and message.
     */
    void afterExcessCheck(AfterExcessCheckEventArgs e);

    /**
     * Before a source row's close condition is checked; cancel leaves the row as it is.
     */
    void beforeCloseRow(BeforeCloseRowEventArgs e);

    /**
     * After a source row's close condition was checked; the plugin may change the outcome.
     */
    void afterCloseRow(AfterCloseRowEventArgs e);

    /**
     * Before the link and write-back results are saved in the operation's transaction.
     */
    void beforeSaveTrans(BeforeSaveTransEventArgs e);

    /**
     * Before the written source bills are saved.
     */
    void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e);

    /**
     * After the written source bills are saved.
     */
    void afterSaveSourceBill(AfterSaveSourceBillEventArgs e);

    /**
     * The operation's transaction was rolled back.
     */
    void rollbackSave(RollbackSaveEventArgs e);

    /**
     * The write-back is over and its locks are released.
     */
    void finishWriteBack(FinishWriteBackEventArgs e);
}
