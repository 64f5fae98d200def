/*
 * Holds the compiled mapping-rule result for the link entity, the bill, entry or sub-entry whose
 * rows are traced back to source rows. addMappingField sorts incoming fields: link fields fill the
 * three relation slots or the control-field list and only have their source variables registered,
 * while every other field goes to the parent, with main-org and bill-type targets also remembered
 * here. compileSelectString first runs the parent compile and then builds srcRowIdSelectString, a
 * comma-joined list of the bill key, bill number, entry and sub-entry keys and sequences, and the
 * fields used by the data filter and row grouping. compileQFilter and comileQFilter then turn
 * either the user's selected rows or a group of source row ids into "in" filters on the matching
 * key column.
 */
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.group.SourceRowId;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.botp.convert.group.SourceRowsGroupKeyBuilder;
import kd.bos.service.botp.convert.mapping.IMappingField;
import kd.bos.service.botp.convert.mapping.IMappingLinkField;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.mapping.MappingSBillId;
import kd.bos.service.botp.convert.mapping.MappingSId;
import kd.bos.service.botp.convert.mapping.MappingSTableId;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

/**
 * 映射规则关联实体编译结果
 */
public class LinkEntityMap extends AbstractEntityMap
{
  // 源关联实体标识
  private String sourceLinkEntityKey;

  // 目标关联实体标识
  private String targetLinkEntityKey;

  private IGetValueMode srcMainOrgReader;

  private IGetValueMode srcBillTypeReader;

  /**
   * Set by addMappingField when a non-link field targets a MainOrgProp; stays null if there is
   * none, and a later such field replaces an earlier one.
   */
  private IMappingField mappingMainOrg;

  /**
   * Set the same way for a field whose target is a BillTypeProp.
   */
  private IMappingField mappingBillType;
  
  private LinkEntryProp linkEntryProp;
  
  //关联关系
  private MappingSTableId mappingSTableId;
  private MappingSBillId mappingSBillId;
  private MappingSId mappingSId;
  
  // 源单行标识的选择字符串
  private String srcRowIdSelectString;

  public String getSourceLinkEntityKey()
  {
    return this.sourceLinkEntityKey;
  }

  public void setSourceLinkEntityKey(String sourceLinkEntityKey)
  {
    this.sourceLinkEntityKey = sourceLinkEntityKey;
  }

  public String getTargetLinkEntityKey()
  {
    return this.targetLinkEntityKey;
  }

  public void setTargetLinkEntityKey(String targetLinkEntityKey)
  {
    this.targetLinkEntityKey = targetLinkEntityKey;
  }

  public IGetValueMode getSrcMainOrgReader()
  {
    return this.srcMainOrgReader;
  }

  public void setSrcMainOrgReader(IGetValueMode srcMainOrgReader)
  {
    this.srcMainOrgReader = srcMainOrgReader;
  }

  public IGetValueMode getSrcBillTypeReader()
  {
    return this.srcBillTypeReader;
  }

  public void setSrcBillTypeReader(IGetValueMode srcBillTypeReader)
  {
    this.srcBillTypeReader = srcBillTypeReader;
  }

  /**
   * Null until compileSelectString has run.
   */
  public String getSrcRowIdSelectString()
  {
    return this.srcRowIdSelectString;
  }

  public IMappingField getMappingMainOrg()
  {
    return mappingMainOrg;
  }

  public IMappingField getMappingBillType()
  {
    return mappingBillType;
  }

  public LinkEntryProp getLinkEntryProp() {
	return linkEntryProp;
  }

  public void setLinkEntryProp(LinkEntryProp linkEntryProp) {
	this.linkEntryProp = linkEntryProp;
  }

  public MappingSTableId getMappingSTableId() {
	return mappingSTableId;
  }

  public void setMappingSTableId(MappingSTableId mappingSTableId) {
	this.mappingSTableId = mappingSTableId;
  }

  public MappingSBillId getMappingSBillId() {
	return mappingSBillId;
  }

  public void setMappingSBillId(MappingSBillId mappingSBillId) {
	this.mappingSBillId = mappingSBillId;
  }

  public MappingSId getMappingSId() {
	return mappingSId;
  }

