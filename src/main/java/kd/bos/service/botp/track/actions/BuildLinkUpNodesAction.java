/*
 * Fills the batch result with an upstream link node for every source row id referenced by the
 * batch's added and edited rows. A write-back parameter chooses between looking sources up by bill
 * head, grouping bill ids under each source main table id, or by entry, grouping bill ids and
 * entry ids under each source table id. Both paths add each source main table id to the tracker
 * context's shared count info. They then resolve those ids to entity numbers in
 * trackerContext.bfSourceEntityNumbers, which LoadCurrRuleVersAction later uses to filter
 * write-back rules. The AED rows must already be in batchResult, so this action runs after the
 * tracker-building actions.
 */
package kd.bos.service.botp.track.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.AllBusEntityCountInfo;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.BFTrackerOpContext;
import kd.bos.service.botp.track.BFTrackerResult;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.helper.BillTrackerBuilder;
import kd.bos.util.botp.CustomParamsUtil;

/**
 * 补充单据行上游信息
 */
@SuppressWarnings({"unchecked","rawtypes" })
public class BuildLinkUpNodesAction extends AbstractTrackAction{

	private static final Log log = LogFactory.getLog(BuildLinkUpNodesAction.class);
	
	public BuildLinkUpNodesAction(BFTrackerContext trackerContext, BFTrackerOpContext trackerOpContext, LinkItemContext linkItemContext, BFTrackerResult trackerResult, BillTrackerBuilder billTrackerBuilder) {
		super(trackerContext, trackerOpContext, linkItemContext, trackerResult, billTrackerBuilder);
	}
	
	// The parameter is read on each call, so the lookup mode can differ between batches.
	protected void doAction() {
		// 反写取源单的事务行是否启用
		if (CustomParamsUtil.getWriteBackParam("BOS_BOTP_LINKUPNODES_ENTRY")) 
			buildLinkUpNodesByEntry();
		else	
			buildLinkUpNodesByHead();
	}
	
	/**
	 * 构建上游信息（按单据）
	 */
	private void buildLinkUpNodesByHead()
	{
		// Only added and edited rows are examined; rows in the delete list get no upstream node
		// here.
		AED<Row> aedRows = batchResult.getAEDRows();
		List<BFRowId> sRowIds = new ArrayList<>(aedRows.getAddList().size()+aedRows.getEditList().size());
		Map<Long,Set<Long>> mainTableInfo4SbillId = new HashMap<>();
		for(Row row : aedRows.getAddList()){
			if(row.getSId()!=null && row.getSId().getMainTableId()!=null) {
				// Registers the source main table in the context-wide set that
				// collectSourceEntityNumbers later turns into entity numbers.
				this.trackerContext.getAllBusEntityCountInfo().getAllBusEntityCountInfo().add(row.getSId().getMainTableId());
			}
			sRowIds.add(row.getSId());
			// Groups bill ids per main table, for example two rows from bill 10 and one from bill
			// 11, all in main table 5, give {5: {10, 11}}.
			addSTableInfo(mainTableInfo4SbillId, row.getSId().getMainTableId(), row.getSId().getBillId());
		}
		for(Tuple<Row, Row> tuple:aedRows.getEditList()){
			// Only the first row of each edit pair supplies the source row id.
			Row row = tuple.item1;
			sRowIds.add(row.getSId());
			if(row!=null){
				if(row.getSId()!=null && row.getSId().getMainTableId()!=null) {
					this.trackerContext.getAllBusEntityCountInfo().getAllBusEntityCountInfo().add(row.getSId().getMainTableId());
				}
				addSTableInfo(mainTableInfo4SbillId, row.getSId().getMainTableId(), row.getSId().getBillId());
			}
		}
		
		// One database read for the whole batch, returning the stored upstream nodes keyed by
		// source row id.
		Map<BFRowId, BFRowLinkUpNode> allNodesByBill = this.trackerContext.getDbService().readSourceRowIds(mainTableInfo4SbillId,this.trackerContext.getAllBusEntityCountInfo());
		Map<RowId, BFRowLinkUpNode> rowLinkUpNodes = new HashMap<>(sRowIds.size());
		for(BFRowId sRowId : sRowIds){
			BFRowLinkUpNode sNode = allNodesByBill.get(sRowId);
			// Source rows with no stored upstream link still get an empty node, so every collected
			// source id has an entry in the result.
			if(sNode==null) sNode = new BFRowLinkUpNode(sRowId);
			// The cast requires every source id produced by the rows to be a RowId.
			rowLinkUpNodes.put((RowId) sRowId, sNode);
		}
		batchResult.setRowLinkUpNodes(rowLinkUpNodes);
		this.collectSourceEntityNumbers();
	}
	
