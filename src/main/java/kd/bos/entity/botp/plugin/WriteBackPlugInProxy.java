/*
 * Dispatches write-back lifecycle events to an ordered list of plugins, handing the same argument
 * object to each plugin in list order, so any change one plugin makes to it is seen by the next.
 * Plugins come from enabled CRPlugin entries, built either as Java classes or from scripts run on
 * a shared ScriptExecutor, or they are registered directly. Many fire methods wrap each plugin
 * call in its own EntityTracer span tagged with the plugin name and a bill id. Some also record
 * the event through ReportWriteBackPluginBuild into the template maps when report creation is on.
 * A plugin exception stops dispatch and reaches the caller, and destory ends the script executor
 * once the proxy is done.
 */
package kd.bos.entity.botp.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.CRPlugin;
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
import kd.bos.entity.botp.report.ReportWriteBackPluginBuild;
import kd.bos.entity.report.ReportCotentTemplate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.ScriptExecutor;

public class WriteBackPlugInProxy {
    /**
     * Used only to log failures raised while tagging trace spans; those failures are logged and
     * swallowed so the plugin call still runs.
     */
    private static final Log log = LogFactory.getLog(WriteBackPlugInProxy.class);
    /**
     * Assigned only by the list constructor; stays null with the no-arg constructor, so script
     * plugins cannot be created on such an instance and destory has nothing to end.
     */
    ScriptExecutor scriptExecutor;
    /**
     * List order is firing order for every event; duplicates are allowed because registerPlugin
     * does not check for them.
     */
    protected List<IWriteBackPlugIn> plugIns = new ArrayList();
    //模板缓存
    public Map<String, Map<String, ReportCotentTemplate>> cotentTemplateMap = new HashMap<>();
    /**
     * Flat template map used only by the report steps in fireBeforeExecWriteBackRule and
     * fireBeforeSaveSourceBill.
     */
    public Map<String, ReportCotentTemplate> reportCotentTemplateMap = new HashMap<>();
    //是否生成报告
    private Boolean isCreateReport = Boolean.FALSE;
    /**
     * Same text as the category string passed to EntityTracer.create in the fire methods.
     */
    private static final String TYPE = "WriteBackPlugIn";

    /**
     * Leaves the plugin list empty and the script executor null; plugins must then be added with
     * registerPlugin or registerPlugins.
     */
    public WriteBackPlugInProxy() {
    }