  public void setMappingSId(MappingSId mappingSId) {
	this.mappingSId = mappingSId;
  }
  // 其他关联映射字段
  List<MappingCtrlField> mappingCtrlFields = new ArrayList<MappingCtrlField>();
  
  /**
   * Returns the live list, so changes made by a caller change this map.
   */
  public List<MappingCtrlField> getMappingCtrlFields() {
	return mappingCtrlFields;
  }

@Override
  public void addMappingField(IMappingField mappingField)
  {
    // Link fields are never passed to super.addMappingField; only their source variables are
    // registered here, so their values still get selected.
    if (mappingField instanceof IMappingLinkField) {// 关联映射字段
      if (mappingField instanceof MappingSTableId) {
          mappingSTableId = (MappingSTableId) mappingField;
      } else if (mappingField instanceof MappingSBillId) {
          mappingSBillId = (MappingSBillId) mappingField;
      } else if (mappingField instanceof MappingSId) {
    	  mappingSId = (MappingSId) mappingField;
      } else {
    	  // Any link field other than the three relation types must be a MappingCtrlField, or this
    	  // cast throws ClassCastException.
    	  mappingCtrlFields.add((MappingCtrlField)mappingField);
      }

      for(SourceFieldVariable srcFieldVar:mappingField.getSrcFieldVars())
      {
          addSourceField(srcFieldVar);
      }
    }
    else
    {
      // Main-org and bill-type fields are remembered here and still handed to the parent like any
      // other field.
      if (mappingField.getTargetFieldProp() instanceof MainOrgProp) {
        mappingMainOrg = mappingField;
      } else if (mappingField.getTargetFieldProp() instanceof BillTypeProp) {
        mappingBillType = mappingField;
      }
      super.addMappingField(mappingField);
    }
  }
  
  @Override
  public void compileSelectString(SingleRuleContext ruleContext) {
    super.compileSelectString(ruleContext);
    // Runs only after the parent has compiled its own select string.
    compileRowIdSelectString(ruleContext);
  }

  private void compileRowIdSelectString(SingleRuleContext ruleContext) {
    BillEntityType srcMainType = ruleContext.getContext().getSourceMainType();
    List<String> selectFldStrings = new ArrayList<>(20);
    // Holds the names or aliases already selected, so that no source column is added twice.
    Set<String> selectFldAlias = new HashSet<>(20);
    // 选择源单主键字段
    String pkPropName = srcMainType.getPrimaryKey().getName();
    // The primary key is selected under its bare name, with no alias.
    selectFldStrings.add(pkPropName);
    selectFldAlias.add(pkPropName);
    // 选择源单编号字段
    if(StringUtils.isNotBlank(srcMainType.getBillNo()) && !selectFldAlias.contains(srcMainType.getBillNo())){
    	selectFldStrings.add(srcMainType.getBillNo());
        selectFldAlias.add(srcMainType.getBillNo());
    }
    // 选择分录字段
    if(StringUtils.isNotBlank(sourceEntryKey)) {
      // Entry columns are written as "fullName alias", with the alias looked up in srcFldAlias; if
      // the name is p and its alias is a, the text added is "p a".
      String entryPKPropName = getSourceEntryPKFullName();
      String alias = srcFldAlias.get(entryPKPropName);
      selectFldStrings.add(entryPKPropName + " " + alias);
      selectFldAlias.add(alias);
      //是否有序号字段，若有则加上
      String entrySeqPropName = getSourceEntrySeqFullName();
      // The sequence column is selected only when the source type actually has that property.
      if(srcMainType.findProperty(entrySeqPropName)!=null) {
        String seqAlias = srcFldAlias.get(entrySeqPropName);
        selectFldStrings.add(entrySeqPropName + " " + seqAlias);
        selectFldAlias.add(seqAlias);
      }
    }
    // 选择子分录字段
    if(StringUtils.isNotBlank(sourceSubEntryKey)) {
      String subEntryPKPropName = getSourceSubEntryPKFullName();
      String alias = srcFldAlias.get(subEntryPKPropName);
      selectFldStrings.add(subEntryPKPropName + " " + alias);
      selectFldAlias.add(alias);
      //子分录是否有序号字段，若有则加上
      String subEntrySeqPropName = sourceSubEntryKey + ".seq";
      if(srcMainType.findProperty(subEntrySeqPropName)!=null) {
        subEntrySeqPropName = getSourceSubEntrySeqFullName();
        String seqAlias = srcFldAlias.get(subEntrySeqPropName);
        selectFldStrings.add(subEntrySeqPropName + " " + seqAlias);
        selectFldAlias.add(seqAlias);
      }
    }
    // 选择数据过滤所使用的字段
    CRConditionCompiler dataFilterCompiler = ruleContext.getRuleCompiler().getDataFilterCompiler();
    // Only source-field variables become columns; any other variable kind is skipped, and so is an
    // alias that is already selected.
    for (IVariableMode var : dataFilterCompiler.getVars()) {
      if (!(var instanceof SourceFieldVariable)) {
        continue;
      }
      SourceFieldVariable srcField = (SourceFieldVariable) var;
      String fldAlias = srcFldAlias.get(srcField.getVar());
      if (selectFldAlias.contains(fldAlias)) {
        continue;
      }
      String selectFldString = srcField.getFullPropName() + ' ' + fldAlias;
      selectFldStrings.add(selectFldString);
      selectFldAlias.add(fldAlias);
    }
    // 选择行分组字段
    for(SourceRowsGroupKeyBuilder builder:getSourceRowsGroupKeyBuilders()) {
      for (IVariableMode var : builder.getVars()) {
        if (!(var instanceof SourceFieldVariable)) {
          continue;
        }
        SourceFieldVariable srcField = (SourceFieldVariable) var;
        String fldAlias = srcFldAlias.get(srcField.getVar());
        if (selectFldAlias.contains(fldAlias)) {
          continue;
        }
        String selectFldString = srcField.getFullPropName() + ' ' + fldAlias;
        selectFldStrings.add(selectFldString);
        selectFldAlias.add(fldAlias);
      }
    }
    // Gives text such as "id,billno,p a", one item per selected column.
    srcRowIdSelectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
  }

