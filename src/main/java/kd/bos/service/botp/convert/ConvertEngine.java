/*
 * Runs bill conversion operations (push, push-and-save, before-draw, draw and target-org lookup)
 * by checking the request arguments, building a ConvertContext that holds source and target
 * metadata and the matching rules, and then running an ordered list of convert actions for each
 * rule. Every action shares one ConvertContext and ConvertResultManager, and before action() runs
 * it is given a SingleRuleContext and a SingleRuleResultManager for the current rule. Export
 * methods then copy targets, bill ids, reports and attachment info into the operation result.
 * After that, source-bill data mutex locks are either released or handed back to the caller. Push
 * and draw always finish by writing convert history, a server log line and application log
 * records. The start time, task id and the lazily built push action lists belong to the engine
 * instance, so they are shared by every call made on it.
 */
package kd.bos.service.botp.convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.constants.ReportTypeEnum;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.param.impl.ParameterReaderServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.service.botp.convert.actions.AbstractConvertAction;
import kd.bos.service.botp.convert.actions.AttachmentPanelPushAction;
import kd.bos.service.botp.convert.actions.BigDataPushAction;
import kd.bos.service.botp.convert.actions.BuildDrawFilterAction;
import kd.bos.service.botp.convert.actions.BuildDrawLayoutAction;
import kd.bos.service.botp.convert.actions.BuildPushLayoutAction;
import kd.bos.service.botp.convert.actions.BuildQueryParameterAction;
import kd.bos.service.botp.convert.actions.CompileRuleAction;
import kd.bos.service.botp.convert.actions.CreateConvertPlugAction;
import kd.bos.service.botp.convert.actions.CreateDependEntityRowsAction;
import kd.bos.service.botp.convert.actions.CreateLinkEntityRowsAction;
import kd.bos.service.botp.convert.actions.CreateOrgCheckAction;
import kd.bos.service.botp.convert.actions.CreateTargetBillAction;
import kd.bos.service.botp.convert.actions.CreateTargetBillDrawAction;
import kd.bos.service.botp.convert.actions.DataMutexAction;
import kd.bos.service.botp.convert.actions.ExecuteBizRuleAction;
import kd.bos.service.botp.convert.actions.FillLinkInfoAction;
import kd.bos.service.botp.convert.actions.GetTargetOptionalOrgsAction;
import kd.bos.service.botp.convert.actions.GroupSourceRowsAction;
import kd.bos.service.botp.convert.actions.InitializeAction;
import kd.bos.service.botp.convert.actions.LoadDependEntityRowsAction;
import kd.bos.service.botp.convert.actions.LoadFunctionTypesAction;
import kd.bos.service.botp.convert.actions.LoadSourceDataAction;
import kd.bos.service.botp.convert.actions.MappingDependFieldAction;
import kd.bos.service.botp.convert.actions.MappingFieldAction;
import kd.bos.service.botp.convert.actions.MergePushResultAction;
import kd.bos.service.botp.convert.actions.MockSourceDataAction;
import kd.bos.service.botp.convert.actions.PushAgainCheckAction;
import kd.bos.service.botp.convert.actions.RunDataConditionAction;
import kd.bos.service.botp.convert.actions.RunRuleConditionAction;
import kd.bos.service.botp.convert.actions.SortSourceRowsAction;
import kd.bos.service.botp.convert.report.PushReport;
import kd.bos.service.report.regist.ReportRegistService;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 单据转换引擎
 */
public class ConvertEngine {

	// 日志
	private static final Log log = LogFactory.getLog("ConvertEngine");

	// ### 错误消息
	private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";
	/**
	 * Used as the trace span category for each entry point and as the prefix of the server log
	 * line built in writeLog.
	 */
	private static final String CONVERT_ENGINE = "ConvertEngine";

	/**
	 * These messages are loaded from the resource bundle each time an engine is created, using the
	 * bos-mservice-botp project key.
	 */
	private String ERROR_NOSOURCE = ResManager.loadKDString("未指定源单类型", "ConvertEngine_0", BOS_MSERVICE_BOTP);

	private String ERROR_NOTARGET = ResManager.loadKDString("未指定目标单类型", "ConvertEngine_1", BOS_MSERVICE_BOTP);

	private String ERROR_NODATA = ResManager.loadKDString("未选择需要下推的数据", "ConvertEngine_2", BOS_MSERVICE_BOTP);

	private String ERROR_NORULE = ResManager.loadKDString("未指定转换规则", "ConvertEngine_3", BOS_MSERVICE_BOTP);

	private String ERROR_NOPAGEID = ResManager.loadKDString("未指定目标单PageId", "ConvertEngine_4", BOS_MSERVICE_BOTP);

	/**
	 * The service names passed to writeLog; they decide whether the app id, object type and
	 * operation label are taken from the source side or the target side.
	 */
	private static final String OP_NAME_PUSH = "push";
	private static final String OP_NAME_DRAW = "draw";

	private String MSG_NOMATCHRULE = ResManager.loadKDString("无匹配规则", "ConvertEngine_5", BOS_MSERVICE_BOTP);

	/**
	 * Built on the first push-and-save rule and then reused for every later push-and-save rule on
	 * this engine instance, so its actions keep the context and result manager they were built
	 * with.
	 */
	private List<AbstractConvertAction> pushAndSaveActions;

	/**
	 * Built lazily like pushAndSaveActions and reused for every later non-saving rule on this
	 * engine instance.
	 */
	private List<AbstractConvertAction> pushActions;

	// 任务开始时间
	private long startTime = TimeServiceHelper.now().getTime();
	// 当前任务ID
	private long taskId = DB.genGlobalLongId();

	/**
	 * The custom parameter read by getParamCheckBaseDataCtr; when it is absent, checking stays on.
	 */
	private static final String CUSTOM_PARAM_KEY = "checkBaseDataCtrl";
	/**
	 * 下推并保存的入口
	 */

	public ConvertOperationResult pushAndSave(PushArgs args) {
		// Every rule is forced to auto-save here, whatever the args or the rule flags say; the
		// trace span closes on every exit, including thrown errors.
		try (TraceSpan span = Tracer.create(CONVERT_ENGINE, "pushAndSave")) {
			return doPush(args, true);
		}
	}

	/**
	 * 下推转换的入口
	 */
	public ConvertOperationResult push(PushArgs args) {
		// Passes autoSave=false, so each rule saves only when both args.isAutoSave() and
		// rule.isAutoSave() are true.
		try (TraceSpan span = Tracer.create(CONVERT_ENGINE, "push")) {
			return doPush(args, false);
		}
	}

