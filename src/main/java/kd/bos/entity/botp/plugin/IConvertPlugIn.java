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
 * A plugin of a convert rule. The engine gives it the operation, the bill types and the rule
 * (setContext), the conversion's options (setOption), then raises the events in the order of the
 * conversion: row condition, group mode, source data, target creation, field mapping, links, and
 * after-convert; a before-draw raises only after-build-draw-filter.
 */
public interface IConvertPlugIn {

    /**
     * ConvertPlugInProxy.setContext gives every plugin of the rule the same four values.
     */
    void setContext(ConvertOpType opType, BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule);

    void setOption(OperateOption option);

    OperateOption getOption();

    /**
     * ConvertPlugInProxy passes one args object to each plugin in turn, so a plugin sees the
     * changes made by the plugins before it, and a plugin that throws keeps the event from those
     * after it.
     */
    void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e);

    void afterBuildRowCondition(AfterBuildRowConditionEventArgs e);

    void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e);

    void beforeGetSourceData(BeforeGetSourceDataEventArgs e);

    void afterCreateTarget(AfterCreateTargetEventArgs e);

    void afterFieldMapping(AfterFieldMappingEventArgs e);

    void beforeCreateLink(BeforeCreateLinkEventArgs e);

    void afterCreateLink(AfterCreateLinkEventArgs e);

    void afterConvert(AfterConvertEventArgs e);

    void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e);
}
