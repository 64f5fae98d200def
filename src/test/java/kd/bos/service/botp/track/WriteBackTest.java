/*
 * Exercises link tracking and write-back end to end against the BotpExample source and target
 * bills, which are loaded again before each test. After each operation, the tests reload stored
 * source bills to check quantities, row and bill close status, and link counts. The stored, row
 * and links helpers read the stored source bill, one entry row's decimal field, and the number of
 * upstream link nodes of a target. The cases cover save and delete, a partial push, audit-time
 * rules, refused excess, a subtract rule, retry from logs, merged write-back across levels, and a
 * paged save of more than 500 bills.
 */
package kd.bos.service.botp.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.botp.BOTPLogService;
import kd.bos.botp.example.BotpExample;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.botp.WriteBackRuleMetadata;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.botp.WriteBackMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Link tracking and write-back, through the host's operations that call OperateBfFacade. */
class WriteBackTest {
    private BotpExample example;

    @BeforeEach
    void load() throws Exception {
        example = BotpExample.load();
    }

    private DynamicObject stored(String billNo) {
        // Reads from storage by the example bill's id instead of using the in-memory object, so
        // assertions see what write-back actually saved.
        return BusinessDataReader.load(new Object[] {example.source(billNo).getPkValue()},
                EntityMetadataCache.getDataEntityType(BotpExample.SOURCE))[0];
    }

    private BigDecimal row(String billNo, int index, String field) {
        // index is the row's position in entryentity, not its id.
        return stored(billNo).getDynamicObjectCollection("entryentity").get(index).getBigDecimal(field);
    }

    private int links(DynamicObject target) {
        // Counts link-up nodes for the one target bill id; a count of 0 after delete shows the
        // links were removed.
        return BFTrackerServiceHelper.loadLinkUpNodes(BotpExample.TARGET, "entryentity",
                new Long[] {(Long) target.getPkValue()}, null, OperateOption.create()).size();
    }

    @Test
    void saveLinksWritesBackAndClosesThenDeleteTakesBack() {
        DynamicObject target = example.saveTarget();
        assertEquals(4, links(target));
        assertEquals(0, new BigDecimal("100").compareTo(row("SO-001", 0, "pushqty")));
        assertEquals(0, new BigDecimal("50").compareTo(row("SO-001", 1, "pushqty")));
        // Saving sets row 0's rowclosed and the bill's closestatus to B. The delete below must
        // remove the links, set pushqty back to zero and return closestatus to A.
        assertEquals("B", stored("SO-001").getDynamicObjectCollection("entryentity").get(0).getString("rowclosed"));
        assertEquals("B", stored("SO-001").getString("closestatus"));

        assertTrue(BotpExample.operate("delete", target).isSuccess());
        assertEquals(0, links(target));
        assertEquals(0, BigDecimal.ZERO.compareTo(row("SO-001", 0, "pushqty")));
        assertEquals("A", stored("SO-001").getString("closestatus"));
    }

