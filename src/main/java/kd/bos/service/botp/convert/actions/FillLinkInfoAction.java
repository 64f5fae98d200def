/*
 * Builds link entry rows on each converted target row so that the row records which source rows it
 * came from. After the base action runs, plugins may cancel, and the step is skipped when the rule
 * only copies data or has no link entry property. initVars caches the mapping objects into fields,
 * so it must run before createLinkEntity reads them. Each target row gets one link row per
 * distinct source row id. Control field values are summed per key and written back to the target
 * row, and one batch manager is passed to every mapping call and run once after all rows are
 * filled.
 */
package kd.bos.service.botp.convert.actions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.LinkRecordType;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.batchrequest.BatchRequestManager;
import kd.bos.service.botp.convert.batchrequest.BatchUnitConvert;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.mapping.MappingCtrlField;
import kd.bos.service.botp.convert.mapping.MappingSBillId;
import kd.bos.service.botp.convert.mapping.MappingSId;
import kd.bos.service.botp.convert.mapping.MappingSTableId;
import kd.bos.service.botp.convert.report.PushReport;

public class FillLinkInfoAction extends AbstractConvertAction {
    private LinkEntityMap linkEntityMap;
    private LinkEntryProp linkEntryProp;
    private LinkEntryType linkEntryType;
    private MappingSTableId mappingSTableId;
    private MappingSBillId mappingSBillId;
    private MappingSId mappingSId;
    private Map<String, DynamicProperty> fldProperties;
    /**
     * Control field key mapped to its property on the target main type; keys with no matching
     * property are never stored, so their sums are dropped later.
     */
    private Map<String, DynamicProperty> ctrlFieldProps = new HashMap<>();
    private ExtendedDataEntitySet targetDataEntitySet;
    private IGetValueMode sIdGetHandler;
    private BatchRequestManager batchRequestManager;
    private static final Log log = LogFactory.getLog(FillLinkInfoAction.class);
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public FillLinkInfoAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {

        // The base action runs first, before any plugin event or link work.
        super.doAction();

        ExtendedDataEntitySet targetDataEntitys = this.getTargetExtendedDataEntities();
        BeforeCreateLinkEventArgs beforeEventArgs = new BeforeCreateLinkEventArgs(targetDataEntitys, this.ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys());
        this.ruleContext.getPlugInProxy().fireBeforeCreateLink(beforeEventArgs);
        // A cancelled before-event returns before any link rows are cleared or built, and the
        // after-event is not fired either.
        if (beforeEventArgs.isCancel()) {
            return;
        }

        // With OnlyCopy the rule keeps no link records, so existing link entries are left as they
        // are.
        if (this.ruleContext.getRule().getLinkEntityPolicy().getLinkRecordType() == LinkRecordType.OnlyCopy)
            return;
        // initVars casts this property's item type, so it must be non-null before initVars runs.
        if (this.ruleContext.getRuleCompiler().getLinkEntityMap().getLinkEntryProp() == null)
            return;
        this.initVars();        // 从上下文中获取参数
        
        // start 批量转换模式
        BatchUnitConvert batchRequests = new BatchUnitConvert(this.getContext().getTargetMainType());
        // A new manager and batch unit are created on every run; the unit is bound to the target
        // main type.
        batchRequestManager = new BatchRequestManager();
		batchRequestManager.setBatchUnitConvert(batchRequests);

        // Every mapping call during row filling receives the batch manager, and the unit's batchDo
        // runs only after all target rows have been processed.
        this.createLinkEntity();

        // end 批量转换模式
        batchRequests.batchDo();

        // 触发联查关联表创建事件
        AfterCreateLinkEventArgs afterEventArgs = new AfterCreateLinkEventArgs(this.getTargetExtendedDataEntities(), this.ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys());
        // The target entities are fetched again here, so the after-event sees the filled link
        // rows.
        this.ruleContext.getPlugInProxy().fireAfterCreateLink(afterEventArgs);

    }

    private void initVars() {
        //取目标主表类型
        BillEntityType tgtMainType = this.context.getTargetMainType();
        //取规则编译期对象
        ConvertRuleCompiler ruleCompiler = this.ruleContext.getRuleCompiler();
        //取联查单据映射对象
        this.linkEntityMap = ruleCompiler.getLinkEntityMap();
        //取联查单据分录项
        this.linkEntryProp = this.linkEntityMap.getLinkEntryProp();
        //取联查单据分录类型
        this.linkEntryType = (LinkEntryType)this.linkEntryProp.getItemType();

        //取源单字段类型字典
        this.fldProperties = this.linkEntityMap.getSrcFldPropertys();
        //取目标单单据数据包集合
        this.targetDataEntitySet = this.getTargetExtendedDataEntities();
        //映射源表id
        this.mappingSTableId = this.linkEntityMap.getMappingSTableId();
        //映射源单id
        this.mappingSBillId = this.linkEntityMap.getMappingSBillId();
        //映射源单行id
        this.mappingSId = this.linkEntityMap.getMappingSId();
        // Row-id value handler taken from the union mode; createLinkEntityRow uses it to find
        // duplicate source row ids.
        this.sIdGetHandler = this.mappingSId.getUnionMode().getValueMode();
        for (MappingCtrlField mappingCtrlField : this.linkEntityMap.getMappingCtrlFields()) {
            // Control fields are looked up on the target main type by their key.
            DynamicProperty property = (DynamicProperty)tgtMainType.findProperty(mappingCtrlField.getCtrlFieldKey());
            if (property != null)
                this.ctrlFieldProps.put(mappingCtrlField.getCtrlFieldKey(), property);
        }
    }

