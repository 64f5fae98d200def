/*
 * Creates the plugins of a convert rule from its plugin entries and passes each engine event to
 * them through one shared fire loop. setContext has to reach the proxy before the first event,
 * because it only forwards the context to the plugins that are in the list at that moment. For
 * each event, every plugin gets its own trace span. When reporting is on, the proxy also writes a
 * row to that plugin's report table before the handler runs and a second row after the handler
 * returns, so a handler that throws leaves only its before row.
 */
package kd.bos.entity.botp.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRPlugin;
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
import kd.bos.entity.report.ReportCotentTemplate;
import kd.bos.script.ScriptExecutor;

/**
 * Raises each convert event on every plugin of a rule, in the order the plugins were given. A
 * plugin that throws stops the event for the plugins after it, and the error reaches the engine.
 * When a report is asked for, every plugin gets a report table (pluginReportCotentMap, by plugin
 * class name) with a row before and a row after each event it handled.
 */
public class ConvertPlugInProxy {
    /**
     * TYPE is the type given to every trace span. BOS_ENTITY_CORE names the resource project that
     * the report texts are loaded from.
     */
    private static final String TYPE = "ConvertPlugIn";
    private static final String BOS_ENTITY_CORE = "bos-botp-core";

    private final List<IConvertPlugIn> plugIns = new ArrayList<>();
    /**
     * Created on the first script plugin and then reused for the rest, so the require setup runs
     * once per proxy.
     */
    private ScriptExecutor scriptExecutor;
    /**
     * False by default, so no report tables are built unless setCreateReport(true) is called
     * before the events are fired.
     */
    private boolean createReport;

    /** The report tables of the plugins, by plugin class name; filled only when a report is asked for. */
    public Map<String, ReportCotentTemplate> pluginReportCotentMap = new HashMap<>();

    /**
     * Leaves the plugin list empty, so every fire call does nothing until plugins are added
     * through getPlugIns.
     */
    public ConvertPlugInProxy() {
    }

    /**
     * Creates the enabled plugins: type 0 as an object of the named class, type 1 by running the
     * script registered under the name, which must leave its plugin in the variable "plugin".
     * Other types are skipped.
     */
    public ConvertPlugInProxy(List<CRPlugin> plugins) {
        // Disabled entries are skipped before their type is checked, so a disabled script is never
        // run.
        for (CRPlugin plugin : plugins) {
            if (!plugin.isEnabled()) {
                continue;
            }
            if (plugin.getType() == CRPlugin.TYPE_CLASS) {
                // The new object is cast to IConvertPlugIn. A class that does not implement it
                // throws ClassCastException, which ends the constructor.
                plugIns.add((IConvertPlugIn) TypesContainer.createInstance(plugin.getClassName()));
            } else if (plugin.getType() == CRPlugin.TYPE_SCRIPT) {
                plugIns.add(createScriptPlugin(plugin.getClassName()));
            }
        }
    }

    private IConvertPlugIn createScriptPlugin(String name) {
        if (scriptExecutor == null) {
            scriptExecutor = ScriptExecutor.getOrCreate();
            // Makes AbstractConvertPlugIn available to scripts, so a script can build its plugin
            // on that base.
            scriptExecutor.init(ctx -> ctx.require(new String[] {AbstractConvertPlugIn.class.getName()}));
        }
        // begin comes before each exec, and "plugin" is read from the context right after it,
        // before any other script runs on this executor.
        scriptExecutor.begin();
        scriptExecutor.exec(new String[] {EntityMetadataCache.getPluginScripts(name)});
        return (IConvertPlugIn) scriptExecutor.getContext().get("plugin");
    }

    /** The live list of the plugins, in the order events reach them. */
    public List<IConvertPlugIn> getPlugIns() {
        return plugIns;
    }

    public void setContext(ConvertOpType opType, BillEntityType srcMainType, BillEntityType tgtMainType,
            ConvertRuleElement rule) {
        // Forwards the context to each plugin currently in the list, in the same order that events
        // reach them.
        for (IConvertPlugIn plugIn : plugIns) {
            plugIn.setContext(opType, srcMainType, tgtMainType, rule);
        }
    }

    public void setCreateReport(boolean createReport) {
        this.createReport = createReport;
    }

