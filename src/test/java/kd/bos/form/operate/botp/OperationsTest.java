/*
 * Drives the push, draw and track operations through pages opened on the example's bills. Each
 * test asserts on what the page shows next: a dialog, the target bill or the tracker, their custom
 * parameters, or a tip message. It also evaluates the IsPush and IsDraw formula functions before
 * and after a target bill is saved, and once inside a validation context. Operation parameters
 * read from the metadata cache are changed in place by some tests, and the example is reloaded
 * before each one.
 */
package kd.bos.form.operate.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.botp.example.BotpExample;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.IsPush;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateExpressionContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/** The push, draw and track operations and the link functions, as the host's pages and formulas run them. */
class OperationsTest {
    private BotpExample example;

    @BeforeEach
    void load() throws Exception {
        example = BotpExample.load();
    }

    /**
     * Returns the first view a page has shown. It is valid only after an operation opened one;
     * otherwise get(0) throws.
     */
    private static FormShowParameter shown(FormView view) {
        return view.getShownViews().get(0).getFormShowParameter();
    }

    @Test
    @SuppressWarnings("unchecked")
    void pushShowsTheTargetBillOrTheDialogAndRefusesAnUnsavedBill() {
        // The test relies on this being the map the push operation reads, so putting hidepushform
        // here changes how the next push runs.
        Map<String, Object> parameter = (Map<String, Object>) EntityMetadataCache.getDataEntityOperate(BotpExample.SOURCE, "push")
                .get("parameter");
        // With hidepushform set, push skips the dialog and opens the target bill at once; two
        // source bills give four target rows.
        parameter.put("hidepushform", true);
        FormView list = example.openList(BotpExample.SOURCE, "SO-001", "SO-002");
        list.invokeOperation("push");
        IFormView target = list.getShownViews().get(0);
        assertEquals(BotpExample.TARGET, target.getFormShowParameter().getFormId());
        assertEquals(4, target.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size());

        // Without the flag, push opens botp_convertop and passes the selected rows and the
        // candidate target bills and rules as a JSON string under opparam.
        parameter.remove("hidepushform");
        list = example.openList(BotpExample.SOURCE, "SO-001", "SO-002");
        list.invokeOperation("push");
        assertEquals("botp_convertop", shown(list).getFormId());
        ConvertOpParameter opParameter = SerializationUtils.fromJsonString((String) shown(list).getCustomParam("opparam"),
                ConvertOpParameter.class);
        assertEquals(2, opParameter.getSelectedRows().size());
        assertEquals(BotpExample.TARGET, opParameter.getBills().get(0).getEntityNumber());
        assertEquals("1700000000000001", opParameter.getBills().get(0).getRules().get(0).getRuleId());

        // A bill opened with a null primary key is new and unsaved, so push stops with a tip and
        // opens nothing.
        FormView page = BotpExample.openBill(BotpExample.SOURCE, null);
        page.invokeOperation("push");
        assertEquals("tip: 请先保存单据。", page.getMessages().get(0));
    }

    @Test
    void pushWithoutARuleBetweenTheBillsShowsATip() {
        // Deleting the rules to both the target and the middle bill leaves the source with no
        // conversion route.
        ConvertMetaServiceHelper.delete(BotpExample.SOURCE, BotpExample.TARGET);
        ConvertMetaServiceHelper.delete(BotpExample.SOURCE, BotpExample.MIDDLE);
        FormView list = example.openList(BotpExample.SOURCE, "SO-001");
        // The operation fails, shows the no-route tip and opens no view.
        assertFalse(list.invokeOperation("push").isSuccess());
        assertEquals("tip: 没有找到正常启用的转换路线。", list.getMessages().get(0));
        assertTrue(list.getShownViews().isEmpty());
    }

