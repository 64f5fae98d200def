/*
 * Tests the push-and-save operation and the auto-push business rule attached to the source bill's
 * audit operation, running them through OperationServiceHelper. The tests check the operation
 * results and the stored data: how many target bills exist and the write-back quantities on the
 * source rows, which are read back from storage rather than from the example's in-memory bills.
 * BotpExample is loaded fresh before each test.
 */
package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.botp.example.BotpExample;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The push-and-save operation and the auto-push business rule, run by the host's operations. */
class PushAndSaveTest {
    private BotpExample example;

    @BeforeEach
    void load() throws Exception {
        example = BotpExample.load();
    }

    /**
     * Turns bill numbers into the source bills' pks and runs the named operation on them with
     * default options.
     */
    private OperationResult run(String operation, String... billNos) {
        Object[] pks = new Object[billNos.length];
        for (int i = 0; i < billNos.length; i++) {
            pks[i] = example.source(billNos[i]).getPkValue();
        }
        return OperationServiceHelper.executeOperate(operation, BotpExample.SOURCE, pks, OperateOption.create());
    }

    /**
     * Reloads the source bill from storage, so write-back done by the operations is visible.
     */
    private DynamicObject stored(String billNo) {
        return BusinessDataReader.loadSingle(example.source(billNo).getPkValue(),
                EntityMetadataCache.getDataEntityType(BotpExample.SOURCE));
    }

    /**
     * Counts every stored target bill, and does not filter by source.
     */
    private static int targets() {
        return ORM.create().count("test", BotpExample.TARGET, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> autoPushRule() {
        return ((List<Map<String, Object>>) EntityMetadataCache.getDataEntityOperate(BotpExample.SOURCE, "audit")
                .get("bizRules")).get(0);
    }

    @Test
    void pushAndSavePushesSavesSubmitsAndAuditsWithWriteBack() {
        OperationResult result = run("pushandsave", "SO-001", "SO-002");
        assertTrue(result.isSuccess());
        assertEquals(List.of(example.source("SO-001").getPkValue(), example.source("SO-002").getPkValue()),
                result.getSuccessPkIds());
        // Push-and-save makes two targets for SO-001 and SO-002, one per bill. Write-back then
        // sets the quantity pushed and the quantity audited to 200 on SO-002's first row.
        assertEquals(2, targets());
        DynamicObject row = stored("SO-002").getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("200").compareTo(row.getBigDecimal("pushqty")));
        assertEquals(0, new BigDecimal("200").compareTo(row.getBigDecimal("auditqty")));
    }

    @Test
    void auditPushesByRuleAndReportsUnknownRuleWithoutFailingAudit() throws Exception {
        // Unaudit and then submit bring SO-001 back to a state from which the audit can run again
        // and trigger the auto-push.
        run("unaudit", "SO-001");
        run("submit", "SO-001");
        assertTrue(run("audit", "SO-001").isSuccess());
        assertEquals(1, targets());
        assertEquals(0, new BigDecimal("50").compareTo(stored("SO-001").getDynamicObjectCollection("entryentity").get(1)
                .getBigDecimal("pushqty")));

        // Reloading gives fresh example data, which is why the target count below is zero. The
        // auto-push parameter then has its rule id swapped for one the test expects to resolve to
        // no rule.
        example = BotpExample.load();
        autoPushRule().put("parameter", ((String) autoPushRule().get("parameter")).replace("1700000000000001", "1799999999999999"));
        run("unaudit", "SO-001");
        run("submit", "SO-001");
        OperationResult result = run("audit", "SO-001");
        // The audit must still succeed, leave the bill in status C and create no target. The push
        // problem comes back only as an Info-level report for SO-001.
        assertTrue(result.isSuccess());
        assertEquals("C", stored("SO-001").getString("billstatus"));
        assertEquals(0, targets());
        OperateErrorInfo info = result.getAllErrorInfo().get(0);
        assertEquals(ErrorLevel.Info, info.getLevel());
        assertEquals(example.source("SO-001").getPkValue(), info.getPkValue());
        assertTrue(info.getMessage().startsWith("自动下推报告 - "), info.getMessage());
    }

    @Test
    void billThatFailsToPushIsReportedAndOthersAreSaved() {
        // SO-003 cannot be pushed and gets a FatalError report with its pk, while SO-001 is still
        // saved and the operation as a whole succeeds.
        OperationResult result = run("pushandsave", "SO-003", "SO-001");
        assertTrue(result.isSuccess());
        assertEquals(List.of(example.source("SO-001").getPkValue()), result.getSuccessPkIds());
        assertEquals(1, targets());
        assertEquals(example.source("SO-003").getPkValue(), result.getAllErrorInfo().get(0).getPkValue());
        assertEquals(ErrorLevel.FatalError, result.getAllErrorInfo().get(0).getLevel());
    }

    @Test
    void autoPushSkipsWhenHostOperationIsPushAndSaveToSameTarget() {
        // The auto-push rule is also attached to push-and-save itself. The test expects exactly
        // one target and no report, so the rule skips pushing again to the same target.
        EntityMetadataCache.getDataEntityOperate(BotpExample.SOURCE, "pushandsave").put("bizRules", List.of(autoPushRule()));
        OperationResult result = run("pushandsave", "SO-001");
        assertTrue(result.isSuccess());
        assertEquals(1, targets());
        assertTrue(result.getAllErrorInfo().isEmpty());
    }
}