    /**
     * Each fire method passes an event name, which is used in the span name and the report row,
     * together with the matching handler. fireAfterFieldMappingr reports under the name
     * afterFieldMapping.
     */
    public void fireBeforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        fire("beforeBuildRowCondition", e, IConvertPlugIn::beforeBuildRowCondition);
    }

    public void fireAfterBuildRowCondition(AfterBuildRowConditionEventArgs e) {
        fire("afterBuildRowCondition", e, IConvertPlugIn::afterBuildRowCondition);
    }

    public void fireBeforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        fire("beforeBuildGroupMode", e, IConvertPlugIn::beforeBuildGroupMode);
    }

    public void fireBeforeGetSourceData(BeforeGetSourceDataEventArgs e) {
        fire("beforeGetSourceData", e, IConvertPlugIn::beforeGetSourceData);
    }

    public void fireAfterCreateTarget(AfterCreateTargetEventArgs e) {
        fire("afterCreateTarget", e, IConvertPlugIn::afterCreateTarget);
    }

    public void fireAfterFieldMappingr(AfterFieldMappingEventArgs e) {
        fire("afterFieldMapping", e, IConvertPlugIn::afterFieldMapping);
    }

    public void fireBeforeCreateLink(BeforeCreateLinkEventArgs e) {
        fire("beforeCreateLink", e, IConvertPlugIn::beforeCreateLink);
    }

    public void fireAfterCreateLink(AfterCreateLinkEventArgs e) {
        fire("afterCreateLink", e, IConvertPlugIn::afterCreateLink);
    }

    public void fireAfterConvert(AfterConvertEventArgs e) {
        fire("afterConvert", e, IConvertPlugIn::afterConvert);
    }

    public void fireAfterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        fire("afterBuildDrawFilter", e, IConvertPlugIn::afterBuildDrawFilter);
    }

    private <E> void fire(String event, E e, BiConsumer<IConvertPlugIn, E> handler) {
        for (IConvertPlugIn plugIn : plugIns) {
            // A span is opened per plugin, for example ConvertPlugInProxy.afterConvert, and
            // try-with-resources closes it even when the handler throws.
            try (EntityTraceSpan span = EntityTracer.create(TYPE, "ConvertPlugInProxy." + event, new EntityTraceHint(false))) {
                if (span.isRealtime()) {
                    // The plugin's simple class name is added as a tag only to spans that report
                    // in real time.
                    span.addTag("pluginName", plugIn.getClass().getSimpleName());
                }
                // The before row is written before the handler runs, so it records the argument as
                // the plugin received it.
                if (createReport) {
                    report(plugIn, event, e, false);
                }
                handler.accept(plugIn, e);
                // Reached only when the handler returns normally, so a plugin that throws has a
                // before row with no after row.
                if (createReport) {
                    report(plugIn, event, e, true);
                }
            }
        }
    }

    private void report(IConvertPlugIn plugIn, String event, Object e, boolean executed) {
        // Tables are keyed by full class name, so two plugins of the same class share one table.
        // The header, with its event, timing, argument and plugin columns, is built when the first
        // row is added.
        ReportCotentTemplate template = pluginReportCotentMap.computeIfAbsent(plugIn.getClass().getName(), name -> {
            ReportCotentTemplate head = new ReportCotentTemplate();
            head.addCellHead(ResManager.loadKDString("事件", "ConvertPlugInProxy_0", BOS_ENTITY_CORE), false);
            head.addCellHead(ResManager.loadKDString("时机", "ConvertPlugInProxy_1", BOS_ENTITY_CORE), false);
            head.addCellHead(ResManager.loadKDString("参数", "ConvertPlugInProxy_2", BOS_ENTITY_CORE), false);
            head.addCellHead(ResManager.loadKDString("插件", "ConvertPlugInProxy_3", BOS_ENTITY_CORE), true);
            return head;
        });
        // The timing cell holds the localized text for after execution or before execution,
        // depending on the executed flag.
        String when = executed ? ResManager.loadKDString("执行后", "ConvertPlugInProxy_4", BOS_ENTITY_CORE)
                : ResManager.loadKDString("执行前", "ConvertPlugInProxy_5", BOS_ENTITY_CORE);
        // The argument cell uses String.valueOf(e), which gives "null" for a null argument. A
        // subclass of AbstractConvertTargetEventArgs shows its simple class name followed by its
        // field keys.
        template.addRow4Cols(event, when, String.valueOf(e), plugIn.getClass().getSimpleName());
    }
}