    /**
     * Builds plugins in the order of the given configurations, which fixes firing order; disabled
     * entries and entries of any type other than class or script are skipped without error.
     */
    public WriteBackPlugInProxy(List<CRPlugin> plugins) {
        this.scriptExecutor = ScriptExecutor.getOrCreate();

        for(CRPlugin plugin : plugins) {
            if (plugin.isEnabled()) {
                int type = plugin.getType();
                String className = plugin.getClassName();
                if (CRPlugin.TYPE_CLASS == type) {
                    // Instantiates by class name through TypesContainer; the cast fails with
                    // ClassCastException if the class does not implement IWriteBackPlugIn.
                    this.plugIns.add((IWriteBackPlugIn)TypesContainer.createInstance(className));
                } else if (CRPlugin.TYPE_SCRIPT == type) {
                    try {
                        IWriteBackPlugIn splugin = this.createScriptPlugin1(className);
                        this.plugIns.add(splugin);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }

    }

    /**
     * Public entry to script creation; it reuses the executor set by the list constructor and so
     * needs that constructor to have been used.
     */
    public IWriteBackPlugIn createScriptPlugin(String className) {
        return this.createScriptPlugin1(className);
    }

    /**
     * Loads the script text for the given name from the metadata cache, runs it on the shared
     * executor, then reads back the object the script stored under the name "plugin".
     */
    private IWriteBackPlugIn createScriptPlugin1(String className) {
        String script = EntityMetadataCache.getPluginScripts(className);
        // Each call re-initializes the shared executor, requiring KDWriteBackPlugIn so the script
        // can build on it before begin and exec run.
        this.scriptExecutor.init((ctx) -> {
            ctx.require(new String[]{KDWriteBackPlugIn.class.getName()});
        });
        this.scriptExecutor.begin();
        this.scriptExecutor.exec(new String[]{script});
        // The script must assign its plugin object to the variable "plugin"; the cast fails if
        // that object does not implement IWriteBackPlugIn.
        return (IWriteBackPlugIn)this.scriptExecutor.getContext().get("plugin");
    }

    /**
     * Returns the live list rather than a copy, so edits made through it change which plugins
     * later events reach.
     */
    public final List<IWriteBackPlugIn> getPlugIns() {
        return this.plugIns;
    }

    /**
     * Appends after the existing plugins, so the new ones fire last, in the order of the given
     * list.
     */
    public final void registerPlugins(List<IWriteBackPlugIn> list) {
        this.plugIns.addAll(list);
    }

    public final void registerPlugin(IWriteBackPlugIn plugin) {
        this.plugIns.add(plugin);
    }

    /**
     * Removes the first entry equal to the argument and does nothing if none matches; calling it
     * or a register method from inside a plugin while a fire method is iterating makes the
     * ArrayList iterator throw ConcurrentModificationException.
     */
    public final void removePlugIn(IWriteBackPlugIn plugIn) {
        this.plugIns.remove(plugIn);
    }

    /**
     * Ends the script session opened by script plugin creation; it does nothing on an instance
     * built with the no-arg constructor.
     */
    public void destory() {
        if (this.scriptExecutor != null) {
            this.scriptExecutor.end();
        }

    }

    /**
     * Gives each plugin currently in the list the same target type, operation type and link item;
     * plugins registered afterwards do not receive this context unless it is called again.
     */
    public void setContext(BillEntityType targetSubMainType,String opType, LinkSetItemElement linkSetItem) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            plugIn.setContext(targetSubMainType,opType, linkSetItem);
        }

    }

    /**
     * Plain dispatch with no tracing or report; an exception from one plugin skips the plugins
     * after it.
     */
    public void firePreparePropertys(PreparePropertysEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            plugIn.preparePropertys(e);
        }

    }

