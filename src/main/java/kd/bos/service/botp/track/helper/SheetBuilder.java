/*
 * Builds an in-memory Sheet of tracked rows for one target bill and then attaches write-back
 * values to those rows and to the source rows they reach. createSheet runs first: it parses the
 * bill and, for each entity row whose link entries come from a push, it may rebalance control
 * amounts across the link entries before recording one Row per link entry. createWRules runs later
 * on the added and edited rows. It lets plugins cancel rule items, evaluates each item's formulas
 * per row and fans the result out to WSRow entries for each source row, with a plugin hook to
 * split values. Two maps carry state across calls: sRowLeavingAmount is cleared at each
 * createSheet, while sourceEntityKeys lives as long as the builder.
 */
package kd.bos.service.botp.track.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.track.BFTrackerContext;
import kd.bos.service.botp.track.LinkItemContext;
import kd.bos.service.botp.track.bizentity.AED;
import kd.bos.service.botp.track.bizentity.Row;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.RowLinkId;
import kd.bos.service.botp.track.bizentity.Sheet;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WRuleItemId;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.distlogic.DistributeRow;
import kd.bos.service.botp.track.distlogic.IDistributeLogic;
import kd.bos.service.botp.track.distlogic.TopDownLogic;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * One instance holds state across calls, so createSheet for a bill should finish before that
 * bill's rows are passed to createWRules.
 */
public class SheetBuilder {
	
	// 本次交互，S实体缓存
	protected Map<Long, Set<String>> sourceEntityKeys = new HashMap<>();
	
	private BFTrackerContext trackerContext;
	private BFTrackerDbService dbService;
	/**
	 * Key is "controlFieldName,sourceTableId,sourceRowId"; value is how much of that source row's
	 * control amount earlier link entries of the same bill have not yet claimed.
	 */
	private Map<String, BigDecimal> sRowLeavingAmount = new HashMap<>();
	
	public SheetBuilder(BFTrackerContext trackerContext, BFTrackerDbService dbService) {
		this.trackerContext = trackerContext;
		this.dbService = dbService;
	}
	
	/**
	 * Returns an empty sheet when a plugin cancels tracking; otherwise the sheet holds one Row per
	 * pushed link entry of every matching entity row.
	 */
	public Sheet createSheet(LinkItemContext linkItemContext, DynamicObject dataEntity) {
		// May generate a new id and write it into the bill when it has none, so every RowId built
		// below has a real bill id.
		Long billId = getPKValue(dataEntity);
		
		Sheet sheet = new Sheet();
		sheet.setBillId(billId);
		
		BeforeTrackEventArgs eventArgs = new BeforeTrackEventArgs(dataEntity);
		trackerContext.getPlugInProxy().fireBeforeTrack(eventArgs);
		if (eventArgs.isCancel()) {
			return sheet;	//插件取消整单跟踪
		}
		
		// Leftover amounts only make sense within one bill, so they are reset here before any
		// entity row is processed.
		sRowLeavingAmount.clear();
		ExtendedDataEntitySet extDataSet = new ExtendedDataEntitySet();
		extDataSet.Parse(new DynamicObject[]{dataEntity}, trackerContext.getTargetSubMainType());
		// Only rows of the entity that owns this link entry are tracked; other entities of the
		// bill are ignored.
		ExtendedDataEntity[] extEntityRows = extDataSet.FindByEntityKey(linkItemContext.getEntityType().getName());
		for (ExtendedDataEntity extEntityRow : extEntityRows) {
			createEntityRow(linkItemContext, sheet, extEntityRow.getDataEntity());
		}
		return sheet;
	}
	
	/**
	 * Order matters: the plugin may cancel the whole entity row, the push check comes next, and
	 * amounts are rebalanced before Row objects capture the link entries.
	 */
	private void createEntityRow(LinkItemContext linkItemContext, Sheet sheet, DynamicObject entityRow) {
		Long entityId = getPKValue(entityRow);
		
		//如果关联分录有多条数据，则重新分配控制字段的值
		DynamicObjectCollection linkEntryRows = (DynamicObjectCollection)linkItemContext.getLinkEntryProp().getValue(entityRow);
		
		BeforeCreateArticulationRowEventArgs eventArgs = new BeforeCreateArticulationRowEventArgs(linkItemContext.getEntityType(), entityRow, linkEntryRows);
		trackerContext.getPlugInProxy().fireBeforeCreateArticulationRow(eventArgs);
		if (eventArgs.isCancel()) {
			return; //插件取消分录跟踪
		}
		// Only the first link entry's source id is checked; an empty link entry collection or a
		// null or zero id means the row is not tracked.
		if (!isPush(linkItemContext.getLinkEntryType(), linkEntryRows)) {
			return;	//非下推生成的分录，不跟踪
		}
		
		if (!eventArgs.isCancelReDistributeAmount()) {
			reDistributeAmountFields(linkItemContext, entityRow, linkEntryRows);
		}
		
		for (DynamicObject linkEntryRow : linkEntryRows) {
			createLinkRow(linkItemContext, sheet, entityRow, entityId, linkEntryRow);
		}
	}
	
