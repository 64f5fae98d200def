package kd.bos.botp.example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOpProgressCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.PageDataCache;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.TaskDao;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The host's part of the module, and no more: registers the bill types, rules and source bills of
 * the data file (botp-example.json, or the file named by -Dbotp.example) in the stand-in host, then
 * runs each job named on the command line through the module's own entry and prints what came back.
 */
public class BotpExample {
    public static final String SOURCE = "botp_ex_src";
    public static final String TARGET = "botp_ex_tgt";

    public final List<ConvertRuleElement> convertRules = new ArrayList<>();
    public final List<WriteBackRuleElement> writeBackRules = new ArrayList<>();
    public final Map<String, List<DynamicObject>> bills = new HashMap<>();

    public static void main(String[] args) throws IOException {
        BotpExample example = load();
        for (String job : args) {
            System.out.println("== " + job);
            switch (job) {
                case "check":
                    example.check();
                    break;
                case "push":
                    example.push();
                    break;
                case "pushandsave":
                    example.pushAndSave();
                    break;
                case "draw":
                    example.draw();
                    break;
                case "orgs":
                    example.orgs();
                    break;
                case "lock":
                    example.lock();
                    break;
                case "convertlog":
                    example.convertLog();
                    break;
                default:
                    System.out.println("unknown job: " + job);
            }
        }
    }

    /** Registers the data file's bill types, rules and bills. */
    public static BotpExample load() throws IOException {
        String file = System.getProperty("botp.example");
        String json;
        if (file != null) {
            json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = BotpExample.class.getClassLoader().getResourceAsStream("botp-example.json")) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        JsonNode root = new ObjectMapper().readTree(json);
        DB.reset();
        MetadataDao.deployMetadata(json, null, null);
        BotpExample example = new BotpExample();
        for (JsonNode rule : root.path("convertRules")) {
            ConvertRuleMetadata meta = new ConvertRuleMetadata();
            meta.setRuleElement(SerializationUtils.fromJsonString(rule.toString(), ConvertRuleElement.class));
            ConvertMetaServiceHelper.save(meta);
            example.convertRules.add(meta.getRuleElement());
        }
        for (JsonNode rule : root.path("writeBackRules")) {
            example.writeBackRules.add(SerializationUtils.fromJsonString(rule.toString(), WriteBackRuleElement.class));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = root.path("bills").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> entity = it.next();
            List<DynamicObject> list = new ArrayList<>();
            for (JsonNode bill : entity.getValue()) {
                list.add((DynamicObject) DataEntitySerializer.deSerializerFromString(bill.toString(),
                        EntityMetadataCache.getDataEntityType(entity.getKey())));
            }
            ORM.create().save(list.toArray(new DynamicObject[0]));
            example.bills.put(entity.getKey(), list);
        }
        return example;
    }

    /** Job check: the designer's rule check of every rule, with its check points and messages. */
    public void check() {
        for (ConvertRuleElement rule : convertRules) {
            CheckResult result = new CheckResult();
            rule.check(new CheckPoint(null, "convert rule"), result, new HashMap<>());
            print(rule.getId(), result);
        }
        for (WriteBackRuleElement rule : writeBackRules) {
            CheckResult result = new CheckResult();
            rule.check(new CheckPoint(null, "write-back rule"), result);
            print(rule.getId(), result);
        }
    }