  /**
   * 根据选中的源数据行编译源数据过滤条件
   */
  public void compileQFilter(SingleRuleContext ruleContext, List<ListSelectedRow> selectedRows) {
    // Only a value whose text parses as "true" (any case) turns on whole-bill pushing; a missing
    // or other value leaves it false.
    Object paramValue = ruleContext.getContext().getInputArgs().getCustomParams().get("botp_pushByBill");
    boolean pushByBill = false;
    if (paramValue != null) {
      pushByBill = Boolean.parseBoolean(paramValue.toString());
    }
    String pkPropName = "id";
    Set<Object> pkValues = null;
    // The key level is chosen from the first row alone and sub-entry wins over entry; an empty
    // list throws IndexOutOfBoundsException here.
    ListSelectedRow firstSelectedRow = selectedRows.get(0);
    if (!pushByBill && isGetRowBySubEntryId(firstSelectedRow)) {
      pkPropName = getSourceSubEntryPKFullName();
      pkValues = getSourceSubEntryPKValues(selectedRows);
    }
    else if (!pushByBill && isGetRowByEntryId(firstSelectedRow)) {
      pkPropName = getSourceEntryPKFullName();
      pkValues = getSourceEntryPKValues(selectedRows);
    }
    else {
      pkValues = getSourcePKValues(selectedRows);
    }
    // When filtering on entry or sub-entry keys, the bill ids are also restricted; rows from bill
    // 1 with entries 10 and 11 give id in {1} plus entry key in {10, 11}.
    if(!"id".equals(pkPropName)) {//当选择的不是源单主键字段时候，增加源单id过滤条件
      Set<Object> idSet = new HashSet<>(16);
      for(ListSelectedRow row:selectedRows){
        idSet.add(row.getPrimaryKeyValue());
      }
      qFilters.add(new QFilter("id", "in", idSet));
    }
    // Both filters are appended to the inherited qFilters list, so each call adds one or two
    // filters.
    qFilters.add(new QFilter(pkPropName, "in", pkValues));
  }

