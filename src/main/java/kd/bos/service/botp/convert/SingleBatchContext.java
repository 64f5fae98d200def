package kd.bos.service.botp.convert;

import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.business.datamodel.DrawDataModel;

/**
 * The context of one batch of a push-and-save: its source row groups, its own data model, and the
 * state its actions hand on to each other (the target bills built and whether the remaining
 * actions of the batch are to be skipped).
 */
public class SingleBatchContext {

    /**
     * 单规则上下文
     */
    private SingleRuleContext ruleContext;

    /**
     * 本批次的源单分组
     */
    private SourceRowsGroup sourceRowsGroupRoot;

    /**
     * 本批次的模型代理
     */
    private DrawDataModel modelProxy;

    /**
     * 本批次生成的目标单扩展数据包
     */
    private ExtendedDataEntitySet targetExtendedDataEntities;

    /**
     * 是否跳过本批次的后续动作
     */
    private boolean skipNextAction;

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }

    public void setRuleContext(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    public SourceRowsGroup getSourceRowsGroupRoot() {
        return sourceRowsGroupRoot;
    }

    public void setSourceRowsGroupRoot(SourceRowsGroup sourceRowsGroupRoot) {
        this.sourceRowsGroupRoot = sourceRowsGroupRoot;
    }

    public DrawDataModel getModelProxy() {
        return modelProxy;
    }

    public void setModelProxy(DrawDataModel modelProxy) {
        this.modelProxy = modelProxy;
    }

    /**
     * These are the batch's own target bills. While a batch context is set, steps read these
     * through AbstractConvertAction instead of the rule's.
     */
    public ExtendedDataEntitySet getTargetExtendedDataEntities() {
        return targetExtendedDataEntities;
    }

    public void setTargetExtendedDataEntities(ExtendedDataEntitySet targetExtendedDataEntities) {
        this.targetExtendedDataEntities = targetExtendedDataEntities;
    }

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        // When a step sets this, AbstractConvertAction.action skips every later step of this batch
        // only. The rule's own flag is kept apart.
        this.skipNextAction = skipNextAction;
    }

    /**
     * Drops what the batch built once it is done; the source row groups stay with the batch result,
     * which the caller reads and clears.
     */
    public void clearMemory() {
        // After this, the getters of these three return null, so no step of the batch may read
        // them again. The rule context is left in place.
        targetExtendedDataEntities = null;
        modelProxy = null;
        sourceRowsGroupRoot = null;
    }
}
