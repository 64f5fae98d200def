/*
 * Loads the write-back rule versions that apply to the current operation into the op context, but
 * only when the batch has added, edited or deleted rows. Rules that fail the op controller's
 * validity check are excluded. When ignoreNoUseSb is on, rules whose source entity is not among
 * the collected source entity numbers are skipped as well. Accepted rules go into the current and
 * all-version maps and are also indexed by source entity number. trackerContext.bfRuleCompilerd
 * records which source entities have been covered, so a later batch reloads only when new source
 * entities have appeared.
 */
package kd.bos.service.botp.track.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.util.CollectionUtils;

/**
 * 加载当前适用的反写规则
 */
public class LoadCurrRuleVersAction extends AbstractTrackAction{

	public LoadCurrRuleVersAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext, LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
		super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
	}

	protected void doAction() {
		boolean isWriteBack = !batchResult.getAEDRows().getAddList().isEmpty() 
				|| !batchResult.getAEDRows().getEditList().isEmpty() 
				|| !batchResult.getAEDRows().getDeleteList().isEmpty();
		if(isWriteBack){
			loadCurrRuleVers();
		}
	}
	
	private void loadCurrRuleVers()
	{
		Map<Long, WRuleCompiler> allCurrRules = new HashMap<>(16);
		// Compares sizes only: for example, 3 collected source entity numbers and 3 already
		// covered means nothing new, so loading is skipped.
		if (this.trackerContext.isIgnoreNoUseSb()) 
		{
			if (this.trackerContext.bfSourceEntityNumbers.size() ==  this.trackerContext.bfRuleCompilerd.size()) {
				 return;
			}
		} 
		else if (!this.trackerOpContext.getCurrRuleVers().isEmpty())
		{
			return;
		}
		allCurrRules = this.trackerContext.getAllCurrRules(false);
		List<Long> invalidRuleIds = new ArrayList<>(4);
		List<Long> validRuleIds = new ArrayList<>(4);
		for(Map.Entry<Long,WRuleCompiler> entry: allCurrRules.entrySet()){
			WriteBackRuleElement rule = entry.getValue().getRule();
			if(!this.trackerOpContext.getOpController().isOpValidRule(rule)){
				invalidRuleIds.add(entry.getKey());
				continue;
			}
			// 源单不在本批涉及的上游单据范围内的规则跳过
			if(this.trackerContext.isIgnoreNoUseSb() && CollectionUtils.isNotEmpty(this.trackerContext.bfSourceEntityNumbers) && !this.trackerContext.bfSourceEntityNumbers.contains(rule.getSourceEntityNumber())){
				continue;
			}
			
			Long verId = entry.getKey();
			WRuleCompiler ruleCompiler = entry.getValue();
			validRuleIds.add(verId);
			// Keyed by version id, so reloading in a later batch overwrites the same entries
			// rather than duplicating them.
			this.trackerOpContext.getCurrRuleVers().put(verId, ruleCompiler);
			this.trackerOpContext.getAllRuleVers().put(verId, ruleCompiler);
			
			Map<Long, WRuleCompiler> dctRule = this.trackerOpContext.getRuleBySrcBill().get(ruleCompiler.getSourceEntityNumber());
			if(dctRule==null){
				dctRule = new HashMap<>();
				this.trackerOpContext.getRuleBySrcBill().put(ruleCompiler.getSourceEntityNumber(),dctRule);
			}
			// Keeps the first compiler registered for a version id under each source bill.
			if(!dctRule.containsKey(verId)){
				dctRule.put(verId, ruleCompiler);
			}
		}
		// Marks every collected source entity as covered, even those for which no rule matched, so
		// they do not trigger another reload.
		this.trackerContext.bfRuleCompilerd.addAll(this.trackerContext.bfSourceEntityNumbers);
		if (this.trackerContext.getOperateLog().isWriteLog())
		{
		    String logMsg = String.format("LoadCurrRuleVersAction.doAction(), op valid rules(%s): %s; invalid rules(%s): %s", validRuleIds.size(), StringUtils.join(validRuleIds.toArray(),","),invalidRuleIds.size(),StringUtils.join(invalidRuleIds.toArray(),","));
            this.trackerContext.getOperateLog().info(logMsg);
        }
	}

}
