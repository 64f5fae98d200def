/*
 * Reports whether the current bill, or chosen entry rows, carry source-bill link data, meaning
 * they were drawn from upstream bills. call loads the link set configured for the main entity and
 * answers false when it has no items. In validation with an "entrykey" variable, the rows listed
 * in "rowindex" are checked and a validation error is recorded for each linked row. Otherwise the
 * row model's entity type picks the path: a link row answers directly, a main entity checks the
 * whole bill, and other entries check the active entry row and its sub-entries. Every path ends in
 * haveSourceBillId, which counts a non-null, non-zero source bill id as a link.
 */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateExpressionContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class IsDraw implements BOSUDFunction {
	/**
	 * Set through getInstance; call casts it to BOSExpressionContext, so the supplied context must
	 * be one.
	 */
	private ExpressionContext expContext;

	public IsDraw() {
	}

	public IsDraw(ExpressionContext expContext) {
		this.expContext = expContext;
	}

	@Override
	public BOSUDFunction getInstance(ExpressionContext expContext) {
		// Each expression context gets its own instance, so expContext is never shared between
		// evaluations.
		return new IsDraw(expContext);
	}

	@Override
	public Object call(Object... args) {
		BOSExpressionContext bosExpContext = (BOSExpressionContext) expContext;
		String entityNumber = bosExpContext.getRowDataModel().getMainEntityType().getName();
		LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(entityNumber);
		// With no link set or no link items the bill cannot hold link rows, so false is returned
		// without reading any data.
		if ((linkSet == null) || (linkSet.getItems() == null) || (linkSet.getItems().isEmpty())) {
			return Boolean.FALSE;
		}
		
		String entryKey = null;
		int parentIndex = 0;
		List<Integer> rowIndex = new ArrayList<>();
		// The entrykey variable is only read in validation contexts; elsewhere entryKey stays null
		// and the else branch below runs.
		if(bosExpContext instanceof ValidateExpressionContext) {
			entryKey = ((ValidateExpressionContext)bosExpContext).getValidateContext().getOption().getVariables().get("entrykey");
		}
		int levelId = 0;
		// A non-blank entryKey can only come from the branch above, so the
		// ValidateExpressionContext casts in this block hold.
		if (StringUtils.isNotBlank(entryKey)) {
			String parentIndexStr = ((ValidateExpressionContext)bosExpContext).getValidateContext().getOption().getVariables().get("parentindex");
			if (StringUtils.isNotBlank(parentIndexStr)) {
				// Defaults to 0, the first parent row, when the target entry is a sub-entry; a
				// non-numeric value makes parseInt throw NumberFormatException.
				parentIndex = Integer.parseInt(parentIndexStr);
			}

			String rowIndexStr = ((ValidateExpressionContext)bosExpContext).getValidateContext().getOption().getVariables().get("rowindex");
			if (StringUtils.isNotBlank(rowIndexStr)) {
				// The variable is a JSON integer list, e.g. "[0,2]" checks rows 0 and 2 of the
				// target entry.
				rowIndex.addAll(SerializationUtils.fromJsonStringToList(rowIndexStr, Integer.class));
			}
			
			String levelIdStr = ((ValidateExpressionContext)bosExpContext).getValidateContext().getOption().getVariableValue("levelId");
			if (StringUtils.isNotBlank(levelIdStr)) {
				// Becomes the ErrorLevel of each recorded error; it stays 0 when the variable is
				// absent.
				levelId = Integer.parseInt(levelIdStr);
			}
			
		} else {
			// The active row is itself a link row, so its own source bill id is the answer.
			if( bosExpContext.getRowDataModel().getEntityType() instanceof LinkEntryType ) {
				return haveSourceBillId( (DynamicObject)bosExpContext.getRowDataModel().getActiveRow() );
			}
			if (bosExpContext.getRowDataModel().getEntityType() instanceof MainEntityType) {
				entryKey = null;
			} else {
				entryKey = bosExpContext.getRowDataModel().getEntityKey();
			}
		}
		
		boolean isDraw = false;
		// A blank key means the context is the bill header, so every link entry of the whole bill
		// is checked.
		if (StringUtils.isBlank(entryKey)) {
			isDraw = isDrawBill(bosExpContext, linkSet);
		} else {
			// rowIndex is filled only inside the validation branch above, so the cast in the first
			// call is valid.
			if (!rowIndex.isEmpty()) {
				//校验传入具体的一行数据
				isDraw = isDrawEntryRow((ValidateExpressionContext)bosExpContext, entryKey, parentIndex, rowIndex, linkSet,levelId);
			} else {
				//表单内校验
				isDraw = isDrawEntryRow(bosExpContext, linkSet);
			}
		}

		return Boolean.valueOf(isDraw);
	}

	/**
	 * 指定校验一行数据
	 * @param bosExpContext
	 * @param entryKey 分录的key
	 * @param parentIndex 父行索引
	 * @param rowIndex 行序号
	 * @return
	 */
	private boolean isDrawEntryRow(ValidateExpressionContext bosExpContext, String entryKey,
			int parentIndex,List<Integer> rowIndex, LinkSetElement linkSet,int levelId) {
		// The active row must be the entity whose type declares the link entity key looked up
		// below.
		DynamicObject dataEntity = (DynamicObject) bosExpContext.getRowDataModel().getActiveRow();
		for (LinkSetItemElement linkEntry : linkSet.getItems()) {
			// Only link items whose parent entity matches entryKey, compared case-insensitively,
			// are checked.
			if (!StringUtils.equalsIgnoreCase(linkEntry.getParentEntityKey(), entryKey)) {
				continue;
			}
			
			IDataEntityProperty linktype = ((EntityType)dataEntity.getDataEntityType()).findProperty(linkEntry.getLinkEntityKey());
			// The link property's parent is the entry holding the link rows; for a sub-entry those
			// rows come from the parent row at parentIndex.
			EntryType linkentryparent = (EntryType) linktype.getParent();
			DynamicObjectCollection linkEntryRows = null;
			if(linkentryparent instanceof SubEntryType) {
				DynamicObjectCollection entryrows = dataEntity.getDynamicObjectCollection(linkentryparent.getParent().getName());
				// Skips the item when parentIndex is out of range, e.g. parentIndex 3 with 2
				// parent rows.
				if(entryrows.isEmpty() || parentIndex >= entryrows.size()) {
					continue;
				}
				linkEntryRows = entryrows.get(parentIndex).getDynamicObjectCollection(linkentryparent.getName());
			}else {
				linkEntryRows = dataEntity.getDynamicObjectCollection(linkentryparent.getName());
			}
			
			boolean existConvertLink = false;
			List<OperateErrorInfo> operateErrorInfos = new ArrayList<OperateErrorInfo>(10);
			for(Integer rk : rowIndex) {
				// Indices past the end are skipped silently; the message is 1-based, so rk 0 is
				// reported as row 1.
				if(rk < linkEntryRows.size()) {
					if(haveSourceBillId(linkEntryRows.get(rk).getDynamicObjectCollection(linktype))) {
						OperateErrorInfo errorInfo = new OperateErrorInfo();
						errorInfo.setPkValue(dataEntity.getPkValue());
						errorInfo.setLevel(ErrorLevel.valueOf(levelId));
						errorInfo.setMessage(String.format(ResManager.loadKDString("第%s行：存在关联关系。","IsDraw_0", "bos-botp-business", new Object[0]),rk+1));
						operateErrorInfos.add(errorInfo);
						existConvertLink = true;
					}
				}
			}
			// Returns after the first link item with any linked row, so later items are not
			// checked; all errors go under the key "ExistPushLink".
			if (existConvertLink) {
				//单据内的校验
				ValidateResult validateResult = new ValidateResult();
				validateResult.setSuccess(false);
				validateResult.setAllErrorInfo(operateErrorInfos);
				bosExpContext.getValidateContext().getValidateResults().addValidateError("ExistPushLink", validateResult);
				return existConvertLink;
			}
		}
		return false;
	}

	@Override
	public String getName() {
		return "IsDraw";
	}

	private boolean isDrawBill(BOSExpressionContext bosExpContext, LinkSetElement linkSet) {
		DynamicObject billObj = (DynamicObject) bosExpContext.getRowDataModel().getActiveRow();
		// The active row may be an entry row, so it climbs to the root bill object.
		while (billObj.getParent() != null) {
			billObj = (DynamicObject) billObj.getParent();
		}
		// Only a bill loaded from the database, in split-page state and with a Long key, is looked
		// up in the tracker by id; any source bill gives true, otherwise the in-memory check below
		// still runs.
		if (billObj.getDataEntityState().getFromDatabase() && (billObj.getDataEntityState().isSplitPage())
				&& ((billObj.getPkValue() instanceof Long))) {
			Long billId = (Long) billObj.getPkValue();
			Map<String, HashSet<Long>> srcBillIds = BFTrackerServiceHelper.findSourceBills(
					bosExpContext.getRowDataModel().getMainEntityType().getName(), new Long[] { billId });
			if ((srcBillIds != null) && (!srcBillIds.isEmpty())) {
				return true;
			}
		}

		// Parse flattens the bill into extended entities keyed by entity, so FindByEntityKey
		// returns all rows of a link entry at any level.
		ExtendedDataEntitySet billObjSet = new ExtendedDataEntitySet();
		billObjSet.Parse(new DynamicObject[] { billObj }, (MainEntityType) billObj.getDataEntityType());
		boolean isDraw = false;
		for (LinkSetItemElement linkEntry : linkSet.getItems()) {
			ExtendedDataEntity[] rows = billObjSet.FindByEntityKey(linkEntry.getLinkEntityKey());
			if ((rows == null) || (rows.length <= 0)) {
				continue;
			}
			for (ExtendedDataEntity row : rows) {
				if (haveSourceBillId(row.getDataEntity())) {
					isDraw = true;
					// Ends only this item's row scan; the outer loop goes on, but isDraw stays
					// true.
					break;
				}
			}
		}
		return isDraw;
	}

	private boolean isDrawEntryRow(BOSExpressionContext bosExpContext, LinkSetElement linkSet) {
		// The active row must be an entry row, since its type is cast to EntryType.
		DynamicObject entryRow = (DynamicObject) bosExpContext.getRowDataModel().getActiveRow();
		EntryType entryType = (EntryType) entryRow.getDataEntityType();
		boolean isDraw = false;

		for (LinkSetItemElement linkEntry : linkSet.getItems()) {
			// When the link item's parent is another entity, it is treated as a sub-entry of this
			// entry and found as a property of this entry type.
			if (!StringUtils.equalsIgnoreCase(linkEntry.getParentEntityKey(), entryType.getName())) {
				IDataEntityProperty prop = entryType.getProperties()
						.get(linkEntry.getParentEntityKey());
				if (prop != null) {
					DynamicObjectCollection subEntryRows = entryRow
							.getDynamicObjectCollection(linkEntry.getParentEntityKey());
					if ((subEntryRows != null) && (!subEntryRows.isEmpty())) {
						for (DynamicObject subEntryRow : subEntryRows) {
							EntryType subEntryType = (EntryType) subEntryRow.getDataEntityType();
							IDataEntityProperty subLkProp = subEntryType.getProperties()
									.get(linkEntry.getLinkEntityKey());
							if (subLkProp == null) {
								continue;
							}
							DynamicObjectCollection linkRows = subEntryRow
									.getDynamicObjectCollection(linkEntry.getLinkEntityKey());
							if (!haveSourceBillId(linkRows)) {
								continue;
							}
							isDraw = true;
							break;
						}
					}
				}
			} else {
				// The link entry sits directly under this entry, so only the active row's own link
				// rows are checked.
				IDataEntityProperty lkProp = entryType.getProperties()
						.get(linkEntry.getLinkEntityKey());
				if (lkProp == null) {
					continue;
				}
				DynamicObjectCollection linkRows = entryRow.getDynamicObjectCollection(linkEntry.getLinkEntityKey());
				if (haveSourceBillId(linkRows)) {
					isDraw = true;
					break;
				}
			}
		}
		return isDraw;
	}

	private boolean haveSourceBillId(DynamicObjectCollection linkRows) {
		// A null or empty collection has no link rows, so it counts as not drawn.
		if ((linkRows == null) || (!linkRows.iterator().hasNext())) {
			return false;
		}
		for (DynamicObject linkRow : linkRows) {
			if (haveSourceBillId(linkRow)) {
				return true;
			}
		}
		return false;
	}

	private boolean haveSourceBillId(DynamicObject linkRow) {
		LinkEntryType linkType = (LinkEntryType) linkRow.getDataEntityType();
		// Reads the source bill id through the link type's source-bill-id property; null or 0
		// means no upstream link.
		Long sBillId = (Long) linkType.getSBillIdProp().getValueFast(linkRow);
		return (sBillId != null) && (sBillId.longValue() != 0L);
	}

}