	/**
	 * Validates the args, runs each rule's action list in sequence and exports the merged result.
	 * It always logs in finally, and then either releases the source-bill locks or returns their
	 * ids to the caller.
	 */
	private ConvertOperationResult doPush(PushArgs args, boolean autoSave) {
		ConvertOperationResult result = new ConvertOperationResult();
		result.setSourceEntityNumber(args.getSourceEntityNumber());
		result.setTargetEntityNumber(args.getTargetEntityNumber());
		result.setStartTime(new Date());

		// These early exits run before any context exists, so no history is written. writeLog
		// itself returns without logging when the source or target number is blank, so only the
		// no-data exit with both numbers present is actually logged.
		if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
			result.setSuccess(false);
			result.setMessage(ERROR_NODATA);
			writeLog(OP_NAME_PUSH, args, result);
			return result;
		}
		if (StringUtils.isBlank(args.getSourceEntityNumber())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOSOURCE);
			writeLog(OP_NAME_PUSH, args, result);
			return result;
		}
		if (StringUtils.isBlank(args.getTargetEntityNumber())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOTARGET);
			writeLog(OP_NAME_PUSH, args, result);
			return result;
		}

		// createContext loads and filters the rules; initPushContext then seeds the reporter with
		// the selected rows, which updateConvertReport later checks for a matched rule.
		ConvertContext context = createContext(args);
		ConvertResultManager resultManager = createResultManager();
		initPushContext(context, resultManager, args);

		// 初始化下推报告
		PushReport.setArgsReport(context, resultManager, args, autoSave);
		try {
			// Once an action sets skipNextRule on the shared result manager, every remaining rule
			// is skipped, because continue is used instead of break.
			for (ConvertRuleElement rule : context.getRules()) { // 执行当前规则
				if (resultManager.isSkipNextRule()) {
					continue;
				}
				// 校验是否自动保存
				boolean save = autoSave || (args.isAutoSave() && rule.isAutoSave());
				SingleRuleContext ruleContext = createRuleContext(context, rule);
				// 是否生成下推报告
				ruleContext.setCreateReport(PushReport.getIsCreateReport(ruleContext));
				// For example, push() with args.isAutoSave()=true and rule.isAutoSave()=false
				// gives save=false, so the full in-memory push list runs; pushAndSave() always
				// gives true.
				ruleContext.setAutoSave(save);
				List<AbstractConvertAction> runAction = null;
				// The push-and-save list stops at BigDataPushAction, while the push list goes on
				// to load, group, create, map and merge the target bills itself.
				if (save) {
					runAction = createPushAndSaveActions(context, resultManager);
				} else {
					runAction = createPushActions(context, resultManager);
				}
				// A fresh per-rule result manager is made for each rule, and it points back to the
				// shared manager that collects results across rules.
				SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
				// The actions run in list order, and each depends on state left by the earlier
				// ones. An exception stops the remaining actions and all remaining rules.
				for (AbstractConvertAction action : runAction) {
					action.setRuleContext(ruleContext);
					action.setRuleResultManager(ruleResultManager);
					action.action();
				}
				// 整理插件信息
				PushReport.collectPlufinInfo(resultManager, ruleContext, rule, context);
				// Plug-in info and the auto-save report are gathered after each rule's actions, so
				// each rule's report reflects only what that rule did.
				PushReport.createReportAutoSave(ruleContext, rule, resultManager, context);
			}

			// Runs only if every rule finished without throwing; the catch branches skip the
			// export.
			this.exportPushResult(context, resultManager, result);

		} catch (KDBizException exp) {
			// A business exception becomes a failed result carrying its message and is not
			// rethrown, so the mutex handling after finally still runs.
			result.setSuccess(false);
			result.setMessage(exp.getMessage());
			log.warn(exp);
		} catch (ArithmeticException exp) {
			// Only the BigInteger divide-by-zero message is turned into the formula-divisor
			// message; any other ArithmeticException is just logged.
			if (StringUtils.equals("BigInteger divide by zero", exp.getMessage())) {
				result.setSuccess(false);
				result.setMessage(
						ResManager.loadKDString("公式配置中除数不能为0", "ConvertEngine_14", BOS_MSERVICE_BOTP));
			}
			log.warn(exp);
		} catch (Throwable exp) {
			// 转换时如未知异常，每次异常时记录、错误消息提示前台
			result.setSuccess(false);
			// The trace id is put into the message so the server log entry can be found from the
			// front-end error.
			result.setMessage(String.format(
					ResManager.loadKDString("下推遇到未知错误，请通知技术支持追查后台日志，trackid: %s", "ConvertEngine_7", BOS_MSERVICE_BOTP),
					RequestContext.get().getTraceId()));
			log.error(exp);
			// Locks are released here because the rethrow skips the release step that follows
			// finally.
			releaseDataMutex(context.getSourceMainType().getName(), resultManager.getDataMutexSrcBillIds(), new StringBuilder());
			throw exp;
		} finally {
			// Runs on every path, including the rethrow, so convert history is completed with
			// whatever target ids and success flag the result holds at that point.
			resultManager.getLogger().completeConvertHistory(context, result.getTargetBillIds(), result.isSuccess());
			// 记录操作日志
			writeLog(OP_NAME_PUSH, args, result);
		}
		// When there are no cached pages, no page is left to release the locks later, so they are
		// released now and any error text in errMsg is dropped; otherwise the ids go back to the
		// caller.
		if (result.getCachePageIds().isEmpty()) {
			StringBuilder errMsg = new StringBuilder();
			releaseDataMutex(context.getSourceMainType().getName(), resultManager.getDataMutexSrcBillIds(), errMsg);
		} else {
			// 将互斥锁的id返回给前端，以释放互斥锁
			result.getDataMutexSrcBillIds().addAll(resultManager.getDataMutexSrcBillIds());
		}
		// Set only on the normal return path; a rethrown error leaves it unset.
		result.setFinishedTime(new Date());
		return result;
	}

	// ### Draw-Before Operation

	public ConvertOperationResult beforeDraw(BeforeDrawArgs args) {
		try (TraceSpan span = Tracer.create(CONVERT_ENGINE, "beforeDraw")) {
			return doBeforeDraw(args);
		}
	}

	/**
	 * 选单前准备：构建源单选单布局和过滤条件
	 */
	private ConvertOperationResult doBeforeDraw(BeforeDrawArgs args) {
		// Uses the BeforeDrawOpResult subtype, which carries the draw filter, the layout and the
		// source org id.
		BeforeDrawOpResult result = new BeforeDrawOpResult();
		result.setSourceEntityNumber(args.getSourceEntityNumber());
		result.setTargetEntityNumber(args.getTargetEntityNumber());

		// Before-draw needs a rule id and a page id as well as both entity numbers; these exits
		// write no log.
		if (StringUtils.isBlank(args.getSourceEntityNumber())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOSOURCE);
			return result;
		}
		if (StringUtils.isBlank(args.getTargetEntityNumber())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOTARGET);
			return result;
		}
		if (StringUtils.isBlank(args.getRuleId())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NORULE);
			return result;
		}
		if (StringUtils.isBlank(args.getTargetPageId())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOPAGEID);
			return result;
		}

		ConvertContext context = createContext(args);
		ConvertResultManager resultManager = createResultManager();

		initBeforeDrawContext(context);
		List<AbstractConvertAction> actions = createBeforeDrawActions(context, resultManager);

		try {
			// Only the first loaded rule is used. With a rule id, loadRules returns that rule or
			// nothing; an empty list makes get(0) throw, and the Throwable branch below logs that
			// and rethrows it.
			SingleRuleContext ruleContext = createRuleContext(context, context.getRules().get(0));
			SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);

			for (AbstractConvertAction action : actions) {
				action.setRuleContext(ruleContext);
				action.setRuleResultManager(ruleResultManager);
				action.action();
			}
			// exportBeforeDrawResult marks success, then turns it to failure if any bill report
			// exists.
			this.exportBeforeDrawResult(resultManager, result);

		} catch (KDBizException exp) {
			result.setSuccess(false);
			result.setMessage(exp.getMessage());
			log.warn(exp);
		} catch (Throwable exp) {// 未知异常，记录后抛出
			// Before-draw takes no locks, so no mutex release is needed before the rethrow.
			log.error(exp);
			throw exp;
		}

		return result;
	}

	// ### Draw Operation

	/**
	 * 选单转换入口
	 */
	public ConvertOperationResult draw(DrawArgs args) {
		try (TraceSpan span = Tracer.create(CONVERT_ENGINE, "draw")) {
			return doDraw(args);
		}
	}

	/**
	 * Follows doPush but runs a single rule from the fresh draw action list. Its validation exits
	 * write no log, and it sets no finished time.
	 */
	private ConvertOperationResult doDraw(DrawArgs args) {
		ConvertOperationResult result = new ConvertOperationResult();
		result.setSourceEntityNumber(args.getSourceEntityNumber());
		result.setTargetEntityNumber(args.getTargetEntityNumber());

		if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
			result.setSuccess(false);
			result.setMessage(ERROR_NODATA);
			return result;
		}
		if (StringUtils.isBlank(args.getSourceEntityNumber())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOSOURCE);
			return result;
		}
		if (StringUtils.isBlank(args.getTargetEntityNumber())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOTARGET);
			return result;
		}
		if (StringUtils.isBlank(args.getRuleId())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NORULE);
			return result;
		}
		if (StringUtils.isBlank(args.getTargetPageId())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOPAGEID);
			return result;
		}

		ConvertContext context = createContext(args);
		ConvertResultManager resultManager = createResultManager();
		initDrawContext(context, resultManager, args);
		// Unlike the push lists, the draw actions are built anew on every call, bound to this
		// call's context and result manager.
		List<AbstractConvertAction> actions = createDrawActions(context, resultManager);

		try {
			// Only the first rule is used; the rule id was checked to be non-blank, so loadRules
			// returns at most this one rule.
			SingleRuleContext ruleContext = createRuleContext(context, context.getRules().get(0));
			SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
			for (AbstractConvertAction action : actions) {
				action.setRuleContext(ruleContext);
				action.setRuleResultManager(ruleResultManager);
				action.action();
			}

			// The export fills target data objects from the result manager; no primary keys are
			// generated here, unlike the push path.
			this.exportDrawResult(context, resultManager, result);

		} catch (KDBizException exp) {
			result.setSuccess(false);
			result.setMessage(exp.getMessage());
			log.warn(exp);
		} catch (Throwable exp) {
			log.error(exp);
			// Releases any locks DataMutexAction has recorded before the error is propagated,
			// because the release step after finally is skipped.
			releaseDataMutex(context.getSourceMainType().getName(), resultManager.getDataMutexSrcBillIds(), new StringBuilder());
			throw exp;
		} finally {
			// Runs on every path, so history and the operation log are written even when an
			// exception is rethrown.
			resultManager.getLogger().completeConvertHistory(context, result.getTargetBillIds(), result.isSuccess());
			// 记录操作日志
			writeLog(OP_NAME_DRAW, args, result);
		}
		// The same hand-off as push: release the locks now, or return their ids so the caller can
		// release them once the cached target page is done.
		if (result.getCachePageIds().isEmpty()) {
			StringBuilder errMsg = new StringBuilder();
			releaseDataMutex(context.getSourceMainType().getName(), resultManager.getDataMutexSrcBillIds(), errMsg);
		} else {
			// 将互斥锁的id返回给前端，以释放互斥锁
			result.getDataMutexSrcBillIds().addAll(resultManager.getDataMutexSrcBillIds());
		}
		return result;
	}

	// ### Query Target Orgs Operation

	/**
	 * 查询可用的目标单据组织
	 */
	public GetTargetOptionalOrgsResult getTargetOptionalOrgs(GetTargetOptionalOrgsArgs args) {
		// The result object is registered on the result manager before the actions run, so
		// GetTargetOptionalOrgsAction can fill it in place.
		GetTargetOptionalOrgsResult result = new GetTargetOptionalOrgsResult();
		if (args.getSelectedRows() == null || args.getSelectedRows().isEmpty()) {
			result.setSuccess(false);
			result.setMessage(ERROR_NODATA);
			return result;
		}
		if (StringUtils.isBlank(args.getSourceEntityNumber())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOSOURCE);
			return result;
		}
		if (StringUtils.isBlank(args.getTargetEntityNumber())) {
			result.setSuccess(false);
			result.setMessage(ERROR_NOTARGET);
			return result;
		}

		ConvertContext context = createContext(args);

		ConvertResultManager resultManager = createResultManager();
		resultManager.setOptionalOrgs(result);
		// Reuses the push initialisation, which also means the PushArgs rule-id filter in
		// createContext applies to this request.
		initPushContext(context, resultManager, args);
		// Built once before the loop and shared by every rule, with each rule's context injected
		// through the setters.
		List<AbstractConvertAction> actions = this.createGetTargetOrgsActions(context, resultManager);
		try {
			for (ConvertRuleElement rule : context.getRules()) { // 执行当前规则
				if (resultManager.isSkipNextRule()) {
					continue;
				}
				SingleRuleContext ruleContext = createRuleContext(context, rule);
				SingleRuleResultManager ruleResultManager = createRuleResultManager(resultManager);
				for (AbstractConvertAction action : actions) {
					action.setRuleContext(ruleContext);
					action.setRuleResultManager(ruleResultManager);
					action.action();
				}
			}

		}  catch (KDBizException exp) {
			result.setSuccess(false);
			result.setMessage(exp.getMessage());
			log.warn(exp);
		} catch (ArithmeticException exp) {
			if (StringUtils.equals("BigInteger divide by zero", exp.getMessage())) {
				result.setSuccess(false);
				result.setMessage(
						ResManager.loadKDString("公式配置中除数不能为0", "ConvertEngine_14", BOS_MSERVICE_BOTP));
			}
			log.warn(exp);
		} catch (Throwable exp) {
			// No lock is released here, since this action list contains no DataMutexAction.
			log.error(exp);
			throw exp;
		}

		return result;
	}

	/**
	 * 创建转换上下文实例
	 *
	 * @param args 请求动作及参数
	 * @return ConvertContext
	 */
	private ConvertContext createContext(AbstractConvertServiceArgs args) {
		// Builds the context: source and target metadata, the task id, base-data control flags,
		// the filtered rules and any custom option variables.
		ConvertContext context = new ConvertContext();
		context.setInputArgs(args);

		// The cast requires both entity numbers to name bill entity types; any other type fails
		// with ClassCastException.
		BillEntityType srcMainType = (BillEntityType) EntityMetadataCache
				.getDataEntityType(args.getSourceEntityNumber());
		BillEntityType tgtMainType = (BillEntityType) EntityMetadataCache
				.getDataEntityType(args.getTargetEntityNumber());
		context.setSourceMainType(srcMainType);
		context.setTargetMainType(tgtMainType);
		// Every context made by this engine instance gets the same task id, which was generated
		// when the engine was created.
		context.setTaskId(taskId);
		// 目标单据权限控制
		context.setBaseDataCtrl(BaseDataServiceHelper.checkBaseDataCtrl(tgtMainType.getName()));
		// 参数设置
		context.setParamCheckBaseDataCtrl(getParamCheckBaseDataCtr());
		// The target's create-org list is loaded only when the target type is under base-data
		// control; otherwise it is never set.
		if (context.isBaseDataCtrl()) {
			List<Long> list = BaseDataServiceHelper.getCreateOrgList(tgtMainType.getName(), tgtMainType.getAppId());
			context.setTargetCreateOrgList(list);
		}
		// loadRules reads the rule id and entity numbers from the input args already set on the
		// context.
		List<ConvertRuleElement> rules = this.loadRules(context);
		// 过滤不选择的规则
		if (args instanceof PushArgs && !((PushArgs) args).getRuleIds().isEmpty()) {
			// Loaded rules keep their loaded order, and ids that were not loaded are ignored. For
			// example, loaded [A,B,C] with ids {C,A} gives [A,C].
			for (ConvertRuleElement rule : rules) {
				if (((PushArgs) args).getRuleIds().contains(rule.getId())) {
					context.getRules().add(rule);
				}
			}
		} else {
			// With no rule-id filter, or for args that are not PushArgs, every enabled rule is
			// kept.
			context.getRules().addAll(rules);
		}

		// 自定义参数
		if (args.getCustomParams() != null) {
			// Each custom parameter becomes a context option variable keyed by the parameter name.
			for (Entry<String, String> item : args.getCustomParams().entrySet()) {
				context.getOption().setVariableValue(item.getKey(), item.getValue());
			}
		}
		return context;
	}

	/**
	 * 读取自定义参数 checkBaseDataCtrl，未配置时默认为 true
	 *
	 * @return 是否校验基础资料数据权限
	 */
	private boolean getParamCheckBaseDataCtr() {
		// Defaults to true when the parameter map is missing or has no value for the key.
		boolean checkParamFlag = true;
		ParameterReaderServiceImpl service = new ParameterReaderServiceImpl();
		Set<String> set = new HashSet<>(1);
		set.add(CUSTOM_PARAM_KEY);
		CustomParam customParam = new CustomParam(set);
		Map<String, String> map = service.loadCustomParameterFromCache(customParam);
		if (map != null && map.get(CUSTOM_PARAM_KEY) != null) {
			// Boolean.parseBoolean returns true only for "true" in any case, so a stored value
			// such as "yes" or "1" switches checking off.
			checkParamFlag = Boolean.parseBoolean(map.get(CUSTOM_PARAM_KEY));
		}
		return checkParamFlag;
	}

	/**
	 * 初始化下推上下文
	 */
	private void initPushContext(ConvertContext context, ConvertResultManager resultManager, PushArgs args) {
		// Registers each selected row with the reporter. Bills that end with a blank rule id are
		// later failed with the no-matching-rule message.
		resultManager.getReporter().initBillAndRules(args.getSelectedRows());
		// Also records whether the push report module is switched on, which PushReport uses when
		// deciding to create reports.
		context.setConvertOpType(ConvertOpType.Push);
		// 初始化下推报告
		context.setCreateReport(ReportRegistService.getMoudleStatus(ReportTypeEnum.push.name()));
	}

	/**
	 * 初始化选单前上下文
	 */
	private void initBeforeDrawContext(ConvertContext context) {
		// Before-draw sets only the op type; it has no reporter seeding and no report flag.
		context.setConvertOpType(ConvertOpType.BeforeDraw);
	}

	/**
	 * 初始化选单上下文
	 */
	private void initDrawContext(ConvertContext context, ConvertResultManager resultManager, DrawArgs args) {
		// Draw seeds the reporter like push but does not read the push report module status.
		resultManager.getReporter().initBillAndRules(args.getSelectedRows());
		context.setConvertOpType(ConvertOpType.Draw);
	}

	/**
	 * 创建当前规则上下文 循环创建
	 *
	 * @param context 上下文
	 * @param rule    转化规则
	 * @return SingleRuleContext
	 */
	private SingleRuleContext createRuleContext(ConvertContext context, ConvertRuleElement rule) {
		// A new wrapper is made for each rule, pairing that rule with the shared context.
		SingleRuleContext ruleContext = new SingleRuleContext();
		ruleContext.setContext(context);
		ruleContext.setRule(rule);
		return ruleContext;
	}

	/**
	 * 加载转换规则
	 *
	 * @param context 上下文
	 * @return List<ConvertRuleElement>
	 */
	private List<ConvertRuleElement> loadRules(ConvertContext context) {
		// With an explicit rule id, the rule is returned if it exists and isNormual() is true;
		// visibility is not checked. Otherwise every rule between the two entities that is both
		// normal and visible is returned, sorted by CRComparator.
		List<ConvertRuleElement> enableRules;
		if (StringUtils.isNotBlank(context.getInputArgs().getRuleId())) {
			ConvertRuleElement rule = ConvertRuleCache.loadRule(context.getInputArgs().getRuleId());
			// A missing or abnormal rule gives an empty list, so callers iterate over nothing, or
			// fail where they take get(0).
			if (rule == null) {
				return new ArrayList<>();
			}
			if (!rule.isNormual()) {
				return new ArrayList<>();
			}
			enableRules = new ArrayList<>();
			enableRules.add(rule);
		} else {
			String sourceEntityNumber = context.getInputArgs().getSourceEntityNumber();
			String targetEntityNumber = context.getInputArgs().getTargetEntityNumber();
			// Rules are looked up by the source and target entity numbers from the args, through
			// the rule cache.
			List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
			enableRules = new ArrayList<>();
			for (ConvertRuleElement rule : rules) {
				if (rule.isNormual() && rule.isVisibled()) {
					enableRules.add(rule);
				}
			}
			/**
			 * 排序
			 */
			enableRules.sort(new CRComparator());
		}
		// The list returned is always a new list, so callers can add to it or filter it.
		return enableRules;
	}

	/**
	 * 创建转换结果管理器
	 *
	 * @return 执行结果管理对象 ConvertResultManager
	 */
	private ConvertResultManager createResultManager() {
		// One result manager per operation call; all per-rule managers point back to it.
		return new ConvertResultManager();
	}

	/**
	 * 创建规则行转换结果管理对象
	 *
	 * @param resultManager 转换结果管理对象
	 * @return SingleRuleResultManager
	 */
	private SingleRuleResultManager createRuleResultManager(ConvertResultManager resultManager) {
		// Links the per-rule manager to the operation-wide manager so each rule's output is
		// gathered in one place.
		SingleRuleResultManager ruleResultManager = new SingleRuleResultManager();
		ruleResultManager.setConvertResultManager(resultManager);
		return ruleResultManager;
	}

	/**
	 * 创建下推并保存的执行步骤
	 *
	 * @param context       上下文
	 * @param resultManager 转换结果管理对象
	 * @return List
	 */
	private List<AbstractConvertAction> createPushAndSaveActions(ConvertContext context,
			ConvertResultManager resultManager) {
		// Created only once per engine instance; later calls return the same list, ignoring the
		// context and result manager passed in.
		if (pushAndSaveActions == null) {
			pushAndSaveActions = new ArrayList<>();
			pushAndSaveActions.add(new CreateConvertPlugAction(context, resultManager));
			pushAndSaveActions.add(new LoadFunctionTypesAction(context, resultManager));
			pushAndSaveActions.add(new InitializeAction(context, resultManager));
			pushAndSaveActions.add(new RunRuleConditionAction(context, resultManager));
			pushAndSaveActions.add(new PushAgainCheckAction(context, resultManager));
			// Locks are taken after the rule-condition and push-again checks and before rule
			// compilation and data loading.
			pushAndSaveActions.add(new DataMutexAction(context, resultManager));
			pushAndSaveActions.add(new CompileRuleAction(context, resultManager));
			pushAndSaveActions.add(new BuildQueryParameterAction(context, resultManager));
			// The last step of the saving path; the data loading, target creation and mapping
			// steps of the push list do not appear here.
			pushAndSaveActions.add(new BigDataPushAction(context, resultManager));
		}
		return pushAndSaveActions;
	}

	/**
	 * 创建下推执行步骤
	 *
	 * @param context       上下文
	 * @param resultManager 转换结果管理对象
	 * @return List
	 */
	private List<AbstractConvertAction> createPushActions(ConvertContext context, ConvertResultManager resultManager) {
		if (pushActions == null) {
			// The capacity of 32 leaves room for the 25 steps added below.
			pushActions = new ArrayList<>(32);
			pushActions.add(new CreateConvertPlugAction(context, resultManager));
			pushActions.add(new LoadFunctionTypesAction(context, resultManager));
			pushActions.add(new InitializeAction(context, resultManager));
			pushActions.add(new RunRuleConditionAction(context, resultManager));
			pushActions.add(new PushAgainCheckAction(context, resultManager));
			pushActions.add(new DataMutexAction(context, resultManager));
			pushActions.add(new CompileRuleAction(context, resultManager));
			pushActions.add(new BuildQueryParameterAction(context, resultManager));
			// Runs just before LoadSourceDataAction, so both come after query parameters are built
			// and before dependent entity rows are loaded.
			pushActions.add(new MockSourceDataAction(context, resultManager));
			pushActions.add(new LoadSourceDataAction(context, resultManager));
			pushActions.add(new LoadDependEntityRowsAction(context, resultManager));
			pushActions.add(new RunDataConditionAction(context, resultManager));
			pushActions.add(new SortSourceRowsAction(context, resultManager));
			pushActions.add(new GroupSourceRowsAction(context, resultManager));
			// The push path creates targets with CreateTargetBillAction, while the draw path uses
			// CreateTargetBillDrawAction.
			pushActions.add(new CreateTargetBillAction(context, resultManager));
			pushActions.add(new CreateLinkEntityRowsAction(context, resultManager));
			pushActions.add(new CreateDependEntityRowsAction(context, resultManager));
			pushActions.add(new MappingDependFieldAction(context, resultManager));
			pushActions.add(new MappingFieldAction(context, resultManager));
			// The create-org check appears only in the push list, after field mapping and before
			// link info is filled.
			pushActions.add(new CreateOrgCheckAction(context, resultManager));
			pushActions.add(new FillLinkInfoAction(context, resultManager));
			pushActions.add(new ExecuteBizRuleAction(context, resultManager));
			pushActions.add(new BuildPushLayoutAction(context, resultManager));
			pushActions.add(new AttachmentPanelPushAction(context, resultManager));
			// Merging comes last so that it sees every target produced by the earlier steps.
			pushActions.add(new MergePushResultAction(context, resultManager));
		}
		return pushActions;
	}

	/**
	 * 创建选单前执行步骤
	 *
	 * @param context       上下文
	 * @param resultManager 转换结果管理对象
	 * @return List
	 */
	private List<AbstractConvertAction> createBeforeDrawActions(ConvertContext context,
			ConvertResultManager resultManager) {
		// Before-draw loads no bill data; after the plug-in and initialise steps it only builds
		// the selection layout and filter.
		List<AbstractConvertAction> actions = new ArrayList<>(10);
		actions.add(new CreateConvertPlugAction(context, resultManager));
		actions.add(new InitializeAction(context, resultManager));
		actions.add(new BuildDrawLayoutAction(context, resultManager));
		actions.add(new BuildDrawFilterAction(context, resultManager));
		return actions;
	}

	/**
	 * 创建选单处理执行步骤
	 *
	 * @param context       上下文
	 * @param resultManager 转换结果管理对象
	 * @return List
	 */
	private List<AbstractConvertAction> createDrawActions(ConvertContext context, ConvertResultManager resultManager) {
		// Compared with the push list, this one has no push-again check, mock data, create-org
		// check or push layout step, and it is rebuilt on every call.
		List<AbstractConvertAction> actions = new ArrayList<>(24);
		actions.add(new CreateConvertPlugAction(context, resultManager));
		actions.add(new LoadFunctionTypesAction(context, resultManager));
		actions.add(new InitializeAction(context, resultManager));
		actions.add(new RunRuleConditionAction(context, resultManager));
		actions.add(new DataMutexAction(context, resultManager));
		actions.add(new CompileRuleAction(context, resultManager));
		actions.add(new BuildQueryParameterAction(context, resultManager));
		actions.add(new LoadSourceDataAction(context, resultManager));
		actions.add(new LoadDependEntityRowsAction(context, resultManager));
		actions.add(new RunDataConditionAction(context, resultManager));
		actions.add(new SortSourceRowsAction(context, resultManager));
		actions.add(new GroupSourceRowsAction(context, resultManager));
		actions.add(new CreateTargetBillDrawAction(context, resultManager));
		actions.add(new CreateLinkEntityRowsAction(context, resultManager));
		actions.add(new CreateDependEntityRowsAction(context, resultManager));
		actions.add(new MappingDependFieldAction(context, resultManager));
		actions.add(new MappingFieldAction(context, resultManager));
		actions.add(new FillLinkInfoAction(context, resultManager));
		actions.add(new ExecuteBizRuleAction(context, resultManager));
		actions.add(new AttachmentPanelPushAction(context, resultManager));
		actions.add(new MergePushResultAction(context, resultManager));
		return actions;
	}

	/**
	 * 创建查询可用目标组织的执行步骤
	 *
	 * @param context       上下文
	 * @param resultManager 转换结果管理对象
	 * @return List
	 */
	private List<AbstractConvertAction> createGetTargetOrgsActions(ConvertContext context,
			ConvertResultManager resultManager) {
		// Six steps: the shared setup through rule compilation, then GetTargetOptionalOrgsAction;
		// no locking and no data loading.
		List<AbstractConvertAction> actions = new ArrayList<>(10);
		actions.add(new CreateConvertPlugAction(context, resultManager));
		actions.add(new LoadFunctionTypesAction(context, resultManager));
		actions.add(new InitializeAction(context, resultManager));
		actions.add(new RunRuleConditionAction(context, resultManager));
		actions.add(new CompileRuleAction(context, resultManager));
		actions.add(new GetTargetOptionalOrgsAction(context, resultManager));
		return actions;
	}

	/**
	 * 导出下推结果
	 */
	private void exportPushResult(ConvertContext context, ConvertResultManager resultManager, ConvertOperationResult operationResult) {
		// The report update runs first and may set failure and a message; a later setSuccess(true)
		// overrides the flag but keeps that message.
		this.updateConvertReport(resultManager.getReporter(), operationResult);
		List<DynamicObject> targetDataObjects = resultManager.getTargetDataObjects();
		// Non-empty target data objects exist only on the in-memory path; they receive primary
		// keys before being added with their references loaded.
		if (!targetDataObjects.isEmpty()) {
			this.genTargetBillIds(context.getTargetMainType(), targetDataObjects);
			// The lambda passes BusinessDataReader.loadRefence so the result can load reference
			// data for the target type.
			operationResult.addTargetDataObjects((objs, dt) -> BusinessDataReader.loadRefence(objs, dt), context.getTargetMainType(), targetDataObjects);
			operationResult.setSuccess(true);
			// 创建非自动保存数据的报告
			PushReport.createReportNoAutoSave(context, resultManager);
			// 更新转换历史
			resultManager.getLogger().updateConvertTargetInfo(context, resultManager.getExtendedDataEntities());
			// 构建界面附件面板信息
			exportPushAttachmentInfosForNotAutoSave(resultManager, operationResult);
		}

		// Saved bill ids are de-duplicated through a HashSet before being added to the result.
		if (!resultManager.getTargetBillIds().isEmpty()) {
			Set<Object> billIds = new HashSet<>(resultManager.getTargetBillIds());
			operationResult.getTargetBillIds().addAll(billIds);
			operationResult.setSuccess(true);
		}

		// 既没有目标单也没有缓存页面时视为失败
		if (operationResult.getTargetBillIds().isEmpty() && operationResult.getCachePageIds().isEmpty()) {
			// With no saved ids and no cached pages, the result fails even if setSuccess(true) was
			// set above.
			operationResult.setSuccess(false);
		}
		// The form ids come from whatever the actions stored on the result manager; they may be
		// null.
		operationResult.setTargetBillFormId(resultManager.getTargetBillFormId());
		operationResult.setTargetMobFormId(resultManager.getTargetBillMobFormId());

		// 构建界面附件面板信息
		exportPushAttachmentInfos(resultManager, operationResult);
	}

	/**
	 * Copies the attachment panel info collected by the actions; putAll replaces entries for the
	 * same key that the not-auto-save pass added earlier.
	 */
	private void exportPushAttachmentInfos(ConvertResultManager resultManager, ConvertOperationResult operationResult) {
		if (resultManager.getBillAttachmentPanelInfos() == null || resultManager.getBillAttachmentPanelInfos().isEmpty()) {
			return;
		}
		operationResult.getBillAttachmentPanelInfos().putAll(resultManager.getBillAttachmentPanelInfos());
	}

	/**
	 * 构建非自动保存的界面上的源单附件面板信息
	 *
	 * @param resultManager   resultManager
	 * @param operationResult operationResult
	 */
	private void exportPushAttachmentInfosForNotAutoSave(ConvertResultManager resultManager, ConvertOperationResult operationResult) {
		// Reads the extended entities left by the actions; a null array means there is nothing to
		// export.
		ExtendedDataEntity[] headObjs = resultManager.getExtendedDataEntities();
		if (headObjs == null) {
			return;
		}
		for (int i = 0; i < headObjs.length; i++) {
			ExtendedDataEntity extDataEntity = headObjs[i];
			@SuppressWarnings("unchecked")
			Map<String, List<AttachmentItemInfo>> attachInfoMap = (Map<String, List<AttachmentItemInfo>>) extDataEntity.getValue("botp_source_attachmentpanel_infos");
			// Entities without the botp_source_attachmentpanel_infos value, or with an empty map,
			// are skipped.
			if (attachInfoMap == null || attachInfoMap.isEmpty()) {
				continue;
			}
			// Keyed by the bill primary key, so each bill keeps only one attachment map.
			operationResult.getBillAttachmentPanelInfos().put(extDataEntity.getBillPkId(), attachInfoMap);
		}
		// Emptied after copying; both export methods call updateConvertTargetInfo on these
		// entities before this method runs.
		resultManager.setExtendedDataEntities(new ExtendedDataEntity[0]);
	}

	/**
	 * 为目标单生成主键id
	 *
	 * @param mainType 目标单主实体类型
	 * @param billObjs 目标单据
	 */
	private void genTargetBillIds(MainEntityType mainType, List<DynamicObject> billObjs) {
		// 按主键类型生成id
		IDataEntityProperty pkProp = mainType.getPrimaryKey();
		// A bill gets a new id only when the primary key comparator reports its current value as
		// unset. Long keys get a global long id and varchar keys a string id; for any other key
		// type the old value is written back.
		for (DynamicObject billObj : billObjs) {
			Object pkValue = billObj.getPkValue();
			if (((IValidatorHanlder) pkProp).getValueComparator().compareValue(pkValue)) {
				if (pkProp instanceof LongProp) {
					pkValue = DBServiceHelper.genGlobalLongId();
				} else if (pkProp instanceof VarcharProp) {
					pkValue = DBServiceHelper.genStringId();
				}
				pkProp.setValue(billObj, pkValue);
			}
		}
	}

	/**
	 * 导出执行结果
	 *
	 * @param resultManager    resultManager
	 * @param operationResult  operationResult
	 */
	private void exportBeforeDrawResult(ConvertResultManager resultManager, BeforeDrawOpResult operationResult) {
		// Copies the filter, selected entities, source layout and main org id that the before-draw
		// actions computed.
		String drawFilter = resultManager.getDrawFilter();
		operationResult.setDrawFilter(drawFilter);
		operationResult.getDrawSelectedEntity().addAll(resultManager.getDrawSelectedEntity());
		operationResult.setDrawSourceLayout(resultManager.getDrawSourceLayout());
		operationResult.setSrcMainOrgId(resultManager.getSrcMainOrgId());
		operationResult.setSuccess(true);

		ConvertReportManager reportManager = resultManager.getReporter();
		// Each selected bill still without a matched rule gets a failure entry in its report.
		for (BillAndRule bill : reportManager.getBillAndRules()) {
			if (StringUtils.isBlank(bill.getRuleId())) {
				reportManager.failBill(bill.getBillId(), MSG_NOMATCHRULE);
			}
		}
		// Any bill report, whether from a missing rule or from an action, turns the whole
		// before-draw result into a failure, even though the layout was exported.
		if (!reportManager.getBillReports().isEmpty()) {
			for (SourceBillReport billReport : reportManager.getBillReports()) {
				billReport.copyReportToList();
				operationResult.getBillReports().add(billReport);
			}
			operationResult.setSuccess(false);
		}
	}

	/**
	 * 导出执行结果
	 *
	 * @param resultManager    resultManager
	 * @param operationResult  operationResult
	 */
	private void exportDrawResult(ConvertContext context, ConvertResultManager resultManager, ConvertOperationResult operationResult) {
		// Draw results never get generated primary keys; success depends only on whether any
		// target data objects exist.
		this.updateConvertReport(resultManager.getReporter(), operationResult);
		List<DynamicObject> targetDataObjects = resultManager.getTargetDataObjects();
		if (!targetDataObjects.isEmpty()) {
			operationResult.addTargetDataObjects((objs, dt) -> BusinessDataReader.loadRefence(objs, dt), context.getTargetMainType(), targetDataObjects);
			operationResult.setSuccess(true);
		} else {
			// An empty target list means failure, even if updateConvertReport did not set a
			// message.
			operationResult.setSuccess(false);
		}
		// 更新转换历史
		resultManager.getLogger().updateConvertTargetInfo(context, resultManager.getExtendedDataEntities());

		// 构建界面附件面板信息
		exportPushAttachmentInfosForNotAutoSave(resultManager, operationResult);
	}

	/**
	 * 更新转换报告
	 */
	private void updateConvertReport(ConvertReportManager reportManager, ConvertOperationResult operationResult) {
		// Fails bills without a matched rule, chooses the overall message, and copies every bill
		// report into the result, trimming detail beyond the first 200.
		boolean hasMatchRule = false;
		for (BillAndRule bill : reportManager.getBillAndRules()) {
			if (StringUtils.isBlank(bill.getRuleId())) {
				reportManager.failBill(bill.getBillId(), MSG_NOMATCHRULE);
			} else {
				hasMatchRule = true;
			}
		}
		// Only when no selected bill matched any rule does the result get the no-matching-rule
		// message; a partial match keeps success open.
		if (!hasMatchRule) {
			operationResult.setSuccess(false);
			operationResult.setMessage(MSG_NOMATCHRULE);
		} else if (!reportManager.getBreakMessages().isEmpty()) {
			// 取第一条中断消息作为提示
			operationResult.setSuccess(false);
			// Uses the first break message in the map's iteration order, so with several messages
			// the one chosen depends on the map implementation.
			operationResult.setMessage(reportManager.getBreakMessages().entrySet().iterator().next().getValue());
		}
		for (SourceBillReport billReport : reportManager.getBillReports()) {
			billReport.copyReportToList();
			operationResult.getBillReports().add(billReport);
		}
		// Reports past the first 200 are kept but lose their link-row and depend-row detail. For
		// example, 250 reports means indexes 200 to 249, which is 50 reports, are cleared.
		if (operationResult.getBillReports().size() > 200) { // 截止200
			int size = operationResult.getBillReports().size();
			for (int i = 200; i < size; i++) { // 超出部分清空关联行和依赖行报告
				SourceBillReport billReport = operationResult.getBillReports().get(i);
				billReport.getLinkEntityRowReports().clear();
				billReport.getDependEntityRowReports().clear();
			}
		}
	}

	/**
	 * Returns true when there is nothing to release or the batch release works. An IOException,
	 * including one thrown while closing the mutex, adds its message to errMsg and returns false.
	 */
	private boolean releaseDataMutex(String srcEntityNumber, Set<String> srcBillIds, StringBuilder errMsg) {
		if (srcBillIds.isEmpty()) {
			return true;
		}
		List<Map<String, Object>> mutexRequireList = new ArrayList<>(10);
		for (String billId : srcBillIds) {
			Map<String, Object> requireParam = new HashMap<>(16);
			// One request per source bill, using a fixed group and operation key; the entity key
			// is the source type name passed in.
			requireParam.put("dataObjId", billId);
			requireParam.put("groupId", "default_netctrl");
			requireParam.put("entityKey", srcEntityNumber);
			requireParam.put("operationKey", "botp_convert");
			mutexRequireList.add(requireParam);
		}
		try (DataMutex dataMutex = DataMutex.create()) {
			dataMutex.batchRelease(mutexRequireList);
			return true;
		} catch (IOException e) {
			errMsg.append(ResManager.loadKDString("释放数据对象互斥锁出错: ", "ConvertEngine_19", BOS_MSERVICE_BOTP)).append(e.getMessage());
		}
		return false;
	}

	/**
	 * Builds one server log line and a batch of application log records; null arguments or a blank
	 * entity number make it do nothing.
	 */
	private void writeLog(String serviceName, AbstractConvertServiceArgs args, ConvertOperationResult convertResult) {
		if (StringUtils.isBlank(serviceName) || args == null || convertResult == null) {
			return;
		}
		if (StringUtils.isBlank(args.getSourceEntityNumber()) || StringUtils.isBlank(args.getTargetEntityNumber())) {
			return;
		}
		// At most 5 selected ids go into the log line. For example, 8 distinct ids print 5
		// followed by ", total 8 bills".
		int count = 5;
		StringBuilder sb = new StringBuilder();
		sb.append(CONVERT_ENGINE).append(".").append(serviceName).append("(");
		sb.append(args.getSourceEntityNumber()).append("->");
		sb.append(args.getTargetEntityNumber()).append(",");
		sb.append("ruleId:").append(args.getRuleId());

		// 下推记录选中的单据ID
		if (args instanceof PushArgs && ((PushArgs) args).getSelectedRows() != null) {
			// The ids are de-duplicated through a HashSet, so which 5 are printed follows the
			// set's iteration order.
			Set<Object> pkIds = new HashSet<>(((PushArgs) args).getSelectedRows().size());
			for (ListSelectedRow row : ((PushArgs) args).getSelectedRows()) {
				pkIds.add(row.getPrimaryKeyValue());
			}
			sb.append(",ids:[");
			int i = 0;
			for (Object pk : pkIds) {
				if (i >= count) {
					break;
				}
				if (i > 0) {
					sb.append(",");
				}
				sb.append(String.valueOf(pk));
				i++;
			}
			if (pkIds.size() > count) {
				sb.append(", total ").append(String.valueOf(pkIds.size())).append(" bills");
			}
			sb.append("]");
		}

		sb.append(") \r\n");
		// 记录耗时
		sb.append("Cost ").append(TimeServiceHelper.now().getTime() - startTime).append(" ms,");
		// 记录成功失败数量和失败提示
		int successCount = convertResult.getCachePageIds().size() + convertResult.getTargetBillIds().size();
		boolean success = successCount > 0;
		if (success) {
			sb.append(" success = true, build ").append(successCount).append(" bills \r\n");
		} else {
			sb.append(" success = false, message : ").append(convertResult.getMessage()).append(" \r\n");
		}

		// 写用户日志
		List<AppLogInfo> appLogInfoList = null;
		String appId = "";
		String objectType = convertResult.getSourceEntityNumber();
		String opName = serviceName;
		// Push logs against the source app and entity, labelled "push-<target name>"; draw logs
		// against the target app and entity, labelled "select-<source name>".
		if (StringUtils.equals(serviceName, OP_NAME_PUSH)) {
			appId = getAppId(convertResult.getSourceEntityNumber());
			objectType = convertResult.getSourceEntityNumber();
			opName = String.format("%s-%s",
					ResManager.loadKDString("下推", "ConvertEngine_6", BOS_MSERVICE_BOTP),
					getEntityName(convertResult.getTargetEntityNumber()));
		} else if (StringUtils.equals(serviceName, OP_NAME_DRAW)) {
			appId = getAppId(convertResult.getTargetEntityNumber());
			objectType = convertResult.getTargetEntityNumber();
			opName = String.format("%s-%s",
					ResManager.loadKDString("选单", "ConvertEngine_8", BOS_MSERVICE_BOTP),
					getEntityName(convertResult.getSourceEntityNumber()));
		}
		// With no bill reports, a single record carries the overall result message.
		if (convertResult.getBillReports().isEmpty()) {
			appLogInfoList = new ArrayList<>(1);
			AppLogInfo logInfo = buildLogInfo(appId, objectType, opName, 0L, convertResult.getMessage());
			appLogInfoList.add(logInfo);
		} else {
			appLogInfoList = new ArrayList<>(convertResult.getBillReports().size());
			int i = 0;
			for (SourceBillReport billReport : convertResult.getBillReports()) {
				// On a failed operation, fully successful bill reports produce no record, as
				// buildOpDescription returns null for them.
				String opDesc = buildOpDescription(success, billReport);
				if (opDesc != null) {
					AppLogInfo logInfo = buildLogInfo(appId, objectType, opName, 0L, opDesc);
					appLogInfoList.add(logInfo);
				}
				// The condition i <= 30 appends the first 31 bill reports to the server log line;
				// every report can still produce an app log record.
				if (i <= 30) {
					sb.append(billReport.toString()).append("; ").append("ruleid:")
							.append(billReport.getRuleId()).append(" \r\n");
				}
				i++;
			}
			// If every report was skipped, the overall message is logged instead, so at least one
			// record is always written.
			if (appLogInfoList.isEmpty()) {
				// 没有可记录的单据报告时，记录结果消息
				AppLogInfo logInfo = buildLogInfo(appId, objectType, opName, 0L, convertResult.getMessage());
				appLogInfoList.add(logInfo);
			}
		}

		// The list always holds at least one record at this point, so the log service is called
		// once per writeLog call.
		if (!appLogInfoList.isEmpty()) {
			ILogService logService = ServiceFactory.getService(ILogService.class);
			logService.addBatchLog(appLogInfoList);
		}

		log.info(sb.toString());
	}

	/**
	 * Fills the user, client type and IP from the request context; a null or zero org id is
	 * replaced with the current org.
	 */
	protected AppLogInfo buildLogInfo(String appId, String entityNumber, String opName,
			Long orgId, String msg) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(RequestContext.get().getCurrUserId());
		logInfo.setBizAppID(appId);
		logInfo.setBizObjID(entityNumber);
		if (orgId == null || Long.compare(0, orgId) == 0) {
			logInfo.setOrgID(RequestContext.get().getOrgId());
		} else {
			logInfo.setOrgID(orgId);
		}
		logInfo.setOpTime(TimeServiceHelper.now());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());

		logInfo.setOpName(opName);
		logInfo.setOpDescription(msg);

		return logInfo;
	}

	/**
	 * Convenience overload that always uses the localized push label as the operation name.
	 */
	protected AppLogInfo buildLogInfo(String appId, String entityNumber, Long orgId, String msg) {
		String opName = ResManager.loadKDString("下推", "ConvertEngine_6", BOS_MSERVICE_BOTP);
		return buildLogInfo(appId, entityNumber, opName, orgId, msg);
	}

	/**
	 * Returns null only for a fully successful report inside a failed operation. Otherwise it
	 * returns the report text, with the rule name and id added when a rule name exists.
	 */
	private String buildOpDescription(boolean success, SourceBillReport billReport) {
		if (!success && billReport.isFullSuccess()) {
			return null;
		}
		if (StringUtils.isBlank(billReport.getRuleName())) {
			return billReport.toString();
		}
		return String.format("%s; %s(%s)", billReport.toString(),
				billReport.getRuleName(), billReport.getRuleId());
	}

	/**
	 * Returns an empty string when the type has no app number, the app is not found, or the app
	 * lookup throws a KDException, which is logged.
	 */
	private String getAppId(String entityNumber) {
		String appId = "";
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		String appNumber = mainType == null ? "" : mainType.getBizAppNumber();

		if (StringUtils.isNotBlank(appNumber)) {
			try {
				AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
				if (null != appInfo) {
					appId = appInfo.getId();
				}
			} catch (KDException e) {
				log.error(e);
			}
		}
		return appId;
	}

	/**
	 * Falls back to the entity number when it is blank or when the type has no display name.
	 */
	private String getEntityName(String entityNumber) {
		if (StringUtils.isBlank(entityNumber)) {
			return entityNumber;
		}
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		if (mainType.getDisplayName() == null) {
			return entityNumber;
		}
		return mainType.getDisplayName().toString();
	}

}
