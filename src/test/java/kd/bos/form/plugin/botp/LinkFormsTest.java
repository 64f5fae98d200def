/*
 * Opens the link tracker and the tc_query diagnostics form on bills linked through one target
 * saved before each test, and asserts on their tabs, grid rows and link marks. SO-001 and SO-002
 * link to that target, while SO-003 shows no links. tcQuery fills the diagnostics query and runs
 * it. marks turns each shown row into its source bill number plus four present-or-absent marks.
 */
package kd.bos.form.plugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.botp.example.BotpExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The link tracking form (botp_lookuptracker) and the link diagnostics forms, as the host's pages run them. */
class LinkFormsTest {
    private BotpExample example;
    private DynamicObject target;

    @BeforeEach
    void load() throws Exception {
        example = BotpExample.load();
        target = example.saveTarget();
    }

    @Test
    void trackerShowsATabPerLinkedBillTypeAndClosesWithItsLastTab() {
        FormView page = BotpExample.openBill(BotpExample.TARGET, target.getPkValue());
        // trackall opens one tab per linked bill type: a source list filtered to both source
        // bills, and a bill page numbered DO-001.
        page.invokeOperation("trackall");
        FormView tracker = BotpExample.last(page);
        List<IFormView> tabs = tracker.getShownViews();
        assertEquals(2, tabs.size());
        assertEquals(Set.of(example.source("SO-001").getPkValue(), example.source("SO-002").getPkValue()),
                new HashSet<>(((ListShowParameter) tabs.get(0).getFormShowParameter()).getLinkQueryPkIds()));
        assertEquals("DO-001", tabs.get(1).getModel().getDataEntity().getString("billno"));
        // The tracker stays open while any tab remains and closes with its last tab.
        tabs.get(0).close();
        assertFalse(tracker.isClosed());
        tabs.get(1).close();
        assertTrue(tracker.isClosed());
    }

    @Test
    void trackDownByEntryListsOnlyTheTargetRowsOfThePickedRow() {
        FormView list = example.openList(BotpExample.SOURCE);
        ListSelectedRow row = new ListSelectedRow(example.source("SO-001").getPkValue(), true);
        row.setEntryEntityKey("entryentity");
        // Selecting entry 0 of SO-001 limits the down tab to that row's target entry row, not the
        // target's other rows.
        row.setEntryPrimaryKeyValue(example.source("SO-001").getDynamicObjectCollection("entryentity").get(0).getPkValue());
        ((ListView) list).getSelectedRows().add(row);
        list.invokeOperation("trackdown");
        IFormView tab = BotpExample.last(list).getShownViews().get(0);
        Set<Object> rows = new HashSet<>();
        ((ListView) tab).getCurrentListAllRowCollection().forEach(r -> rows.add(r.getEntryPrimaryKeyValue()));
        assertEquals(Set.of(target.getDynamicObjectCollection("entryentity").get(0).getPkValue()), rows);
    }

    /** tc_query with the source and target bill picked and the target entity chosen. */
    private static FormView tcQuery(String sourceBillNos) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tc_query");
        FormView tc = FormView.open(parameter);
        BotpExample.pickF7(tc, "sourcebill", BotpExample.SOURCE);
        BotpExample.pickF7(tc, "targetbill", BotpExample.TARGET);
        // Queries the target's entryentity, filtered by a comma-separated list of source bill
        // numbers.
        tc.getModel().setValue("targetentity", "entryentity");
        tc.getModel().setValue("sourcebillno", sourceBillNos);
        tc.invokeOperation("query");
        return tc;
    }

    private static List<String> marks(FormView tc) {
        List<String> marks = new ArrayList<>();
        for (DynamicObject row : tc.getModel().getEntryEntity("entryentity")) {
            // The marks come in the order lookup, lookdown, lk, writeback, each 有 when present and
            // 无 when absent.
            marks.add(row.get("fsourcebillno") + " " + row.get("lookup") + row.get("lookdown") + row.get("lk") + row.get("writeback"));
        }
        return marks;
    }

    @Test
    void diagnosticsQueryTestAndOpenTheLinkTables() {
        FormView tc = tcQuery("");
        // With no source bill number, the query stops at a tip.
        assertEquals("tip: 源单编号或者目标单编号必须选填一项", tc.getMessages().get(0));
        tc = tcQuery("SO-001");
        EntryGrid grid = tc.getControl("entryentity");
        assertTrue(grid.getColumnKeys().containsAll(List.of("sourceCreatetime", "sourceentity1", "linkentity", "targetentity1")));
        // SO-001 gives two link rows, and test marks both selected rows.
        grid.selectRows(0, 1);
        Toolbar toolbar = tc.getControl("tbar_main");
        toolbar.itemClick("test", null);
        assertEquals(List.of("SO-001 有有有有", "SO-001 有有有有"), marks(tc));
        // tr, lkbtn and wb open the link table views for the selection: one row, two rows, and a
        // write-back row whose value is 100.
        toolbar.itemClick("tr", null);
        assertEquals(1, BotpExample.last(tc).getModel().getEntryEntity("entryentity").size());
        toolbar.itemClick("lkbtn", null);
        assertEquals(2, BotpExample.last(tc).getModel().getEntryEntity("entryentity").size());
        toolbar.itemClick("wb", null);
        FormView wb = BotpExample.last(tc);
        assertEquals("100", wb.getModel().getEntryEntity("entryentity").get(0).get("fwritevalue"));
        wb.<EntryGrid>getControl("entryentity").selectRows(0);
        // Opening a write-back record shows its detail with foriversion 0 and operation Save.
        wb.<Toolbar>getControl("tbar_main").itemClick("look", null);
        DynamicObject detail = BotpExample.last(wb).getModel().getDataEntity();
        assertEquals("0", detail.get("foriversion"));
        assertEquals("Save", detail.get("foperate"));
    }

    @Test
    void tcQueryPagesTheLinksAndTestsTheRowsOfTheShownPage() {
        FormView tc = tcQuery("SO-001,SO-002,SO-003");
        // Three source bills give five link rows, and SO-003 still has one row, marked absent.
        assertEquals(5, tc.getModel().getDataEntity().getDataEntityState().getEntryRowCount("entryentity"));
        EntryGrid grid = tc.getControl("entryentity");
        // With two rows per page, page 2 holds rows 2 and 3 from SO-002 and page 3 holds row 4
        // from SO-003. marks reads only the rows of the fetched page.
        grid.setPageRows(2);
        grid.fetchPage(2);
        grid.selectRows(2, 3);
        tc.<Toolbar>getControl("tbar_main").itemClick("test", null);
        assertEquals(List.of("SO-002 有有有有", "SO-002 有有有有"), marks(tc));
        grid.fetchPage(3);
        grid.selectRows(4);
        tc.<Toolbar>getControl("tbar_main").itemClick("test", null);
        assertEquals(List.of("SO-003 无无无无"), marks(tc));
    }

    @Test
    void aRowWhoseLinkEntryRowIsGoneIsMarkedAbsentThereOnly() {
        Object targetRow = target.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        // Deleting the link entry row of the target's first entry row makes only the lk mark of
        // the first link absent. The second link keeps all four marks present.
        DB.execute(DBRoute.main, "DELETE FROM t_botp_ex_tgt_entryentity_lk WHERE fentryid = ?", new Object[] {targetRow});
        FormView tc = tcQuery("SO-001");
        tc.<EntryGrid>getControl("entryentity").selectRows(0, 1);
        tc.<Toolbar>getControl("tbar_main").itemClick("test", null);
        assertEquals(List.of("SO-001 有有无有", "SO-001 有有有有"), marks(tc));
    }
}