    @Test
    void drawFillsTheOpenBillFromThePickedSourceAndReleasesItOnSave() {
        FormView page = BotpExample.openBill(BotpExample.TARGET, null);
        // Draw shows a source list. Returning a picked row and closing the list fills the open
        // target bill.
        page.invokeOperation("draw");
        ListView list = (ListView) page.getShownViews().get(0);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(example.source("SO-001").getPkValue(), true));
        list.returnDataToParent(picked);
        list.close();
        List<DynamicObject> rows = page.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // The second target row's link entry holds SO-001's id, so the drawn row points back to
        // its source bill.
        assertEquals(example.source("SO-001").getPkValue(),
                rows.get(1).getDynamicObjectCollection("entryentity_lk").get(0).get("entryentity_lk_sbillid"));
        // Until the bill is saved, the page cache keeps the drawn source id under
        // convertdatamutex; saving removes the key.
        assertTrue(page.getPageCache().get("convertdatamutex").contains(String.valueOf(example.source("SO-001").getPkValue())));
        assertTrue(page.invokeOperation("save").isSuccess());
        assertEquals(null, page.getPageCache().get("convertdatamutex"));
    }

    @Test
    void trackOpensTheTrackerWithTheLinkedRowsOrShowsThereAreNone() {
        // saveTarget leaves a saved target bill, so there are links to track in both directions.
        DynamicObject target = example.saveTarget();
        FormView page = BotpExample.openBill(BotpExample.TARGET, target.getPkValue());
        page.invokeOperation("trackup");
        assertEquals("botp_lookuptracker", shown(page).getFormId());
        // The tracker gets its link nodes Base64-serialized under linknodes. Here the first up
        // node carries four source nodes.
        List<BFRowLinkUpNode> up = (List<BFRowLinkUpNode>) SerializationUtils.deSerializeFromBase64((String) shown(page).getCustomParam("linknodes"));
        assertEquals(4, up.get(0).getSNodes().size());

        page = BotpExample.openBill(BotpExample.SOURCE, example.source("SO-001").getPkValue());
        page.invokeOperation("trackdown");
        // trackdown opens the same tracker form and tells it the direction through lookuptype.
        assertEquals("lookdown", shown(page).getCustomParam("lookuptype"));
        List<BFRowLinkDownNode> down = (List<BFRowLinkDownNode>) SerializationUtils.deSerializeFromBase64((String) shown(page).getCustomParam("linknodes"));
        // The down node's first target node belongs to the saved target bill.
        assertEquals(target.getPkValue(), down.get(0).getTNodes().values().iterator().next().getRowId().getBillId());

        // SO-003 has no target, so trackdown only shows a tip.
        page = BotpExample.openBill(BotpExample.SOURCE, example.source("SO-003").getPkValue());
        page.invokeOperation("trackdown");
        assertEquals("tip: 没有关联数据。", page.getMessages().get(0));
    }

    /** From a list searching by entry, a picked row that was not pushed has no targets, though its bill's other row has. */
    @Test
    void trackDownFromAListByEntryShowsNoTargetsOfTheBillsOtherRows() {
        DynamicObject bill = example.source("SO-001");
        // Only entry 0 of SO-001 is added to the push args, and the bill pushed from it is saved.
        PushArgs args = example.pushArgs();
        args.getSelectedRows().add(entryRow(bill, 0));
        assertTrue(BotpExample.operate("save", BotpExample.targets(ConvertServiceHelper.push(args)).get(0)).isSuccess());
        ListView list = (ListView) example.openList(BotpExample.SOURCE);
        // The list picks entry 1, which was never pushed. Tracking down must not fall back to the
        // targets of the bill's other row, so it shows a tip and opens nothing.
        list.getSelectedRows().add(entryRow(bill, 1));
        list.invokeOperation("trackdown");
        assertTrue(list.getShownViews().isEmpty());
        assertEquals(List.of("tip: 没有查询到存在关联关系的分录数据。"), list.getMessages());
    }

    /**
     * Builds a selected list row for one entry: the bill's pk, the entry key, and the pk of the
     * entry at the given zero-based index.
     */
    private static ListSelectedRow entryRow(DynamicObject bill, int index) {
        ListSelectedRow row = new ListSelectedRow(bill.getPkValue(), true);
        row.setEntryEntityKey("entryentity");
        row.setEntryPrimaryKeyValue(bill.getDynamicObjectCollection("entryentity").get(index).getPkValue());
        return row;
    }

    @Test
    void isPushAndIsDrawTellTheLinksOfABill() {
        // Before any target exists, IsPush is false. After saveTarget the source counts as pushed
        // and the target as drawn, while the source itself is not drawn.
        assertEquals(Boolean.FALSE, BotpExample.formula(BotpExample.SOURCE, "IsPush()", example.source("SO-001")));
        DynamicObject target = example.saveTarget();
        assertEquals(Boolean.TRUE, BotpExample.formula(BotpExample.SOURCE, "IsPush()", example.source("SO-001")));
        assertEquals(Boolean.TRUE, BotpExample.formula(BotpExample.TARGET, "IsDraw()", target));
        assertEquals(Boolean.FALSE, BotpExample.formula(BotpExample.SOURCE, "IsDraw()", example.source("SO-001")));
    }

    /** In a validation, IsPush checks the rows given and reports each pushed one; a bill without links has none. */
    @Test
    void isPushInAValidationReportsThePushedRows() {
        example.saveTarget();
        assertTrue(validateRows("SO-001"));
        assertFalse(validateRows("SO-003"));
    }

    /**
     * Builds a validation over one source bill with entrykey and rowindex variables naming entry
     * row 0, then calls IsPush with a row model set to the same bill.
     */
    private boolean validateRows(String billNo) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(BotpExample.SOURCE);
        OperateOption option = OperateOption.create();
        option.setVariableValue("entrykey", "entryentity");
        option.setVariableValue("rowindex", "[0]");
        ExtendedDataEntitySet bills = new ExtendedDataEntitySet();
        bills.Parse(new DynamicObject[] {example.source(billNo)}, type);
        ValidateContext validation = new ValidateContext(option, bills);
        RowDataModel row = new RowDataModel(BotpExample.SOURCE, type);
        row.setRowContext(example.source(billNo));
        boolean pushed = (Boolean) new IsPush().getInstance(new ValidateExpressionContext(row, validation)).call();
        // The ExistPushLink error is present exactly when IsPush returns true, so the function
        // both answers and reports in a validation.
        assertEquals(pushed, validation.getValidateResults().getValidateErrors().containsKey("ExistPushLink"));
        return pushed;
    }
}