	/**
	 * The map key pairs source table and row with target table and row, so a second link entry
	 * naming the same source row for the same entity row replaces the first.
	 */
	private void createLinkRow(LinkItemContext linkItemContext, Sheet sheet, DynamicObject entityRow, long entityId, DynamicObject linkEntryRow) {
		Row row = new Row();
		row.setId(new RowId(linkItemContext.getMainTableId(), sheet.getBillId(), linkItemContext.getEntityTableId(), entityId));
		Long sBillId = getLongValue(linkEntryRow, linkItemContext.getLinkEntryType().getSBillIdProp());
		Long sTableId = getLongValue(linkEntryRow, linkItemContext.getLinkEntryType().getSTableIdProp());
		Long sId = getLongValue(linkEntryRow, linkItemContext.getLinkEntryType().getSIdProp());
		// The source main table id is looked up per link entry because each entry may come from a
		// different source table.
		Long sMainTableId = this.dbService.loadMainTableId(sTableId);
		row.setSId(new RowId(sMainTableId, sBillId, sTableId, sId));
		row.setEntityRow(entityRow);
		row.setLinkEntryRow(linkEntryRow);
		RowLinkId linkId = new RowLinkId(sTableId, sId, linkItemContext.getEntityTableId(), entityId);
		sheet.getRows().put(linkId, row);
	}
	
	/**
	 * Plugins are asked once per rule item before any row is processed; the shared event args
	 * object is reset through setContext for each item.
	 */
	public void createWRules(LinkItemContext linkItemContext, Map<Long, WRuleCompiler> currRuleVers, Map<RowId, BFRowLinkUpNode> rowLinkUpNodes, AED<Row> aedRows) {
		BeforeExecWriteBackRuleEventArgs eventArgs = new BeforeExecWriteBackRuleEventArgs();
		
		for (WRuleCompiler ruleCompiler : currRuleVers.values()) {
			for (WRuleItemCompiler itemCompiler : ruleCompiler.getItems().values()) {
				eventArgs.setContext(ruleCompiler.getRule(), itemCompiler.getItem());
				trackerContext.getPlugInProxy().fireBeforeExecWriteBackRule(eventArgs);
				// The cancel flag is stored on the item compiler and is read by createWRule for
				// every row.
				itemCompiler.setCancelByPlug(eventArgs.isCancel());
			}
		}
		
		List<Row> rows = new ArrayList<>(aedRows.getAddList().size() + aedRows.getEditList().size());
		rows.addAll(aedRows.getAddList());
		// For edited rows only item1 of each pair is evaluated.
		for (Tuple<Row, Row> tuple : aedRows.getEditList()) {
			Row row = tuple.item1;
			rows.add(row);
		}
		
		RowDataModel rowDataModel = new RowDataModel(linkItemContext.getLinkEntryType().getName(), trackerContext.getTargetSubMainType());  //解析公式用
		// The batch pre-call runs over all rows before the per-row loop so item formulas can use
		// what it prepares.
		WRuleItemFunBatchPreCall.createWRulePreCall(rows, rowDataModel, currRuleVers, linkItemContext);

		for (Row row : rows) {
			// The row context must be switched before any item of this row is evaluated, since
			// every formula and condition reads through rowDataModel.
			rowDataModel.setRowContext(row.getLinkEntryRow());
			for (WRuleCompiler ruleCompiler : currRuleVers.values()) {
				for (WRuleItemCompiler itemCompiler : ruleCompiler.getItems().values()) {
					createWRule(linkItemContext, rowLinkUpNodes, rowDataModel, row, ruleCompiler, itemCompiler);
				}
			}
		}
	}
	