    /**
     * Plain dispatch in list order; an exception from one plugin skips the rest.
     */
    public void fireBeforeTrack(BeforeTrackEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            plugIn.beforeTrack(e);
        }

    }

    /**
     * Traced and reported dispatch; the report entry goes into cotentTemplateMap.
     */
    public void fireBeforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        // The outer loop runs exactly once: the inner loop drains the iterator and the return
        // follows.
        while(true) {
            while(iterator.hasNext()) {
                IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
                // A new span is opened for each plugin, so each plugin's call is measured on its
                // own.
                EntityTraceSpan span = EntityTracer.create("WriteBackPlugIn", "WriteBackPlugInProxy.fireBeforeCreateArticulationRow", new EntityTraceHint(new boolean[]{false}));
                Throwable primaryError = null;

                try {
                    // Tags are added only for realtime spans, and a tagging failure is logged here
                    // so it can never stop the plugin from running.
                    if (span.isRealtime()) {
                        try {
                            span.addTag("pluginName", plugIn.getClass().getSimpleName());
                            if (e.getActiveRow() != null) {
                                // For an entry row with a parent the parent's pk is tagged, giving
                                // the bill id rather than the row id; for a row without a parent
                                // its own pk is used.
                                Object id = e.getActiveRow().getParent() == null ? e.getActiveRow().getPkValue() : ((DynamicObject)e.getActiveRow().getParent()).getPkValue();
                                span.addTag("tBillid", String.valueOf(id));
                            }
                        } catch (Exception traceError) {
                            log.error(traceError);
                        }
                    }
                    //调试执行前/后日志
                    int hashCode=0;
                    // Records the event's hash code before the plugin runs and writes a report
                    // entry for the event as the plugin receives it.
                    if(this.isCreateReport){
                        hashCode=e.hashCode();
                        ReportWriteBackPluginBuild.beforeCreateArticulationRowBulid(plugIn.getClass().getName(), e, cotentTemplateMap, false);
                    }

                    plugIn.beforeCreateArticulationRow(e);

                    // A second entry is written only if the hash code differs after the plugin
                    // ran; with reporting off hashCode stays 0 and the short-circuit skips the
                    // comparison entirely.
                    if(this.isCreateReport&&hashCode!=e.hashCode()){
                        ReportWriteBackPluginBuild.beforeCreateArticulationRowBulid(plugIn.getClass().getName(), e, cotentTemplateMap, false);
                    }
                } catch (Throwable error) {
                    // Kept so that a failure while closing the span can be attached to it rather
                    // than replacing it.
                    primaryError = error;
                    throw error;
                } finally {
                    if (span != null) {
                        if (primaryError != null) {
                            try {
                                span.close();
                            } catch (Throwable closeError) {
                                // A close failure after a plugin error is added as suppressed, so
                                // the plugin's error is the one the caller sees.
                                primaryError.addSuppressed(closeError);
                            }
                        } else {
                            // With no plugin error, a failure from close propagates and stops the
                            // remaining plugins.
                            span.close();
                        }
                    }

                }
            }

            return;
        }
    }

    /**
     * Reported but not traced, and without any try block, so a plugin exception reaches the caller
     * directly; its report entries go into reportCotentTemplateMap.
     */
    public void fireBeforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(true) {
            while(iterator.hasNext()) {
                IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
                //调试执行前/后日志
                int hashCode=0;
                if(this.isCreateReport){
                    hashCode=e.hashCode();
                    // Entry written before the plugin runs; the hash code captured just above
                    // decides whether an after entry follows.
                    ReportWriteBackPluginBuild.beforeExecWriteBackRuleBulid( plugIn.getClass().getName(), e, reportCotentTemplateMap, false);
                }

                plugIn.beforeExecWriteBackRule(e);

                if(this.isCreateReport&&hashCode!=e.hashCode()){
                    ReportWriteBackPluginBuild.beforeExecWriteBackRuleBulid( plugIn.getClass().getName(), e, reportCotentTemplateMap, false);
                }
            }

            return;
        }
    }

    /**
     * Reported but not traced; entries go into cotentTemplateMap, and a later plugin sees values
     * an earlier one changed on the same event.
     */
    public void fireAfterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(true) {
            while(iterator.hasNext()) {
                IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
                //调试执行前/后日志
                int hashCode=0;
                if(this.isCreateReport){
                    hashCode=e.hashCode();
                    ReportWriteBackPluginBuild.afterCalcWriteValueBulid( plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }

                plugIn.afterCalcWriteValue(e);

                if(this.isCreateReport&&hashCode!=e.hashCode()){
                    ReportWriteBackPluginBuild.afterCalcWriteValueBulid( plugIn.getClass().getName(), e,cotentTemplateMap, false);
                }
            }

            return;
        }
    }

    /**
     * Plain dispatch in list order with no tracing or report.
     */
    public void fireAfterBuildSourceBillIds(AfterBuildSourceBillIdsEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            plugIn.afterBuildSourceBillIds(e);
        }

    }

    /**
     * Plain dispatch in list order with no tracing or report.
     */
    public void fireBeforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            plugIn.beforeReadSourceBill(e);
        }

    }

    /**
     * Traced per plugin but not reported; a plugin exception closes the span and then stops
     * dispatch.
     */
    public void fireAfterReadSourceBill(AfterReadSourceBillEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            EntityTraceSpan span = EntityTracer.create("WriteBackPlugIn", "WriteBackPlugInProxy.fireAfterReadSourceBill", new EntityTraceHint(new boolean[]{false}));
            Throwable primaryError = null;

            try {
                try {
                    if (span.isRealtime()) {
                        span.addTag("pluginName", plugIn.getClass().getSimpleName());
                        // Only the first source entity's pk is tagged as sBillid; a null or empty
                        // array leaves the span with only the plugin name.
                        if (e.getSrcDataEntities() != null && e.getSrcDataEntities().length > 0) {
                            Object id = e.getSrcDataEntities()[0].getPkValue();
                            span.addTag("sBillid", String.valueOf(id));
                        }
                    }
                } catch (Exception traceError) {
                    log.error(traceError);
                }

                plugIn.afterReadSourceBill(e);
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (span != null) {
                    if (primaryError != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }

    }

    /**
     * Traced and reported; the bill id comes from the target active row, using its parent's pk
     * when the row has a parent.
     */
    public void fireAfterCommitAmount(AfterCommitAmountEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            EntityTraceSpan span = EntityTracer.create("WriteBackPlugIn", "WriteBackPlugInProxy.fireAfterCommitAmount", new EntityTraceHint(new boolean[]{false}));
            Throwable primaryError = null;

            try {
                try {
                    if (span.isRealtime()) {
                        span.addTag("pluginName", plugIn.getClass().getSimpleName());
                        if (e.getTargetActiveRow() != null) {
                            Object id = e.getTargetActiveRow().getParent() == null ? e.getTargetActiveRow().getPkValue() : ((DynamicObject)e.getTargetActiveRow().getParent()).getPkValue();
                            span.addTag("tBillid", String.valueOf(id));
                        }
                    }
                } catch (Exception traceError) {
                    log.error(traceError);
                }
                //调试执行前/后日志
                int hashCode=0;
                if(this.isCreateReport){
                    // Before-entry for this plugin; the after-entry below is written only if the
                    // event's hash code changed.
                    hashCode=e.hashCode();
                    ReportWriteBackPluginBuild.afterCommitAmountBuild(plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }


                plugIn.afterCommitAmount(e);

                if(this.isCreateReport&&hashCode!=e.hashCode()){
                    ReportWriteBackPluginBuild.afterCommitAmountBuild(plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }

            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (span != null) {
                    if (primaryError != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }

    }

    /**
     * Traced and reported around each plugin's excess-check preparation, using the target row for
     * the bill id and cotentTemplateMap for reports.
     */
    public void fireBeforeExcessCheck(BeforeExcessCheckEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            EntityTraceSpan span = EntityTracer.create("WriteBackPlugIn", "WriteBackPlugInProxy.fireBeforeExcessCheck", new EntityTraceHint(new boolean[]{false}));
            Throwable primaryError = null;

            try {
                try {
                    if (span.isRealtime()) {
                        span.addTag("pluginName", plugIn.getClass().getSimpleName());
                        if (e.getTargetActiveRow() != null) {
                            Object id = e.getTargetActiveRow().getParent() == null ? e.getTargetActiveRow().getPkValue() : ((DynamicObject)e.getTargetActiveRow().getParent()).getPkValue();
                            span.addTag("tBillid", String.valueOf(id));
                        }
                    }
                } catch (Exception traceError) {
                    log.error(traceError);
                }
                //调试执行前/后日志
                int hashCode=0;
                if(this.isCreateReport){
                    hashCode=e.hashCode();
                    ReportWriteBackPluginBuild.beforeExcessCheckBuild(plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }

                plugIn.beforeExcessCheck(e);
                if(this.isCreateReport&&hashCode!=e.hashCode()){
                    ReportWriteBackPluginBuild.beforeExcessCheckBuild(plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (span != null) {
                    if (primaryError != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }

    }

    /**
     * Same trace and report pattern as fireBeforeExcessCheck, run after the check.
     */
    public void fireAfterExcessCheck(AfterExcessCheckEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            EntityTraceSpan span = EntityTracer.create("WriteBackPlugIn", "WriteBackPlugInProxy.fireAfterExcessCheck", new EntityTraceHint(new boolean[]{false}));
            Throwable primaryError = null;

            try {
                try {
                    if (span.isRealtime()) {
                        span.addTag("pluginName", plugIn.getClass().getSimpleName());
                        if (e.getTargetActiveRow() != null) {
                            Object id = e.getTargetActiveRow().getParent() == null ? e.getTargetActiveRow().getPkValue() : ((DynamicObject)e.getTargetActiveRow().getParent()).getPkValue();
                            span.addTag("tBillid", String.valueOf(id));
                        }
                    }
                } catch (Exception traceError) {
                    log.error(traceError);
                }
                //调试执行前/后日志
                int hashCode=0;
                if(this.isCreateReport){
                    hashCode=e.hashCode();
                    ReportWriteBackPluginBuild.afterExcessCheckBuild( plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }

                plugIn.afterExcessCheck(e);

                if(this.isCreateReport&&hashCode!=e.hashCode()){
                    ReportWriteBackPluginBuild.afterExcessCheckBuild( plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }

            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (span != null) {
                    if (primaryError != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }

    }

    /**
     * Traced and reported before a row is closed; the bill id comes from the target row or its
     * parent.
     */
    public void fireBeforeCloseRow(BeforeCloseRowEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            EntityTraceSpan span = EntityTracer.create("WriteBackPlugIn", "WriteBackPlugInProxy.fireBeforeCloseRow", new EntityTraceHint(new boolean[]{false}));
            Throwable primaryError = null;

            try {
                try {
                    if (span.isRealtime()) {
                        span.addTag("pluginName", plugIn.getClass().getSimpleName());
                        if (e.getTargetActiveRow() != null) {
                            Object id = e.getTargetActiveRow().getParent() == null ? e.getTargetActiveRow().getPkValue() : ((DynamicObject)e.getTargetActiveRow().getParent()).getPkValue();
                            span.addTag("tBillid", String.valueOf(id));
                        }
                    }
                } catch (Exception traceError) {
                    log.error(traceError);
                }
                //调试执行前/后日志
                int hashCode=0;
                if(this.isCreateReport){
                    hashCode=e.hashCode();
                    ReportWriteBackPluginBuild.beforeCloseRowBuild( plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }

                plugIn.beforeCloseRow(e);

                if(this.isCreateReport&&hashCode!=e.hashCode()){
                    ReportWriteBackPluginBuild.beforeCloseRowBuild( plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }

            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (span != null) {
                    if (primaryError != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }

    }

    /**
     * Same trace and report pattern as fireBeforeCloseRow, run after the row is closed.
     */
    public void fireAfterCloseRow(AfterCloseRowEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            EntityTraceSpan span = EntityTracer.create("WriteBackPlugIn", "WriteBackPlugInProxy.fireAfterCloseRow", new EntityTraceHint(new boolean[]{false}));
            Throwable primaryError = null;

            try {
                try {
                    if (span.isRealtime()) {
                        span.addTag("pluginName", plugIn.getClass().getSimpleName());
                        if (e.getTargetActiveRow() != null) {
                            Object id = e.getTargetActiveRow().getParent() == null ? e.getTargetActiveRow().getPkValue() : ((DynamicObject)e.getTargetActiveRow().getParent()).getPkValue();
                            span.addTag("tBillid", String.valueOf(id));
                        }
                    }
                } catch (Exception traceError) {
                    log.error(traceError);
                }
                //调试执行前/后日志
                int hashCode=0;
                if(this.isCreateReport){
                    hashCode=e.hashCode();
                    ReportWriteBackPluginBuild.afterCloseRowBuild(plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }

                plugIn.afterCloseRow(e);
                if(this.isCreateReport&&hashCode!=e.hashCode()){
                    ReportWriteBackPluginBuild.afterCloseRowBuild(plugIn.getClass().getName(), e, cotentTemplateMap, false);
                }

            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (span != null) {
                    if (primaryError != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }

    }

    /**
     * Plain dispatch with no tracing or report; an exception skips the remaining plugins.
     */
    public void fireBeforeSaveTrans(BeforeSaveTransEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            plugIn.beforeSaveTrans(e);
        }

    }

    /**
     * Synchronized on the proxy, so it cannot run at the same time as fireAfterSaveSourceBill on
     * the same instance; the other fire methods take no lock; reports go into
     * reportCotentTemplateMap.
     */
    public synchronized void fireBeforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            EntityTraceSpan span = EntityTracer.create("WriteBackPlugIn", "WriteBackPlugInProxy.fireBeforeSaveSourceBill", new EntityTraceHint(new boolean[]{false}));
            Throwable primaryError = null;

            try {
                try {
                    if (span.isRealtime()) {
                        span.addTag("pluginName", plugIn.getClass().getSimpleName());
                        if (e.getSrcDataEntities() != null && e.getSrcDataEntities().length > 0) {
                            Object id = e.getSrcDataEntities()[0].getPkValue();
                            span.addTag("sBillid", String.valueOf(id));
                        }
                    }
                } catch (Exception traceError) {
                    log.error(traceError);
                }
                //调试执行前/后日志
                int hashCode=0;
                if(this.isCreateReport){
                    hashCode=e.hashCode();
                    // Before-entry per plugin; the hash comparison after the call decides whether
                    // an after-entry is written.
                    ReportWriteBackPluginBuild.beforeSaveSourceBillBuild( plugIn.getClass().getName(), e, reportCotentTemplateMap, false);
                }

                plugIn.beforeSaveSourceBill(e);
                if(this.isCreateReport&&hashCode!=e.hashCode()){
                    ReportWriteBackPluginBuild.beforeSaveSourceBillBuild( plugIn.getClass().getName(), e, reportCotentTemplateMap, false);
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (span != null) {
                    if (primaryError != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }

    }

    /**
     * Synchronized like fireBeforeSaveSourceBill; traced per plugin with the first source entity's
     * pk but not reported.
     */
    public synchronized void fireAfterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            EntityTraceSpan span = EntityTracer.create("WriteBackPlugIn", "WriteBackPlugInProxy.fireAfterSaveSourceBill", new EntityTraceHint(new boolean[]{false}));
            Throwable primaryError = null;

            try {
                try {
                    if (span.isRealtime()) {
                        span.addTag("pluginName", plugIn.getClass().getSimpleName());
                        if (e.getSrcDataEntities() != null && e.getSrcDataEntities().length > 0) {
                            Object id = e.getSrcDataEntities()[0].getPkValue();
                            span.addTag("sBillid", String.valueOf(id));
                        }
                    }
                } catch (Exception traceError) {
                    log.error(traceError);
                }

                plugIn.afterSaveSourceBill(e);
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (span != null) {
                    if (primaryError != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }

    }

    /**
     * Plain dispatch in list order; an exception from one plugin skips the rest.
     */
    public void fireRollbackSave(RollbackSaveEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            plugIn.rollbackSave(e);
        }

    }

    /**
     * Plain dispatch in list order with no tracing or report.
     */
    public void fireFinishWriteBack(FinishWriteBackEventArgs e) {
        Iterator iterator = this.plugIns.iterator();

        while(iterator.hasNext()) {
            IWriteBackPlugIn plugIn = (IWriteBackPlugIn)iterator.next();
            plugIn.finishWriteBack(e);
        }

    }

    /**
     * Returns false until setCreateReport has been called.
     */
    public Boolean getCreateReport() {
        // Returns null if setCreateReport was given null.
        return this.isCreateReport;
    }

    /**
     * Enables or disables the report steps for all later fire calls; null must not be passed,
     * since the fire methods unbox this value.
     */
    public void setCreateReport(Boolean createReport) {
        this.isCreateReport = createReport;
    }
}
