/*
 * Gives convert plugins a base that stores what the engine passes to setContext (the operation,
 * the source and target bill types and the rule) and to setOption (the conversion options). Every
 * event method has an empty body. A subclass reads the stored context through the getters from
 * inside the events it overrides. Each value stays null until the engine has made the matching
 * call.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;

/**
 * The base of convert plugins: it keeps the context the engine gives and does nothing on any
 * event, so a plugin overrides only the events it handles.
 */
public abstract class AbstractConvertPlugIn implements IConvertPlugIn {
    /**
     * The four context fields are written only by setContext, and each call replaces all four
     * together. The option field is kept apart because the engine sets it through its own call.
     */
    private ConvertOpType opType;
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;
    private ConvertRuleElement rule;
    private OperateOption option;

    /**
     * Stores the arguments as given and checks none of them, so a null passed here is what the
     * getters return.
     */
    @Override
    public void setContext(ConvertOpType opType, BillEntityType srcMainType, BillEntityType tgtMainType,
            ConvertRuleElement rule) {
        this.opType = opType;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
    }

    public ConvertOpType getOpType() {
        return opType;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    /**
     * Keeps the reference the engine passed, so getOption returns that same object, or null before
     * this call.
     */
    @Override
    public void setOption(OperateOption option) {
        this.option = option;
    }

    @Override
    public OperateOption getOption() {
        return option;
    }

    /**
     * All event methods from here to the end are empty, so a subclass need not call super when it
     * overrides one. An event that is not overridden leaves its arguments as the engine built
     * them.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    }

    @Override
    public void afterBuildRowCondition(AfterBuildRowConditionEventArgs e) {
    }

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
    }

    @Override
    public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
    }

    @Override
    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    @Override
    public void beforeCreateLink(BeforeCreateLinkEventArgs e) {
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
    }

    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
    }
}
