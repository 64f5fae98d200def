package kd.bos.botp.example;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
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
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.botp.BOTPLogService;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.CheckPoint;
import kd.bos.entity.botp.CheckResult;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.WriteBackRuleElement;
import kd.bos.entity.botp.log.BOTPLog;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.PageDataCache;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Steps;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.botp.test.TestConvertPluginForDevSplitBillPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileList;
import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.botp.WriteBackRuleMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.TaskDao;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.botp.track.BFTrackerEngine;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.botp.WriteBackMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;

/**
 * The host's part of the module, and no more: registers the bill types, rules and source bills of
 * the data file (botp-example.json, or the file named by -Dbotp.example) in the stand-in host, then
 * runs each job named on the command line through the module's own entry and prints what came back.
 */
public class BotpExample {
    public static final String SOURCE = "botp_ex_src";
    public static final String TARGET = "botp_ex_tgt";
    public static final String MIDDLE = "botp_ex_mid";

    public final List<ConvertRuleElement> convertRules = new ArrayList<>();
    public final List<WriteBackRuleElement> writeBackRules = new ArrayList<>();
    public final Map<String, List<DynamicObject>> bills = new HashMap<>();

    public static void main(String[] args) throws IOException {
        // Each job gets a fresh load, so jobs run in any order with the same start. An unknown job
        // is reported and the rest still run.
        for (String job : args) {
            System.out.println("== " + job);
            BotpExample example = load();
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
                case "save":
                case "audit":
                case "unaudit":
                case "delete":
                    example.lifecycle(job);
                    break;
                case "excess":
                    example.excess();
                    break;
                case "retry":
                    example.retry();
                    break;
                case "plugins":
                    example.plugins();
                    break;
                case "pushandsaveop":
                    example.pushAndSaveOp();
                    break;
                case "pushop":
                    example.pushOp();
                    break;
                case "drawop":
                    example.drawOp();
                    break;
                case "trackup":
                    example.trackUp();
                    break;
                case "track":
                    example.track();
                    break;
                case "diagnose":
                    example.diagnose();
                    break;
                case "ispush":
                    example.isPush();
                    break;
                case "autopush":
                    example.autoPush();
                    break;
                case "dialog":
                    example.dialog();
                    break;
                case "mobile":
                    example.mobile();
                    break;
                case "result":
                    example.result();
                    break;
                case "background":
                    example.background();
                    break;
                case "sampleplugin":
                    example.samplePlugin();
                    break;
                case "paths":
                    example.paths();
                    break;
                case "design":
                    example.design();
                    break;
                case "bizrule":
                    example.bizRule();
                    break;
                case "extcontrol":
                    example.extControl();
                    break;
                case "wbdesign":
                    example.wbDesign();
                    break;
                case "export":
                    example.export();
                    break;
                case "import":
                    example.importRules();
                    break;
                case "checkin":
                    example.checkIn();
                    break;
                default:
                    System.out.println("unknown job: " + job);
            }
        }
    }

    /** Registers the data file's bill types, rules and bills. */
    public static BotpExample load() throws IOException {
        return load(true);
    }

    /** Registers the data file's bill types and bills, and its rules unless withRules is false (a fresh host). */
    public static BotpExample load(boolean withRules) throws IOException {
        String file = System.getProperty("botp.example");
        String json;
        if (file != null) {
            // The botp.example property wins over the bundled resource. Both are read as UTF-8.
            json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = BotpExample.class.getClassLoader().getResourceAsStream("botp-example.json")) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        JsonNode root = new ObjectMapper().readTree(json);
        // The rule loops below read root, not json. With the two keys removed they find no rules,
        // so convertRules and writeBackRules stay empty.
        if (!withRules) {
            ((com.fasterxml.jackson.databind.node.ObjectNode) root).remove(java.util.Arrays.asList("convertRules", "writeBackRules"));
        }
        // Runs before the deploy, so each load starts from an empty store. main calls load once
        // per job, so no job sees the bills, links or logs another job left.
        DB.reset();
        MetadataDao.deployMetadata(json, null, null);
        BotpExample example = new BotpExample();
        // The file's order of rules is the order the jobs index. Rule 0 is the source-to-target
        // rule every push uses, rules 1 and 2 are the middle-bill rules of job plugins, and
        // writeBackRules.get(0) is the rule job wbDesign edits.
        for (JsonNode rule : root.path("convertRules")) {
            ConvertRuleMetadata meta = new ConvertRuleMetadata();
            meta.setRuleElement(SerializationUtils.fromJsonString(rule.toString(), ConvertRuleElement.class));
            ConvertMetaServiceHelper.save(meta);
            // The list keeps the same element the metadata holds. redesignRule changes it in place
            // and saves it, so the list always shows the last design.
            example.convertRules.add(meta.getRuleElement());
        }
        for (JsonNode rule : root.path("writeBackRules")) {
            WriteBackRuleMetadata meta = new WriteBackRuleMetadata();
            meta.setRuleElement(SerializationUtils.fromJsonString(rule.toString(), WriteBackRuleElement.class));
            WriteBackMetaServiceHelper.save(meta);
            example.writeBackRules.add(meta.getRuleElement());
        }
        // Bills are grouped by entity number. source() and printSources expect the SOURCE key to
        // be there.
        for (Iterator<Map.Entry<String, JsonNode>> it = root.path("bills").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> entity = it.next();
            List<DynamicObject> list = new ArrayList<>();
            for (JsonNode bill : entity.getValue()) {
                list.add((DynamicObject) DataEntitySerializer.deSerializerFromString(bill.toString(),
                        EntityMetadataCache.getDataEntityType(entity.getKey())));
            }
            // All bills of a type are stored together before they are kept in bills.
            ORM.create().save(list.toArray(new DynamicObject[0]));
            example.bills.put(entity.getKey(), list);
        }
        return example;
    }

    /** Job check: the designer's rule check of every rule, with its check points and messages. */
    public void check() {
        for (ConvertRuleElement rule : convertRules) {
            CheckResult result = new CheckResult();
            // The convert rule's check takes an extra map, given empty here. The write-back rule's
            // check takes none.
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
        // Always rule 0. Jobs that need another rule set it afterwards.
        args.setRuleId(convertRules.get(0).getId());
        for (String billNo : billNos) {
            // Every bill is selected whole (the true flag). With no bill numbers the selection
            // stays empty.
            args.getSelectedRows().add(new ListSelectedRow(source(billNo).getPkValue(), true));
        }
        return args;
    }

    public DynamicObject source(String billNo) {
        // Linear search: the first bill with the number wins. An unknown number throws
        // IllegalArgumentException with the number as its message.
        for (DynamicObject bill : bills.get(SOURCE)) {
            if (billNo.equals(bill.getString("billno"))) {
                return bill;
            }
        }
        throw new IllegalArgumentException(billNo);
    }

    /** The target bills of a push result that were not saved. */
    public static List<DynamicObject> targets(ConvertOperationResult result) {
        // References of the loaded targets are resolved through BusinessDataReader.loadRefence
        // against the target type.
        return result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber()));
    }

    /** Job push: SO-001 and SO-002 pushed with the example's rule, then an empty selection. */
    public void push() {
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs("SO-001", "SO-002", "SO-003"));
        printResult(result);
        targets(result).forEach(this::printBill);
        System.out.println("-- empty selection");
        printResult(ConvertServiceHelper.push(pushArgs()));
    }

    /** Job pushandsave: the background push task pushes and saves, as the push dialog starts it. */
    public void pushAndSave() {
        PushArgs args = pushArgs("SO-001", "SO-002");
        args.setTaskId(UUID.randomUUID().toString());
        // The task receives only the task id (under "PushArgs_taskId"), so the arguments must be
        // in the progress cache under that id, keyed by PushArgs' simple name, before runTask.
        ConvertOpProgressCache.setParam(args.getTaskId(), PushArgs.class.getSimpleName(), SerializationUtils.toJsonString(args));
        Map<String, Object> params = new HashMap<>();
        params.put(PushArgs.class.getSimpleName() + "_taskId", args.getTaskId());
        String jobId = ExecutorService.getInstance().runTask("botp_pushbigdata", params);
        TaskDao tasks = ExecutorService.getInstance().getObjectFactory().getTaskDao();
        System.out.println("task progress " + tasks.getProgress(jobId) + "%");
        // Read as soon as runTask returns, so this relies on the task having finished and stored
        // its result under ConvertOperationResult's simple name.
        ConvertOperationResult result = SerializationUtils.fromJsonString(
                (String) tasks.getCustomData(jobId).get(ConvertOperationResult.class.getSimpleName()), ConvertOperationResult.class);
        printResult(result);
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(TARGET);
        for (DynamicObject bill : BusinessDataReader.load(result.getTargetBillIds().toArray(), targetType)) {
            printBill(bill);
        }
    }

    /** Job draw: the source list filter for an open new target bill, then SO-001 drawn into it. */
    public void draw() {
        String pageId = UUID.randomUUID().toString();
        DynamicObject target = (DynamicObject) EntityMetadataCache.getDataEntityType(TARGET).createInstance();
        target.set("billno", "DO-NEW");
        // The new target bill goes into the page cache under the page id before beforeDraw and
        // draw. Both find the page only by that id, and the draw fills that cached bill.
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

    /** Job orgs: the orgs a user may pick for the target bills of a push. */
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

    /** Job lock: locks SO-001 for a push, tries again, releases it, and locks it again. */
    public void lock() {
        // Unmodifiable single-element set of SO-001's pk as a string.
        Set<String> ids = Collections.singleton(String.valueOf(source("SO-001").getPkValue()));
        // Ids are the bill pks as strings. The second require is made while the first still holds
        // the lock, and the last release leaves SO-001 free.
        System.out.println("require " + ConvertServiceHelper.requirePushMutex(SOURCE, ids, true));
        System.out.println("require again " + ConvertServiceHelper.requirePushMutex(SOURCE, ids, true));
        System.out.println("release " + ConvertServiceHelper.releasePushMutex(SOURCE, ids));
        System.out.println("require after release " + ConvertServiceHelper.requirePushMutex(SOURCE, ids, true));
        ConvertServiceHelper.releasePushMutex(SOURCE, ids);
    }

    /** Job convertlog: a push with the conversion history on, then the history cleaned. */
    public void convertLog() {
        // Turned on before the push, so the push writes history rows.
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

    /** Runs an operation of the host on the target bill as the bill's toolbar would. */
    public static OperationResult operate(String operation, DynamicObject target) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, TARGET, new DynamicObject[] {target},
                OperateOption.create());
        System.out.println(operation + ": " + (result.isSuccess() ? "success" : "refused, " + result.getMessage()));
        return result;
    }

    /** The target bill of SO-001 and SO-002 pushed (as in job push), then saved. */
    public DynamicObject saveTarget() {
        // Relies on the push of SO-001 and SO-002 giving at least one target and takes the first.
        // get(0) throws IndexOutOfBoundsException when there is none.
        DynamicObject target = targets(ConvertServiceHelper.push(pushArgs("SO-001", "SO-002"))).get(0);
        // The number is set before the save. Other jobs refer to the saved bill as DO-001.
        target.set("billno", "DO-001");
        operate("save", target);
        return target;
    }

    /** Jobs save, audit, unaudit, delete: each operation's effect on the source rows and the links. */
    public void lifecycle(String job) {
        printSources();
        DynamicObject target = saveTarget();
        printLinks(target);
        // save only saves. delete skips submit and audit and deletes the saved bill. audit and
        // unaudit both submit and audit first, and unaudit then undoes it.
        if (!"save".equals(job)) {
            if (!"delete".equals(job)) {
                operate("submit", target);
                operate("audit", target);
            }
            if ("unaudit".equals(job)) {
                operate("unaudit", target);
            } else if ("delete".equals(job)) {
                operate("delete", target);
                // Links are printed again only after the delete.
                printLinks(target);
            }
        }
        printSources();
    }

    /** Job excess: a target quantity above the source's is refused by the write-back rule's excess check. */
    public void excess() {
        DynamicObject target = targets(ConvertServiceHelper.push(pushArgs("SO-002"))).get(0);
        // Raises the first entry row to 250 before the save, so the write-back's excess check
        // judges the save.
        target.getDynamicObjectCollection("entryentity").get(0).set("qty", new BigDecimal(250));
        operate("save", target);
        printSources();
    }

    /**
     * Job retry: a save with the write-back log kept; the host then loses the source bills'
     * write (as when their save failed after the target committed), and the log is retried.
     */
    public void retry() {
        SystemParamServiceHelper.setBillParameter("botp_log", "writebacklog", true);
        saveTarget();
        List<Long> wbLogIds = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet("example", "botp_log", "id, detailtype", null)) {
            for (Row row : ds) {
                // Write-back log ids are kept for the retry. The other workflow log rows are
                // deleted, so the retry below sees only write-back logs.
                if (row.getString("detailtype").endsWith("WBLogDetailInfo")) {
                    wbLogIds.add(row.getLong("id"));
                } else if (row.getString("detailtype").endsWith("WFLogDetailInfo")) {
                    ORM.create().delete("botp_log", new QFilter[] {new QFilter("id", "=", row.getLong("id"))});
                }
            }
        }
        // Every log row is set to status "0" and a start time one hour back (3600 * 1000 =
        // 3,600,000 ms). This makes them look like pending work left over from before.
        DB.execute(DBRoute.log, "UPDATE t_botp_log SET fstatus = ?, fstarttime = ?",
                new Object[] {"0", new java.sql.Timestamp(System.currentTimeMillis() - 3600 * 1000)});
        // Zeroes the pushed quantity of every source entry row after the save. The retry then has
        // a lost write to restore, and printSources shows the zeros first.
        DB.execute(DBRoute.main, "UPDATE t_botp_ex_src_entryentity SET fpushqty = ?", new Object[] {BigDecimal.ZERO});
        System.out.println("-- the source write lost, " + wbLogIds.size() + " write-back logs pending");
        printSources();
        BOTPLog[] logs = new BOTPLogService().load(null, wbLogIds.toArray(new Long[0]));
        OperationResult result = new BFTrackerEngine(EntityMetadataCache.getDataEntityType(TARGET), BFTrackerOpType.Save,
                null, null, OperateOption.create()).retry(logs);
        System.out.println("retry: " + (result.isSuccess() ? "success" : result.getMessage()));
        printSources();
    }

    /**
     * Job plugins: the write-back plugins registered on the target (kd.bos.tulane.test). SO-001 and
     * SO-002 go to one middle bill whose row merges their two bolt rows; it goes on to a target
     * bill, whose save writes back two levels up. CalcWriteValueSample shares the merged quantity
     * evenly between the two source rows (without it the engine refuses such a write);
     * WritebackBuildSourceBillIdsPlugin makes the write-back read every row of the source bills.
     */
    public void plugins() {
        PushArgs toMiddle = pushArgs("SO-001", "SO-002");
        toMiddle.setTargetEntityNumber(MIDDLE);
        toMiddle.setRuleId(convertRules.get(1).getId());
        DynamicObject middle = targets(ConvertServiceHelper.push(toMiddle)).get(0);
        OperationServiceHelper.executeOperate("save", MIDDLE, new DynamicObject[] {middle}, OperateOption.create());
        printBill(middle);
        PushArgs toTarget = new PushArgs();
        toTarget.setSourceEntityNumber(MIDDLE);
        toTarget.setTargetEntityNumber(TARGET);
        toTarget.setRuleId(convertRules.get(2).getId());
        toTarget.getSelectedRows().add(new ListSelectedRow(middle.getPkValue(), true));
        DynamicObject target = targets(ConvertServiceHelper.push(toTarget)).get(0);
        // Takes the target link set's first registered plugin as CalcWriteValueSample. Disabling
        // it changes the cached metadata, so it is enabled again before the second save of the
        // same target.
        CRPlugin calcWriteValue = EntityMetadataCache.getLinkSet(TARGET).getPlugIns().get(0);
        calcWriteValue.setEnabled(false);
        // print, not println: the operate line below finishes this line.
        System.out.print("without " + calcWriteValue.getClassName() + ", ");
        operate("save", target);
        calcWriteValue.setEnabled(true);
        operate("save", target);
        printSources();
    }

    /**
     * Job pushandsaveop: the source type's operation pushandsave (PushAndSave: push to the
     * target, then save, submit and audit it), run from the source list on SO-001 and SO-002.
     */
    public void pushAndSaveOp() {
        OperationResult result = OperationServiceHelper.executeOperate("pushandsave", SOURCE,
                new Object[] {source("SO-001").getPkValue(), source("SO-002").getPkValue()}, OperateOption.create());
        printOpResult("pushandsave", result);
        printStoredTargets();
        printSources();
    }

    /**
     * Job autopush: SO-001 audited again (unaudit, submit, audit, as a user would); its audit
     * operation carries the auto-push rule (AutoPushOpAction), which pushes and saves the target.
     * Then afresh, with the rule's parameter naming a convert rule that does not exist.
     */
    @SuppressWarnings("unchecked")
    public void autoPush() throws IOException {
        reaudit("SO-001");
        printStoredTargets();
        System.out.println("-- afresh, the auto-push rule naming the convert rule 1799999999999999");
        // The fresh load clears the store, so the second reaudit starts with no target bills. The
        // cache edit below must come after it.
        BotpExample again = load();
        // Changes the cached audit operation metadata of the fresh load: every occurrence of rule
        // 0's id in the first business rule's parameter becomes an id no rule has.
        Map<String, Object> rule = ((List<Map<String, Object>>) EntityMetadataCache.getDataEntityOperate(SOURCE, "audit")
                .get("bizRules")).get(0);
        rule.put("parameter", ((String) rule.get("parameter")).replace(again.convertRules.get(0).getId(), "1799999999999999"));
        again.reaudit("SO-001");
        printStoredTargets();
        System.out.println("SO-001 status " + BusinessDataReader.loadSingle(again.source("SO-001").getPkValue(),
                EntityMetadataCache.getDataEntityType(SOURCE)).get("billstatus"));
    }

    private void reaudit(String billNo) {
        // Unaudit first, so an audited bill goes through submit and audit again, as a user would.
        for (String operation : new String[] {"unaudit", "submit", "audit"}) {
            printOpResult(operation + " " + billNo, OperationServiceHelper.executeOperate(operation, SOURCE,
                    new Object[] {source(billNo).getPkValue()}, OperateOption.create()));
        }
    }

    private void printOpResult(String operation, OperationResult result) {
        List<String> billNos = new ArrayList<>();
        for (Object pk : result.getSuccessPkIds()) {
            // Success pks are mapped back to source bill numbers. A pk of no source bill prints as
            // the pk itself.
            billNos.add(bills.get(SOURCE).stream().filter(bill -> bill.getPkValue().equals(pk)).findFirst()
                    .map(bill -> bill.getString("billno")).orElse(String.valueOf(pk)));
        }
        System.out.println(operation + ": success " + result.isSuccess() + ", bills " + billNos
                + (result.getMessage() == null ? "" : ", message " + result.getMessage()));
        result.getAllErrorInfo().forEach(info -> System.out.println("  " + info.getLevel() + " " + info.getMessage()));
    }

    /** The target bills stored now, with their status. */
    private void printStoredTargets() {
        List<Object> ids = new ArrayList<>();
        // Every target bill in the store, not only this job's. With none, it prints 0 and loads an
        // empty array.
        try (DataSet ds = ORM.create().queryDataSet("example", TARGET, "id", null)) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        System.out.println(ids.size() + " target bills stored");
        for (DynamicObject bill : BusinessDataReader.load(ids.toArray(), EntityMetadataCache.getDataEntityType(TARGET))) {
            System.out.print("status " + bill.get("billstatus") + " ");
            printBill(bill);
        }
    }

    /** The list of a bill type as the user opens it, with the named bills selected. */
    public FormView openList(String entityNumber, String... billNos) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityNumber);
        ListView list = (ListView) FormView.open(parameter);
        for (String billNo : billNos) {
            // Each name is looked up among the source bills, even when entityNumber names another
            // type. The row carries the bill number too.
            ListSelectedRow row = new ListSelectedRow(source(billNo).getPkValue(), true);
            row.setBillNo(billNo);
            list.getSelectedRows().add(row);
        }
        return list;
    }

    /** A bill's page as the user opens it: a new bill (pkId null), or the saved bill. */
    public static FormView openBill(String entityNumber, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityNumber);
        // A null pkId opens a new bill in the default status. Otherwise the stored bill opens for
        // editing.
        if (pkId != null) {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(pkId);
        }
        return FormView.open(parameter);
    }

    /**
     * Job pushop: Push on the source list with SO-001 and SO-002 selected; with the
     * operation parameter hidepushform it pushes at once, else it opens the push dialog; then Push
     * on a new source bill's page.
     */
    @SuppressWarnings("unchecked")
    public void pushOp() {
        Map<String, Object> parameter = (Map<String, Object>) EntityMetadataCache.getDataEntityOperate(SOURCE, "push").get("parameter");
        // Changes the cached push operation parameters. The change lasts for later views of this
        // load until it is removed below.
        parameter.put("hidepushform", true);
        FormView list = openList(SOURCE, "SO-001", "SO-002");
        list.invokeOperation("push");
        printShown(list);
        System.out.println("-- without hidepushform");
        parameter.remove("hidepushform");
        list = openList(SOURCE, "SO-001", "SO-002");
        list.invokeOperation("push");
        printShown(list);
        System.out.println("-- on a new source bill's page");
        // A new, unsaved source bill, so the push has no stored bill to start from.
        FormView page = openBill(SOURCE, null);
        page.invokeOperation("push");
        printShown(page);
    }

    /**
     * Job drawop: Draw on a new target bill's page opens the source list with the draw's
     * filter; the user picks SO-001 and closes the list, and the page is filled. The draw holds
     * SO-001 until the page is saved.
     */
    public void drawOp() {
        FormView page = openBill(TARGET, null);
        page.getModel().setValue("billno", "DO-NEW");
        page.invokeOperation("draw");
        // Draw without the dialog shows the source list first.
        ListView list = (ListView) page.getShownViews().get(0);
        ListShowParameter shown = (ListShowParameter) list.getFormShowParameter();
        System.out.println("shown: list of " + shown.getBillFormId() + ", filter " + shown.getListFilterParameter().getQFilter());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(source("SO-001").getPkValue(), true));
        // Returning the pick fills the page's bill. The list is closed afterwards, as the user
        // would close it.
        list.returnDataToParent(picked);
        list.close();
        printBill(page.getModel().getDataEntity());
        System.out.println("SO-001 free for a push before the page is saved: " + freeForPush("SO-001"));
        System.out.println("save: " + (page.invokeOperation("save").isSuccess() ? "success" : "refused"));
        System.out.println("after the save: " + freeForPush("SO-001"));
    }

    /** Whether a push could lock the source bill now (the lock taken to see is given back). */
    private boolean freeForPush(String billNo) {
        Set<String> ids = Collections.singleton(String.valueOf(source(billNo).getPkValue()));
        // The first value of the returned map decides. The lock is given back only when this call
        // took it, so a lock held by an unsaved draw is left in place.
        boolean free = Boolean.TRUE.equals(ConvertServiceHelper.requirePushMutex(SOURCE, ids, true).values().iterator().next().get("success"));
        if (free) {
            ConvertServiceHelper.releasePushMutex(SOURCE, ids);
        }
        return free;
    }

    /** Job trackup: track up from a saved target bill and down from SO-001; then from SO-003, which has no links. */
    public void trackUp() {
        DynamicObject target = saveTarget();
        FormView page = openBill(TARGET, target.getPkValue());
        page.invokeOperation("trackup");
        printShown(page);
        page = openBill(SOURCE, source("SO-001").getPkValue());
        page.invokeOperation("trackdown");
        printShown(page);
        page = openBill(SOURCE, source("SO-003").getPkValue());
        page.invokeOperation("trackdown");
        printShown(page);
    }

    /**
     * Job track: the tracker botp_lookuptracker that TrackUp opens after a save of the pushed
     * target, with its tabs: up from DO-001's page (the user opens a bill of its list tab), down from the source list with SO-001's first
     * row picked (the operation searches by entry: issearchentry), and the whole flow from DO-001, whose tabs the
     * user then closes.
     */
    public void track() {
        DynamicObject target = saveTarget();
        FormView page = openBill(TARGET, target.getPkValue());
        page.invokeOperation("trackup");
        ListView sources = (ListView) printTabs(page).getShownViews().get(0);
        sources.showBill(source("SO-001").getPkValue());
        System.out.println("the user opens SO-001 from the list tab: " + last(sources).getFormShowParameter().getOpenStyle().getShowType());
        FormView list = openList(SOURCE);
        ListSelectedRow row = new ListSelectedRow(source("SO-001").getPkValue(), true);
        // An entry-level selection: entry key and entry pk together name SO-001's first row, so
        // trackdown searches by entry.
        row.setEntryEntityKey("entryentity");
        row.setEntryPrimaryKeyValue(source("SO-001").getDynamicObjectCollection("entryentity").get(0).getPkValue());
        ((ListView) list).getSelectedRows().add(row);
        list.invokeOperation("trackdown");
        printTabs(list);
        page.invokeOperation("trackall");
        FormView tracker = printTabs(page);
        // Closes the tabs one by one and prints after each whether the tracker has closed too.
        for (IFormView tab : tracker.getShownViews()) {
            tab.close();
            System.out.println("tab " + tab.getFormShowParameter().getCaption() + " closed, tracker closed: " + tracker.isClosed());
        }
    }

    /** The tracker a page showed last: its tabs, each with the bill it shows, or the list's filter and rows. */
    private FormView printTabs(FormView page) {
        page.getMessages().forEach(message -> System.out.println("shown: " + message));
        FormView tracker = last(page);
        System.out.println("tracker " + tracker.getFormShowParameter().getCaption() + " ("
                + tracker.getFormShowParameter().getCustomParam("lookuptype") + "), tabs:");
        for (IFormView tab : tracker.getShownViews()) {
            System.out.print("  " + tab.getFormShowParameter().getCaption() + ": ");
            if (tab instanceof ListView) {
                List<String> rows = new ArrayList<>();
                ((ListView) tab).getCurrentListAllRowCollection().forEach(r -> rows.add(listRow(tab, r)));
                System.out.println("list, filter " + ((ListView) tab).getQFilters() + ", rows " + rows);
            } else {
                // Every tab that is not a list is taken to be a bill page shown with a
                // BillShowParameter.
                System.out.println(((BillShowParameter) tab.getFormShowParameter()).getStatus() + " bill "
                        + tab.getModel().getDataEntity().getString("billno"));
            }
        }
        return tracker;
    }

    /** A row of a list: the bill number and the sequence of the entry row it shows. */
    private static String listRow(IFormView list, ListSelectedRow row) {
        // Rows without an entry key are bill rows and print the bill number alone. An entry row
        // whose pk is no longer in the bill prints the bill number alone too.
        if (row.getEntryPrimaryKeyValue() == null) {
            return row.getBillNo();
        }
        DynamicObject bill = BusinessDataReader.loadSingle(row.getPrimaryKeyValue(), list.getModel().getDataEntityType());
        return row.getBillNo() + bill.getDynamicObjectCollection(row.getEntryEntityKey()).stream()
                .filter(r -> r.getPkValue().equals(row.getEntryPrimaryKeyValue())).map(r -> " #" + r.get("seq")).findFirst().orElse("");
    }

    /**
     * Job diagnose: the link diagnostics tc_query after a save of the pushed target. The user
     * picks the source and target bill in their F7 lists and the target entity (which queries at
     * once, with no bill number yet), then the source bill numbers, and queries; with pages of 2
     * rows, tests the rows of the second page, then opens their bill links (tr_query), write-back
     * snapshots (wb_query) with the detail of one (write_back_snap_detail), and the link entry rows
     * of one row (lk_query); then tests SO-003, which has no links, on the third page.
     */
    public void diagnose() {
        saveTarget();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tc_query");
        FormView tc = FormView.open(parameter);
        pickF7(tc, "sourcebill", SOURCE);
        pickF7(tc, "targetbill", TARGET);
        tc.getModel().setValue("targetentity", "entryentity");
        tc.getMessages().forEach(message -> System.out.println("shown: " + message));
        tc.getModel().setValue("sourcebillno", "SO-001,SO-002,SO-003");
        tc.invokeOperation("query");
        EntryGrid grid = tc.getControl("entryentity");
        System.out.println("columns " + grid.getColumnKeys());
        System.out.println(tc.getModel().getDataEntity().getDataEntityState().getEntryRowCount("entryentity") + " rows, page 1:");
        printRows(tc, "fsourcebillno", "ftargetbillno", "sourceentity1", "linkentity", "targetentity1", "explain");
        // With pages of 2 rows and 0-based row indexes, page 1 holds rows 0–1, page 2 rows 2–3,
        // and page 3 row 4. So rows 2 and 3 below are the whole second page, and row 4 needs
        // fetchPage(3) first.
        grid.setPageRows(2);
        grid.fetchPage(2);
        System.out.println("pages of 2 rows, page 2, rows 2 and 3 tested:");
        grid.selectRows(2, 3);
        Toolbar toolbar = tc.getControl("tbar_main");
        toolbar.itemClick("test", null);
        printRows(tc, "fsourcebillno", "ftargetbillno", "lookup", "lookdown", "lk", "writeback");
        toolbar.itemClick("tr", null);
        printRows(last(tc), "sourcebillno", "targetbillno");
        toolbar.itemClick("wb", null);
        FormView wb = last(tc);
        printRows(wb, "fruleid", "foperate", "fwritevalue");
        wb.<EntryGrid>getControl("entryentity").selectRows(0);
        wb.<Toolbar>getControl("tbar_main").itemClick("look", null);
        DynamicObject detail = last(wb).getModel().getDataEntity();
        System.out.println(last(wb).getFormShowParameter().getFormId() + ": " + detail.get("sourcebillno") + " rule "
                + detail.get("fruleid") + " version " + detail.get("foriversion") + "." + detail.get("fextversion")
                + " " + detail.get("foperate") + " " + detail.get("fwritevalue"));
        grid.selectRows(3);
        toolbar.itemClick("lkbtn", null);
        printRows(last(tc), "sourcebillno", "fseq");
        System.out.println("page 3, row 4 tested:");
        grid.fetchPage(3);
        grid.selectRows(4);
        toolbar.itemClick("test", null);
        printRows(tc, "fsourcebillno", "ftargetbillno", "lookup", "lookdown", "lk", "writeback");
    }

    /** The user opens the F7 list of a basedata field and picks the row with the number. */
    public static void pickF7(FormView view, String key, String number) {
        view.getControl(key).click();
        ListView f7 = (ListView) last(view);
        List<String> offered = new ArrayList<>();
        f7.getCurrentListAllRowCollection().forEach(row -> offered.add(row.getBillNo()));
        System.out.println("F7 of " + key + ", filter " + f7.getQFilters() + ": " + offered + ", picked " + number);
        // Throws NoSuchElementException when the F7 list does not offer the number. The value is
        // set before the list closes.
        view.getModel().setValue(key, f7.getCurrentListAllRowCollection().stream()
                .filter(row -> number.equals(row.getBillNo())).findFirst().get().getPrimaryKeyValue());
        f7.close();
    }

    public static FormView last(FormView view) {
        // Throws IndexOutOfBoundsException when the view has shown nothing.
        return (FormView) view.getShownViews().get(view.getShownViews().size() - 1);
    }

    /** The rows of a page's entry grid, with the fields. */
    private static void printRows(FormView view, String... fields) {
        System.out.println("  " + view.getFormShowParameter().getFormId() + ":");
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            StringBuilder line = new StringBuilder("   ");
            for (String field : fields) {
                line.append(' ').append(field).append('=').append(row.get(field));
            }
            System.out.println(line);
        }
    }

    /** Job ispush: IsPush() on SO-001 before and after the save of its pushed target, IsDraw() on the target. */
    public void isPush() {
        System.out.println("IsPush() on SO-001: " + formula(SOURCE, "IsPush()", source("SO-001")));
        DynamicObject target = saveTarget();
        System.out.println("after the save of its pushed target: " + formula(SOURCE, "IsPush()", source("SO-001")));
        System.out.println("IsDraw() on the target: " + formula(TARGET, "IsDraw()", target));
        System.out.println("IsDraw() on SO-001: " + formula(SOURCE, "IsDraw()", source("SO-001")));
    }

    /** A formula over a bill, as the host's formula engine runs it, with the functions of the registry. */
    public static Object formula(String entityNumber, String formula, DynamicObject bill) {
        RowDataModel row = new RowDataModel(entityNumber, EntityMetadataCache.getDataEntityType(entityNumber));
        // The bill is the row context the formula's functions read.
        row.setRowContext(bill);
        BOSExpressionContext context = new BOSExpressionContext(row);
        Expr expr = FormulaEngine.parseFormula(formula);
        Map<String, BOSUDFunction> functions = FunctionManage.get().getFuncMap();
        // One function instance per name in the formula, in getFunctionNames order, each bound to
        // this row's context.
        return FormulaEngine.execExcelFormula(expr, null,
                expr.getFunctionNames().stream().map(name -> functions.get(name).getInstance(context)).toArray(BOSUDFunction[]::new));
    }

    /**
     * The example's rule as the designer changes and saves it (ConvertMetaServiceHelper.save):
     * one target bill for each source bill, numbered as its source bill.
     */
    private void designOneBillPerSourceBill() {
        redesignRule(rule -> {
            // OneToOne makes one target per source bill. The billno map numbers each target as its
            // source bill.
            rule.getGroupByPolicy().setGroupByMode(GroupByMode.OneToOne);
            rule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem("billno", "billno"));
        });
    }

    private void redesignRule(java.util.function.Consumer<ConvertRuleElement> change) {
        // Changes rule 0 itself, the element convertRules holds, then saves it through a new
        // metadata wrapper. Later pushArgs calls push by the changed rule.
        ConvertRuleElement rule = convertRules.get(0);
        change.accept(rule);
        ConvertRuleMetadata meta = new ConvertRuleMetadata();
        meta.setRuleElement(rule);
        ConvertMetaServiceHelper.save(meta);
    }

    /** The source list with the bills selected, and the push dialog its push operation opens. */
    private FormView openPushDialog(FormView list) {
        list.invokeOperation("push");
        // The dialog is taken as the list's last shown view.
        FormView dialog = (FormView) list.getShownViews().get(list.getShownViews().size() - 1);
        System.out.println("dialog " + dialog.getFormShowParameter().getFormId() + ": " + combo(dialog, "fbill") + "; " + combo(dialog, "frule"));
        return dialog;
    }

    /** A combo field's items (value caption) and its value. */
    private static String combo(FormView view, String key) {
        List<String> items = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl(key)).getComboItems()) {
            // A null caption or locale value prints the value alone.
            items.add(item.getValue() + (item.getCaption() == null || item.getCaption().getLocaleValue() == null ? "" : " " + item.getCaption().getLocaleValue()));
        }
        return key + " " + items + " = " + view.getModel().getValue(key);
    }

    /**
     * Job dialog: the push dialog on SO-001 and SO-002 (the designer has made the rule give
     * one target bill per source bill): the user picks the target bill and the rule and clicks OK,
     * and the result workbench opens; OK with no target bill chosen; then the draw dialog on a new
     * target bill, whose OK opens the source list, and the pick fills the bill.
     */
    @SuppressWarnings("unchecked")
    public void dialog() {
        designOneBillPerSourceBill();
        FormView list = openList(SOURCE, "SO-001", "SO-002");
        FormView dialog = openPushDialog(list);
        dialog.getModel().setValue("fbill", TARGET);
        dialog.getModel().setValue("frule", convertRules.get(0).getId());
        dialog.getControl("btnok").click();
        System.out.println("dialog closed " + dialog.isClosed());
        printShown(list);
        // Index 1: the push dialog was the list's first shown view and stays listed after it
        // closes, so the workbench opened by OK is the second.
        FormView workbench = (FormView) list.getShownViews().get(1);
        printWorkbench(workbench);
        workbench.close();
        System.out.println("-- OK with no target bill chosen");
        list = openList(SOURCE, "SO-003");
        dialog = openPushDialog(list);
        dialog.getModel().setValue("fbill", "");
        dialog.getControl("btnok").click();
        printShown(dialog);
        System.out.println("-- draw on a new target bill");
        ((Map<String, Object>) EntityMetadataCache.getDataEntityOperate(TARGET, "draw").get("parameter")).remove("hidedrawform");
        FormView page = openBill(TARGET, null);
        page.getModel().setValue("billno", "DO-NEW");
        page.invokeOperation("draw");
        // With hidedrawform removed, the first view Draw shows is the draw dialog. In drawOp,
        // where the parameter stays, the first shown view is the source list itself.
        dialog = (FormView) page.getShownViews().get(0);
        System.out.println("dialog " + dialog.getFormShowParameter().getFormId() + " " + dialog.getFormShowParameter().getCaption()
                + ": " + combo(dialog, "fbill") + "; " + combo(dialog, "frule"));
        dialog.getControl("btnok").click();
        ListView sources = (ListView) dialog.getShownViews().get(0);
        System.out.println("shown: list of " + ((ListShowParameter) sources.getFormShowParameter()).getBillFormId() + ", filter "
                + ((ListShowParameter) sources.getFormShowParameter()).getListFilterParameter().getQFilter());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(source("SO-001").getPkValue(), true));
        sources.returnDataToParent(picked);
        sources.close();
        System.out.println("dialog closed " + dialog.isClosed());
        printBill(page.getModel().getDataEntity());
    }

    /** The result workbench: its bills, with their state there and stored, and what it shows. */
    private void printWorkbench(FormView workbench) {
        System.out.println("workbench: " + ((Label) workbench.getControl("lblsavestatus")).getText() + ", showing "
                + ((Label) workbench.getControl("lblbillcount")).getText());
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(TARGET);
        for (DynamicObject row : workbench.getModel().getEntryEntity("billlist")) {
            long pk = row.getLong("pkvalue");
            // pkvalue 0 marks a bill of the workbench that is not stored yet.
            DynamicObject stored = pk == 0 ? null : BusinessDataReader.loadSingle(pk, targetType);
            System.out.println("  " + row.getString("billno") + " state " + row.getString("savestatus") + " stored "
                    + (stored == null ? "no" : "status " + stored.getString("billstatus")));
        }
        workbench.getMessages().forEach(message -> System.out.println("  shown: " + message));
        // Cleared after printing, so the next call shows only the messages of the next step.
        workbench.getMessages().clear();
    }

    /**
     * Job result: the result workbench of the push of SO-001 and SO-002 (one bill each):
     * save all, audit all (nothing is submitted yet), submit of the bill shown, audit all.
     */
    public void result() {
        designOneBillPerSourceBill();
        FormView list = openList(SOURCE, "SO-001", "SO-002");
        FormView dialog = openPushDialog(list);
        dialog.getControl("btnok").click();
        FormView workbench = (FormView) list.getShownViews().get(1);
        printWorkbench(workbench);
        Toolbar toolbar = workbench.getControl("tbmain");
        for (String item : new String[] {"tbsaveall", "tbauditall", "tbsubmit", "tbauditall"}) {
            System.out.println("-- " + item);
            // The operation key is the item key without its "tb" prefix: "tbsaveall" gives
            // "saveall", "tbauditall" gives "auditall" and "tbsubmit" gives "submit". The array
            // runs audit all twice, before and after the submit.
            toolbar.itemClick(item, item.substring(2));
            printWorkbench(workbench);
        }
        printSources();
    }

    /**
     * Job mobile: the mobile push dialog on SO-001's mobile page shows the pushed target
     * bill's mobile form; then the mobile draw wizard (botp_mobile_draw, with the public parameter
     * botp_mobiledraw_new_param) on a new target bill's mobile page: the user picks the source bill
     * and the rule, then SO-002 in the list it shows, and the page is filled; then the older
     * wizard (the draw F7 form botp_mobile_drawf7, parameter off) on another new page: source bill,
     * rule, and SO-002 picked in its mobile list.
     */
    @SuppressWarnings("unchecked")
    public void mobile() {
        FormView page = openMobileBill(SOURCE, source("SO-001").getPkValue());
        page.invokeOperation("push");
        FormView dialog = (FormView) page.getShownViews().get(0);
        System.out.println("dialog " + dialog.getFormShowParameter().getFormId() + ": " + combo(dialog, "fbill") + "; " + combo(dialog, "frule"));
        dialog.getControl("btnok").click();
        printShown(dialog);
        System.out.println("-- the mobile draw wizard");
        // The public parameter picks the new wizard. The draw dialog is hidden unless hidedrawform
        // is removed.
        SystemParamServiceHelper.setPublicParameter("botp_mobiledraw_new_param", true);
        ((Map<String, Object>) EntityMetadataCache.getDataEntityOperate(TARGET, "draw").get("parameter")).remove("hidedrawform");
        page = openMobileBill(TARGET, null);
        page.getModel().setValue("billno", "DO-MOB");
        page.invokeOperation("draw");
        FormView wizard = (FormView) page.getShownViews().get(0);
        System.out.println("wizard " + wizard.getFormShowParameter().getFormId() + ": " + combo(wizard, "combofield") + "; "
                + combo(wizard, "combofield1") + "; step " + ((Steps) wizard.getControl("stepsap")).getCurrentStep());
        wizard.getModel().setValue("combofield", SOURCE);
        wizard.getModel().setValue("combofield1", convertRules.get(0).getId());
        wizard.getControl("nextstep1").click();
        ListView sources = (ListView) wizard.getShownViews().get(0);
        ListShowParameter shown = (ListShowParameter) sources.getFormShowParameter();
        System.out.println("step " + ((Steps) wizard.getControl("stepsap")).getCurrentStep() + ", shown: " + shown.getFormId() + " in "
                + shown.getOpenStyle().getTargetKey() + ", list of " + shown.getBillFormId() + ", filter " + shown.getListFilterParameter().getQFilter());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(source("SO-002").getPkValue(), true));
        sources.returnDataToParent(picked);
        sources.close();
        System.out.println("wizard closed " + wizard.isClosed());
        printBill(page.getModel().getDataEntity());
        System.out.println("-- the page closed; the mobile F7 draw (botp_mobiledraw_new_param off) on a new target bill's mobile page");
        // Closed before the public parameter goes off, so the next new page opens the older F7
        // wizard.
        page.close();
        SystemParamServiceHelper.setPublicParameter("botp_mobiledraw_new_param", false);
        page = openMobileBill(TARGET, null);
        page.getModel().setValue("billno", "DO-F7");
        page.invokeOperation("draw");
        wizard = (FormView) page.getShownViews().get(0);
        System.out.println("wizard " + wizard.getFormShowParameter().getFormId() + ": bills " + radios(wizard, "cardentryrowap")
                + " = " + wizard.getModel().getValue("radiogroupfield") + "; step " + ((Steps) wizard.getControl("stepsap")).getCurrentStep());
        wizard.getControl("nextstep1").click();
        System.out.println("rules " + radios(wizard, "cardentryrowap1") + " = " + wizard.getModel().getValue("radiogroupfield1")
                + "; step " + ((Steps) wizard.getControl("stepsap")).getCurrentStep());
        wizard.getControl("nextstep2").click();
        MobileList mobileList = wizard.getControl("mobilelistap");
        System.out.println("step " + ((Steps) wizard.getControl("stepsap")).getCurrentStep() + ", list of " + mobileList.getBillFormId()
                + ", filter " + mobileList.getListShowParameter().getListFilterParameter().getQFilter());
        // Reuses the SO-002 selection made for the new wizard.
        mobileList.endSelect(picked);
        System.out.println("wizard closed " + wizard.isClosed());
        printBill(page.getModel().getDataEntity());
    }

    /** The radio buttons a page added to a container at run time: their items. */
    @SuppressWarnings("unchecked")
    private static List<Object> radios(FormView view, String containerKey) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> radio : ((Container) view.getControl(containerKey)).getRuntimeControls()) {
            items.add(((Map<String, Object>) radio.get("field")).get("items") + " " + radio.get("name"));
        }
        return items;
    }

    /** A bill's page in the mobile client (its mobile form): a new bill (pkId null), or the saved bill. */
    public static FormView openMobileBill(String entityNumber, Object pkId) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        // Mobile forms are the bill's form id with "_mob" appended.
        parameter.setFormId(entityNumber + "_mob");
        if (pkId != null) {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(pkId);
        }
        return FormView.open(parameter);
    }

    /**
     * Job background: the push dialog on SO-001 and SO-002 with "run in the background"
     * chosen: the push goes to the scheduler (PushBigDataTask, which pushes and saves); the user
     * clicks the task in the background task panel, then closes its form.
     */
    public void background() {
        FormView list = openList(SOURCE, "SO-001", "SO-002");
        FormView dialog = openPushDialog(list);
        dialog.getModel().setValue("backgroundoption", "2");
        dialog.getControl("btnok").click();
        System.out.println("dialog closed " + dialog.isClosed());
        list.getMessages().forEach(message -> System.out.println("shown: " + message));
        for (String taskId : TaskClientProxy.getTaskIds()) {
            TaskInfo task = TaskClientProxy.getTask(taskId);
            System.out.println("task panel: task progress " + task.getProgress() + "%, ended " + task.isTaskEnd());
            System.out.println("-- the user clicks the task");
            int shown = list.getShownViews().size();
            TaskClientProxy.click(taskId);
            // Only the views the click added are printed: the count is taken before it, and the
            // sublist is read from the live list.
            list.getShownViews().subList(shown, list.getShownViews().size()).forEach(this::printPage);
            System.out.println("-- the user closes the task's form");
            shown = list.getShownViews().size();
            TaskClientProxy.close(taskId);
            list.getShownViews().subList(shown, list.getShownViews().size()).forEach(this::printPage);
        }
    }

    private void printPage(IFormView page) {
        System.out.println("shown: form " + page.getFormShowParameter().getFormId() + " " + page.getFormShowParameter().getClass().getSimpleName()
                + (page.getFormShowParameter() instanceof BillShowParameter ? " " + ((BillShowParameter) page.getFormShowParameter()).getStatus() : ""));
        printBill(page.getModel().getDataEntity());
    }

    /**
     * Job sampleplugin: SO-001 and SO-002 pushed with the rule (one target bill per source
     * bill), then again after the designer added the convert plugin
     * TestConvertPluginForDevSplitBillPlugin to the rule.
     */
    public void samplePlugin() {
        designOneBillPerSourceBill();
        printBillNos(ConvertServiceHelper.push(pushArgs("SO-001", "SO-002")));
        System.out.println("-- the rule names " + TestConvertPluginForDevSplitBillPlugin.class.getName());
        redesignRule(rule -> rule.getPlugInPolicy().getPlugins().add(new CRPlugin(TestConvertPluginForDevSplitBillPlugin.class.getName())));
        printBillNos(ConvertServiceHelper.push(pushArgs("SO-001", "SO-002")));
    }

    private static void printBillNos(ConvertOperationResult result) {
        List<DynamicObject> targets = targets(result);
        System.out.println(targets.size() + " target bills:");
        for (DynamicObject target : targets) {
            StringBuilder line = new StringBuilder("  " + target.getString("billno") + ":");
            for (DynamicObject row : target.getDynamicObjectCollection("entryentity")) {
                line.append(" ").append(row.get("material")).append(" ").append(row.getBigDecimal("qty").toPlainString());
            }
            System.out.println(line);
        }
    }

    /** A form as the user opens it from a menu. */
    public static FormView openForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return FormView.open(parameter);
    }

    /**
     * Job paths: the convert-path list botp_crlist: its paths and the tree of clouds and apps;
     * a click on an app, a search, "new" with a source and a target bill (the rule designer opens
     * for them), and the delete of a path (asked, then its rules removed).
     */
    public void paths() {
        FormView list = openForm("botp_crlist");
        printPaths(list);
        TreeView tree = list.getControl("treeviewap");
        // The tree's first root node holds the clouds, and each cloud holds its apps.
        for (TreeNode cloud : tree.getNodes().get(0).getChildren()) {
            System.out.println("tree: " + cloud.getText() + " " + cloud.getChildren().stream().map(app -> app.getText() + " (" + app.getId() + ")")
                    .collect(java.util.stream.Collectors.toList()));
        }
        System.out.println("-- the user clicks the app im");
        tree.treeNodeClick("scm", "im");
        printPaths(list);
        Search search = list.getControl("searchpath");
        System.out.println("-- the user types 示例源 in the search: suggestions " + search.getSearchList("示例源"));
        search.search("出库通知单");
        System.out.println("-- and searches 出库通知单");
        printPaths(list);
        System.out.println("-- new: source " + TARGET + ", target " + MIDDLE);
        list.invokeOperation("new");
        FormView dialog = last(list);
        Map<String, String> picked = new HashMap<>();
        picked.put("SourceBill", TARGET);
        picked.put("SourceBillName", EntityMetadataCache.getDataEntityType(TARGET).getDisplayName().toString());
        picked.put("TargetBill", MIDDLE);
        picked.put("TargetBillName", EntityMetadataCache.getDataEntityType(MIDDLE).getDisplayName().toString());
        dialog.returnDataToParent(picked);
        dialog.close();
        printPaths(list);
        FormView designer = last(list);
        System.out.println("shown: form " + designer.getFormShowParameter().getFormId() + " for " + designer.getModel().getValue("fsourcebill")
                + " -> " + designer.getModel().getValue("ftargetbill") + ", rules " + ruleNames(designer) + ", showing "
                + designer.getModel().getValue("fname"));
        System.out.println("-- delete of the path " + SOURCE + " -> " + MIDDLE + " (its rules: "
                + ConvertMetaServiceHelper.loadMetas(SOURCE, MIDDLE).size() + ")");
        // An empty search lists every path again. pathRow looks only at the rows shown and throws
        // when the path is not among them.
        search.search("");
        int row = pathRow(list, SOURCE, MIDDLE);
        ((EntryGrid) list.getControl("entryentity")).entryRowClick(row);
        list.invokeOperation("delete");
        // Only the confirm question and, after Yes, the success message are printed.
        list.getMessages().stream().filter(message -> message.startsWith("confirm")).forEach(message -> System.out.println("shown: " + message));
        System.out.println("-- the user answers Yes");
        list.answerConfirm(MessageBoxResult.Yes);
        list.getMessages().stream().filter(message -> message.startsWith("success")).forEach(message -> System.out.println("shown: " + message));
        printPaths(list);
        System.out.println("rules of " + SOURCE + " -> " + MIDDLE + " now: " + ConvertMetaServiceHelper.loadMetas(SOURCE, MIDDLE).size());
    }

    /** The rule designer for the source and target bills, opened from the path list by a double click of the path. */
    public static FormView openDesigner(String source, String target) {
        FormView list = openForm("botp_crlist");
        ((EntryGrid) list.getControl("entryentity")).entryRowDoubleClick(pathRow(list, source, target));
        return last(list);
    }

    /**
     * Job design: the rule designer for the example's source and target: the user maps the
     * target's srcbillno from the source's bill number, adds a run condition and saves; then a push
     * runs by the saved rule. Then the rule is copied and inherited, and saved: the inherited rule
     * keeps only its difference from its parent and loads whole. Last, a save with a field map from
     * a field the source lacks is refused: the check report opens and nothing is saved.
     */
    public void design() {
        FormView designer = openDesigner(SOURCE, TARGET);
        System.out.println("designer " + designer.getModel().getValue("fsourcebill") + " -> " + designer.getModel().getValue("ftargetbill")
                + ": rules " + ruleNames(designer) + ", showing " + designer.getModel().getValue("fname"));
        printFieldMaps(designer);
        System.out.println("-- the user picks the source field of 源单编号 (srcbillno): billno");
        int row = pickSourceField(designer, "srcbillno", "billno");
        System.out.println("field map srcbillno <- " + designer.getModel().getValue("fsourcefield", row) + " ("
                + designer.getModel().getValue("fsourcefieldname", row) + ")");
        System.out.println("-- and sets the run condition");
        setRunCondition(designer, "customer == '华东商贸'", "客户 = 华东商贸");
        FormView condition = last(designer);
        System.out.println("shown: form " + condition.getFormShowParameter().getFormId() + " for " + condition.getFormShowParameter().getCustomParam("entitynumber"));
        System.out.println("run condition " + designer.getModel().getValue("frunconditiondesc"));
        Toolbar toolbar = designer.getControl("tbar_main");
        toolbar.itemClick("btnsave", "save");
        System.out.println("save: " + designer.getMessages().get(designer.getMessages().size() - 1));
        System.out.println("-- push SO-001, SO-002 and SO-003 with the saved rule");
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs("SO-001", "SO-002", "SO-003"));
        printResult(result);
        for (DynamicObject bill : targets(result)) {
            System.out.print("srcbillno " + bill.getString("srcbillno") + ": ");
            printBill(bill);
        }
        System.out.println("-- copy the rule, then inherit it, and save");
        toolbar.itemClick("tbncopy", null);
        System.out.println("copy: " + designer.getModel().getValue("fname") + ", enabled " + designer.getModel().getValue("fenabled"));
        ((TreeView) designer.getControl("tv_rules")).treeNodeClick("0", convertRules.get(0).getId());
        toolbar.itemClick("btninherit", null);
        // Read right after the inherit, while the designer still shows the new rule.
        String inheritedId = (String) designer.getModel().getValue("fid");
        System.out.println("inherited: " + designer.getModel().getValue("fname"));
        toolbar.itemClick("btnsave", "save");
        System.out.println("save: " + designer.getMessages().get(designer.getMessages().size() - 1) + ", rules " + ruleNames(designer));
        for (ConvertRuleMetadata rule : ConvertMetaServiceHelper.loadMetas(SOURCE, TARGET)) {
            System.out.println("stored " + rule.getName() + " (dev type " + rule.getDevType() + "): " + storedDesign(rule.getId()).length()
                    + " characters");
        }
        System.out.println("the inherited rule's design: " + storedDesign(inheritedId));
        ConvertRuleMetadata inherited = ConvertMetaServiceHelper.loadMeta(inheritedId, false);
        System.out.println("the inherited rule loaded: parent " + inherited.getParentId() + ", " + inherited.getRuleElement().getFieldMapPolicy().getFieldMaps().size()
                + " field maps, run condition " + inherited.getRuleElement().getRunCondition().getExpression() + ", filter "
                + inherited.getRuleElement().getFilterPolicy().getCondition().getDescription());
        System.out.println("-- in the rule's XML the user maps srcbillno from entryentity.discount, which the source lacks, and saves");
        ((TreeView) designer.getControl("tv_rules")).treeNodeClick("0", convertRules.get(0).getId());
        toolbar.itemClick("btnxml", null);
        FormView xmlView = last(designer);
        String xml = (String) xmlView.getFormShowParameter().getCustomParam("xml");
        // Changes every map whose source key is billno, not only srcbillno's.
        xmlView.returnDataToParent(xml.replace("<sourceFieldKey>billno</sourceFieldKey>", "<sourceFieldKey>entryentity.discount</sourceFieldKey>"));
        xmlView.close();
        printFieldMaps(designer);
        toolbar.itemClick("btnsave", "save");
        FormView report = last(designer);
        System.out.println("shown: form " + report.getFormShowParameter().getFormId() + " " + report.getFormShowParameter().getCaption());
        CheckResult check = SerializationUtils.fromJsonString((String) report.getFormShowParameter().getCustomParam("checkresult"), CheckResult.class);
        check.getErrorMessages().forEach(message -> System.out.println("  " + message));
        // Reads the store, not the designer. The refused save must leave the earlier map from
        // billno in place.
        System.out.println("stored map of srcbillno still from: " + ConvertMetaServiceHelper.loadMeta(convertRules.get(0).getId(), false).getRuleElement()
                .getFieldMapPolicy().getFieldMaps().stream().filter(map -> "srcbillno".equals(map.getTargetFieldKey()))
                .map(map -> map.getSourceFieldKey()).findFirst().orElse(null));
    }

    /**
     * Job bizrule: from the designer's business rules the user adds one: the dialog
     * botp_updatedataservice lists the host's rule actions that can run in a conversion; the user
     * picks one and a precondition, and OK returns the rule to the designer's grid.
     */
    public void bizRule() {
        FormView designer = openDesigner(SOURCE, TARGET);
        ((Toolbar) designer.getControl("tbar_bizrule")).itemClick("btnaddaction", null);
        FormView dialog = last(designer);
        ComboEdit actions = dialog.getControl("actionid");
        System.out.println("shown: form " + dialog.getFormShowParameter().getFormId() + ", actions "
                + actions.getComboItems().stream().map(item -> item.getValue() + " " + item.getCaption()).collect(java.util.stream.Collectors.toList()));
        System.out.println("-- the user picks SetValue");
        dialog.getModel().setValue("actionid", "SetValue");
        System.out.println("description " + dialog.getModel().getValue("description") + "; settings form "
                + last(dialog).getFormShowParameter().getFormId() + " in " + last(dialog).getFormShowParameter().getOpenStyle().getTargetKey());
        System.out.println("-- and the precondition");
        dialog.getControl("preconditiondesc").click();
        FormView condition = last(dialog);
        System.out.println("shown: form " + condition.getFormShowParameter().getFormId() + " for " + condition.getFormShowParameter().getCustomParam("entitynumber"));
        condition.returnDataToParent("{\"expression\": \"entryentity.qty > 100\", \"exprDesc\": \"数量 > 100\"}");
        condition.close();
        System.out.println("precondition " + dialog.getModel().getValue("preconditiondesc"));
        dialog.getControl("btnok").click();
        for (DynamicObject row : designer.getModel().getEntryEntity("bizrulepolicy")) {
            System.out.println("business rule " + row.get("br_bizruledesc") + ": " + row.get("br_bizruleitem"));
        }
    }

    /**
     * Job extcontrol: the platform vendor (developer "platform") sets the path's factory
     * control (botp_control_settings): the run condition must be given, and new rules carry a
     * factory rule; a save without a run condition is refused. The vendor copies the rule and, in
     * the extension-control panel of the field maps, locks two of them; the save stores the locks in
     * the rule. Another developer ("isv_demo") may not change the vendor's rule, extends it: in the
     * extension the locked maps cannot be changed. A new rule carries the rule picked.
     */
    public void extControl() {
        try {
            // The isv property decides the developer the designer works as. The finally clears it
            // whatever happens.
            System.setProperty("isv", "platform");
            System.out.println("-- developer platform (the vendor): factory control settings");
            FormView designer = openDesigner(SOURCE, TARGET);
            Toolbar toolbar = designer.getControl("tbar_main");
            toolbar.itemClick("btn_control_create_rule", null);
            FormView settings = last(designer);
            DynamicObjectCollection base = settings.getModel().getEntryEntity("entryentity_base");
            System.out.println("shown: form " + settings.getFormShowParameter().getFormId() + ", base info items "
                    + base.stream().map(row -> row.getString("base_field_number")).collect(java.util.stream.Collectors.toList()));
            // Row 0 of the base items is made mandatory, and the save below without a run
            // condition is refused by it.
            settings.getModel().setValue("base_field_must", true, 0);
            settings.getModel().setValue("btn_carry_create_rule", true);
            settings.getControl("btnok").click();
            designer.getMessages().stream().filter(message -> message.startsWith("success")).forEach(message -> System.out.println("shown: " + message));
            toolbar.itemClick("btnsave", "save");
            FormView report = last(designer);
            System.out.println("save: shown " + report.getFormShowParameter().getFormId() + ": "
                    + SerializationUtils.fromJsonString((String) report.getFormShowParameter().getCustomParam("checkresult"), CheckResult.class).getErrorMessages());
            setRunCondition(designer, "customer == '华东商贸'", "客户 = 华东商贸");
            toolbar.itemClick("btnsave", "save");
            System.out.println("with a run condition, save: " + designer.getMessages().get(designer.getMessages().size() - 1));
            System.out.println("-- the vendor copies the rule and locks field maps in the extension-control panel");
            toolbar.itemClick("tbncopy", null);
            // Read right after the copy, while the designer shows it.
            String copyId = (String) designer.getModel().getValue("fid");
            ((Tab) designer.getControl("tbctrl_design")).selectTab("tbpage_fieldmap");
            designer.getControl("button_up_extclose").click();
            FormView panel = last(designer);
            DynamicObjectCollection rows = panel.getModel().getEntryEntity("flex_multi_select_entry");
            System.out.println("shown: " + panel.getFormShowParameter().getFormId() + " in " + panel.getFormShowParameter().getOpenStyle().getTargetKey()
                    + ": " + panel.getModel().getValue("text_title") + ", items " + rows.stream().map(row -> row.getString("text_table_title_number"))
                    .collect(java.util.stream.Collectors.toList()));
            for (int i = 0; i < rows.size(); i++) {
                // Locks only the maps of customer and qty. price stays unlocked, as the isv_demo
                // part below tests.
                if ("customer".equals(rows.get(i).get("text_table_title_number")) || "qty".equals(rows.get(i).get("text_table_title_number"))) {
                    panel.getModel().setValue("check_table_title_col_1", true, i);
                }
            }
            designer.getControl("button_down_extclose").click();
            toolbar.itemClick("btnsave", "save");
            System.out.println("save: " + designer.getMessages().get(designer.getMessages().size() - 1) + "; the copy's locks: "
                    + ConvertMetaServiceHelper.loadMeta(copyId, false).getRuleElement().getExtElements().stream()
                            .map(element -> element.getModelType() + " " + element.getExtControlParam().getParams().stream()
                                    .map(param -> param.getKey()).collect(java.util.stream.Collectors.toList()))
                            .collect(java.util.stream.Collectors.toList()));

            System.setProperty("isv", "isv_demo");
            System.out.println("-- developer isv_demo opens the designer and clicks the vendor's copy");
            designer = openDesigner(SOURCE, TARGET);
            toolbar = designer.getControl("tbar_main");
            ((TreeView) designer.getControl("tv_rules")).treeNodeClick("0", copyId);
            System.out.println(designer.getModel().getValue("fname") + ": name enabled " + designer.getControl("fname").isEnable()
                    + ", shows " + (designer.getControl("lblisv").isVisible() ? ((Label) designer.getControl("lblisv")).getText() : ""));
            toolbar.itemClick("btnext", null);
            System.out.println("extended: " + designer.getModel().getValue("fname") + ", name enabled " + designer.getControl("fname").isEnable());
            EntryGrid maps = designer.getControl("fieldmappolicy");
            DynamicObjectCollection mapRows = designer.getModel().getEntryEntity("fieldmappolicy");
            for (int i = 0; i < mapRows.size(); i++) {
                if (maps.isRowLock(i)) {
                    System.out.println("locked field map " + mapRows.get(i).get("ftargetfield") + " <- " + mapRows.get(i).get("fsourcefield"));
                }
            }
            for (String target : new String[] {"customer", "price"}) {
                int row = 0;
                // Throws IndexOutOfBoundsException when no field map targets the field.
                while (!target.equals(mapRows.get(row).get("ftargetfield"))) {
                    row++;
                }
                int shown = designer.getMessages().size();
                // The message count before the click tells whether the click added a message. A
                // locked map is expected to show one, and the unlocked price map to show none.
                maps.hyperLinkClick("fclearsourcefield", row);
                System.out.println("the user clears the source of " + target + ": now " + designer.getModel().getValue("fsourcefield", row)
                        + (designer.getMessages().size() > shown ? ", shown " + designer.getMessages().get(shown) : ""));
            }
            System.out.println("-- isv_demo adds a rule: it carries a factory rule");
            toolbar.itemClick("btnnewrule", null);
            FormView picker = last(designer);
            ComboEdit choices = picker.getControl("btn_select_convertrule");
            System.out.println("shown: form " + picker.getFormShowParameter().getFormId() + ", rules "
                    + choices.getComboItems().stream().map(item -> item.getCaption().toString()).collect(java.util.stream.Collectors.toList()));
            picker.getModel().setValue("btn_select_convertrule", copyId);
            picker.getControl("btnok").click();
            System.out.println("new rule " + designer.getModel().getValue("fname") + ", rules " + ruleNames(designer));
            printFieldMaps(designer);
        } finally {
            System.clearProperty("isv");
        }
    }

    /**
     * Job wbdesign: the platform vendor opens the write-back rule editor
     * (botp_writebackruleedit, WriteBackRuleEdit) on the example's first write-back rule: the target
     * amount is to be written into the source's pushed amount instead of the quantity, with the
     * excess check on that amount; the save stores the rule, and the save of a pushed target bill
     * writes back by it. A save with a source field the source bill lacks is refused with the check
     * report. Then the vendor locks items in the extension-control panel (botp_extclose_writeback)
     * and saves; in a customer's environment (no developer set) the locked items cannot be changed.
     */
    public void wbDesign() {
        String ruleId = writeBackRules.get(0).getId();
        try {
            System.setProperty("isv", "platform");
            FormView editor = openWriteBackRuleEditor(ruleId);
            printWriteBackRule(editor);
            System.out.println("-- the user sets the formula (botp_formula) and the source field (botp_selectfield) of the first row");
            editor.getControl("wb_formuladesc").click();
            returnAndClose(last(editor), "{\"expression\": \"entryentity.amount\", \"exprDesc\": \"发货单.金额\"}");
            editor.getControl("wb_commitfieldname").click();
            returnAndClose(last(editor), "pushamount");
            System.out.println("-- and the excess check (botp_condition) on the pushed amount");
            // The combo holds the ordinal as text. printWriteBackRule turns it back with
            // ExcessCheckType.valueOf(Integer.parseInt(...)), so both sides must keep the ordinal.
            editor.getModel().setValue("excesschecktype", String.valueOf(ExcessCheckType.StrictControl.ordinal()));
            editor.getControl("excesscheckconditondesc").click();
            returnAndClose(last(editor), "{\"expression\": \"entryentity.pushamount > entryentity.amount\", \"exprDesc\": \"已下推金额 > 金额\"}");
            editor.getModel().setValue("excesscheckmessage", "已下推金额不能超过订单金额");
            printWriteBackRule(editor);
            Toolbar toolbar = editor.getControl("bar_main");
            toolbar.itemClick("btnsave", "save");
            System.out.println("save: " + editor.getMessages().get(editor.getMessages().size() - 1) + ", returned " + editor.getReturnData());
            WriteBackRuleMetadata stored = WriteBackMetaServiceHelper.loadMeta(ruleId);
            System.out.println("stored (developer " + stored.getIsv() + "): " + stored.getRuleElement().getFormulas().stream()
                    .map(f -> f.getSourceCommitFieldKey() + " " + f.getWriteBackType() + " " + f.getFormula().getExpression())
                    .collect(java.util.stream.Collectors.toList()) + ", excess " + stored.getRuleElement().getExcessCheckType() + " "
                    + stored.getRuleElement().getExcessCheckConditon().getExpression());
            System.out.println("-- the target bill of SO-001 and SO-002 pushed and saved");
            saveTarget();
            printPushed();
            System.out.println("-- the user picks a source field the source bill lacks (discount) and saves");
            editor.getControl("wb_commitfieldname").click();
            returnAndClose(last(editor), "discount");
            System.out.println("source field of row 1 now: '" + editor.getModel().getValue("wb_commitfieldname", 0) + "' ("
                    + editor.getModel().getValue("wb_commitfieldkey", 0) + ")");
            toolbar.itemClick("btnsave", "save");
            FormView report = last(editor);
            System.out.println("shown: form " + report.getFormShowParameter().getFormId() + " " + report.getFormShowParameter().getCaption());
            SerializationUtils.fromJsonString((String) report.getFormShowParameter().getCustomParam("checkresult"), CheckResult.class)
                    .getErrorMessages().forEach(message -> System.out.println("  " + message));
            System.out.println("stored source field still: " + WriteBackMetaServiceHelper.loadMeta(ruleId).getRuleElement().getFormulas().get(0)
                    .getSourceCommitFieldKey());

            System.out.println("-- the vendor locks items in the extension-control panel and saves");
            editor = openWriteBackRuleEditor(ruleId);
            editor.getControl("button_up_extclose").click();
            FormView panel = last(editor);
            System.out.println("shown: " + panel.getFormShowParameter().getFormId() + " in " + panel.getFormShowParameter().getOpenStyle().getTargetKey());
            String[][] locks = {{"base_info", "optype"}, {"rewrite_formula", "1"}, {"excess_check", "excesschecktype"}};
            // Each lock names a panel group and the value of that group's _num column to lock. The
            // entry, number and check columns are all built from the group name: for
            // "excess_check" they are excess_check_entry, excess_check_num and excess_check_col1.
            for (String[] lock : locks) {
                DynamicObjectCollection rows = panel.getModel().getEntryEntity(lock[0] + "_entry");
                System.out.println("  " + lock[0] + ": " + rows.stream().map(row -> row.get(lock[0] + "_num") + " " + row.get(lock[0] + "_name"))
                        .collect(java.util.stream.Collectors.toList()));
                for (int i = 0; i < rows.size(); i++) {
                    if (lock[1].equals(rows.get(i).get(lock[0] + "_num"))) {
                        panel.getModel().setValue(lock[0] + "_col1", true, i);
                    }
                }
            }
            editor.getControl("button_down_extclose").click();
            ((Toolbar) editor.getControl("bar_main")).itemClick("btnsave", "save");
            System.out.println("save: " + editor.getMessages().get(editor.getMessages().size() - 1) + "; the rule's locks: "
                    + WriteBackMetaServiceHelper.loadMeta(ruleId).getRuleElement().getExtElements().stream()
                            .filter(element -> !element.getExtControlParam().getParams().isEmpty())
                            .map(element -> element.getModelType() + " " + element.getExtControlParam().getParams().stream()
                                    .map(param -> param.getKey()).collect(java.util.stream.Collectors.toList()))
                            .collect(java.util.stream.Collectors.toList()));

            // With no developer set, the editor opens as in a customer's environment. The finally
            // clears the property again in case this throws first.
            System.clearProperty("isv");
            System.out.println("-- in a customer's environment the editor opens on the vendor's rule");
            editor = openWriteBackRuleEditor(ruleId);
            System.out.println("shows " + (editor.getControl("lblisv").isVisible() ? ((Label) editor.getControl("lblisv")).getText() : "")
                    + "; enabled: enable " + editor.getControl("enable").isEnable() + ", optype " + editor.getControl("optype").isEnable()
                    + ", excesschecktype " + editor.getControl("excesschecktype").isEnable() + ", name " + editor.getControl("name").isEnable()
                    + "; formula row 1 locked " + ((EntryGrid) editor.getControl("entryentity_wb")).isRowLock(0));
            ((EntryGrid) editor.getControl("entryentity_wb")).entryRowClick(0);
            int shown = editor.getMessages().size();
            ((Toolbar) editor.getControl("advcontoolbarap")).itemClick("btndelformula", "deleteentry");
            System.out.println("the user deletes formula row 1: " + (editor.getMessages().size() > shown ? "shown " + editor.getMessages().get(shown) : "done"));
        } finally {
            System.clearProperty("isv");
        }
    }

    /** The write-back rule editor on a saved rule, as the host opens it. */
    public static FormView openWriteBackRuleEditor(String ruleId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("botp_writebackruleedit");
        parameter.setCustomParam("ruleid", ruleId);
        return FormView.open(parameter);
    }

    /** A picker the user answers: it returns the data and closes. */
    public static void returnAndClose(FormView picker, Object data) {
        // The data goes back before the picker closes, as the page expects.
        picker.returnDataToParent(data);
        picker.close();
    }

    private static void printWriteBackRule(FormView editor) {
        IDataModel model = editor.getModel();
        StringBuilder line = new StringBuilder(model.getValue("name") + " (" + ((DynamicObject) model.getValue("sourceentitynumber")).getPkValue()
                + " <- " + ((DynamicObject) model.getValue("targetentitynumber")).getPkValue() + "):");
        for (DynamicObject row : model.getEntryEntity("entryentity_wb")) {
            line.append(" ").append(row.get("wb_commitfieldname")).append(" (").append(row.get("wb_commitfieldkey")).append(") <- ")
                    .append(row.get("wb_formuladesc")).append(";");
        }
        System.out.println(line + " excess check " + ExcessCheckType.valueOf(Integer.parseInt((String) model.getValue("excesschecktype")))
                + " " + model.getValue("excesscheckconditondesc") + ": " + model.getValue("excesscheckmessage"));
    }

    private void printPushed() {
        for (DynamicObject bill : BusinessDataReader.load(bills.get(SOURCE).stream().map(DynamicObject::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType(SOURCE))) {
            StringBuilder line = new StringBuilder("source " + bill.getString("billno") + ":");
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                line.append(String.format(" #%s amount %s pushed amount %s pushed qty %s;", row.get("seq"), row.getBigDecimal("amount").toPlainString(),
                        row.getBigDecimal("pushamount").toPlainString(), row.getBigDecimal("pushqty").toPlainString()));
            }
            System.out.println(line);
        }
    }

    /** The user selects the field map row of the target field, clicks its source field and picks one; returns the row. */
    public static int pickSourceField(FormView designer, String targetField, String sourceField) {
        DynamicObjectCollection rows = designer.getModel().getEntryEntity("fieldmappolicy");
        int row = 0;
        // Throws IndexOutOfBoundsException when no field map targets the field.
        while (!targetField.equals(rows.get(row).get("ftargetfield"))) {
            row++;
        }
        ((EntryGrid) designer.getControl("fieldmappolicy")).entryRowClick(row);
        designer.getControl("fsourcefieldname").click();
        FormView picker = last(designer);
        picker.returnDataToParent(sourceField);
        picker.close();
        return row;
    }

    /** The user clicks the run condition and sets one in the condition form. */
    public static void setRunCondition(FormView designer, String expression, String description) {
        designer.getControl("frunconditiondesc").click();
        FormView condition = last(designer);
        // Map.of throws NullPointerException for a null expression or description.
        condition.returnDataToParent(SerializationUtils.toJsonString(Map.of("expression", expression, "exprDesc", description)));
        condition.close();
    }

    private static void printFieldMaps(FormView designer) {
        StringBuilder line = new StringBuilder("field maps:");
        for (DynamicObject row : designer.getModel().getEntryEntity("fieldmappolicy")) {
            String source = row.getString("fsourcefield");
            line.append(" ").append(row.get("ftargetfield")).append(" <- ")
                    .append(source == null || source.isEmpty() ? row.getString("ffieldformuladesc") : source).append(";");
        }
        System.out.println(line);
    }

    /** The design of a rule as the rule store holds it. */
    private static String storedDesign(String ruleId) {
        try (DataSet ds = ORM.create().queryDataSet("example", "botp_convertrulemeta", "data",
                new QFilter[] {new QFilter("ruleid", "=", ruleId)})) {
            // Returns the data column of the first row for the rule id.
            return ds.next().getString("data");
        }
    }

    private static void printPaths(FormView list) {
        DynamicObjectCollection rows = list.getModel().getEntryEntity("entryentity");
        System.out.println("paths (" + rows.size() + "):");
        for (DynamicObject row : rows) {
            System.out.println("  " + row.get("seq") + " " + row.get("fsourceentityname") + " (" + row.get("fsourceentitynumber") + ") -> "
                    + row.get("ftargetentityname") + " (" + row.get("ftargetentitynumber") + ")");
        }
    }

    public static int pathRow(FormView list, String source, String target) {
        DynamicObjectCollection rows = list.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (source.equals(rows.get(i).get("fsourceentitynumber")) && target.equals(rows.get(i).get("ftargetentitynumber"))) {
                return i;
            }
        }
        throw new IllegalArgumentException(source + " -> " + target);
    }

    /** The rules the designer's tree shows (with the rules under them). */
    private static List<String> ruleNames(FormView designer) {
        List<String> names = new ArrayList<>();
        TreeView tree = designer.getControl("tv_rules");
        tree.getNodes().forEach(node -> addNames(node, "", names));
        return names;
    }

    private static void addNames(TreeNode node, String indent, List<String> names) {
        names.add(indent + node.getText());
        // Child lists may be null, and then the recursion stops.
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> addNames(child, indent + "  ", names));
        }
    }

    /** What a page showed: its messages, and the forms it opened with what they carry. */
    private void printShown(FormView view) {
        view.getMessages().forEach(message -> System.out.println("shown: " + message));
        for (IFormView shown : view.getShownViews()) {
            FormShowParameter parameter = shown.getFormShowParameter();
            System.out.println("shown: form " + parameter.getFormId() + (parameter.getCaption() == null ? "" : " " + parameter.getCaption()));
            // Only forms whose data entity is a bill get the bill printed.
            if (shown.getModel().getDataEntity() != null && shown.getModel().getDataEntity().getDataEntityType() instanceof BillEntityType) {
                printBill(shown.getModel().getDataEntity());
            }
            if (parameter.getCustomParam("opparam") != null) {
                System.out.println("  opparam " + parameter.getCustomParam("opparam"));
            }
            if (parameter.getCustomParam("linknodes") != null) {
                System.out.println("  " + parameter.getCustomParam("lookuptype") + " nodes:");
                // linknodes is a Base64-serialized list of flow nodes. lookuptype tells which way
                // they point.
                for (Object node : (List<?>) SerializationUtils.deSerializeFromBase64((String) parameter.getCustomParam("linknodes"))) {
                    printNode(node, "    ");
                }
            }
        }
    }

    private void printNode(Object node, String indent) {
        if (node instanceof BFRowLinkUpNode) {
            System.out.println(indent + billOf(((BFRowLinkUpNode) node).getRowId()) + " <- from");
            ((BFRowLinkUpNode) node).getSNodes().values().forEach(s -> printNode(s, indent + "  "));
        } else if (node instanceof BFRowLinkDownNode) {
            // Up nodes print their source rows, down nodes their target rows, recursing one indent
            // deeper. Any other node type prints nothing.
            System.out.println(indent + billOf(((BFRowLinkDownNode) node).getRowId()) + " -> to");
            ((BFRowLinkDownNode) node).getTNodes().values().forEach(t -> printNode(t, indent + "  "));
        }
    }

    /** The bill type and number of the bill of a row of the flow (with the entry row's sequence). */
    private static String billOf(BFRowId rowId) {
        TableDefine table = ConvertMetaServiceHelper.loadTableDefine(rowId.getMainTableId());
        DynamicObject bill = BusinessDataReader.loadSingle(rowId.getBillId(), EntityMetadataCache.getDataEntityType(table.getEntityNumber()));
        String row = "";
        // An entry row's table differs from its bill's main table. Only then is the entry row's
        // sequence appended.
        if (!rowId.getTableId().equals(rowId.getMainTableId())) {
            String entryKey = ConvertMetaServiceHelper.loadTableDefine(rowId.getTableId()).getEntityKey();
            row = bill.getDynamicObjectCollection(entryKey).stream().filter(r -> rowId.getEntryId().equals(r.getPkValue()))
                    .map(r -> " #" + r.get("seq")).findFirst().orElse("");
        }
        return table.getEntityNumber() + " " + bill.getString("billno") + row;
    }

    private void printSources() {
        MainEntityType sourceType = EntityMetadataCache.getDataEntityType(SOURCE);
        // Reloads the source bills from the store by their primary keys. The objects in bills were
        // read at load time and do not show write-backs done since.
        for (DynamicObject bill : BusinessDataReader.load(bills.get(SOURCE).stream().map(DynamicObject::getPkValue).toArray(),
                sourceType)) {
            StringBuilder line = new StringBuilder("source " + bill.getString("billno") + " closed " + bill.get("closestatus") + ":");
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                line.append(String.format(" #%s %s qty %s pushed %s audited %s closed %s;", row.get("seq"), row.get("material"),
                        row.getBigDecimal("qty").toPlainString(), row.getBigDecimal("pushqty").toPlainString(),
                        row.getBigDecimal("auditqty").toPlainString(), row.get("rowclosed")));
            }
            System.out.println(line);
        }
    }

    /** The source rows each target row is linked to, as the tracker reads them. */
    private void printLinks(DynamicObject target) {
        List<BFRowLinkUpNode> nodes = BFTrackerServiceHelper.loadLinkUpNodes(TARGET, "entryentity",
                new Long[] {(Long) target.getPkValue()}, null, OperateOption.create());
        System.out.println("links of the saved target: " + nodes.size());
        for (BFRowLinkUpNode node : nodes) {
            for (BFRowId source : node.getSNodes().keySet()) {
                DynamicObject row = target.getDynamicObjectCollection("entryentity").stream()
                        .filter(r -> r.getPkValue().equals(node.getRowId().getEntryId())).findFirst().get();
                System.out.println("  target #" + row.get("seq") + " " + row.get("material") + " <- "
                        + sourceRow(source.getBillId(), source.getEntryId()));
            }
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
        // A bill without an org prints null for it.
        System.out.println(bill.getDataEntityType().getName() + " " + bill.getString("billno") + " org " + (org == null ? null : org.getString("number"))
                + " customer " + bill.getString("customer"));
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            System.out.println(String.format("  #%s %s qty %s price %s amount %s", row.get("seq"), row.get("material"),
                    row.getBigDecimal("qty").toPlainString(), row.getBigDecimal("price").toPlainString(),
                    row.getBigDecimal("amount").toPlainString()));
            for (DynamicObject link : row.getDynamicObjectCollection("entryentity_lk")) {
                // Each link row names the source table by id. Its entity number and key are
                // printed beside the source row.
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
                    // pks are compared as unboxed longs. A row of no source bill, such as a middle
                    // bill's row, prints as "billId/rowId".
                    if (((Long) row.getPkValue()) == rowId) {
                        return bill.getString("billno") + " #" + row.get("seq");
                    }
                }
            }
        }
        return billId + "/" + rowId;
    }

    // ---------------------------------------------------------------- rule files

    /**
     * The developer portal's list of the convert rules (botp_convertrulelist, BOTPListFilePlugin)
     * as the user opens it; the client answers the list's read of its local storage.
     */
    public static ListView openRuleList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("botp_convertrulelist");
        parameter.setBillFormId("botp_convertrulemeta");
        ListView list = (ListView) FormView.open(parameter);
        // Answers the list's local-storage read before the list is handed back, so callers see a
        // list with its rows.
        list.fireClientCallBacks();
        return list;
    }

    /** The user selects the rules with the ids in the list. */
    public static void selectRules(ListView list, List<ConvertRuleElement> rules) {
        rules.forEach(rule -> list.getSelectedRows().add(new ListSelectedRow(rule.getId())));
    }

    /** Job export: the example's convert rules selected in the list, then export: the entries of the zip downloaded. */
    public void export() throws IOException {
        for (Map.Entry<String, byte[]> entry : unzip(exportZip()).entrySet()) {
            // .shacode entries are printed as text, every other entry only by its size.
            System.out.println("  " + entry.getKey() + (entry.getKey().endsWith(".shacode")
                    ? ": " + new String(entry.getValue(), StandardCharsets.UTF_8) : " (" + entry.getValue().length + " bytes)"));
        }
    }

    /** The user exports the example's convert rules from the list and downloads the zip from the url it opened. */
    public byte[] exportZip() throws IOException {
        ListView list = openRuleList();
        selectRules(list, convertRules);
        ((Toolbar) list.getControl("toolbarap")).itemClick("btnexport", null);
        String url = null;
        for (String message : list.getMessages()) {
            System.out.println("shown: " + message);
            // The last message starting with "url: " wins.
            url = message.startsWith("url: ") ? message.substring("url: ".length()) : url;
        }
        Map<String, String> query = new HashMap<>();
        // Splits each parameter at its first '=' without URL decoding: "configKey=a&id=b" gives
        // configKey=a and id=b.
        for (String param : java.net.URI.create(url).getQuery().split("&")) {
            query.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        try (InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .get(query.get("configKey"), query.get("id")).getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The entries of a zip, in its order. */
    public static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        // LinkedHashMap keeps the zip's entry order, and changeFirstRuleFile relies on it to
        // re-zip in the same order. An entry name that repeats keeps its first position but takes
        // the later entry's bytes.
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * Job import: the user exports the rules, then in a fresh host (the bill types and bills,
     * no rules) imports the zip: the rules are deployed and a push runs by them. Then in a fresh
     * host the zip with its first rule file changed after the export: refused, nothing deployed.
     */
    public void importRules() throws IOException {
        byte[] zip = exportZip();
        System.out.println("-- a fresh host imports the zip");
        BotpExample fresh = load(false);
        importZip(zip);
        printDeployedRules();
        // The fresh host registered no rules, so rule 0 is read back from the imported store
        // before pushArgs, which needs convertRules.get(0).
        fresh.convertRules.add(ConvertMetaServiceHelper.loadMeta(convertRules.get(0).getId(), false).getRuleElement());
        ConvertOperationResult result = ConvertServiceHelper.push(fresh.pushArgs("SO-001", "SO-002", "SO-003"));
        printResult(result);
        targets(result).forEach(fresh::printBill);
        System.out.println("-- a fresh host imports the zip with its first rule file changed after the export");
        // Another fresh host, so the changed zip is judged against an empty store.
        // printDeployedRules still asks by the ids of this instance's rules.
        load(false);
        importZip(changeFirstRuleFile(zip));
        printDeployedRules();
    }

    /** The user opens the import dialog from the rule list, uploads the zip into it and clicks OK. */
    public static ListView importZip(byte[] zip) {
        ListView list = openRuleList();
        ((Toolbar) list.getControl("toolbarap")).itemClick("btnimport", null);
        FormView dialog = last(list);
        System.out.println("shown: form " + dialog.getFormShowParameter().getFormId());
        Map<String, Object> file = new HashMap<>();
        file.put("name", "rules.zip");
        // The zip goes to the temp file cache, and its URL is put into the attachment panel as an
        // uploaded file would be. 3600 is passed as the cached file's lifetime.
        file.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("rules.zip", new java.io.ByteArrayInputStream(zip), 3600));
        ((kd.bos.form.control.AttachmentPanel) dialog.getControl("attachmentpanel")).getAttachmentData().add(file);
        dialog.getControl("btnok").click();
        list.getMessages().forEach(message -> System.out.println("shown: " + message));
        return list;
    }

    /** The zip with its first rule file edited (the rule's name changed), zipped again in the same order. */
    public static byte[] changeFirstRuleFile(byte[] zip) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        boolean changed = false;
        try (java.util.zip.ZipOutputStream zipOut = new java.util.zip.ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : unzip(zip).entrySet()) {
                byte[] content = entry.getValue();
                // Only the first .cr entry changes, and every occurrence of the escaped tag text
                // in it. A zip with no .cr entry is re-zipped unchanged.
                if (!changed && entry.getKey().endsWith(".cr")) {
                    System.out.println("the user changes " + entry.getKey());
                    content = new String(content, StandardCharsets.UTF_8).replace("&lt;zh_CN&gt;", "&lt;zh_CN&gt;改 ").getBytes(StandardCharsets.UTF_8);
                    changed = true;
                }
                zipOut.putNextEntry(new java.util.zip.ZipEntry(entry.getKey()));
                zipOut.write(content);
                zipOut.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private void printDeployedRules() {
        for (ConvertRuleElement rule : convertRules) {
            ConvertRuleMetadata meta = ConvertMetaServiceHelper.loadMeta(rule.getId(), false);
            System.out.println("  rule " + rule.getId() + ": " + (meta == null ? "not deployed" : meta.getName() + ", "
                    + meta.getRuleElement().getSourceEntityNumber() + " -> " + meta.getRuleElement().getTargetEntityNumber()
                    + ", app " + meta.getBizappId()));
        }
    }

    /**
     * Job checkin: with the portal on SVN, check-in with no rule selected, with rules of two
     * apps, then with the rules of app botp (the SVN login form, OK); with the portal on git, commit
     * of those rules (confirm, login, the commit form); prints what the version control recorded.
     */
    public void checkIn() throws IOException {
        // Points the repository at a new temp directory, so each run records into an empty folder.
        System.setProperty("kd.devportal.repository", Files.createTempDirectory("kd-devportal").toString());
        try {
            System.setProperty("kd.devportal.vcs", "svn");
            ListView list = openRuleList();
            System.out.println("-- SVN: shown btncheckin " + list.isVisible("btncheckin") + ", btngit " + list.isVisible("btngit"));
            Toolbar toolbar = list.getControl("toolbarap");
            // First click with no rule selected. The second click has every rule of the example
            // selected.
            toolbar.itemClick("btncheckin", null);
            selectRules(list, convertRules);
            toolbar.itemClick("btncheckin", null);
            list.getMessages().forEach(message -> System.out.println("shown: " + message));
            System.out.println("the user selects the rules of app botp only");
            List<ConvertRuleElement> botpRules = appRules("botp");
            // Clears the earlier selection before selecting the botp rules only.
            list.getSelectedRows().clear();
            selectRules(list, botpRules);
            toolbar.itemClick("btncheckin", null);
            FormView login = last(list);
            System.out.println("shown: form " + login.getFormShowParameter().getFormId() + ", rules "
                    + login.getFormShowParameter().getCustomParam("ruleids") + ", app " + login.getFormShowParameter().getCustomParam("bizappid"));
            login.getModel().setValue("username", "developer");
            login.getModel().setValue("password", "secret");
            login.getModel().setValue("url", "svn://localhost/botp/trunk");
            login.getControl("btnok").click();
            login.getMessages().forEach(message -> System.out.println("shown: " + message));
            printRepository(kd.bos.devportal.common.hosting.SVNUtil.repository("svn://localhost/botp/trunk"), ".svnlog");

            System.setProperty("kd.devportal.vcs", "git");
            list = openRuleList();
            System.out.println("-- git: shown btncheckin " + list.isVisible("btncheckin") + ", btngit " + list.isVisible("btngit"));
            selectRules(list, botpRules);
            ((Toolbar) list.getControl("toolbarap")).itemClick("commit", null);
            list.getMessages().forEach(message -> System.out.println("shown: " + message));
            list.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
            login = last(list);
            System.out.println("shown: form " + login.getFormShowParameter().getFormId());
            login.getModel().setValue("username", "developer");
            login.getModel().setValue("password", "secret");
            login.getModel().setValue("ischecked", true);
            login.getControl("btnok").click();
            FormView commit = last(list);
            System.out.println("shown: form " + commit.getFormShowParameter().getFormId());
            commit.getModel().setValue("message", "转换规则");
            commit.getControl("btnok").click();
            // skip(1): the first message, shown before the Yes, was printed already.
            list.getMessages().stream().skip(1).forEach(message -> System.out.println("shown: " + message));
            list.getClientActions().forEach(action -> System.out.println("to the client: " + action.get("name")));
            printRepository(kd.bos.devportal.business.git.GitOperateHandler.folder("botp", "local"), ".gitlog");
        } finally {
            System.clearProperty("kd.devportal.vcs");
        }
    }

    /** The example's convert rules of the app (as saved). */
    private List<ConvertRuleElement> appRules(String appId) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleElement rule : convertRules) {
            // Keeps a rule when its stored metadata belongs to the app.
            if (appId.equals(ConvertMetaServiceHelper.loadMeta(rule.getId(), false).getBizappId())) {
                rules.add(rule);
            }
        }
        return rules;
    }

    /** The log of a version control stand-in's repository folder and the files it holds. */
    private static void printRepository(java.nio.file.Path repository, String log) throws IOException {
        System.out.println("repository log: " + Files.readAllLines(repository.resolve(log)));
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(repository)) {
            // Backslashes become '/' so the listing prints the same on every platform. The log
            // file itself is left out, and the names are sorted.
            files.filter(Files::isRegularFile).map(file -> repository.relativize(file).toString().replace('\\', '/'))
                    .filter(name -> !name.equals(log)).sorted().forEach(name -> System.out.println("  " + name));
        }
    }

    private static void print(String ruleId, CheckResult result) {
        System.out.println(ruleId + ": " + (result.isPass() ? "PASS" : "FAIL"));
        result.getErrorMessages().forEach(message -> System.out.println("  " + message));
    }
}
