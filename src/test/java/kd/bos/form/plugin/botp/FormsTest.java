/*
 * Walks the converter's forms the way a user would: the push and draw dialogs, the mobile push
 * form and mobile draw wizard, the convert result workbench with its save, submit and audit
 * buttons, and the background push through the task client. Each test reloads the example and may
 * redesign and save the first convert rule. It then opens a list or bill page, invokes an
 * operation and reads the newest shown view. Operation parameters are changed in place; the system
 * property and the public parameter are reset in finally blocks.
 */
package kd.bos.form.plugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.botp.example.BotpExample;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.ThirdPushArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.botp.test.TestConvertPluginForDevSplitBillPlugin;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The push and draw dialogs, the mobile wizards, the result workbench and the background push, as the host drives them. */
class FormsTest {
    /**
     * Id of the example's convert rule, in the form the dialogs' rule fields take.
     */
    private static final String RULE = "1700000000000001";
    private BotpExample example;

    @BeforeEach
    void load() throws Exception {
        example = BotpExample.load();
    }

    /** The example's rule as the designer saves it changed. */
    private void redesignRule(java.util.function.Consumer<ConvertRuleElement> change) {
        // Changes the loaded rule object itself and saves it as new metadata, so later pushes run
        // with the changed rule.
        ConvertRuleElement rule = example.convertRules.get(0);
        change.accept(rule);
        ConvertRuleMetadata meta = new ConvertRuleMetadata();
        meta.setRuleElement(rule);
        ConvertMetaServiceHelper.save(meta);
    }