    /** The push arguments of the example's rule for the named source bills (an empty selection if none). */
    public PushArgs pushArgs(String... billNos) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(SOURCE);
        args.setTargetEntityNumber(TARGET);
        args.setRuleId(convertRules.get(0).getId());
        for (String billNo : billNos) {
            args.getSelectedRows().add(new ListSelectedRow(source(billNo).getPkValue(), true));
        }
        return args;
    }

    public DynamicObject source(String billNo) {
        for (DynamicObject bill : bills.get(SOURCE)) {
            if (billNo.equals(bill.getString("billno"))) {
                return bill;
            }
        }
        throw new IllegalArgumentException(billNo);
    }

    /** The target bills of a push result that were not saved. */
    public static List<DynamicObject> targets(ConvertOperationResult result) {
        return result.loadTargetDataObjects(BusinessDataReader::loadRefence, EntityMetadataCache.getDataEntityType(TARGET));
    }

    /** Job push (J1): SO-001 and SO-002 pushed with the example's rule, then an empty selection. */
    public void push() {
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs("SO-001", "SO-002", "SO-003"));
        printResult(result);
        targets(result).forEach(this::printBill);
        System.out.println("-- empty selection");
        printResult(ConvertServiceHelper.push(pushArgs()));
    }

    /** Job pushandsave (J2): the background push task pushes and saves, as the push dialog starts it. */
    public void pushAndSave() {
        PushArgs args = pushArgs("SO-001", "SO-002");
        args.setTaskId(UUID.randomUUID().toString());
        ConvertOpProgressCache.setParam(args.getTaskId(), PushArgs.class.getSimpleName(), SerializationUtils.toJsonString(args));
        Map<String, Object> params = new HashMap<>();
        params.put(PushArgs.class.getSimpleName() + "_taskId", args.getTaskId());
        String jobId = ExecutorService.getInstance().runTask("botp_pushbigdata", params);
        TaskDao tasks = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        System.out.println("task progress " + tasks.getProgress(jobId) + "%");
        ConvertOperationResult result = SerializationUtils.fromJsonString(
                (String) tasks.getCustomData(jobId).get(ConvertOperationResult.class.getSimpleName()), ConvertOperationResult.class);
        printResult(result);
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(TARGET);
        for (DynamicObject bill : BusinessDataReader.load(result.getTargetBillIds().toArray(), targetType)) {
            printBill(bill);
        }
    }

    /** Job draw (J3): the source list filter for an open new target bill, then SO-001 drawn into it. */
    public void draw() {
        String pageId = UUID.randomUUID().toString();
        DynamicObject target = (DynamicObject) EntityMetadataCache.getDataEntityType(TARGET).createInstance();
        target.set("billno", "DO-NEW");
        PageDataCache.put(pageId, target);
        BeforeDrawArgs beforeArgs = new BeforeDrawArgs();
        beforeArgs.setSourceEntityNumber(SOURCE);
        beforeArgs.setTargetEntityNumber(TARGET);
        beforeArgs.setRuleId(convertRules.get(0).getId());
        beforeArgs.setTargetPageId(pageId);
        BeforeDrawOpResult filter = (BeforeDrawOpResult) ConvertServiceHelper.beforeDraw(beforeArgs);
        System.out.println("source list filter: " + filter.getDrawFilter());
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(SOURCE);
        args.setTargetEntityNumber(TARGET);
        args.setRuleId(convertRules.get(0).getId());
        args.setTargetPageId(pageId);
        args.getSelectedRows().add(new ListSelectedRow(source("SO-001").getPkValue(), true));
        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        printResult(result);
        targets(result).forEach(this::printBill);
    }

    /** Job orgs (J4): the orgs a user may pick for the target bills of a push. */
    public void orgs() {
        GetTargetOptionalOrgsArgs args = new GetTargetOptionalOrgsArgs();
        args.setSourceEntityNumber(SOURCE);
        args.setTargetEntityNumber(TARGET);
        args.setRuleId(convertRules.get(0).getId());
        args.getSelectedRows().addAll(pushArgs("SO-001", "SO-003").getSelectedRows());
        GetTargetOptionalOrgsResult result = ConvertServiceHelper.getTargetOptionalOrgs(args);
        System.out.println("success " + result.isSuccess() + ", has main org " + result.isHasMainOrg()
                + ", org combo " + result.isShowTargetOrgCombo() + ", orgs " + result.getOrgIds());
    }

    /** Job lock (J5): locks SO-001 for a push, tries again, releases it, and locks it again. */
    public void lock() {
        Set<String> ids = Collections.singleton(String.valueOf(source("SO-001").getPkValue()));
        System.out.println("require " + ConvertServiceHelper.requirePushMutex(SOURCE, ids, true));
        System.out.println("require again " + ConvertServiceHelper.requirePushMutex(SOURCE, ids, true));
        System.out.println("release " + ConvertServiceHelper.releasePushMutex(SOURCE, ids));
        System.out.println("require after release " + ConvertServiceHelper.requirePushMutex(SOURCE, ids, true));
        ConvertServiceHelper.releasePushMutex(SOURCE, ids);
    }

    /** Job convertlog (J6): a push with the conversion history on, then the history cleaned. */
    public void convertLog() {
        SystemParamServiceHelper.setPublicParameter("enable_convertlog", true);
        ConvertServiceHelper.push(pushArgs("SO-001", "SO-002"));
        printLog();
        DB.execute(DBRoute.log, "UPDATE t_botp_convertlog SET fopdate = ?",
                new Object[] {new java.sql.Timestamp(System.currentTimeMillis() - 400L * 24 * 3600 * 1000)});
        System.out.println("-- the rows made 400 days old, then the clean task run");
        ExecutorService.getInstance().runTask("botp_convertlog_clean", new HashMap<>());
        printLog();
    }

    private static void printLog() {
        try (DataSet ds = ORM.create().queryDataSet("example", "botp_convertlog",
                "sbillno, tbillno, status, optype, opdate", null)) {
            int count = 0;
            for (Row row : ds) {
                count++;
                System.out.println("  log " + row.getString("sbillno") + " -> " + row.getString("tbillno") + " status "
                        + row.getString("status") + " " + row.getString("optype") + " " + row.getDate("opdate"));
            }
            System.out.println("  " + count + " history rows");
        }
    }

    private static void printResult(ConvertOperationResult result) {
        System.out.println("success " + result.isSuccess() + (result.getMessage() == null ? "" : ", message " + result.getMessage()));
        for (SourceBillReport report : result.getBillReports()) {
            System.out.println("  report " + report.getRowInfo() + ": " + report.buildSummary());
        }
    }

    private void printBill(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        System.out.println("target " + bill.getString("billno") + " org " + (org == null ? null : org.getString("number"))
                + " customer " + bill.getString("customer"));
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            System.out.println(String.format("  #%s %s qty %s price %s amount %s", row.get("seq"), row.get("material"),
                    row.getBigDecimal("qty").toPlainString(), row.getBigDecimal("price").toPlainString(),
                    row.getBigDecimal("amount").toPlainString()));
            for (DynamicObject link : row.getDynamicObjectCollection("entryentity_lk")) {
                TableDefine table = ConvertMetaServiceHelper.loadTableDefine(link.getLong("entryentity_lk_stableid"));
                System.out.println("    link from " + sourceRow(link.getLong("entryentity_lk_sbillid"),
                        link.getLong("entryentity_lk_sid")) + " (" + table.getEntityNumber() + "." + table.getEntityKey() + ")");
            }
        }
    }

    private String sourceRow(long billId, long rowId) {
        for (DynamicObject bill : bills.get(SOURCE)) {
            if (((Long) bill.getPkValue()) == billId) {
                for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    if (((Long) row.getPkValue()) == rowId) {
                        return bill.getString("billno") + " #" + row.get("seq");
                    }
                }
            }
        }
        return billId + "/" + rowId;
    }

    private static void print(String ruleId, CheckResult result) {
        System.out.println(ruleId + ": " + (result.isPass() ? "PASS" : "FAIL"));
        result.getErrorMessages().forEach(message -> System.out.println("  " + message));
    }
}
