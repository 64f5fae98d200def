/*
 * Groups the batch's merged write-back items by the source entity number of their compiled rule,
 * in first-seen order. For each source type with source rows to execute, it runs one
 * WriteBackEngine with that type's rules from the op context. Items whose rule version is absent
 * from the full version map are dropped. Afterwards it syncs link records and write-back snapshots
 * into the tracker result, even when no source type was written.
 */
package kd.bos.service.botp.track.actions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.WriteBackEngine;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.service.botp.track.helper.SheetSync;
import kd.bos.service.botp.track.helper.WRuleCompiler;

/**
 * 执行反写：按源单类型分组，由反写引擎读取源单、写入反写量、超额检查、关闭源单行；
 * 然后把本次的关联与反写值记入结果，保存时写入关联快照
 */
public class ExecuteWriteLogicAction extends AbstractTrackAction {

    public ExecuteWriteLogicAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext,
            LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
        super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
    }

    @Override
    protected void doAction() {
        // 源单类型 -> 要执行的反写项
        Map<String, List<WRule>> wRulesBySrcBill = new LinkedHashMap<>();
        // A source type is marked once any of its items has source rows to execute; unmarked types
        // are skipped below.
        Map<String, Boolean> hasExecuteRows = new LinkedHashMap<>();
        for (WRule wRule : this.batchResult.getWRules()) {
            WRuleCompiler ruleCompiler = this.trackerOpContext.getAllRuleVers().get(wRule.getRuleVerId());
            if (ruleCompiler == null) {
                continue;
            }
            String srcEntityNumber = ruleCompiler.getSourceEntityNumber();
            wRulesBySrcBill.computeIfAbsent(srcEntityNumber, k -> new ArrayList<>()).add(wRule);
            if (!wRule.getExecuteSourceRows().isEmpty()) {
                hasExecuteRows.put(srcEntityNumber, Boolean.TRUE);
            }
        }

        // Each source type gets a fresh WriteBackContext that shares the same tracker result, so
        // loaded source bills collect in the result's single map.
        for (Map.Entry<String, List<WRule>> entry : wRulesBySrcBill.entrySet()) {
            // 没有需要写入的量（反写值没有变化），不读取、不保存源单
            if (!hasExecuteRows.containsKey(entry.getKey())) {
                continue;
            }
            // A type with items but no rules registered under its number is skipped.
            Map<Long, WRuleCompiler> rules = this.trackerOpContext.getRuleBySrcBill().get(entry.getKey());
            if (rules == null || rules.isEmpty()) {
                continue;
            }
            WriteBackContext writeBackContext = new WriteBackContext(this.trackerContext, this.linkItemContext,
                    this.trackerResult, this.trackerContext.getDbService());
            WriteBackEngine writeBackEngine = new WriteBackEngine(writeBackContext);
            writeBackEngine.doWriteBack(rules, entry.getValue());
        }

        // 关联记录与反写快照：保存后快照即为当前的关联及其反写值
        SheetSync.syncEntryTrackers(this.trackerContext, this.batchResult.getAEDRows(), this.trackerResult);
    }
}