    private void createLinkEntity() {
        // Only rows of the entity named as the link target are filled; a null or empty result ends
        // the step.
        ExtendedDataEntity[] targetEntityRows = this.targetDataEntitySet.FindByEntityKey(this.linkEntityMap.getTargetLinkEntityKey());
        if (targetEntityRows == null || targetEntityRows.length == 0)
            return;
        for (ExtendedDataEntity targetEntityRow : targetEntityRows)
            createLinkEntityRow(targetEntityRow);
    }

    private void createLinkEntityRow(ExtendedDataEntity targetEntityRow) {
        // "ConvertSource" holds the source rows that produced this target row; when it is absent
        // the row's existing link rows are kept untouched.
        List<DynamicObject> sourceRows = (List<DynamicObject>)targetEntityRow.getValue("ConvertSource");
        if (sourceRows == null)
            return;
        DynamicObjectCollection linkRows = targetEntityRow.getDataEntity().getDynamicObjectCollection(this.linkEntryProp);
        // Old link rows are cleared so a rerun rebuilds them rather than appending.
        linkRows.clear();

        Map<String, BigDecimal> dctCtrlFldSumValues = new HashMap<>();
        // Seen source row ids; for example, two source rows both with id 100 give one link row,
        // and the second row's control values are not added to the sums.
        Set<Object> sIds = new HashSet<>(sourceRows.size());
        for (DynamicObject sourceRow : sourceRows) {
            //源单行id
            Object sId = this.sIdGetHandler.getValue(this.fldProperties, sourceRow);
            if (sIds.contains(sId))
                continue;
            sIds.add(sId);
            DynamicObject linkRow = new DynamicObject(this.linkEntryType);
            linkRows.add(linkRow);
            //在目标单上创建一行联查对象
            linkRow.set("seq", Integer.valueOf(linkRows.size()));

            //填充联查记录行
            fillLinkEntryRowObject(sourceRow, linkRow, dctCtrlFldSumValues);
            //记录下推报告
            PushReport.createLinkReportAutoSave(this.context, this.resultManager, this.ruleContext, sourceRow, linkRow, targetEntityRow);
        }

        // Each summed control value overwrites the matching field on the target row's data entity.
        for (Map.Entry<String, BigDecimal> item : dctCtrlFldSumValues.entrySet()) {
            DynamicProperty ctrlFldProp = this.ctrlFieldProps.get(item.getKey());
            // 目标主表上找不到的控制字段不回写
            if (ctrlFldProp == null)
                continue;
            BigDecimal value = item.getValue();
            ctrlFldProp.setValue(targetEntityRow.getDataEntity(), value);
        }
    }

    private void fillLinkEntryRowObject(DynamicObject sourceRow, DynamicObject linkRow, Map<String, BigDecimal> dctCtrlFldSumValues) {
        // The mapping API takes a list, so the single source row is wrapped in a one-element list.
        List<DynamicObject> sourceRows = new ArrayList<>();
        sourceRows.add(sourceRow);
        // Source table id, bill id and row id are mapped into the link row in that order, then
        // each control field.
        this.mappingSTableId.calcAndMappingValue(this.fldProperties, sourceRows, linkRow, batchRequestManager);
        this.mappingSBillId.calcAndMappingValue(this.fldProperties, sourceRows, linkRow, batchRequestManager);
        this.mappingSId.calcAndMappingValue(this.fldProperties, sourceRows, linkRow, batchRequestManager);
        for (MappingCtrlField mappingCtrlField : this.linkEntityMap.getMappingCtrlFields()) {
            mappingCtrlField.calcAndMappingValue(this.fldProperties, sourceRows, linkRow, batchRequestManager);
            // The mapped control value is read back from the link row through the old control
            // property; null counts as zero, and other values are parsed from their string form.
            Object calcValue = mappingCtrlField.getOldCtrlProp().getValue(linkRow);
            BigDecimal mapValue = (calcValue == null) ? BigDecimal.ZERO : new BigDecimal(calcValue.toString());

            String ctrlFieldKey = mappingCtrlField.getCtrlFieldKey();
            BigDecimal decimal = dctCtrlFldSumValues.get(ctrlFieldKey);
            // Running total per control key: for example, source rows with 10 and 5 give 15 for
            // that key.
            if (decimal != null)
                mapValue = mapValue.add(decimal);
            dctCtrlFldSumValues.put(ctrlFieldKey, mapValue);
        }
    }
}