	/**
	 * Skips items cancelled by a plugin or failing isValidRuleItem; otherwise computes the numeric
	 * value and the cover value and then distributes them to source rows.
	 */
	private void createWRule(LinkItemContext linkItemContext, Map<RowId, BFRowLinkUpNode> rowLinkUpNodes, RowDataModel rowDataModel, Row row, WRuleCompiler ruleCompiler, WRuleItemCompiler itemCompiler) {
		if (itemCompiler.isCancelByPlug() || !isValidRuleItem(linkItemContext, rowDataModel, itemCompiler)) {
			return;
		}
		
		// 创建行反写项
		WRule wRule = new WRule();
		wRule.setRuleVerId(ruleCompiler.getVerId());
		wRule.setRuleItemId(itemCompiler.getItemId());
		BigDecimal val = itemCompiler.calcFormula(rowDataModel);
		Object cVal = itemCompiler.calcCoverVal(rowDataModel);
		wRule.setVal(val);
		wRule.setCVal(cVal);
		WRuleItemId id = new WRuleItemId(ruleCompiler.getVerId(), itemCompiler.getItemId());
		// Keyed by rule version and item id, so evaluating the same item twice for a row keeps
		// only the last result.
		row.getWrules().put(id, wRule);
		
		// 创建S单据反写行
		createWRows(linkItemContext, rowLinkUpNodes, row, wRule, ruleCompiler, itemCompiler);
	}
	
	/**
	 * Resolves which source rows the rule writes to, then copies the rule values onto one WSRow
	 * per qualifying source row.
	 */
	private void createWRows(LinkItemContext linkItemContext, Map<RowId, BFRowLinkUpNode> rowLinkUpNodes, Row row, WRule wRule, WRuleCompiler ruleCompiler, WRuleItemCompiler itemCompiler) {
		List<BFRowId> sRowIds = new ArrayList<>();
		Long sRowMainTableId = this.dbService.loadMainTableId(row.getSId().getTableId());
		// If the direct source is already in the rule's source main table, that row is the target;
		// otherwise the link-up tree must hold a node for the direct source, and it is searched
		// for ancestors in that table.
		if (sRowMainTableId.equals(ruleCompiler.getSrcMainTableId())) {
			sRowIds.add(row.getSId());
		}else {
			BFRowLinkUpNode node = rowLinkUpNodes.get(row.getSId());
			List<BFRowLinkUpNode> sNodes = node.findSourceNodes(ruleCompiler.getSrcMainTableId());
			for (BFRowLinkUpNode sNode : sNodes) {
				sRowIds.add(sNode.getRowId());
			}
		}
		
		for (BFRowId rowId : sRowIds) {
			// Source rows whose entity neither is nor lies under the item's source entity are
			// dropped.
			if (!isCommitEntity(rowId, ruleCompiler, itemCompiler)) {
				continue;
			}
			WSRow wsRow = new WSRow();
			RowId sId = new RowId(rowId.getMainTableId(), rowId.getBillId(), rowId.getTableId(), rowId.getEntryId());
			wsRow.setSId(sId);
			wsRow.setVal(wRule.getVal());
			wsRow.setCVal(wRule.getCVal());
			wRule.getCurrSourceRows().put(sId, wsRow);
		}
		//先0后调插件
		if (wRule.getCurrSourceRows().size() > 1) {
			for (WSRow wsRow : wRule.getCurrSourceRows().values()) {
				wsRow.setVal(BigDecimal.ZERO);
			}
		}
		
		// The plugin sees the total value, the cover value and the per-source values, and may
		// change the per-source map.
		AfterCalcWriteValueEventArgs eventArgs = new AfterCalcWriteValueEventArgs(linkItemContext.getEntityType(), row.getEntityRow(), ruleCompiler.getRule(), itemCompiler.getItem(), wRule.getVal(), wRule.getCVal());
		for (WSRow wsRow : wRule.getCurrSourceRows().values()) {
			eventArgs.getSrcRowVal().put(wsRow.getSId(), wsRow.getVal());
		}
		trackerContext.getPlugInProxy().fireAfterCalcWriteValue(eventArgs);

		//合并下推没有分配反写量ToS，抛出异常终止
		if (wRule.getCurrSourceRows().size() > 1 && itemCompiler.getItem().getWriteBackType() != WriteBackType.Cover) {
			boolean assign = false;
			for (WSRow wsRow : wRule.getCurrSourceRows().values()) {
				BigDecimal plugValue = eventArgs.getSrcRowVal().get(wsRow.getSId());
				if (plugValue != null && BigDecimal.ZERO.compareTo(plugValue) != 0) {
					assign = true;
					break;
				}
			}
			if (!assign) {
				throw new KDBizException(ResManager.loadKDString("合并下推后跨级反写，必须自行开发插件分配反写量，且分配总额与计算额相等", "SheetBuilder_0", "bos-mservice-botp", new Object[0]));
			}
		}
		
		// Plugin values overwrite the WSRow values; a single source row keeps the full rule value
		// unless the plugin changed it.
		for (WSRow wsRow : wRule.getCurrSourceRows().values()) {
			if (eventArgs.getSrcRowVal().containsKey(wsRow.getSId())) {
				wsRow.setVal(eventArgs.getSrcRowVal().get(wsRow.getSId()));
			}
		}
	}
	