    @Test
    void billStaysOpenWhileOneRowIsOpen() {
        PushArgs args = example.pushArgs();
        DynamicObject so1 = example.source("SO-001");
        // Only entry row 0 of SO-001 is pushed, by giving the selected row an entry primary key
        // and entry key. Row 1 stays at A, so the bill's closestatus stays A while row 0 becomes
        // B.
        ListSelectedRow selected = new ListSelectedRow(so1.getPkValue(), true);
        selected.setEntryPrimaryKeyValue(so1.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        selected.setEntryEntityKey("entryentity");
        args.getSelectedRows().add(selected);
        BotpExample.operate("save", BotpExample.targets(ConvertServiceHelper.push(args)).get(0));
        assertEquals("B", stored("SO-001").getDynamicObjectCollection("entryentity").get(0).getString("rowclosed"));
        assertEquals("A", stored("SO-001").getDynamicObjectCollection("entryentity").get(1).getString("rowclosed"));
        assertEquals("A", stored("SO-001").getString("closestatus"));
    }

    @Test
    void auditRuleWritesOnAuditAndTakesBackOnUnaudit() {
        DynamicObject target = example.saveTarget();
        BotpExample.operate("submit", target);
        // auditqty moves only with audit and unaudit, while pushqty, written on save, keeps its
        // 200 after unaudit.
        assertTrue(BotpExample.operate("audit", target).isSuccess());
        assertEquals(0, new BigDecimal("200").compareTo(row("SO-002", 0, "auditqty")));
        assertTrue(BotpExample.operate("unaudit", target).isSuccess());
        assertEquals(0, BigDecimal.ZERO.compareTo(row("SO-002", 0, "auditqty")));
        assertEquals(0, new BigDecimal("200").compareTo(row("SO-002", 0, "pushqty")));
    }

    @Test
    void excessIsRefusedAndNothingIsSaved() {
        DynamicObject target = BotpExample.targets(ConvertServiceHelper.push(example.pushArgs("SO-002"))).get(0);
        // Setting 250 on the row pushed from SO-002 must make the save fail with that exact
        // message. It must also leave pushqty at zero and store no target bill at all.
        target.getDynamicObjectCollection("entryentity").get(0).set("qty", new BigDecimal(250));
        OperationResult result = BotpExample.operate("save", target);
        assertFalse(result.isSuccess());
        assertEquals("已下推数量不能超过订单数量", result.getMessage());
        assertEquals(0, BigDecimal.ZERO.compareTo(row("SO-002", 0, "pushqty")));
        assertEquals(0, ORM.create().count("test", BotpExample.TARGET, null));
    }

    @Test
    void subtractingFromRowAboveItsQuantityIsNotRefusedAsExcess() {
        WriteBackRuleMetadata meta = new WriteBackRuleMetadata();
        meta.setRuleElement(example.writeBackRules.get(0));
        // Switches the first formula of the first rule to Subtract and saves the rule. Then it
        // presets every source row's pushqty to 500 by SQL, with no WHERE clause. The save must
        // succeed, and the asserted 300 is 500 less the quantity pushed from SO-002's row 0.
        meta.getRuleElement().getFormulas().get(0).setWriteBackType(WriteBackType.Subtract);
        WriteBackMetaServiceHelper.save(meta);
        DB.execute(DBRoute.main, "UPDATE t_botp_ex_src_entryentity SET fpushqty = ?", new Object[] {new BigDecimal(500)});
        DynamicObject target = BotpExample.targets(ConvertServiceHelper.push(example.pushArgs("SO-002"))).get(0);
        assertTrue(BotpExample.operate("save", target).isSuccess());
        assertEquals(0, new BigDecimal("300").compareTo(row("SO-002", 0, "pushqty")));
    }

    @Test
    void retryRedoesPendingWriteBack() {
        // Write-back logging is turned on only for this test and reset in finally, so log rows
        // exist for the retry to load.
        SystemParamServiceHelper.setBillParameter("botp_log", "writebacklog", true);
        try {
            example.saveTarget();
            List<Long> wbLogIds = new ArrayList<>();
            try (DataSet ds = ORM.create().queryDataSet("test", "botp_log", "id, detailtype", null)) {
                for (Row row : ds) {
                    // Only write-back log ids are kept, chosen by the end of their detail type.
                    if (row.getString("detailtype").endsWith("WBLogDetailInfo")) {
                        wbLogIds.add(row.getLong("id"));
                    }
                }
            }
            // Deletes logs ending in WFLogDetailInfo, sets every remaining log's status to "0" and
            // its start time one hour back (3600 * 1000 ms), and zeroes pushqty. The retry must
            // then restore SO-001 row 0's pushqty of 100 from the loaded logs alone.
            DB.execute(DBRoute.log, "DELETE FROM t_botp_log WHERE fdetailtype LIKE ?", new Object[] {"%WFLogDetailInfo"});
            DB.execute(DBRoute.log, "UPDATE t_botp_log SET fstatus = ?, fstarttime = ?",
                    new Object[] {"0", new java.sql.Timestamp(System.currentTimeMillis() - 3600 * 1000)});
            DB.execute(DBRoute.main, "UPDATE t_botp_ex_src_entryentity SET fpushqty = ?", new Object[] {BigDecimal.ZERO});
            BOTPLog[] logs = new BOTPLogService().load(null, wbLogIds.toArray(new Long[0]));
            // A fresh engine for the target type and the Save operation performs the retry.
            OperationResult result = new BFTrackerEngine(EntityMetadataCache.getDataEntityType(BotpExample.TARGET),
                    BFTrackerOpType.Save, null, null, OperateOption.create()).retry(logs);
            assertTrue(result.isSuccess());
            assertEquals(0, new BigDecimal("100").compareTo(row("SO-001", 0, "pushqty")));
        } finally {
            SystemParamServiceHelper.setBillParameter("botp_log", "writebacklog", false);
        }
    }

    @Test
    void mergedRowWritesBackTwoLevelsUpOnlyWithSplitPlugin() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // example.plugins() reports its runs on System.out, so output is captured, and System.out
        // is restored in finally even if the call throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            example.plugins();
        } finally {
            System.setOut(stdout);
        }
        // The printed line must show the save refused when the named split plugin is absent.
        // SO-001 row 0 and SO-002 row 1 must each still end at 100.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains(
                "without kd.bos.tulane.test.CalcWriteValueSample, save: refused, 合并下推后跨级反写，必须自行开发插件分配反写量"));
        assertEquals(0, new BigDecimal("100").compareTo(row("SO-001", 0, "pushqty")));
        assertEquals(0, new BigDecimal("100").compareTo(row("SO-002", 1, "pushqty")));
    }

    @Test
    void pagedSaveGivesEachBatchTheLinkedRowsOfTheOtherPages() {
        List<String> logged = new ArrayList<>();
        // Collects the rendered text of every event logged to OperateLog's logger.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger logger = Logger.getLogger(OperateLog.class);
        Level level = logger.getLevel();
        // 501 bills is one more than WriteBacker's batch size of 500, so batch 0 holds 500 bills
        // and batch 1 holds one; each bill gets one new entry row.
        DynamicObject[] targets = new DynamicObject[501];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new DynamicObject(EntityMetadataCache.getDataEntityType(BotpExample.TARGET));
            targets[i].set("billno", "DO-" + i);
            targets[i].getDynamicObjectCollection("entryentity").addNew();
        }
        // Turns on the operation log for the target bill and routes OperateLog's INFO lines only
        // to the appender. Level, additivity and the parameter are all restored in finally.
        SystemParamServiceHelper.setBillParameter(BotpExample.TARGET, "opexecutelog", true);
        logger.setLevel(Level.INFO);
        logger.setAdditivity(false);
        logger.addAppender(appender);
        try {
            assertTrue(OperationServiceHelper.executeOperate("save", BotpExample.TARGET, targets,
                    OperateOption.create()).isSuccess());
        } finally {
            logger.removeAppender(appender);
            logger.setLevel(level);
            logger.setAdditivity(true);
            SystemParamServiceHelper.setBillParameter(BotpExample.TARGET, "opexecutelog", null);
        }
        // Batch 1 holds one bill with one row, so its other-pages set is the 500 rows of batch 0,
        // that is 501 rows minus 1. The joined log is the failure message.
        assertTrue(logged.stream().anyMatch(line -> line.contains("batch = 1, entryIds = 1,")
                && line.endsWith("other page entryIds count = 500")), String.join("\n", logged));
    }
}
