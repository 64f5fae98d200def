package kd.bos.service.botp.convert.actions;

import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleBatchContext;
import kd.bos.service.botp.convert.SingleBatchResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.business.datamodel.DrawDataModel;

/**
 * One step of the conversion pipeline. The engine creates the steps with the conversion's context
 * and result manager, then sets the rule (and, inside a push-and-save batch, the batch) context and
 * result manager before each run.
 * <p>
 * Steps are separate objects, so what one step hands to the next lives in the shared state: in the
 * rule's result manager, or in the batch context when the step runs inside a batch. That holds the
 * target bills built so far and the flag a step sets to skip the remaining steps of its rule or
 * batch.
 */
public abstract class AbstractConvertAction {

    /**
     * 转换上下文
     */
    protected ConvertContext context;

    /**
     * 转换结果管理器
     */
    protected ConvertResultManager resultManager;

    /**
     * 当前规则上下文
     */
    protected SingleRuleContext ruleContext;

    /**
     * 当前规则结果管理器
     */
    protected SingleRuleResultManager ruleResultManager;

    /**
     * 当前批次上下文，仅在下推并保存的批次中有值
     */
    protected SingleBatchContext batchContext;

    /**
     * 当前批次结果管理器，仅在下推并保存的批次中有值
     */
    protected SingleBatchResultManager batchResultManager;

    /**
     * The rule context and rule result manager stay null until their setters run. The batch ones
     * stay null outside push-and-save.
     */
    public AbstractConvertAction(ConvertContext context, ConvertResultManager resultManager) {
        this.context = context;
        this.resultManager = resultManager;
    }

    /**
     * Runs the step unless an earlier step of the same rule (or batch) asked to skip the rest.
     */
    public void action() {
        // The flag is checked once, before doAction. A step that sets it skips the later steps,
        // never the rest of its own work.
        if (isSkipNextAction()) {
            return;
        }
        doAction();
    }

    /**
     * The step's own work.
     */
    protected void doAction() {
    }

    public ConvertContext getContext() {
        return context;
    }

    public ConvertResultManager getResultManager() {
        return resultManager;
    }

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }

    public void setRuleContext(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public SingleRuleResultManager getRuleResultManager() {
        return ruleResultManager;
    }

    public void setRuleResultManager(SingleRuleResultManager ruleResultManager) {
        this.ruleResultManager = ruleResultManager;
    }

    /**
     * Setting a batch context switches every accessor below to the batch's state. Setting it back
     * to null returns them to the rule's state.
     */
    public void setBatchContext(SingleBatchContext batchContext) {
        this.batchContext = batchContext;
    }

    public void setBatchResultManager(SingleBatchResultManager batchResultManager) {
        this.batchResultManager = batchResultManager;
    }

    /**
     * True once an earlier step of this rule, or of this batch inside a batch, asked to skip the
     * remaining steps.
     */
    protected boolean isSkipNextAction() {
        // While a batch context is set, only the batch flag counts. A skip already set on the rule
        // does not stop the steps of a batch.
        if (batchContext != null) {
            return batchContext.isSkipNextAction();
        }
        return ruleResultManager != null && ruleResultManager.isSkipNextAction();
    }

    /**
     * Asks to skip (or run again) the remaining steps of this rule, or of this batch inside a batch.
     */
    protected void setSkipNextAction(boolean skipNextAction) {
        // Writes go where reads go, so a step inside a batch never sets the rule's flag.
        if (batchContext != null) {
            batchContext.setSkipNextAction(skipNextAction);
        } else {
            // Outside a batch, ruleResultManager must be set before this call.
            ruleResultManager.setSkipNextAction(skipNextAction);
        }
    }

    /**
     * The target bills built so far by this rule, or by this batch inside a batch.
     */
    protected ExtendedDataEntitySet getTargetExtendedDataEntities() {
        if (batchContext != null) {
            return batchContext.getTargetExtendedDataEntities();
        }
        return ruleResultManager.getTargetExtendedDataEntities();
    }

    protected void setTargetExtendedDataEntities(ExtendedDataEntitySet targetExtendedDataEntities) {
        if (batchContext != null) {
            batchContext.setTargetExtendedDataEntities(targetExtendedDataEntities);
        } else {
            // Outside a batch, this replaces the rule's target bills that later steps of the rule
            // will read.
            ruleResultManager.setTargetExtendedDataEntities(targetExtendedDataEntities);
        }
    }

    /**
     * The grouped source rows to convert: the batch's groups inside a batch, otherwise the groups
     * the rule's link entity map holds.
     */
    protected SourceRowsGroup getSourceRowsGroupRoot() {
        if (batchContext != null) {
            return batchContext.getSourceRowsGroupRoot();
        }
        // Outside a batch, ruleContext must be set. The groups come from the link entity map of
        // the rule compiler.
        return ruleContext.getRuleCompiler().getLinkEntityMap().getSourceRowsGroup();
    }

    /**
     * The data model that builds the target bills: the batch's own model inside a batch, otherwise
     * the rule's.
     */
    protected DrawDataModel getModelProxy() {
        if (batchContext != null) {
            return batchContext.getModelProxy();
        }
        return ruleContext.getModelProxy();
    }
}
