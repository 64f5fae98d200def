/*
 * Drives the write-back rule editor for RULE and checks the stored WriteBackRuleElement, the
 * amounts a target save writes back to the source bill, and the locks and tips that another
 * developer meets. save clicks btnsave on bar_main, and stored loads the element again from
 * metadata. The editor's latest message is read from the end of getMessages. Tests that set "isv"
 * to act as a given developer have it cleared afterwards by the @AfterEach hook.
 */
package kd.bos.designer.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.botp.example.BotpExample;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.BillCloseType;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.WriteBackOpType;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.botp.WriteBackMetaServiceHelper;

/** The write-back rule editor and its extension-control panel, as the host's pages run their plugins. */
class WriteBackRuleEditTest {
    /**
     * Id of the write-back rule every test edits; openingARuleThatDoesNotExistShowsTheTip uses an
     * id next to it that is not stored.
     */
    private static final String RULE = "1700000000000101";
    private BotpExample example;

    @BeforeEach
    void load() throws Exception {
        example = BotpExample.load();
    }

    @AfterEach
    void clearDeveloper() {
        System.clearProperty("isv");
    }

    private static void save(FormView editor) {
        ((Toolbar) editor.getControl("bar_main")).itemClick("btnsave", "save");
    }

    private static WriteBackRuleElement stored() {
        // Loads the rule again from metadata, so assertions see what the save stored and not the
        // editor's state.
        return WriteBackMetaServiceHelper.loadMeta(RULE).getRuleElement();
    }

    @Test
    void aSavedRuleIsTheRuleTheNextTargetSaveRunsAndItsLocksHoldForOthers() {
        System.setProperty("isv", "platform");
        FormView editor = BotpExample.openWriteBackRuleEditor(RULE);
        // Sets amount as the formula and pushamount as the commit field through two dialogs, each
        // returned and closed before the next click.
        editor.getControl("wb_formuladesc").click();
        BotpExample.returnAndClose(BotpExample.last(editor), "{\"expression\": \"entryentity.amount\", \"exprDesc\": \"金额\"}");
        editor.getControl("wb_commitfieldname").click();
        BotpExample.returnAndClose(BotpExample.last(editor), "pushamount");
        save(editor);
        assertEquals("success: 保存成功。", editor.getMessages().get(editor.getMessages().size() - 1));

        // The target save runs the rule just saved: SO-001's first row receives 250 in pushamount
        // and pushqty stays zero; compareTo is used because BigDecimal.equals also compares scale.
        example.saveTarget();
        DynamicObject so1 = BusinessDataReader.loadSingle(example.source("SO-001").getPkValue(), EntityMetadataCache.getDataEntityType(BotpExample.SOURCE));
        DynamicObject row = so1.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal(250).compareTo(row.getBigDecimal("pushamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("pushqty")));

        editor = BotpExample.openWriteBackRuleEditor(RULE);
        // The panel lists formula "1" in rewrite_formula_entry; ticking that formula and base-info
        // row 3 leaves two extension elements with parameters after the save.
        editor.getControl("button_up_extclose").click();
        FormView panel = BotpExample.last(editor);
        DynamicObjectCollection formulas = panel.getModel().getEntryEntity("rewrite_formula_entry");
        assertEquals("1", formulas.get(0).get("rewrite_formula_num"));
        panel.getModel().setValue("rewrite_formula_col1", true, 0);
        panel.getModel().setValue("base_info_col1", true, 3);
        editor.getControl("button_down_extclose").click();
        save(editor);
        assertEquals(2, stored().getExtElements().stream().filter(element -> !element.getExtControlParam().getParams().isEmpty()).count());

        // With no developer set, the rule opens with optype disabled and the formula row locked,
        // and deleting that row only shows the factory-rule tip.
        System.clearProperty("isv");
        editor = BotpExample.openWriteBackRuleEditor(RULE);
        assertFalse(editor.getControl("optype").isEnable());
        assertTrue(((EntryGrid) editor.getControl("entryentity_wb")).isRowLock(0));
        ((EntryGrid) editor.getControl("entryentity_wb")).entryRowClick(0);
        ((Toolbar) editor.getControl("advcontoolbarap")).itemClick("btndelformula", "deleteentry");
        assertEquals("tip: 已控制出厂规则禁止操作。", editor.getMessages().get(editor.getMessages().size() - 1));
    }

    @Test
    void theCheckRefusesAFormulaWithoutASourceFieldOfTheSourceBillAndNothingIsSaved() {
        FormView editor = BotpExample.openWriteBackRuleEditor(RULE);
        editor.getControl("wb_commitfieldname").click();
        BotpExample.returnAndClose(BotpExample.last(editor), "discount");
        save(editor);
        FormView report = BotpExample.last(editor);
        assertEquals("botp_rulecheckreport", report.getFormShowParameter().getFormId());
        assertTrue(((String) report.getFormShowParameter().getCustomParam("checkresult")).contains("必须设置反写源单字段"));
        assertEquals("pushqty", stored().getFormulas().get(0).getSourceCommitFieldKey());
    }

    @Test
    void theEnumsStoredAsOrdinalsReadBack() {
        FormView editor = BotpExample.openWriteBackRuleEditor(RULE);
        editor.getModel().setValue("optype", "1");
        editor.getModel().setValue("billclosetype", "1");
        editor.getModel().setValue("excesschecktype", "1");
        editor.getModel().setValue("excessselecttrue", "3");
        editor.getModel().setValue("excessselectfalse", "2");
        save(editor);
        WriteBackRuleElement rule = stored();
        assertEquals(List.of(WriteBackOpType.Audit, BillCloseType.OneRowClosed, ExcessCheckType.CanExcessOneTime, ExcessCheckType.StrictControl,
                ExcessCheckType.SelectByFormula, WriteBackType.Add), List.of(rule.getOpType(), rule.getBillCloseType(), rule.getExcessCheckType(),
                        rule.getExcessSelectTrue(), rule.getExcessSelectFalse(), rule.getFormulas().get(0).getWriteBackType()));
        // Reopening turns the enums back into the same codes, with Add shown as "0" in the formula
        // row.
        editor = BotpExample.openWriteBackRuleEditor(RULE);
        assertEquals(List.of("1", "1", "1", "3", "2", "0"), List.of(editor.getModel().getValue("optype"), editor.getModel().getValue("billclosetype"),
                editor.getModel().getValue("excesschecktype"), editor.getModel().getValue("excessselecttrue"),
                editor.getModel().getValue("excessselectfalse"), editor.getModel().getValue("wb_writebacktype", 0)));
    }

    @Test
    void openingARuleThatDoesNotExistShowsTheTip() {
        // A rule id with no stored metadata gives exactly one message, the tip, and no other.
        FormView editor = BotpExample.openWriteBackRuleEditor("1700000000000199");
        assertEquals(List.of("tip: 规则元数据为空"), editor.getMessages());
    }
}