	/**
	 * 构建上游信息（按事务行）
	 */
	private void buildLinkUpNodesByEntry()
	{
		AED<Row> aedRows = batchResult.getAEDRows();
		List<BFRowId> sRowIds = new ArrayList<>(aedRows.getAddList().size()+aedRows.getEditList().size());
		Map<Long,Set<Long>> tableInfo4SbillId = new HashMap<>();
		// Keyed by table id rather than main table id, so entry-level lookup can target the source
		// entry table directly.
		Map<Long,Set<Long>> tableInfo4Sid = new HashMap<>();
		for(Row row : aedRows.getAddList()){
			if(row.getSId()!=null && row.getSId().getMainTableId()!=null) {
				this.trackerContext.getAllBusEntityCountInfo().getAllBusEntityCountInfo().add(row.getSId().getMainTableId());
			}
			sRowIds.add(row.getSId());
			addSTableInfo(tableInfo4SbillId, row.getSId().getTableId(), row.getSId().getBillId());
			addSTableInfo(tableInfo4Sid, row.getSId().getTableId(), row.getSId().getEntryId());
		}
		for(Tuple<Row, Row> tuple:aedRows.getEditList()){
			Row row = tuple.item1;
			sRowIds.add(row.getSId());
			if(row!=null){
				if(row.getSId()!=null && row.getSId().getMainTableId()!=null) {
					this.trackerContext.getAllBusEntityCountInfo().getAllBusEntityCountInfo().add(row.getSId().getMainTableId());
				}
				addSTableInfo(tableInfo4SbillId, row.getSId().getTableId(), row.getSId().getBillId());
				addSTableInfo(tableInfo4Sid, row.getSId().getTableId(), row.getSId().getEntryId());
			}
		}
		
		// Passes both groupings, entry ids and bill ids per table, to the entry-level overload of
		// the read.
		Map<BFRowId, BFRowLinkUpNode> allNodesByEntry = this.trackerContext.getDbService().readSourceRowIds(tableInfo4Sid,tableInfo4SbillId,this.trackerContext.getAllBusEntityCountInfo());
		Map<RowId, BFRowLinkUpNode> rowLinkUpNodes = new HashMap<>(sRowIds.size());
		for(BFRowId sRowId : sRowIds){
			BFRowLinkUpNode sNode = allNodesByEntry.get(sRowId);
			if(sNode==null) sNode = new BFRowLinkUpNode(sRowId);
			rowLinkUpNodes.put((RowId) sRowId, sNode);
		}
		batchResult.setRowLinkUpNodes(rowLinkUpNodes);
		this.collectSourceEntityNumbers();
	}

	// Creates the set on the first occurrence of a table id; repeated ids collapse in the HashSet,
	// so each bill or entry is queried once.
	private void addSTableInfo(Map<Long,Set<Long>> tableInfo,Long tableId,Long sid)
	{
		if(!tableInfo.containsKey(tableId)){
			tableInfo.put(tableId, new HashSet<Long>());
		}
		tableInfo.get(tableId).add(sid);
	}
	
	/**
	 * 上游单据的元数据收集
	 */
	private void collectSourceEntityNumbers()
	{
		try 
		{   
			AllBusEntityCountInfo allBusEntityCountInfo = this.trackerContext.getAllBusEntityCountInfo();
			// Iterates the whole context-wide set, including main tables collected by earlier
			// batches, not only this batch.
			for (Long id : allBusEntityCountInfo.getAllBusEntityCountInfo()) 
			{
				TableDefine tableDefine =  EntityMetadataCache.loadTableDefine(id);
				this.trackerContext.bfSourceEntityNumbers.add (tableDefine.getEntityNumber());
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
	}
	
}
