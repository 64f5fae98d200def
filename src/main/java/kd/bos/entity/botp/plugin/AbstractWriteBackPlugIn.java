/*
 * Gives write-back plugins a base that keeps the three values the tracker passes to setContext.
 * Those values are the target bill type, the operation and the link set item, and subclasses read
 * them through protected getters from inside the events they override. All eighteen event methods
 * are empty, so a plugin overrides only the steps it takes part in. The getters return null until
 * setContext has run, and each later call replaces all three values at once.
 */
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
 * The base of write-back plugins: keeps the context the tracker sets and does nothing on any
 * event, so a plugin overrides only the events it needs.
 */
public abstract class AbstractWriteBackPlugIn implements IWriteBackPlugIn {

    /**
     * Written only by setContext, so the values always come from its most recent call. The getters
     * stay protected, so only subclasses can read them.
     */
    private BillEntityType targetSubMainType;
    private String opType;
    private LinkSetItemElement linkSetItem;

    /**
     * No argument is checked, so a null passed in is returned as null by the matching getter.
     */
    @Override
    public void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
        this.targetSubMainType = targetSubMainType;
        this.opType = opType;
        this.linkSetItem = linkSetItem;
    }

    /**
     * The target bill type with the fields loaded for the operation.
     */
    protected BillEntityType getTargetSubMainType() {
        // Returns null when read before the tracker has called setContext.
        return this.targetSubMainType;
    }

    /**
     * The operation being run on the target bill.
     */
    protected String getOpType() {
        return this.opType;
    }

    /**
     * The link being tracked: the target entry and its link entry.
     */
    protected LinkSetItemElement getLinkSetItem() {
        return this.linkSetItem;
    }

    /**
     * Empty, so this plugin adds no target fields. Later events see only the fields that the
     * tracker or other plugins asked for.
     */
    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
    }

    /**
     * Empty: the arguments reach the tracker unchanged, so this base never cancels tracking of a
     * bill.
     */
    @Override
    public void beforeTrack(BeforeTrackEventArgs e) {
    }

    @Override
    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
    }

    @Override
    public void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e) {
    }

    /**
     * Empty: the computed write-back value and its shares per source row stay as the tracker
     * worked them out.
     */
    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
    }

    @Override
    public void afterBuildSourceBillIds(AfterBuildSourceBillIdsEventArgs e) {
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
    }

    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
    }

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
    }

    /**
     * Both excess-check events are empty, so the check runs and its outcome and message are left
     * as the tracker set them.
     */
    @Override
    public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
    }

    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
    }

    /**
     * Both close-row events are empty, so the close condition is checked and its result is kept
     * unchanged.
     */
    @Override
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
    }

    @Override
    public void afterCloseRow(AfterCloseRowEventArgs e) {
    }

    /**
     * The save events are empty: nothing is added to the transaction, and the save itself goes
     * ahead as the tracker runs it.
     */
    @Override
    public void beforeSaveTrans(BeforeSaveTransEventArgs e) {
    }

    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
    }

    /**
     * Empty, so nothing is undone here when the operation's transaction is rolled back.
     */
    @Override
    public void rollbackSave(RollbackSaveEventArgs e) {
    }

    /**
     * Empty: this base does no clean-up at the end of a write-back run.
     */
    @Override
    public void finishWriteBack(FinishWriteBackEventArgs e) {
    }
}
