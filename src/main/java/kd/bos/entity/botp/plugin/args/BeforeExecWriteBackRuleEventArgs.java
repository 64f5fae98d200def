package kd.bos.entity.botp.plugin.args;

import java.util.Objects;

import kd.bos.entity.botp.WriteBackFormula;
import kd.bos.entity.botp.WriteBackRuleElement;

/**
 * Event args of beforeExecWriteBackRule: one write-back rule item is about to be applied to the
 * target rows; setting cancel skips that item. One instance is reused for all items, each set
 * with setContext.
 */
public class BeforeExecWriteBackRuleEventArgs {
    /**
     * Rule and item are null until the first setContext call.
     */
    private WriteBackRuleElement rule;
    private WriteBackFormula ruleItem;
    private boolean cancel;

    public BeforeExecWriteBackRuleEventArgs() {
    }

    /**
     * Points the args at the next rule item and clears cancel, so a plugin's cancel applies to
     * one item only.
     */
    public void setContext(WriteBackRuleElement rule, WriteBackFormula ruleItem) {
        this.rule = rule;
        this.ruleItem = ruleItem;
        // Without this reset, a cancel set for one item would carry over and skip every later
        // item.
        this.cancel = false;
    }

    public WriteBackRuleElement getRule() {
        return this.rule;
    }

    public WriteBackFormula getRuleItem() {
        return this.ruleItem;
    }

    public boolean isCancel() {
        return this.cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Over the state a plugin can change, so a change shows in the hash.
     */
    @Override
    public int hashCode() {
        // Only cancel is hashed. The rule and the item are left out.
        return Objects.hash(this.cancel);
    }
}
