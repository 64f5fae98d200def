/*
 * Drives the convert-path list, the convert-rule designer and the designer's dialogs through
 * FormView calls, then checks what the stored rule metadata and a push give back. Each test starts
 * from a new BotpExample built by the @BeforeEach hook. Some tests set the "isv" system property
 * to choose which developer the pages act as, and the @AfterEach hook clears it. A dialog is
 * reached with BotpExample.last right after the click that opens it, and it is filled, returned
 * and closed before the parent goes on, so the order of steps matters. The helpers paths,
 * sourceOf, design and rowOf read back list rows, a field map's source, the raw stored design
 * record and a grid row index.
 */
package kd.bos.designer.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.botp.example.BotpExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.botp.CRBizRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** The convert-path list, the rule designer and its dialogs, as the host's pages run their plugins. */
class RuleDesignerTest {
    /**
     * Id of the rule the designer tests load, inherit from and read back with loadMeta after a
     * save.
     */
    private static final String RULE = "1700000000000001";
    private BotpExample example;

    @BeforeEach
    void load() throws Exception {
        // The pushArgs used later come from this instance.
        example = BotpExample.load();
    }

    @AfterEach
    void clearDeveloper() {
        // A test that switches the developer would otherwise leave the property set for the tests
        // after it.
        System.clearProperty("isv");
    }