	/**
	 * Each control field of the link entry type is handled separately, reading the entity row
	 * value and the link entry's old and new properties.
	 */
	private void reDistributeAmountFields(LinkItemContext linkItemContext, DynamicObject entityRow, DynamicObjectCollection linkEntryRows) {
		for (Map.Entry<String, DynamicProperty> entry : linkItemContext.getLinkEntryType().getCtrlFieldProps().entrySet()) {
			String ctrlFieldKey = entry.getKey();
			DynamicProperty ctrlField = (DynamicProperty)linkItemContext.getEntityType().findProperty(ctrlFieldKey);
			DynamicProperty ctrlField_new = entry.getValue();
			DynamicProperty ctrlField_old = linkItemContext.getLinkEntryType().getOldCtrlFieldProps().get(ctrlFieldKey);
			
			//只有一行关联分录，直接取实体行的值，不做分配
			if (linkEntryRows.size() == 1) {
				ctrlField_new.setValueFast(linkEntryRows.get(0), ctrlField.getValueFast(entityRow));
				continue;
			}

			reDistributeAmountField(linkItemContext, ctrlField, ctrlField_old, ctrlField_new, entityRow, linkEntryRows);
		}
	}
	
	/**
	 * Gives each link entry a capacity taken from its source row's leftover amount, or its old
	 * amount if that source row has not been seen yet, and the distribution logic splits the
	 * entity row amount over those capacities.
	 */
	private void reDistributeAmountField(LinkItemContext linkItemContext, DynamicProperty ctrlField, DynamicProperty ctrlField_old, DynamicProperty ctrlField_new, DynamicObject entityRow, DynamicObjectCollection linkEntryRows) {
		DynamicProperty sTableIdProp = linkItemContext.getLinkEntryType().getSTableIdProp();
		DynamicProperty sIdProp = linkItemContext.getLinkEntryType().getSIdProp();
		boolean isHasLinkCopy = false;
		BigDecimal entityRowAmount = (BigDecimal)ctrlField.getValue(entityRow);
		BigDecimal linkRowsAmount = new BigDecimal(0);
		IDistributeLogic distributeLogic = new TopDownLogic();
		for (DynamicObject linkEntryRow : linkEntryRows) {
			BigDecimal oldAmount = (BigDecimal)ctrlField_old.getValue(linkEntryRow);
			BigDecimal distributeAmount = (BigDecimal)ctrlField_new.getValue(linkEntryRow);
			linkRowsAmount = linkRowsAmount.add(distributeAmount);
			// The same key format is rebuilt in the second loop; the source ids must be Long
			// values or the cast fails.
			String cid = String.format("%s,%d,%d", ctrlField.getName(), (Long)sTableIdProp.getValueFast(linkEntryRow), (Long)sIdProp.getValueFast(linkEntryRow));
			// A leftover already recorded means an earlier link entry in this bill used the same
			// source row. For example, old 70 and new 60 leave 10, and the next entry on that row
			// gets 10 as its capacity.
			BigDecimal leafAmount = sRowLeavingAmount.get(cid);
			if (leafAmount != null) {
				isHasLinkCopy = true;
			}else {
				leafAmount = oldAmount;
			}
			distributeLogic.getDistributeRows().add(new DistributeRow(leafAmount));
			sRowLeavingAmount.put(cid, leafAmount.subtract(distributeAmount));
		}
		distributeLogic.setTotalAmount(entityRowAmount);

		// With no shared source row and link amounts summing to the entity amount (60 + 40 = 100),
		// the provisional amounts stay as they are.
		if (!isHasLinkCopy && entityRowAmount.compareTo(linkRowsAmount) == 0) {
			//没有重复关联同一源行，且合计与实体行一致，不做调整
			return;
		}

		distributeLogic.Distribute();
		
		int i = 0;
		// Distributed amounts are read by position, so link entries must be walked in the same
		// order as in the first loop.
		for (DynamicObject linkEntryRow : linkEntryRows) {
			BigDecimal distributeAmount = (BigDecimal)ctrlField_new.getValueFast(linkEntryRow);
			BigDecimal reDistributeAmount = distributeLogic.getDistributeRows().get(i).getDistAmount();
			String cid = String.format("%s,%d,%d", ctrlField.getName(), (Long)sTableIdProp.getValueFast(linkEntryRow), (Long)sIdProp.getValueFast(linkEntryRow));
			ctrlField_new.setValueFast(linkEntryRow, reDistributeAmount);
			BigDecimal leafAmount = sRowLeavingAmount.get(cid);
			if (leafAmount != null) {
				// The leftover is corrected from the provisional amount to the distributed one:
				// leftover 10, provisional 60, distributed 65 gives 10 - 65 + 60 = 5, and a
				// negative result is floored at 0.
				leafAmount = leafAmount.subtract(reDistributeAmount).add(distributeAmount);
				if (leafAmount.compareTo(new BigDecimal(0)) < 0)
				{
					leafAmount = new BigDecimal(0);
				}
				sRowLeavingAmount.put(cid, leafAmount);
			}
			i++;
		}
	}
	
