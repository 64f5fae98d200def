/*
 * Builds the model lists that the BOTP extension-control designer iterates over. These cover
 * conversion-rule tab models for viewing, must-input, locking and carrying, write-back models for
 * locking and viewing, and single-model lists for field-mapping and build-rule locks. Every call
 * creates fresh instances, so no model state is shared between calls. The conversion-rule lists
 * keep one fixed tab order, from base info through link entry and the mappings to advanced
 * options, and the must-input list follows the same order with its Must counterparts.
 */
package kd.bos.designer.botp.extcontrol.model.factory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.designer.botp.extcontrol.model.AbstractFieldExtControlModel;
import kd.bos.designer.botp.extcontrol.model.BuildRuleLockExtControlModel;
import kd.bos.designer.botp.extcontrol.model.CarryExtControlModel;
import kd.bos.designer.botp.extcontrol.model.FieldMappingLockExtControlModel;
import kd.bos.designer.botp.extcontrol.model.LockExtControlModel;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.designer.botp.extcontrol.model.WBViewExtControlModel;
import kd.bos.designer.botp.extcontrol.model.convert.AdvancedOptionModel;
import kd.bos.designer.botp.extcontrol.model.convert.AttachmentMappingModel;
import kd.bos.designer.botp.extcontrol.model.convert.BaseInfoModel;
import kd.bos.designer.botp.extcontrol.model.convert.BillGroupModel;
import kd.bos.designer.botp.extcontrol.model.convert.BillTypeMappingModel;
import kd.bos.designer.botp.extcontrol.model.convert.BusinessRuleModel;
import kd.bos.designer.botp.extcontrol.model.convert.DataRangeModel;
import kd.bos.designer.botp.extcontrol.model.convert.ExtendPluginModel;
import kd.bos.designer.botp.extcontrol.model.convert.FieldMappingModel;
import kd.bos.designer.botp.extcontrol.model.convert.LinkEntryModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustAdvancedOptionModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustAttachmentMappingModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustBaseInfoModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustBillGroupModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustBillTypeMappingModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustBusinessRuleModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustDataRangeModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustExtendPluginModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustFieldMappingModel;
import kd.bos.designer.botp.extcontrol.model.mustinput.MustLinkEntryModel;
import kd.bos.designer.botp.extcontrol.model.writeback.BaseInfoWBModel;
import kd.bos.designer.botp.extcontrol.model.writeback.BusinessRuleWBModel;
import kd.bos.designer.botp.extcontrol.model.writeback.CloseSourceWBModel;
import kd.bos.designer.botp.extcontrol.model.writeback.ExcessCheckWBModel;
import kd.bos.designer.botp.extcontrol.model.writeback.RewriteFormulaWBModel;

/**
 * Holds only static factory methods; nothing is cached between calls.
 */
public class ExtControlModelFactory {

    public static List<ViewExtControlModel> getViewModelListener() {
        // An AbstractFieldExtControlModel array collects into a list of ViewExtControlModel. This
        // compiles because that abstract class is a subtype of the view interface, and the same
        // array type serves the lock and carry lists below.
        return Stream.of(new AbstractFieldExtControlModel[]{new BaseInfoModel(), new LinkEntryModel(), new BillTypeMappingModel(), new FieldMappingModel(),
                        new AttachmentMappingModel(), new BillGroupModel(), new DataRangeModel(), new BusinessRuleModel(),
                        new ExtendPluginModel(), new AdvancedOptionModel()})
                .collect(Collectors.toList());
    }

    public static List<ViewExtControlModel> getViewMustInputModelListener() {
        // The array is typed as ViewExtControlModel because Must models such as MustBaseInfoModel
        // implement that interface directly rather than extending AbstractFieldExtControlModel.
        return Stream.of(new ViewExtControlModel[]{new MustBaseInfoModel(), new MustLinkEntryModel(), new MustBillTypeMappingModel(), new MustFieldMappingModel(),
                        new MustAttachmentMappingModel(), new MustBillGroupModel(), new MustDataRangeModel(), new MustBusinessRuleModel(),
                        new MustExtendPluginModel(), new MustAdvancedOptionModel()})
                .collect(Collectors.toList());
    }

    public static List<LockExtControlModel> getLockModelListener() {
        return Stream.of(new AbstractFieldExtControlModel[]{new BaseInfoModel(), new LinkEntryModel(), new BillTypeMappingModel(), new FieldMappingModel(),
                        new AttachmentMappingModel(), new BillGroupModel(), new DataRangeModel(), new BusinessRuleModel(),
                        new ExtendPluginModel(), new AdvancedOptionModel()})
                .collect(Collectors.toList());
    }

    public static List<LockExtControlModel> getWBLockModelListener() {
        // Write-back lock models come from the writeback package, but like the conversion lock
        // list they are collected through the abstract field model type.
        return Stream.of(new AbstractFieldExtControlModel[]{new BaseInfoWBModel(), new RewriteFormulaWBModel(), new BusinessRuleWBModel(),
                        new CloseSourceWBModel(), new ExcessCheckWBModel()})
                .collect(Collectors.toList());
    }

    public static List<WBViewExtControlModel> getWBViewModelListener() {
        // The same five write-back models are created again, typed for the write-back view
        // interface, in the same order as the lock list.
        return Stream.of(new WBViewExtControlModel[]{new BaseInfoWBModel(), new RewriteFormulaWBModel(), new BusinessRuleWBModel(),
                        new CloseSourceWBModel(), new ExcessCheckWBModel()})
                .collect(Collectors.toList());
    }

    public static Map<Integer, CarryExtControlModel> getCarryModelListener() {
        // Keys are each model's enum type code, so a caller can look up the carry model for a tab
        // by type. Collectors.toMap throws IllegalStateException if two models report the same
        // type, so each listed model needs a distinct ExtControlModelEnum type.
        return Stream.of(new AbstractFieldExtControlModel[]{new BaseInfoModel(), new LinkEntryModel(), new BillTypeMappingModel(), new FieldMappingModel(),
                        new AttachmentMappingModel(), new BillGroupModel(), new DataRangeModel(), new BusinessRuleModel(),
                        new ExtendPluginModel(), new AdvancedOptionModel()})
                .collect(Collectors.toMap(tabPage -> tabPage.getModelEnum().getType(), tabPage -> tabPage));
    }

    public static List<FieldMappingLockExtControlModel> getFieldMappingModelListener() {
        // Stream.of with one element yields a single-entry list; only FieldMappingModel takes part
        // in field-mapping locks.
        return Stream.of(new FieldMappingModel())
                .collect(Collectors.toList());
    }

    public static List<BuildRuleLockExtControlModel> getBuildRuleLockModelListener() {
        // Likewise, only BaseInfoModel takes part in build-rule locks, returned as a one-element
        // list.
        return Stream.of(new BaseInfoModel())
                .collect(Collectors.toList());
    }
}