    /**
     * Gives one "source->target" string per entryentity row, in grid order, so comparing with a
     * List checks the order as well as the content.
     */
    private static List<String> paths(FormView list) {
        return list.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("fsourceentitynumber") + "->" + row.getString("ftargetentitynumber")).collect(Collectors.toList());
    }

    /**
     * Returns the source key of the first field map whose target key equals targetField, or null
     * if none matches; equals is called on targetField, so it must not be null.
     */
    private static String sourceOf(ConvertRuleMetadata rule, String targetField) {
        return rule.getRuleElement().getFieldMapPolicy().getFieldMaps().stream().filter(map -> targetField.equals(map.getTargetFieldKey()))
                .map(FieldMapItem::getSourceFieldKey).findFirst().orElse(null);
    }

    @Test
    void pathListFiltersByAppSearchesAndOpensTheDesignerOfANewPath() {
        FormView list = BotpExample.openForm("botp_crlist");
        assertEquals(3, paths(list).size());
        ((TreeView) list.getControl("treeviewap")).treeNodeClick("scm", "im");
        assertEquals(List.of("botp_ex_src->botp_ex_mid", "botp_ex_mid->botp_ex_tgt"), paths(list));
        ((Search) list.getControl("searchpath")).search("发货单");
        assertEquals(List.of("botp_ex_src->botp_ex_tgt", "botp_ex_mid->botp_ex_tgt"), paths(list));
        // "new" opens a bill-pair dialog; returning a map with SourceBill and TargetBill and then
        // closing it opens the designer for that pair.
        list.invokeOperation("new");
        FormView dialog = BotpExample.last(list);
        dialog.returnDataToParent(Map.of("SourceBill", BotpExample.TARGET, "TargetBill", BotpExample.MIDDLE));
        dialog.close();
        FormView designer = BotpExample.last(list);
        assertEquals("botp_convertrule", designer.getFormShowParameter().getFormId());
        assertEquals(BotpExample.MIDDLE, designer.getModel().getValue("ftargetbill"));
        // The new path already has one stored rule even though nothing was saved in the designer.
        assertEquals(1, ConvertMetaServiceHelper.loadMetas(BotpExample.TARGET, BotpExample.MIDDLE).size());
    }

    @Test
    void deleteOfAPathAsksAndRemovesItsRulesOnlyOnYes() {
        FormView list = BotpExample.openForm("botp_crlist");
        ((EntryGrid) list.getControl("entryentity")).entryRowClick(BotpExample.pathRow(list, BotpExample.SOURCE, BotpExample.MIDDLE));
        list.invokeOperation("delete");
        // No leaves the path's rule in place; only the second delete, answered Yes, removes it.
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(1, ConvertMetaServiceHelper.loadMetas(BotpExample.SOURCE, BotpExample.MIDDLE).size());
        list.invokeOperation("delete");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, ConvertMetaServiceHelper.loadMetas(BotpExample.SOURCE, BotpExample.MIDDLE).size());
        assertFalse(paths(list).contains("botp_ex_src->botp_ex_mid"));
        // The other path from the same source keeps its rule, so delete is limited to the selected
        // pair.
        assertEquals(1, ConvertMetaServiceHelper.loadMetas(BotpExample.SOURCE, BotpExample.TARGET).size());
    }

    @Test
    void aRuleTheDesignerSavesIsTheRuleThePushRunsBy() {
        FormView designer = BotpExample.openDesigner(BotpExample.SOURCE, BotpExample.TARGET);
        // Maps billno onto the target's srcbillno, then restricts the rule to bills whose customer
        // matches the condition.
        BotpExample.pickSourceField(designer, "srcbillno", "billno");
        BotpExample.setRunCondition(designer, "customer == '华东商贸'", "客户 = 华东商贸");
        ((Toolbar) designer.getControl("tbar_main")).itemClick("btnsave", "save");
        // Of the three bills pushed only SO-001 meets the run condition, so there is one target
        // carrying SO-001 and its four entry rows.
        List<DynamicObject> targets = BotpExample.targets(ConvertServiceHelper.push(example.pushArgs("SO-001", "SO-002", "SO-003")));
        assertEquals(1, targets.size());
        assertEquals("SO-001", targets.get(0).getString("srcbillno"));
        assertEquals(4, targets.get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void aSaveTheCheckRefusesOpensTheReportAndSavesNothing() {
        FormView designer = BotpExample.openDesigner(BotpExample.SOURCE, BotpExample.TARGET);
        Toolbar toolbar = designer.getControl("tbar_main");
        // btnxml opens a dialog that receives the rule as text in its "xml" parameter; text
        // returned to the parent replaces the rule being edited.
        toolbar.itemClick("btnxml", null);
        FormView xml = BotpExample.last(designer);
        // Moves the customer map's source onto an entry field, which the save check reports by
        // naming entryentity.discount.
        xml.returnDataToParent(((String) xml.getFormShowParameter().getCustomParam("xml"))
                .replace("<sourceFieldKey>customer</sourceFieldKey>", "<sourceFieldKey>entryentity.discount</sourceFieldKey>"));
        xml.close();
        toolbar.itemClick("btnsave", "save");
        // A refused save opens the check report with the CheckResult as JSON in its "checkresult"
        // parameter.
        FormView report = BotpExample.last(designer);
        assertEquals("botp_rulecheckreport", report.getFormShowParameter().getFormId());
        CheckResult check = SerializationUtils.fromJsonString((String) report.getFormShowParameter().getCustomParam("checkresult"), CheckResult.class);
        assertTrue(check.getErrorMessages().get(0).getMessage().contains("entryentity.discount"));
        // The stored rule still maps customer from customer, so the refused save stored nothing.
        assertEquals("customer", sourceOf(ConvertMetaServiceHelper.loadMeta(RULE, false), "customer"));
    }

    @Test
    void copiedAndInheritedRulesKeepOnlyTheirDifferenceAndLoadWhole() {
        FormView designer = BotpExample.openDesigner(BotpExample.SOURCE, BotpExample.TARGET);
        Toolbar toolbar = designer.getControl("tbar_main");
        // tbncopy switches the designer to a new copy whose id is read from fid; clicking RULE in
        // the tree is needed so that btninherit makes a child of RULE and not of the copy.
        toolbar.itemClick("tbncopy", null);
        String copyId = (String) designer.getModel().getValue("fid");
        ((TreeView) designer.getControl("tv_rules")).treeNodeClick("0", RULE);
        toolbar.itemClick("btninherit", null);
        String inheritedId = (String) designer.getModel().getValue("fid");
        // One save stores both new rules, as the two reads through design below show.
        toolbar.itemClick("btnsave", "save");

        String copyXml = design(copyId).getDataXml();
        String inheritedXml = design(inheritedId).getDataXml();
        // The copy stores its own field maps, while the inherited rule stores no fieldMapPolicy at
        // all and points to RULE as parent.
        assertTrue(copyXml.contains("<fieldMaps"));
        assertFalse(inheritedXml.contains("fieldMapPolicy"));
        assertEquals(RULE, design(inheritedId).getParentId());
        // loadMeta merges the parent into the inherited rule: six valid field maps come back
        // although none were stored for it, and its devType is "1".
        ConvertRuleMetadata inherited = ConvertMetaServiceHelper.loadMeta(inheritedId, false);
        assertEquals(6, inherited.getRuleElement().getFieldMapPolicy().getFieldMaps().stream().filter(map -> map.isValid()).count());
        assertEquals("1", inherited.getDevType());

        // the parent's later change is the inherited rule's too, the copy keeps its own
        ConvertRuleMetadata parent = ConvertMetaServiceHelper.loadMeta(RULE, false);
        parent.getRuleElement().getFieldMapPolicy().getFieldMaps().stream().filter(map -> "customer".equals(map.getTargetFieldKey()))
                .forEach(map -> map.setSourceFieldKey("billno"));
        // Saving the parent reroutes customer to billno.
        ConvertMetaServiceHelper.save(parent);
        // The inherited rule reads the parent's new mapping, while the copy still maps customer
        // from customer.
        assertEquals("billno", sourceOf(ConvertMetaServiceHelper.loadMeta(inheritedId, false), "customer"));
        assertEquals("customer", sourceOf(ConvertMetaServiceHelper.loadMeta(copyId, false), "customer"));
    }

    /**
     * Reads the raw design record stored for ruleId from botp_convertrulemeta; the data column
     * holds DesignConvertRuleMeta as JSON, next() is called once so the first matching row is
     * used, and try-with-resources closes the DataSet.
     */
    private static DesignConvertRuleMeta design(String ruleId) {
        try (DataSet ds = ORM.create().queryDataSet("test", "botp_convertrulemeta", "data", new QFilter[] {new QFilter("ruleid", "=", ruleId)})) {
            return SerializationUtils.fromJsonString(ds.next().getString("data"), DesignConvertRuleMeta.class);
        }
    }

    @Test
    void bizRuleDialogReturnsThePickedActionAndPreconditionToTheGrid() {
        FormView designer = BotpExample.openDesigner(BotpExample.SOURCE, BotpExample.TARGET);
        ((Toolbar) designer.getControl("tbar_bizrule")).itemClick("btnaddaction", null);
        FormView dialog = BotpExample.last(designer);
        dialog.getModel().setValue("actionid", "SetValue");
        // preconditiondesc opens a condition dialog; its result is JSON with an expression and a
        // display text.
        dialog.getControl("preconditiondesc").click();
        FormView condition = BotpExample.last(dialog);
        condition.returnDataToParent("{\"expression\": \"entryentity.qty > 100\", \"exprDesc\": \"数量 > 100\"}");
        condition.close();
        // btnok adds one bizrulepolicy row whose br_bizruleitem holds the rule as JSON: the action
        // id, the run class looked up from that id, and the precondition.
        dialog.getControl("btnok").click();
        DynamicObjectCollection rows = designer.getModel().getEntryEntity("bizrulepolicy");
        assertEquals(1, rows.size());
        CRBizRuleElement rule = SerializationUtils.fromJsonString(rows.get(0).getString("br_bizruleitem"), CRBizRuleElement.class);
        assertEquals("SetValue", rule.getActionId());
        assertEquals("kd.bos.form.rule.convert.SetValueAction", rule.getRunActionClass());
        assertEquals("entryentity.qty > 100", rule.getPreCondition().getExpression());
        assertEquals("给字段赋值", rows.get(0).getString("br_bizruledesc"));
    }

    @Test
    void factoryMustInputRefusesASaveWithoutTheRunConditionUntilOneIsSet() {
        // Acts as the developer who owns the rule, who alone is shown the control settings.
        System.setProperty("isv", "platform");
        FormView designer = BotpExample.openDesigner(BotpExample.SOURCE, BotpExample.TARGET);
        Toolbar toolbar = designer.getControl("tbar_main");
        toolbar.itemClick("btn_control_create_rule", null);
        FormView settings = BotpExample.last(designer);
        // The first row of the settings' base fields is frunconditiondesc; marking it as a must
        // makes a save without a run condition fail.
        assertEquals("frunconditiondesc", settings.getModel().getValue("base_field_number", 0));
        settings.getModel().setValue("base_field_must", true, 0);
        settings.getControl("btnok").click();
        toolbar.itemClick("btnsave", "save");
        assertEquals("botp_rulecheckreport", BotpExample.last(designer).getFormShowParameter().getFormId());
        // The refused save left the stored run condition null; once a condition is set, the same
        // save goes through.
        assertEquals(null, ConvertMetaServiceHelper.loadMeta(RULE, false).getRuleElement().getRunCondition());
        BotpExample.setRunCondition(designer, "customer == '华东商贸'", "客户 = 华东商贸");
        toolbar.itemClick("btnsave", "save");
        assertEquals("customer == '华东商贸'", ConvertMetaServiceHelper.loadMeta(RULE, false).getRuleElement().getRunCondition().getExpression());
    }

    @Test
    void locksOfTheVendorsRuleHoldInAnotherDevelopersExtensionAndANewRuleCarriesThem() {
        System.setProperty("isv", "platform");
        FormView designer = BotpExample.openDesigner(BotpExample.SOURCE, BotpExample.TARGET);
        Toolbar toolbar = designer.getControl("tbar_main");
        toolbar.itemClick("btn_control_create_rule", null);
        FormView settings = BotpExample.last(designer);
        // btn_carry_create_rule makes rules created from this one take its locks.
        settings.getModel().setValue("btn_carry_create_rule", true);
        settings.getControl("btnok").click();
        toolbar.itemClick("tbncopy", null);
        String copyId = (String) designer.getModel().getValue("fid");
        ((Tab) designer.getControl("tbctrl_design")).selectTab("tbpage_fieldmap");
        // The panel lists the field maps in flex_multi_select_entry; only the customer row is
        // ticked, and button_down_extclose brings the choice back to the designer.
        designer.getControl("button_up_extclose").click();
        FormView panel = BotpExample.last(designer);
        DynamicObjectCollection items = panel.getModel().getEntryEntity("flex_multi_select_entry");
        for (int i = 0; i < items.size(); i++) {
            panel.getModel().setValue("check_table_title_col_1", "customer".equals(items.get(i).get("text_table_title_number")), i);
        }
        designer.getControl("button_down_extclose").click();
        toolbar.itemClick("btnsave", "save");
        // The copy stores exactly one lock parameter, keyed customer, in its first extension
        // element.
        assertEquals(List.of("customer"), ConvertMetaServiceHelper.loadMeta(copyId, false).getRuleElement().getExtElements().get(0)
                .getExtControlParam().getParams().stream().map(param -> param.getKey()).collect(Collectors.toList()));

        // Another developer opens the copy read-only, with fname disabled, until btnext starts an
        // extension of it.
        System.setProperty("isv", "isv_demo");
        designer = BotpExample.openDesigner(BotpExample.SOURCE, BotpExample.TARGET);
        toolbar = designer.getControl("tbar_main");
        ((TreeView) designer.getControl("tv_rules")).treeNodeClick("0", copyId);
        assertFalse(designer.getControl("fname").isEnable());
        toolbar.itemClick("btnext", null);
        assertTrue(designer.getControl("fname").isEnable());
        int customer = rowOf(designer, "customer");
        int price = rowOf(designer, "price");
        EntryGrid maps = designer.getControl("fieldmappolicy");
        // The customer row stays locked in the extension: clearing its source has no effect, while
        // price, not ticked in the panel, is cleared.
        assertTrue(maps.isRowLock(customer));
        maps.hyperLinkClick("fclearsourcefield", customer);
        maps.hyperLinkClick("fclearsourcefield", price);
        assertEquals("customer", designer.getModel().getValue("fsourcefield", customer));
        assertEquals(null, designer.getModel().getValue("fsourcefield", price));

        // btnnewrule opens botp_extclose_takenew_pop; picking the copy gives a new rule whose
        // customer source stays in place while price has none.
        toolbar.itemClick("btnnewrule", null);
        FormView picker = BotpExample.last(designer);
        assertEquals("botp_extclose_takenew_pop", picker.getFormShowParameter().getFormId());
        picker.getModel().setValue("btn_select_convertrule", copyId);
        picker.getControl("btnok").click();
        assertEquals("customer", designer.getModel().getValue("fsourcefield", rowOf(designer, "customer")));
        assertEquals(null, designer.getModel().getValue("fsourcefield", rowOf(designer, "price")));
    }

    /**
     * Index of the first fieldmappolicy row whose ftargetfield equals targetField; an
     * IllegalArgumentException naming the field is thrown when no row matches.
     */
    private static int rowOf(FormView designer, String targetField) {
        DynamicObjectCollection rows = designer.getModel().getEntryEntity("fieldmappolicy");
        for (int i = 0; i < rows.size(); i++) {
            if (targetField.equals(rows.get(i).get("ftargetfield"))) {
                return i;
            }
        }
        throw new IllegalArgumentException(targetField);
    }
}