	private static boolean isPush(LinkEntryType linkEntryType, DynamicObjectCollection linkEntryRows) {
		if (linkEntryRows.size() == 0) {
			return false;
		}
		Long sid = getLongValue(linkEntryRows.get(0), linkEntryType.getSIdProp());
		if (sid == null || Long.compare(sid, 0) == 0) {
			return false;
		}else {
			return true;
		}
	}
	
	// 反写项是否有效：未禁用、目标实体匹配、且满足反写条件
	private boolean isValidRuleItem(LinkItemContext linkItemContext, RowDataModel rowDataModel, WRuleItemCompiler itemCompiler) {
		if (itemCompiler.getItem().isDisabled()) {
			return false;
		}
		if (!linkItemContext.getTargetEntityKeys().contains(itemCompiler.getTargetEntityKey())) {
			return false;
		}
		if (!itemCompiler.checkWriteCondition(rowDataModel)) {
			return false;
		}
		return true;
	}

	private boolean isCommitEntity(BFRowId sRowId, WRuleCompiler ruleCompiler, WRuleItemCompiler itemCompiler) {
		// The entity set of a source table covers its own entity and every parent, so an item on
		// the header matches rows of its entries too.
		Set<String> entityKeys = getSourceEntitys(ruleCompiler.getSourceMainType(), sRowId.getTableId());

		// S单据的单据体不包含反写项的源实体，表明该反写项不生效
		if (!entityKeys.contains(itemCompiler.getSourceEntityKey())) {
			return false;
		}
		return true;
	}

	private Set<String> getSourceEntitys(BillEntityType srcMainType, Long sTableId) {
		// Cached by source table id alone. If the table's entity key is not found in srcMainType
		// the set stays empty, and every item on that table is skipped.
		return this.sourceEntityKeys.computeIfAbsent(sTableId, key -> {
			Set<String> newEntitys = new HashSet<>();
			ConvertDataService reader = new ConvertDataService();
			TableDefine tableDefine = reader.loadTableDefine(key);
			EntityType entityType = srcMainType.getAllEntities().get(tableDefine.getEntityKey());
			while (entityType != null) {
				newEntitys.add(entityType.getName());
				entityType = (EntityType)entityType.getParent();
			}
			return newEntitys;
		});
	}
	
	/**
	 * A null or zero primary key is replaced by a new global id written back into the entity; a
	 * non-Long primary key fails the cast.
	 */
	private Long getPKValue(DynamicObject dataEntity) {
		Long id = (Long)dataEntity.getPkValue();
		if (id == null || Long.compare(id, 0) == 0) {
			id = DBServiceHelper.genGlobalLongId();
			dataEntity.set(dataEntity.getDataEntityType().getPrimaryKey(), id);
        }
		return id;
	}
	
	/**
	 * Returns null for a missing object or value; values that are not Long are parsed from their
	 * text, so non-numeric text throws NumberFormatException.
	 */
	private static Long getLongValue(DynamicObject obj, IDataEntityProperty prop) {
		if (obj == null) {
			return null;
		}
		Object value = prop.getValueFast(obj);
		if (value == null) {
			return null;
		}
		
		if (value instanceof Long) {
			return (Long)value;
		}else {
			return Long.valueOf(value.toString());
		}
	}
	
}
