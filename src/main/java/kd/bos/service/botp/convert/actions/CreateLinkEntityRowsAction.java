/*
 * Builds target bill entry and sub-entry rows from grouped source rows, and records on each new
 * row the source rows it came from. doAction matches each source-bill group to the target header
 * that carries the same SourceRowsGroupKey and draws that header into the shared DrawDataModel. It
 * then calls createEntryEntity, which fills entry rows and calls createSubEntryEntity once per
 * entry row. Each new row gets an ExtendedDataEntity whose ConvertSource holds its source rows,
 * and these are added to the shared target set. All row writes happen between beginInit and
 * endInit; after that, plugins may replace the target set before it is stored and the conversion
 * history is logged.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.business.datamodel.DrawDataModel;

public class CreateLinkEntityRowsAction extends AbstractConvertAction
{
  public CreateLinkEntityRowsAction(ConvertContext context, ConvertResultManager resultManager)
  {
    super(context, resultManager);
  }



  /**
   * Shared by doAction and the entry helpers, and filled at the start of doAction, so the helpers
   * rely on doAction having run first.
   */
  private DrawDataModel modelProxy = null;
  private LinkEntityMap linkEntityMap = null;
  /**
   * Stays null when the link map has no target entry key; createEntryEntity then adds no rows,
   * which also means no sub-entry rows are made.
   */
  private EntryType targetEntryEntity = null;
  private SubEntryType targetSubEntryEntity = null;

  @Override
  protected void doAction()
  {
    super.doAction();
    modelProxy = getModelProxy();
    linkEntityMap = ruleContext.getRuleCompiler().getLinkEntityMap();

    // 取出重写前目标单列表
    ExtendedDataEntitySet targetExtSet = getTargetExtendedDataEntities();

    BillEntityType mainType = context.getTargetMainType();
    if (StringUtils.isNotBlank(linkEntityMap.getTargetEntryKey()))//单据体
    {
      this.targetEntryEntity =
          (EntryType) mainType.getAllEntities().get(linkEntityMap.getTargetEntryKey());
    }
    if (StringUtils.isNotBlank(linkEntityMap.getTargetSubEntryKey()))//子单据体
    {
      this.targetSubEntryEntity =
          (SubEntryType) mainType.getAllEntities().get(linkEntityMap.getTargetSubEntryKey());
    }

    // Only headers with a ConvertSource value are indexed by their group key; if two headers share
    // a key, the later one replaces the earlier in the map.
    ExtendedDataEntity[] headExtEntitys = targetExtSet.FindByEntityKey(mainType.getName());
    //SourceRowsGroupKey->targetHeadExtEntity
    Map<SourceRowsGroupKey, ExtendedDataEntity> headGroup = new HashMap();
    for (ExtendedDataEntity headExtEntity : headExtEntitys)
    {
      Object sourceRows = headExtEntity.getValue("ConvertSource");
      if (sourceRows != null)
      {
        SourceRowsGroupKey groupKey =
            (SourceRowsGroupKey) headExtEntity.getValue("SourceRowsGroupKey");
        headGroup.put(groupKey, headExtEntity);
      }
    }

    SourceRowsGroup group = getSourceRowsGroupRoot();

    modelProxy.beginInit();
    for (SourceRowsGroup srcBillGroup : group.getChildGroupList())
    {
      SourceRowsGroupKey srcBillGroupKey = srcBillGroup.getGroupKey();
      // A source-bill group with no matching target header is skipped, so its rows produce no
      // entries.
      ExtendedDataEntity headExtEntity = headGroup.get(srcBillGroupKey);
      if (headExtEntity != null)
      {
        // The header is drawn first so that the entry row counts and indexes read from the model
        // below belong to this header's bill.
        modelProxy.draw(headExtEntity.getDataEntity());//处理单据头和父节点

        //是否新建单据
        boolean isNewBill = false;
        // When isNewEntity is absent, the header is treated as an existing bill, and its entry
        // rows are appended rather than reused.
        Object extNewEntityValue = headExtEntity.getValue("isNewEntity");
        if (extNewEntityValue != null)
        {
          isNewBill = (Boolean) extNewEntityValue;
        }
        createEntryEntity(targetExtSet, headExtEntity.getDataEntityIndex(), srcBillGroup, isNewBill);
      }

    }
    modelProxy.endInit();
    AfterCreateTargetEventArgs eventArgs =
        new AfterCreateTargetEventArgs(targetExtSet, linkEntityMap.getSrcFldPropertys());
    ruleContext.getPlugInProxy().fireAfterCreateTarget(eventArgs);
    // The set is read back from the event because a plugin may replace it; the history below is
    // logged against the headers of the returned set.
    targetExtSet = eventArgs.getTargetExtDataEntitySet();
    setTargetExtendedDataEntities(targetExtSet);

    // 记录生成历史
    resultManager.getLogger().addConvertHistory(ruleContext,
            targetExtSet.FindByEntityKey(getContext().getTargetMainType().getName()));
  }

  /**
   * 查找目标单的单据类型字段
   */
  private void setDefValueCalculatorBillType(DynamicObject sourceRow)
  {
    BillEntityType tgtMainType = context.getTargetMainType();

    BillTypeProp billTypeField = null;
    for (IDataEntityProperty property : tgtMainType.getAllFields().values())
    {
      if (property instanceof BillTypeProp)
      {
        billTypeField = (BillTypeProp) property;
        break;
      }
    }

    String billTypeId = "";

  }

  //创建分录
  private void createEntryEntity(ExtendedDataEntitySet targetExtSet, int dataEntityIndex,
      SourceRowsGroup srcBillRowsGroup, boolean isNewBill)
  {
    if (this.targetEntryEntity == null)
    {
      return;
    }
    // The id reader depends on which source level the target entry's mapped fields come from;
    // groups in which every source row reads a null or zero id are then dropped.
    IGetValueMode srcEntryIdReader =
        getSrcEntryIdReader((List) linkEntityMap.getTargetFields().get(this.targetEntryEntity));
    List<SourceRowsGroup> srcEntryRowsGroups =
        getNotEmptyRows(srcBillRowsGroup.getChildGroupList(), srcEntryIdReader);
    if (srcEntryRowsGroups.isEmpty())
    {
      return;
    }

    String entryKey = this.targetEntryEntity.getName();
    int groupRowCount = srcEntryRowsGroups.size();
    int rowCount = modelProxy.getEntryRowCount(entryKey);
    //分录行号偏移量
    int startRowIndex = srcBillRowsGroup.getStartEntrySeq();
    int rowIndex = 0;
    // A new bill reuses its existing rows from index 0 and only tops up the shortfall, e.g. 3
    // groups and 1 existing row create 2 rows and fill rows 0 to 2. An existing bill appends one
    // row per group after its current rows, e.g. 2 existing rows and 3 groups fill rows 2 to 4.
    if (isNewBill)
    {
      if (groupRowCount > rowCount)
      {
        modelProxy.batchCreateNewEntryRow(entryKey, groupRowCount - rowCount);
      }
    }
    else
    {
      modelProxy.batchCreateNewEntryRow(entryKey, groupRowCount);
      rowIndex = rowCount;
    }
    //记录这些分录新建但加入没有保存的扩展实体,用于传递源单行
    List<ExtendedDataEntity> entryExtEntitys =
        new ArrayList<ExtendedDataEntity>(srcEntryRowsGroups.size());
    for (SourceRowsGroup srcEntryRowGroup : srcEntryRowsGroups)
    {
      // The current entry row is set before createSubEntryEntity runs, which reads sub-entry rows
      // through the model by key alone.
      modelProxy.setEntryCurrentRowIndex(entryKey, rowIndex);
      DynamicObject entryObj = modelProxy.getEntryEntity(entryKey, rowIndex);
      entryObj.getDataEntityState().setPushChanged(true);
      //seq
      this.targetEntryEntity.getSeqProperty().setValueFast(entryObj, rowIndex + startRowIndex);
      ExtendedDataEntity entryExtEntity =
          new ExtendedDataEntity(entryObj, dataEntityIndex, rowIndex);
      entryExtEntity.setValue("ConvertSource", srcEntryRowGroup.getSourceRows());
      entryExtEntity.setValue("isNewEntity", Boolean.TRUE);
      entryExtEntitys.add(entryExtEntity);

      //创建子分录行
      createSubEntryEntity(targetExtSet, dataEntityIndex, rowIndex, srcEntryRowGroup);
      rowIndex++;
    }
    // The extended entities are registered once, after all of this bill's rows are filled.
    targetExtSet.AddExtendedDataEntities(entryKey, entryExtEntitys);
  }

  //创建子分录
  private void createSubEntryEntity(ExtendedDataEntitySet targetExtSet, int dataEntityIndex,
      int rowIndex, SourceRowsGroup srcEntryRowsGroup)
  {
    if (this.targetSubEntryEntity == null)
    {
      return;
    }
    String subEntryKey = this.targetSubEntryEntity.getName();

    IGetValueMode srcSubEntryIdReader =
        getSrcEntryIdReader((List) linkEntityMap.getTargetFields().get(this.targetSubEntryEntity));
    List<SourceRowsGroup> srcSubEntryRowsGroups =
        getNotEmptyRows(srcEntryRowsGroup.getChildGroupList(), srcSubEntryIdReader);
    if (srcSubEntryRowsGroups.isEmpty())
    {
      return;
    }
    // Sub-entry rows are always reused from index 0 and only topped up, e.g. 2 groups and 0 rows
    // create 2 rows; unlike entry rows, they are never appended after existing ones.
    int groupRowCount = srcSubEntryRowsGroups.size();
    int rowCount = modelProxy.getEntryRowCount(subEntryKey);
    if (groupRowCount > rowCount)
    {
      modelProxy.batchCreateNewEntryRow(subEntryKey, groupRowCount - rowCount);
    }
    int subRowIndex = 0;
    List<ExtendedDataEntity> subEntryExtEntitys =
        new ArrayList<ExtendedDataEntity>(groupRowCount);
    for (SourceRowsGroup srcSubEntryRowsGroup : srcSubEntryRowsGroups)
    {
      modelProxy.setEntryCurrentRowIndex(subEntryKey, subRowIndex);
      DynamicObject subEntryObj = modelProxy.getEntryCurrentRow(subEntryKey);
      subEntryObj.getDataEntityState().setPushChanged(true);

      // The extended entity carries the bill index, the parent entry row index and the sub-entry
      // row index, which together locate the row within the target set.
      ExtendedDataEntity subEntryExtEntity =
          new ExtendedDataEntity(subEntryObj, dataEntityIndex, rowIndex, subRowIndex, "");
      subEntryExtEntity.setValue("ConvertSource", srcSubEntryRowsGroup.getSourceRows());
      subEntryExtEntity.setValue("isNewEntity", Boolean.TRUE);
      subEntryExtEntitys.add(subEntryExtEntity);
      subRowIndex++;
    }
    targetExtSet.AddExtendedDataEntities(subEntryKey, subEntryExtEntitys);
  }

  /*
   * 取得所有非空分录的分组：
   * 分组中至少有一行源单ID不为空且不为0时保留该分组
   */
  private List<SourceRowsGroup> getNotEmptyRows(List<SourceRowsGroup> rowsGroups,
      IGetValueMode srcEntryIdReader)
  {
    List<SourceRowsGroup> notEmptyRowsGroups = new ArrayList();
    for (SourceRowsGroup rowsGroup : rowsGroups)
    {
      // One source row with a non-zero id is enough to keep the group, and group order is kept;
      // the cast expects the reader to return a Long or null.
      for (DynamicObject sourceRow : rowsGroup.getSourceRows())
      {
        Long entryId = (Long) srcEntryIdReader.getValue(linkEntityMap.getSrcFldPropertys(),
            sourceRow);
        if (entryId != null && Long.compare(entryId, 0) != 0)
        {
          notEmptyRowsGroups.add(rowsGroup);
          break;
        }
      }
    }
    return notEmptyRowsGroups;
  }

  /**
   * Chooses the id reader by the deepest source level among the mapped fields. Any field from a
   * source sub-entry selects the sub-entry reader, failing that any field from a source entry
   * selects the entry reader, and otherwise (or when the list is null) the bill id reader is used.
   * For example, fields mapped from the header and an entry give the entry reader.
   */
  private IGetValueMode getSrcEntryIdReader(List<IMappingField> mappingFields)
  {
    boolean isLinkSubEntry = false;
    boolean isLinkEntry = false;
    if (mappingFields != null)
    {
      for (IMappingField mappingField : mappingFields)
      {
        if (StringUtils.isNotBlank(mappingField.getSourceSubEntryKey()))
        {
          isLinkSubEntry = true;
          break;
        }
        else if (StringUtils.isNotBlank(mappingField.getSourceEntryKey()))
        {
          isLinkEntry = true;
        }
      }
    }
    if (isLinkSubEntry)
    {
      return linkEntityMap.getSrcSubEntryIdReader();
    }
    else if (isLinkEntry)
    {
      return linkEntityMap.getSrcEntryIdReader();
    }
    return linkEntityMap.getSrcBillIdReader();
  }

}