    private void oneBillPerSourceBill() {
        // One-to-one grouping makes one target bill per source bill, and mapping billno copies the
        // source number, so tests can tell target bills apart by number.
        redesignRule(rule -> {
            rule.getGroupByPolicy().setGroupByMode(GroupByMode.OneToOne);
            rule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem("billno", "billno"));
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> operationParameter(String entity, String operation) {
        // Returns the parameter map from the metadata cache; tests edit it to change how later
        // operations behave.
        return (Map<String, Object>) EntityMetadataCache.getDataEntityOperate(entity, operation).get("parameter");
    }

    private static FormView lastShown(FormView view) {
        // Returns the newest view the page has shown; it throws if none is shown.
        return (FormView) view.getShownViews().get(view.getShownViews().size() - 1);
    }

    private static FormView pushDialog(FormView list) {
        list.invokeOperation("push");
        return lastShown(list);
    }

    /**
     * Builds selected rows for whole bills, one for each primary key given.
     */
    private static ListSelectedRowCollection rows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk, true));
        }
        return rows;
    }

    private static List<String> billNos(FormView workbench) {
        List<String> billNos = new ArrayList<>();
        // Each workbench line becomes its bill number plus save status, for example "SO-001 0"
        // right after the push and "SO-001 1" after save all.
        workbench.getModel().getEntryEntity("billlist").forEach(row -> billNos.add(row.getString("billno") + " " + row.getString("savestatus")));
        return billNos;
    }

    @Test
    void pushDialogOpensTheWorkbenchForSeveralBillsAndTheTargetBillForOne() {
        oneBillPerSourceBill();
        FormView list = example.openList(BotpExample.SOURCE, "SO-001", "SO-002");
        FormView dialog = pushDialog(list);
        // With two source bills and one-to-one grouping, OK closes the dialog and opens the result
        // workbench listing both unsaved bills, with SO-001's bill page shown on top of it.
        dialog.getModel().setValue("frule", RULE);
        dialog.getControl("btnok").click();
        assertTrue(dialog.isClosed());
        FormView workbench = lastShown(list);
        assertEquals("botp_convertresult", workbench.getFormShowParameter().getFormId());
        assertEquals(List.of("SO-001 0", "SO-002 0"), billNos(workbench));
        assertEquals("SO-001", lastShown(workbench).getModel().getValue("billno"));
        workbench.close();

        // A single source bill skips the workbench, and its target bill opens directly.
        list = example.openList(BotpExample.SOURCE, "SO-002");
        pushDialog(list).getControl("btnok").click();
        IFormView target = lastShown(list);
        assertEquals(BotpExample.TARGET, target.getFormShowParameter().getFormId());
        assertEquals("SO-002", target.getModel().getValue("billno"));
    }

    @Test
    void pushDialogWithoutTargetBillShowsTheMessage() {
        FormView dialog = pushDialog(example.openList(BotpExample.SOURCE, "SO-001"));
        // With the target bill cleared, OK shows an error and the dialog stays open.
        dialog.getModel().setValue("fbill", "");
        dialog.getControl("btnok").click();
        assertEquals(List.of("error: 未指定目标单类型"), dialog.getMessages());
        assertTrue(!dialog.isClosed());
    }

    @Test
    void ruleMustBeChosenWhenTheOperationSaysSoAlsoForAThirdPartyBill() {
        // mustselectrule makes the dialog refuse the @all rule choice.
        operationParameter(BotpExample.SOURCE, "push").put("mustselectrule", true);
        PushArgs third = example.pushArgs("SO-001");
        third.setSourceEntityNumber(BotpExample.MIDDLE);
        ThirdPushArgs thirdPushArgs = new ThirdPushArgs();
        thirdPushArgs.getPushArgsList().add(third);
        OperateOption option = OperateOption.create();
        // Third-party push args, serialized to JSON under thirdPushArgs, add the middle bill as a
        // further source. In the dialog it is chosen by the key middle#target.
        option.setVariableValue("thirdPushArgs", SerializationUtils.toJsonString(thirdPushArgs));
        FormView list = example.openList(BotpExample.SOURCE, "SO-001");
        list.invokeOperation("push", option);
        FormView dialog = lastShown(list);

        // The middle#target choice and the plain target choice, both with @all, each give the same
        // tip.
        dialog.getModel().setValue("fbill", BotpExample.MIDDLE + "#" + BotpExample.TARGET);
        dialog.getModel().setValue("frule", "@all");
        dialog.getControl("btnok").click();
        dialog.getModel().setValue("fbill", BotpExample.TARGET);
        dialog.getModel().setValue("frule", "@all");
        dialog.getControl("btnok").click();
        assertEquals(List.of("tip: 请先选择转换规则。", "tip: 请先选择转换规则。"), dialog.getMessages());
        // Only the dialog is shown, so neither click pushed anything.
        assertEquals(1, list.getShownViews().size());

        // Choosing a concrete rule passes the check, and the target bill opens.
        dialog.getModel().setValue("frule", RULE);
        dialog.getControl("btnok").click();
        assertEquals(BotpExample.TARGET, lastShown(list).getFormShowParameter().getFormId());
    }

    @Test
    void drawDialogFillsTheBillWithThePickedSourceRows() {
        // Removing hidedrawform makes draw show its dialog first; the dialog's OK then opens the
        // source list.
        operationParameter(BotpExample.TARGET, "draw").remove("hidedrawform");
        FormView page = BotpExample.openBill(BotpExample.TARGET, null);
        page.invokeOperation("draw");
        FormView dialog = lastShown(page);
        assertEquals(BotpExample.SOURCE, dialog.getModel().getValue("fbill"));
        dialog.getControl("btnok").click();
        ListView sources = (ListView) lastShown(dialog);
        sources.returnDataToParent(rows(example.source("SO-002").getPkValue()));
        sources.close();
        // Returning the picked rows closes the dialog as well as the source list.
        assertTrue(dialog.isClosed());
        List<DynamicObject> targetRows = page.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // SO-002 yields two target rows, and the first row's material is asserted by its name.
        assertEquals("垫圈", targetRows.get(0).get("material"));
        assertEquals(2, targetRows.size());
    }

    @Test
    void mobilePushShowsTheMobileFormAndTheMobileWizardDrawsThePickedRows() {
        // A mobile bill page pushes through botp_convertop_mobile and opens the mobile target
        // form.
        FormView page = BotpExample.openMobileBill(BotpExample.SOURCE, example.source("SO-001").getPkValue());
        page.invokeOperation("push");
        FormView dialog = lastShown(page);
        assertEquals("botp_convertop_mobile", dialog.getFormShowParameter().getFormId());
        dialog.getControl("btnok").click();
        IFormView target = lastShown(dialog);
        assertEquals("botp_ex_tgt_mob", target.getFormShowParameter().getFormId());
        assertEquals(2, target.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size());

        // The public parameter switches mobile draw to the botp_mobile_draw wizard. The finally
        // block sets it back to null so later tests see the default.
        SystemParamServiceHelper.setPublicParameter("botp_mobiledraw_new_param", true);
        try {
            operationParameter(BotpExample.TARGET, "draw").remove("hidedrawform");
            page = BotpExample.openMobileBill(BotpExample.TARGET, null);
            page.invokeOperation("draw");
            FormView wizard = lastShown(page);
            assertEquals("botp_mobile_draw", wizard.getFormShowParameter().getFormId());
            // The wizard takes the source bill and the rule from two combo fields before its next
            // step opens the source list.
            wizard.getModel().setValue("combofield", BotpExample.SOURCE);
            wizard.getModel().setValue("combofield1", RULE);
            wizard.getControl("nextstep1").click();
            FormView sources = lastShown(wizard);
            sources.returnDataToParent(rows(example.source("SO-002").getPkValue()));
            sources.close();
            assertTrue(wizard.isClosed());
            assertEquals(2, page.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size());
        } finally {
            SystemParamServiceHelper.setPublicParameter("botp_mobiledraw_new_param", null);
        }
    }

    @Test
    void workbenchSavesAllSubmitsOneAndAuditsTheSubmitted() {
        oneBillPerSourceBill();
        FormView list = example.openList(BotpExample.SOURCE, "SO-001", "SO-002");
        pushDialog(list).getControl("btnok").click();
        FormView workbench = lastShown(list);
        Toolbar toolbar = workbench.getControl("tbmain");
        // Save all moves both lines from status 0 to 1.
        toolbar.itemClick("tbsaveall", "saveall");
        assertEquals(List.of("SO-001 1", "SO-002 1"), billNos(workbench));
        toolbar.itemClick("tbauditall", "auditall");
        // Audit all before any submit is refused with a tip, the second message on the workbench.
        assertEquals("tip: 请先提交单据，然后再审核。", workbench.getMessages().get(1));
        // The test expects submit to act on one line only, so after audit all just the first line
        // reaches status 3.
        toolbar.itemClick("tbsubmit", "submit");
        toolbar.itemClick("tbauditall", "auditall");
        assertEquals(List.of("SO-001 3", "SO-002 1"), billNos(workbench));
        // Loads the first line's target bill from the database to confirm the audit reached
        // storage; its billstatus is C.
        DynamicObject audited = kd.bos.data.BusinessDataReader.loadSingle(workbench.getModel().getValue("pkvalue", 0),
                EntityMetadataCache.getDataEntityType(BotpExample.TARGET));
        assertEquals("C", audited.getString("billstatus"));
    }

    @Test
    void aSecondBatchedSaveAllShowsItsResult() throws InterruptedException {
        oneBillPerSourceBill();
        FormView list = example.openList(BotpExample.SOURCE, "SO-001", "SO-002");
        pushDialog(list).getControl("btnok").click();
        FormView workbench = lastShown(list);
        // A minimum batch size of 1 makes save all run in batches driven by client callbacks. The
        // property is cleared in finally.
        System.setProperty("botp_min_batch_save_all_size", "1");
        try {
            // Save all runs twice, and messages are cleared each time, so the second run must
            // report its own success.
            for (int i = 0; i < 2; i++) {
                workbench.getMessages().clear();
                ((Toolbar) workbench.getControl("tbmain")).itemClick("tbsaveall", "saveall");
                // Callbacks are fired until none remain, with a 20 ms pause between rounds, so the
                // batched save finishes before the assertion.
                while (workbench.fireClientCallBacks()) {
                    Thread.sleep(20);
                }
                assertEquals(List.of("success: 保存成功。"), workbench.getMessages());
            }
        } finally {
            System.clearProperty("botp_min_batch_save_all_size");
        }
        assertEquals(List.of("SO-001 1", "SO-002 1"), billNos(workbench));
    }

    @Test
    void backgroundPushGoesToTheSchedulerAboveTheRowThresholdOrWhenChosen() {
        FormView list = example.openList(BotpExample.SOURCE);
        // Counting 0 through 20000 inclusive adds 20001 rows, alternating SO-001 and SO-002, which
        // exceeds the 20000 in the tip.
        for (int i = 0; i <= 20000; i++) {
            ((ListView) list).getSelectedRows().add(new ListSelectedRow(example.source(i % 2 == 0 ? "SO-001" : "SO-002").getPkValue(), true));
        }
        pushDialog(list).getControl("btnok").click();
        assertEquals(List.of("tip: 下推数量超过20000条, 已转后台执行。"), list.getMessages());
        // The push becomes a scheduled task. Clicking it opens the target bill with four rows from
        // the two source bills, and closing it removes the task.
        String taskId = TaskClientProxy.getTaskIds().iterator().next();
        TaskClientProxy.click(taskId);
        IFormView target = lastShown(list);
        assertEquals(BotpExample.TARGET, target.getFormShowParameter().getFormId());
        assertEquals(4, target.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size());
        TaskClientProxy.close(taskId);
        assertTrue(TaskClientProxy.getTaskIds().isEmpty());
        FormView chosen = example.openList(BotpExample.SOURCE, "SO-001", "SO-002");
        FormView dialog = pushDialog(chosen);
        // With backgroundoption set to 2, even two bills go to the background, giving the same tip
        // and one new task.
        dialog.getModel().setValue("backgroundoption", "2");
        dialog.getControl("btnok").click();
        assertEquals(List.of("tip: 下推数量超过20000条, 已转后台执行。"), chosen.getMessages());
        assertEquals(1, TaskClientProxy.getTaskIds().size());
    }

    @Test
    void sampleConvertPluginMakesTwoCopiesOfEachTargetBill() {
        oneBillPerSourceBill();
        // The plugin is added to the redesigned rule by its class name.
        redesignRule(rule -> rule.getPlugInPolicy().getPlugins().add(new CRPlugin(TestConvertPluginForDevSplitBillPlugin.class.getName())));
        List<String> billNos = new ArrayList<>();
        BotpExample.targets(ConvertServiceHelper.push(example.pushArgs("SO-001", "SO-002")))
                .forEach(bill -> billNos.add(bill.getString("billno")));
        // The originals come first, then two copies of each with suffixes 1 and 2: SO-0011,
        // SO-0012, SO-0021, SO-0022.
        assertEquals(List.of("SO-001", "SO-002", "SO-0011", "SO-0012", "SO-0021", "SO-0022"), billNos);
    }

    @Test
    void pushDialogOffersTheSourceBillsOrgByNameWhenTheRuleDoesNotMapTheOrg() {
        // Dropping every field map whose target is org leaves the org unmapped. The dialog then
        // offers the source bill's org by name after the automatic choice.
        redesignRule(rule -> rule.getFieldMapPolicy().getFieldMaps().removeIf(map -> "org".equals(map.getTargetFieldKey())));
        FormView dialog = pushDialog(example.openList(BotpExample.SOURCE, "SO-001"));
        List<String> captions = new ArrayList<>();
        ((ComboEdit) dialog.getControl("frelationorg")).getComboItems().forEach(item -> captions.add(item.getCaption().toString()));
        assertEquals(List.of("自动计算", "华东公司"), captions);
    }
}
