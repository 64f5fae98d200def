/*
 * Tests the bill conversion service through ConvertServiceHelper against the bills and the convert
 * rule that BotpExample loads fresh before each test. The tests cover push, background push, draw
 * into an open bill, choosing a target org, push locks and the conversion log. Tests that need a
 * different rule change the example's first rule and save it with saveRule before calling the
 * service, so the service reads the changed rule. Bill numbers SO-001 to SO-003 are looked up
 * through example.source.
 */
package kd.bos.service.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.botp.example.BotpExample;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOpProgressCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.PageDataCache;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The conversion service's jobs on the example's bills and rule, through the service as the host calls it. */
class ConvertServiceTest {
    private BotpExample example;

    @BeforeEach
    void load() throws Exception {
        example = BotpExample.load();
    }

    /**
     * Wraps the edited rule element in rule metadata and saves it, so the service calls that
     * follow use the changed rule rather than the one the example loaded.
     */
    private void saveRule(ConvertRuleElement rule) {
        ConvertRuleMetadata meta = new ConvertRuleMetadata();
        meta.setRuleElement(rule);
        ConvertMetaServiceHelper.save(meta);
    }

    /** SO-001 and SO-002 (2 rows each) of one customer grouped into one target bill. */
    private void assertTarget(DynamicObject target) {
        assertEquals("华东商贸", target.getString("customer"));
        assertEquals("HD", target.getDynamicObject("org").getString("number"));
        DynamicObjectCollection rows = target.getDynamicObjectCollection("entryentity");
        assertEquals(4, rows.size());
        DynamicObject first = rows.get(0);
        assertEquals("螺栓", first.getString("material"));
        assertEquals(0, new BigDecimal("100").compareTo(first.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("250").compareTo(first.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("60").compareTo(rows.get(2).getBigDecimal("amount")));
        DynamicObject so1 = example.source("SO-001");
        // Each target row keeps a link row that records its source bill's pk, its source entry
        // row's pk and the id of the source entry table.
        DynamicObject link = first.getDynamicObjectCollection("entryentity_lk").get(0);
        assertEquals(so1.getPkValue(), link.get("entryentity_lk_sbillid"));
        assertEquals(so1.getDynamicObjectCollection("entryentity").get(0).getPkValue(), link.get("entryentity_lk_sid"));
        assertEquals(ConvertMetaServiceHelper.loadTableDefine("botp_ex_src", "entryentity").getTableId(),
                link.get("entryentity_lk_stableid"));
        assertEquals(example.source("SO-002").getPkValue(),
                rows.get(2).getDynamicObjectCollection("entryentity_lk").get(0).get("entryentity_lk_sbillid"));
    }

    @Test
    void pushGroupsMapsAndLinksAndReportsFilteredRow() {
        // SO-001 and SO-002 group into a single target. SO-003 yields no target, but it still gets
        // a bill report whose summary must contain the condition text.
        ConvertOperationResult result = ConvertServiceHelper.push(example.pushArgs("SO-001", "SO-002", "SO-003"));
        assertTrue(result.isSuccess());
        List<DynamicObject> targets = BotpExample.targets(result);
        assertEquals(1, targets.size());
        assertTarget(targets.get(0));
        assertEquals("SO-003", result.getBillReports().get(0).getBillNo());
        assertTrue(result.getBillReports().get(0).buildSummary().contains("数量大于0"));
    }

    @Test
    void pushOfNothingOrWithoutRuleFails() {
        // An empty selection must fail with the message for having nothing selected.
        ConvertOperationResult result = ConvertServiceHelper.push(example.pushArgs());
        assertFalse(result.isSuccess());
        assertEquals("未选择需要下推的数据", result.getMessage());

        PushArgs args = example.pushArgs("SO-001");
        // A rule id that the test expects to match no saved rule must also fail, and it must
        // produce no target bill.
        args.setRuleId("1799999999999999");
        result = ConvertServiceHelper.push(args);
        assertFalse(result.isSuccess());
        assertTrue(BotpExample.targets(result).isEmpty());
    }

    @Test
    void runConditionRejectsBill() {
        ConvertRuleElement rule = example.convertRules.get(0);
        CRCondition condition = new CRCondition();
        // The run condition names a different customer, so both selected bills are rejected. Each
        // rejected bill still gets its own report, which gives two reports.
        condition.setExpression("customer == '华南实业'");
        rule.setRunCondition(condition);
        saveRule(rule);
        ConvertOperationResult result = ConvertServiceHelper.push(example.pushArgs("SO-001", "SO-003"));
        assertTrue(BotpExample.targets(result).isEmpty());
        assertEquals(2, result.getBillReports().size());
    }

    @Test
    void backgroundPushSavesTargets() {
        PushArgs args = example.pushArgs("SO-001", "SO-002");
        // A background push finds its arguments through the task id. The args are stored as JSON
        // in the progress cache under that id, and the job receives only the id as its
        // PushArgs_taskId parameter.
        args.setTaskId(UUID.randomUUID().toString());
        ConvertOpProgressCache.setParam(args.getTaskId(), "PushArgs", SerializationUtils.toJsonString(args));
        Map<String, Object> params = new HashMap<>();
        params.put("PushArgs_taskId", args.getTaskId());
        String jobId = ExecutorService.getInstance().runTask("botp_pushbigdata", params);
        // The job's result is read back right after runTask returns, so this relies on the job
        // having finished by then.
        ConvertOperationResult result = SerializationUtils.fromJsonString((String) ExecutorService.getInstance()
                .getObjectFactory().getTaskDao().getCustomData(jobId).get("ConvertOperationResult"), ConvertOperationResult.class);
        assertTrue(result.isSuccess());
        // The targets are loaded again by the ids in the result, which proves they were saved
        // rather than only built.
        DynamicObject[] saved = BusinessDataReader.load(result.getTargetBillIds().toArray(),
                EntityMetadataCache.getDataEntityType(BotpExample.TARGET));
        assertEquals(1, saved.length);
        assertTarget(saved[0]);
    }

    @Test
    void drawFillsOpenBill() {
        // Draw fills a bill that is already open: an empty target instance is cached under a new
        // page id, and both calls name that page id.
        String pageId = UUID.randomUUID().toString();
        PageDataCache.put(pageId, (DynamicObject) EntityMetadataCache.getDataEntityType(BotpExample.TARGET).createInstance());
        BeforeDrawArgs before = new BeforeDrawArgs();
        before.setSourceEntityNumber(BotpExample.SOURCE);
        before.setTargetEntityNumber(BotpExample.TARGET);
        before.setRuleId(example.convertRules.get(0).getId());
        before.setTargetPageId(pageId);
        // beforeDraw must return the rule's filter on the quantity of the source entry.
        assertEquals("entryentity.qty > 0", ((BeforeDrawOpResult) ConvertServiceHelper.beforeDraw(before)).getDrawFilter());

        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(BotpExample.SOURCE);
        args.setTargetEntityNumber(BotpExample.TARGET);
        args.setRuleId(example.convertRules.get(0).getId());
        args.setTargetPageId(pageId);
        args.getSelectedRows().add(new ListSelectedRow(example.source("SO-002").getPkValue(), true));
        // Drawing SO-002 into the open bill must fill its first row from SO-002's first entry row
        // and link that row back to SO-002.
        DynamicObject target = BotpExample.targets(ConvertServiceHelper.draw(args)).get(0);
        DynamicObject row = target.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("垫圈", row.getString("material"));
        assertEquals(example.source("SO-002").getPkValue(),
                row.getDynamicObjectCollection("entryentity_lk").get(0).get("entryentity_lk_sbillid"));
    }

    @Test
    void optionalOrgsOfferSourceOrgsOnlyWhenRuleDoesNotMapOrg() {
        GetTargetOptionalOrgsArgs args = new GetTargetOptionalOrgsArgs();
        args.setSourceEntityNumber(BotpExample.SOURCE);
        args.setTargetEntityNumber(BotpExample.TARGET);
        args.getSelectedRows().addAll(example.pushArgs("SO-001", "SO-003").getSelectedRows());
        GetTargetOptionalOrgsResult result = ConvertServiceHelper.getTargetOptionalOrgs(args);
        // While the rule maps the org, the target org combo stays hidden.
        assertTrue(result.isHasMainOrg());
        assertFalse(result.isShowTargetOrgCombo());

        ConvertRuleElement rule = example.convertRules.get(0);
        // Removing the first field map is expected to remove the org mapping. The combo is then
        // shown and offers the selected bills' orgs, 101 and 102.
        rule.getFieldMapPolicy().getFieldMaps().remove(0);
        saveRule(rule);
        result = ConvertServiceHelper.getTargetOptionalOrgs(args);
        assertTrue(result.isShowTargetOrgCombo());
        assertEquals(List.of(101L, 102L), result.getOrgIds());
    }

    @Test
    void pushLockHoldsUntilReleased() {
        // The lock results are keyed by bill id and hold one entry for the single id. The second
        // require must fail while the first still holds the lock, and after the release a require
        // succeeds again.
        Set<String> ids = Collections.singleton(String.valueOf(example.source("SO-001").getPkValue()));
        assertEquals(true, ConvertServiceHelper.requirePushMutex(BotpExample.SOURCE, ids, true).values().iterator().next().get("success"));
        assertEquals(false, ConvertServiceHelper.requirePushMutex(BotpExample.SOURCE, ids, true).values().iterator().next().get("success"));
        assertTrue(ConvertServiceHelper.releasePushMutex(BotpExample.SOURCE, ids).values().iterator().next());
        assertEquals(true, ConvertServiceHelper.requirePushMutex(BotpExample.SOURCE, ids, true).values().iterator().next().get("success"));
        // Releasing here keeps the lock from staying held after the test.
        ConvertServiceHelper.releasePushMutex(BotpExample.SOURCE, ids);
    }

    /** A convert plugin that fails after the source bills were locked. */
    public static class FailingPlugIn extends AbstractConvertPlugIn {
        @Override
        public void afterConvert(AfterConvertEventArgs e) {
            throw new IllegalStateException("plugin failed");
        }
    }

    @Test
    void pushReleasesSourceLocksAfterUnexpectedError() {
        ConvertRuleElement rule = example.convertRules.get(0);
        rule.getPlugInPolicy().getPlugins().add(new CRPlugin(FailingPlugIn.class.getName()));
        saveRule(rule);
        PushArgs args = example.pushArgs("SO-001");
        // This custom parameter makes the push lock its source bills. The plugin then throws after
        // the conversion, and the test expects that exception to reach the caller.
        args.addCustomParam("botp_requiredatamutex", "true");
        assertThrows(IllegalStateException.class, () -> ConvertServiceHelper.push(args));
        Set<String> ids = Collections.singleton(String.valueOf(example.source("SO-001").getPkValue()));
        // Succeeding in taking the lock here proves the failed push released it.
        assertEquals(true, ConvertServiceHelper.requirePushMutex(BotpExample.SOURCE, ids, true).values().iterator().next().get("success"));
        ConvertServiceHelper.releasePushMutex(BotpExample.SOURCE, ids);
    }

    @Test
    void conversionHistoryIsWrittenAndCleaned() {
        SystemParamServiceHelper.setPublicParameter("enable_convertlog", true);
        try {
            ConvertServiceHelper.push(example.pushArgs("SO-001", "SO-002"));
            // Two log entries are expected for the two pushed bills.
            assertEquals(2, ORM.create().count("test", "botp_convertlog", null));
            // Every log entry is backdated by 400 days, which is 400 × 24 × 3600 × 1000 =
            // 34,560,000,000 ms. The 400L keeps this product in long, because int arithmetic would
            // overflow past 2,147,483,647. The clean task is then expected to delete all of the
            // entries.
            DB.execute(DBRoute.log, "UPDATE t_botp_convertlog SET fopdate = ?",
                    new Object[] {new Timestamp(System.currentTimeMillis() - 400L * 24 * 3600 * 1000)});
            ExecutorService.getInstance().runTask("botp_convertlog_clean", new HashMap<>());
            assertEquals(0, ORM.create().count("test", "botp_convertlog", null));
        } finally {
            // The logging switch is turned off in finally, so a failed assertion does not leave
            // logging on.
            SystemParamServiceHelper.setPublicParameter("enable_convertlog", false);
        }
    }
}