  public QFilter comileQFilter(SingleRuleContext ruleContext,SourceRowsGroup groupRoot) {
    String pkPropName = "id";
    Set<Object> pkValues = new HashSet<Object>();
    // Picks the key level from the type of the link entity; a type that is neither a sub-entry nor
    // an entry keeps filtering on bill id.
    EntityType srcLinkEntity = ruleContext.getContext().getSourceMainType().getAllEntities().get(getSourceLinkEntityKey());
    if(srcLinkEntity instanceof SubEntryType) {
      pkPropName = getSourceSubEntryPKFullName();
      for(SourceRowId sourceRowId : groupRoot.getSourceRowIds()){
        // Zero sub-entry ids are skipped, and a null id fails when it is unboxed for the compare.
        if(Long.compare((Long) sourceRowId.getSubEntryId(), 0) == 0) {
          continue;
        }
        pkValues.add(sourceRowId.getSubEntryId());
      }
    } else if(srcLinkEntity instanceof EntryType) {
      pkPropName = getSourceEntryPKFullName();
      for(SourceRowId sourceRowId : groupRoot.getSourceRowIds()){
        if(Long.compare((Long) sourceRowId.getEntryId(), 0) == 0) {
          continue;
        }
        pkValues.add(sourceRowId.getEntryId());
      }
    }
    // If every row id was zero, or the link entity is the header, the filter falls back to bill
    // ids.
    if(pkValues.isEmpty()) {
      pkPropName = "id";
      for(SourceRowId sourceRowId : groupRoot.getSourceRowIds()){
        pkValues.add(sourceRowId.getBillId());
      }
    }
    
    QFilter ret = new QFilter(pkPropName, "in", pkValues);
    if(!"id".equals(pkPropName)) {//当选择的不是源单主键字段时候，增加源单id过滤条件
      Set<Object> idSet = new HashSet<>(16);
      for(SourceRowId sourceRowId : groupRoot.getSourceRowIds()){
        idSet.add(sourceRowId.getBillId());
      }
      // The bill-id filter is ANDed in front of the row-key filter, so both must match.
      ret = new QFilter("id", "in", idSet).and(ret);
    }
    return ret;
  }

  /**
   * True only when an entry key is configured, the first row carries an entry key value, and that
   * row's entry entity key equals sourceEntryKey.
   */
  public boolean isGetRowByEntryId(ListSelectedRow firstSelectedRow) {
    if (StringUtils.isBlank(this.sourceEntryKey)) {
      return false;
    }
    if (firstSelectedRow.getEntryPrimaryKeyValue() == null) {
      return false;
    }
    return this.sourceEntryKey.equals(firstSelectedRow.getEntryEntityKey());
  }

  /**
   * Same test at sub-entry level, using the sub-entry key and value.
   */
  public boolean isGetRowBySubEntryId(ListSelectedRow firstSelectedRow) {
    if (StringUtils.isBlank(this.sourceSubEntryKey)) {
      return false;
    }
    if (firstSelectedRow.getSubEntryPrimaryKeyValue() == null) {
      return false;
    }
    return this.sourceSubEntryKey.equals(firstSelectedRow.getSubEntryEntityKey());
  }

  private Set<Object> getSourcePKValues(List<ListSelectedRow> selectedRows) {
    // The set removes duplicates, so two selected rows of the same bill yield one id.
    Set<Object> pkValues = new HashSet<Object>(selectedRows.size());
    for (ListSelectedRow onlyBillrefs : selectedRows) {
      Object pkValue = onlyBillrefs.getPrimaryKeyValue();
      pkValues.add(pkValue);
    }
    return pkValues;
  }

  private Set<Object> getSourceEntryPKValues(List<ListSelectedRow> selectedRows) {
    // Collects the entry key of each row, so null values from rows without an entry key also go
    // into the set.
    Set<Object> pkValues = new HashSet<Object>(selectedRows.size());
    for (ListSelectedRow onlyBillrefs : selectedRows) {
      Object pkValue = onlyBillrefs.getEntryPrimaryKeyValue();
      pkValues.add(pkValue);
    }
    return pkValues;
  }

  private Set<Object> getSourceSubEntryPKValues(List<ListSelectedRow> selectedRows) {
    Set<Object> pkValues = new HashSet<Object>(selectedRows.size());
    for (ListSelectedRow onlyBillrefs : selectedRows) {
      Object pkValue = onlyBillrefs.getSubEntryPrimaryKeyValue();
      pkValues.add(pkValue);
    }
    return pkValues;
  }
  
}
