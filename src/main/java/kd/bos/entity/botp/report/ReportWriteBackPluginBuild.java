/*
 * Records the arguments of write-back plugin events as four-column report tables, with one
 * template per bill and event. Each public builder takes a plugin class name, an event-args
 * object, a caller-owned map and an executeLater flag. Most builders take the bill key from the
 * primary key of the active row's parent. They then call init so that
 * map[billno][className_billno_method] exists, add header cells through addHeadRow, and append
 * rows through addRow. Two builders write into a flat map keyed by className_method instead. Each
 * non-empty builder catches and logs its own exceptions, so rows added before a failure stay in
 * the template and the caller never sees the error.
 */
package kd.bos.entity.botp.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveTransEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.report.ReportCotentTemplate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * All state lives in the maps that callers pass in and reuse across calls, so repeated events for
 * the same bill and plugin append to the same template.
 */
public class ReportWriteBackPluginBuild {

	private static final Log log = LogFactory.getLog(ReportWriteBackPluginBuild.class);
	/**
	 * Resource project name passed to every loadKDString lookup, so all localized labels resolve
	 * from one bundle.
	 */
	private static final String BOS_BOTP_CORE = "bos-botp-core";

	/**
	 * Adds the four column headers (interface, parameter, parameter description, parameter value)
	 * in the same order as the c1 to c4 arguments callers pass to addRow4Cols: event label,
	 * parameter name, description, value. Only the last header passes true.
	 */
	public static void addTableHead(ReportCotentTemplate reportCotentTemplate) {

		reportCotentTemplate.addCellHead(ResManager.loadKDString("接口", "ReportWriteBackPluginBuild_0", BOS_BOTP_CORE), false);
		reportCotentTemplate.addCellHead(ResManager.loadKDString("参数", "ReportWriteBackPluginBuild_1", BOS_BOTP_CORE), false);
		reportCotentTemplate.addCellHead(ResManager.loadKDString("参数描述", "ReportWriteBackPluginBuild_2", BOS_BOTP_CORE), false);
		reportCotentTemplate.addCellHead(ResManager.loadKDString("参数值", "ReportWriteBackPluginBuild_3", BOS_BOTP_CORE), true);
	}

	/* BeforeTrackEventArgs(beforeTrack) */
	public static void beforeTrackBulid(String className, BeforeTrackEventArgs beforeTrackEventArgs, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, boolean executeLater) {
		// A null args object returns before the map is touched, so no entry is created. Unlike the
		// other builders, this one adds no header cells, and its row label carries no executeLater
		// suffix.
		if (beforeTrackEventArgs == null)
			return;

		String billNo = null;
		try {
			// The bill key comes from the data entity itself rather than from a row's parent.
			// String.valueOf turns a null pk into the text "null", so all such bills share one
			// entry.
			billNo = String.valueOf(beforeTrackEventArgs.getDataEntity().getPkValue());
			String key = getKey(className, billNo, "beforeTrack");

			Map<String, ReportCotentTemplate> item = init(className, billNo, "beforeTrack", reportCotentTemplateMap);

			// The description joins the localized prefix, an empty middle part and the bill key,
			// e.g. prefix + "" + "1001".
			addRow(billNo, key, item, reportCotentTemplateMap, "beforeTrack", "cancel", getDesc(ResManager.loadKDString("取消关联、反写,源单:", "ReportWriteBackPluginBuild_4", BOS_BOTP_CORE), "", billNo), String.valueOf(beforeTrackEventArgs.isCancel()));
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Concatenates three parts in order. A null String appended through StringBuilder becomes
	 * "null" rather than throwing.
	 */
	private static String getDesc(String s1, String s2, String s3) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(s1);
			sb.append(s2);
			sb.append(s3);
			return sb.toString();
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Four-part form of the same concatenation, without the catch.
	 */
	private static String getDesc(String s1, String s2, String s3, String s4) {
		StringBuilder sb = new StringBuilder();
		sb.append(s1);
		sb.append(s2);
		sb.append(s3);
		sb.append(s4);
		return sb.toString();
	}

	// 存在关联关系 是否取消新建
	public static void beforeCreateArticulationRowBulid(String className, BeforeCreateArticulationRowEventArgs beforeBuildRowConditionEventArgs, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, boolean executeLater) {
		// A null args object exits before any map entry is created.
		if (beforeBuildRowConditionEventArgs == null)
			return;

		String billno = null;
		Object EntityId = null;
		try {
			// The bill key is the pk of the bill that owns the active row. A row with no parent
			// gives a null parent, so getPkValue throws and the catch only logs, leaving no entry.
			DynamicObject parent = (DynamicObject) beforeBuildRowConditionEventArgs.getActiveRow().getParent();
			billno = String.valueOf(parent.getPkValue());
			EntityId = beforeBuildRowConditionEventArgs.getActiveRow().getPkValue();
			String key = getKey(className, billno, "beforeCreateArticulationRow");

			Map<String, ReportCotentTemplate> item = init(className, billno, "beforeCreateArticulationRow", reportCotentTemplateMap);

			addHeadRow(billno, key, item, reportCotentTemplateMap);

			// The first row puts the target bill id, entry id and cancel flag into one formatted
			// value. The second row shows whether system redistribution of the write-back amount
			// is cancelled, with the link rows serialized to JSON.
			addRow(billno, key, item, reportCotentTemplateMap, "beforeCreateArticulationRow" + getFlag(executeLater), "cancel", ResManager.loadKDString("是否创建本行的关联记录", "ReportWriteBackPluginBuild_6", BOS_BOTP_CORE), String.format(ResManager.loadKDString("目标单id:%1$s,分录id:%2$s,参数cancel:%3$s", "ReportWriteBackPluginBuild_34", BOS_BOTP_CORE), billno, EntityId, beforeBuildRowConditionEventArgs.isCancel()));
			addRow(billno, key, item, reportCotentTemplateMap, "beforeCreateArticulationRow" + getFlag(executeLater), "cancelReDistributeAmount", ResManager.loadKDString("取消系统分配反写量", "ReportWriteBackPluginBuild_8", BOS_BOTP_CORE), String.format(ResManager.loadKDString("cancelReDistributeAmount：%1$s,lk信息：%2$s", "ReportWriteBackPluginBuild_35", BOS_BOTP_CORE), beforeBuildRowConditionEventArgs.isCancelReDistributeAmount(), SerializationUtils.toJsonString(beforeBuildRowConditionEventArgs.getLinkRows())));
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Ensures the two-level map has an inner map for billno and a template under the event key,
	 * then returns that inner map. putIfAbsent keeps templates filled by earlier calls, so rows
	 * accumulate. Example: className "P", billno "7", method "afterCloseRow" yields
	 * map["7"]["P_7_afterCloseRow"]. On an exception it logs and returns null; the following
	 * addRow then fails on item.get and only logs.
	 */
	private static Map<String, ReportCotentTemplate> init(String className, String billno, String method, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap) {
		try {
			String key = getKey(className, billno, method);
			reportCotentTemplateMap.putIfAbsent(billno, new HashMap<>());
			reportCotentTemplateMap.get(billno).putIfAbsent(key, new ReportCotentTemplate());
			return reportCotentTemplateMap.get(billno);
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Writes into a flat map of templates rather than the per-bill map, keyed without a bill, e.g.
	 * "P_beforeExecWriteBackRule".
	 */
	public static void beforeExecWriteBackRuleBulid(String className, BeforeExecWriteBackRuleEventArgs beforeBuildRowConditionEventArgs, Map<String, ReportCotentTemplate> reportCotentTemplateMap, boolean executeLater) {
		if (beforeBuildRowConditionEventArgs == null)
			return;

		try {
			String key = getKey(className, null, "beforeExecWriteBackRule");
			// The following lines read back through get(key), so they act on the stored template
			// whether it was just inserted or left by an earlier call.
			ReportCotentTemplate reportCotentTemplate = reportCotentTemplateMap.putIfAbsent(key, new ReportCotentTemplate());
			// Header cells are added on every call, including calls that reuse an existing
			// template.
			addTableHead(reportCotentTemplateMap.get(key));

			reportCotentTemplateMap.get(key).addRow4Cols("beforeExecWriteBackRule" + getFlag(executeLater), "cancel", ResManager.loadKDString("取消当前反写规则的执行", "ReportWriteBackPluginBuild_10", BOS_BOTP_CORE),
			        String.valueOf(beforeBuildRowConditionEventArgs.isCancel()));
		} catch (Exception e) {
			log.error(e);
		}
	}

	/* AfterCalcWriteValueEventArgs  afterCalcWriteValue */
	public static void afterCalcWriteValueBulid(String className, AfterCalcWriteValueEventArgs afterCalcWriteValueEventArgs, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, boolean executeLater) {

		// A null args object exits before any entry is created.
		if (afterCalcWriteValueEventArgs == null)
			return;
		String billno = null;
		Object EntityId = null;
		try {

			// Same bill-key derivation as the other row-based builders: the pk of the active row's
			// parent.
			DynamicObject parent = (DynamicObject) afterCalcWriteValueEventArgs.getActiveRow().getParent();
			billno = String.valueOf(parent.getPkValue());
			EntityId = afterCalcWriteValueEventArgs.getActiveRow().getPkValue();
			String key = getKey(className, billno, "afterCalcWriteValue");

			Map<String, ReportCotentTemplate> item = init(className, billno, "afterCalcWriteValue", reportCotentTemplateMap);

			// The description combines the target bill id, the target entry id and the source row
			// values serialized as JSON.
			String desc = String.format(ResManager.loadKDString("目标单id:%1$s,目标单分录:%2$s,源单信息：%3$s", "ReportWriteBackPluginBuild_36", BOS_BOTP_CORE), billno, EntityId, SerializationUtils.toJsonString(afterCalcWriteValueEventArgs.getSrcRowVal()));

			// Must follow init, because addHeadRow reads the template that init placed under key.
			addHeadRow(billno, key, item, reportCotentTemplateMap);

			// The first row uses the same localized text for both the parameter and description
			// columns. The remaining rows give the rule id, the write-back amount and the override
			// amount.
			addRow(billno, key, item, reportCotentTemplateMap, "afterCalcWriteValue" + getFlag(executeLater), ResManager.loadKDString("单据信息", "ReportWriteBackPluginBuild_12", BOS_BOTP_CORE), ResManager.loadKDString("单据信息", "ReportWriteBackPluginBuild_12", BOS_BOTP_CORE), desc);
			addRow(billno, key, item, reportCotentTemplateMap, "afterCalcWriteValue" + getFlag(executeLater), "rule", ResManager.loadKDString("反写规则", "ReportWriteBackPluginBuild_13", BOS_BOTP_CORE), String.valueOf(afterCalcWriteValueEventArgs.getRule().getId()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCalcWriteValue" + getFlag(executeLater), "val", ResManager.loadKDString("反写量", "ReportWriteBackPluginBuild_14", BOS_BOTP_CORE), String.valueOf(afterCalcWriteValueEventArgs.getVal()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCalcWriteValue" + getFlag(executeLater), "cVal", ResManager.loadKDString("覆盖反写量", "ReportWriteBackPluginBuild_15", BOS_BOTP_CORE), String.valueOf(afterCalcWriteValueEventArgs.getCVal()));

		} catch (Exception e) {
			log.error(e);
		}
	}

	/*AfterCommitAmountEventArgs afterCommitAmount  */
	public static void afterCommitAmountBuild(String className, AfterCommitAmountEventArgs afterCommitAmountEventArgs, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, boolean executeLater) {

		// A null args object exits before any entry is created.
		if (afterCommitAmountEventArgs == null)
			return;

		String billno = null;
		try {
			// Here the bill key comes from the target row's parent rather than from a generic
			// active row.
			DynamicObject parent = (DynamicObject) afterCommitAmountEventArgs.getTargetActiveRow().getParent(); //目标单对象
			billno = String.valueOf(parent.getPkValue());//目标单
			afterCommitAmountEventArgs.getTargetActiveRow().getPkValue();//目标单分录
			String key = getKey(className, billno, "afterCommitAmount");
			Map<String, ReportCotentTemplate> item = init(className, billno, "afterCommitAmount", reportCotentTemplateMap);
			addHeadRow(billno, key, item, reportCotentTemplateMap);

			// Ten rows follow: rule id, source sub-main type and entity names, source row pk,
			// source field key, current delta, total after the operation, override value, target
			// entity name and target row pk. A null getter along the way throws and stops the
			// remaining rows, but rows already added stay.
			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "rule", ResManager.loadKDString("反写规则", "ReportWriteBackPluginBuild_13", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getRule().getId()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "srcSubMainType", ResManager.loadKDString("源单主实体", "ReportWriteBackPluginBuild_16", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getSrcSubMainType().getName()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "srcEntity", ResManager.loadKDString("源单关联主实体", "ReportWriteBackPluginBuild_17", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getSrcEntity().getName()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "srcActiveRow", ResManager.loadKDString("源单关联主实体数据行", "ReportWriteBackPluginBuild_18", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getSrcActiveRow().getPkValue()));

			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "srcFieldKey", ResManager.loadKDString("源单反写字段", "ReportWriteBackPluginBuild_19", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getSrcFieldKey()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "currVal", ResManager.loadKDString("对源单行执行的反写差量", "ReportWriteBackPluginBuild_20", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getCurrVal()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "realVal", ResManager.loadKDString("操作执行完对源单行的反写总量", "ReportWriteBackPluginBuild_21", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getRealVal()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "currCVal", ResManager.loadKDString("覆盖反写值", "ReportWriteBackPluginBuild_22", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getCurrCVal()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "targetEntity", ResManager.loadKDString("目标单关联主实体", "ReportWriteBackPluginBuild_23", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getTargetEntity().getName()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCommitAmount" + getFlag(executeLater), "targetActiveRow", ResManager.loadKDString("目标单关联主实体当前数据行", "ReportWriteBackPluginBuild_24", BOS_BOTP_CORE), String.valueOf(afterCommitAmountEventArgs.getTargetActiveRow().getPkValue()));
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Records whether the excess check is cancelled, keyed by the bill of the active target row.
	 */
	public static void beforeExcessCheckBuild(String className, BeforeExcessCheckEventArgs beforeExcessCheckEventArgs, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, boolean executeLater) {
		if (beforeExcessCheckEventArgs == null)
			return;

		try {
			DynamicObject parent = (DynamicObject) beforeExcessCheckEventArgs.getTargetActiveRow().getParent();
			String billno = String.valueOf(parent.getPkValue());

			String key = getKey(className, billno, "beforeExcessCheck");
			Map<String, ReportCotentTemplate> item = init(className, billno, "beforeExcessCheck", reportCotentTemplateMap);
			addHeadRow(billno, key, item, reportCotentTemplateMap);
			addRow(billno, key, item, reportCotentTemplateMap, "beforeExcessCheck" + getFlag(executeLater), "cancel", ResManager.loadKDString("取消超额检查", "ReportWriteBackPluginBuild_25", BOS_BOTP_CORE), String.valueOf(beforeExcessCheckEventArgs.isCancel()));
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * Records the excess result and its message, keyed by the bill of the active target row.
	 */
	public static void afterExcessCheckBuild(String className, AfterExcessCheckEventArgs afterExcessCheckEventArgs, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, boolean executeLater) {
		if (afterExcessCheckEventArgs == null)
			return;

		try {
			DynamicObject parent = (DynamicObject) afterExcessCheckEventArgs.getTargetActiveRow().getParent();
			String billno = String.valueOf(parent.getPkValue());

			String key = getKey(className, billno, "afterExcessCheck");
			Map<String, ReportCotentTemplate> item = init(className, billno, "afterExcessCheck", reportCotentTemplateMap);
			addHeadRow(billno, key, item, reportCotentTemplateMap);
			addRow(billno, key, item, reportCotentTemplateMap, "afterExcessChec" + getFlag(executeLater), "excess", ResManager.loadKDString("是否超额是否提示超额", "ReportWriteBackPluginBuild_26", BOS_BOTP_CORE), String.valueOf(afterExcessCheckEventArgs.isExcess()));
			// String.valueOf shows a null message as the text "null" instead of failing.
			addRow(billno, key, item, reportCotentTemplateMap, "afterExcessChec" + getFlag(executeLater), "message", ResManager.loadKDString("超额提示", "ReportWriteBackPluginBuild_27", BOS_BOTP_CORE), String.valueOf(afterExcessCheckEventArgs.getMessage()));
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Records the cancel flag of the close-row event against the bill of the active target row.
	 */
	public static void beforeCloseRowBuild(String className, BeforeCloseRowEventArgs beforeCloseRowEventArgs, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, boolean executeLater) {
		if (beforeCloseRowEventArgs == null)
			return;

		try {
			DynamicObject parent = (DynamicObject) beforeCloseRowEventArgs.getTargetActiveRow().getParent();
			String billno = String.valueOf(parent.getPkValue());

			String key = getKey(className, billno, "beforeCloseRow");
			Map<String, ReportCotentTemplate> item = init(className, billno, "beforeCloseRow", reportCotentTemplateMap);

			addHeadRow(billno, key, item, reportCotentTemplateMap);

			addRow(billno, key, item, reportCotentTemplateMap, "beforeCloseRow" + getFlag(executeLater), "cancel", ResManager.loadKDString("略过超额检查", "ReportWriteBackPluginBuild_28", BOS_BOTP_CORE), String.valueOf(beforeCloseRowEventArgs.isCancel()));
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Builds the template key, leaving out the bill segment when billno is null. Example:
	 * ("P","7","x") gives "P_7_x", and ("P",null,"x") gives "P_x". Per-bill builders get their
	 * bill key from String.valueOf, so they always pass non-null text, including "null".
	 */
	private static String getKey(String className, String billno, String method) {
		StringBuilder sb = new StringBuilder();
		sb.append(className);
		sb.append("_");

		if (billno != null) {
			sb.append(billno);
			sb.append("_");
		}
		sb.append(method);
		return sb.toString();
	}

	/**
	 * Produces the same text as the three-argument form with a null billno.
	 */
	private static String getKey(String className, String method) {
		StringBuilder sb = new StringBuilder();
		sb.append(className);
		sb.append("_");
		sb.append(method);
		return sb.toString();
	}

	/**
	 * The args object is not checked first. A null value throws at getTargetActiveRow inside the
	 * try and is only logged, leaving no entry.
	 */
	public static void afterCloseRowBuild(String className, AfterCloseRowEventArgs afterCloseRowEventArgs, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, boolean executeLater) {
		try {
			DynamicObject parent = (DynamicObject) afterCloseRowEventArgs.getTargetActiveRow().getParent();
			String billno = String.valueOf(parent.getPkValue());

			String key = getKey(className, billno, "afterCloseRow");
			Map<String, ReportCotentTemplate> item = init(className, billno, "afterCloseRow", reportCotentTemplateMap);
			addHeadRow(billno, key, item, reportCotentTemplateMap);
			// The rows list the rule id, source and target entity names, source and target row
			// pks, and whether the row met its close condition.
			addRow(billno, key, item, reportCotentTemplateMap, "afterCloseRow" + getFlag(executeLater), "rule", ResManager.loadKDString("反写规则", "ReportWriteBackPluginBuild_13", BOS_BOTP_CORE), String.valueOf(afterCloseRowEventArgs.getRule().getId()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCloseRow" + getFlag(executeLater), "srcSubMainType", ResManager.loadKDString("源单主实体", "ReportWriteBackPluginBuild_16", BOS_BOTP_CORE), String.valueOf(afterCloseRowEventArgs.getSrcSubMainType().getName()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCloseRow" + getFlag(executeLater), "srcEntity", ResManager.loadKDString("源单关联主实体", "ReportWriteBackPluginBuild_17", BOS_BOTP_CORE), String.valueOf(afterCloseRowEventArgs.getSrcEntity().getName()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCloseRow" + getFlag(executeLater), "srcActiveRow", ResManager.loadKDString("源单关联主实体数据行", "ReportWriteBackPluginBuild_18", BOS_BOTP_CORE), String.valueOf(afterCloseRowEventArgs.getSrcActiveRow().getPkValue()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCloseRow" + getFlag(executeLater), "targetEntity", ResManager.loadKDString("目标单关联主实体", "ReportWriteBackPluginBuild_23", BOS_BOTP_CORE), String.valueOf(afterCloseRowEventArgs.getTargetEntity().getName()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCloseRow" + getFlag(executeLater), "targetActiveRow", ResManager.loadKDString("目标单关联主实体数据行", "ReportWriteBackPluginBuild_29", BOS_BOTP_CORE), String.valueOf(afterCloseRowEventArgs.getTargetActiveRow().getPkValue()));
			addRow(billno, key, item, reportCotentTemplateMap, "afterCloseRow" + getFlag(executeLater), "closeRow", ResManager.loadKDString("是否达成行关闭条件", "ReportWriteBackPluginBuild_30", BOS_BOTP_CORE), String.valueOf(afterCloseRowEventArgs.isCloseRow()));
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * The body is empty, so calls record nothing.
	 */
	public static void beforeSaveTransBuild(String className, BeforeSaveTransEventArgs beforeSaveTransEventArgs, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, boolean executeLater) {

	}

	/**
	 * Uses the same flat-map pattern as beforeExecWriteBackRuleBulid. A null args object throws at
	 * the first getter after the header cells were already added, and is logged.
	 */
	public static void beforeSaveSourceBillBuild(String className, BeforeSaveSourceBillEventArgs beforeSaveSourceBillEventArgs, Map<String, ReportCotentTemplate> reportCotentTemplateMap, boolean executeLater) {

		try {
			String key = getKey(className, null, "beforeSaveSourceBill");
			ReportCotentTemplate reportCotentTemplate = reportCotentTemplateMap.putIfAbsent(key, new ReportCotentTemplate());
			addTableHead(reportCotentTemplateMap.get(key));

			reportCotentTemplateMap.get(key).addRow4Cols("beforeSaveSourceBill" + getFlag(executeLater), "srcSubMainType", ResManager.loadKDString("源单主实体", "ReportWriteBackPluginBuild_16", BOS_BOTP_CORE), String.valueOf(beforeSaveSourceBillEventArgs.getSrcSubMainType().getName()));
			reportCotentTemplateMap.get(key).addRow4Cols("beforeSaveSourceBill" + getFlag(executeLater), "newThread", ResManager.loadKDString("是否由异步线程执行", "ReportWriteBackPluginBuild_31", BOS_BOTP_CORE), String.valueOf(beforeSaveSourceBillEventArgs.isNewThread()));
			// The source data entities are serialized to JSON before being wrapped in
			// String.valueOf.
			reportCotentTemplateMap.get(key).addRow4Cols("beforeSaveSourceBill" + getFlag(executeLater), "srcDataEntities", ResManager.loadKDString("源单数据包", "ReportWriteBackPluginBuild_32", BOS_BOTP_CORE), String.valueOf(SerializationUtils.toJsonString(beforeSaveSourceBillEventArgs.getSrcDataEntities())));
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Appends one row to the template under key, then puts the template and the inner map back. In
	 * the normal flow these puts store the same objects init already stored; they also map billno
	 * to item if that item was not yet there. If key has no template, get returns null, the call
	 * throws, and the row is dropped with a log entry.
	 */
	private static void addRow(String billno, String key, Map<String, ReportCotentTemplate> item, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap, String c1, String c2, String c3, String c4) {
		try {
			ReportCotentTemplate reportCotentTemplate = item.get(key);
			reportCotentTemplate.addRow4Cols(c1, c2, c3, c4);
			item.put(key, reportCotentTemplate);
			reportCotentTemplateMap.put(billno, item);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Adds header cells to the template under key, with the same put-back and failure handling as
	 * addRow. Builders call it on every event, so a template reused across calls receives header
	 * cells each time.
	 */
	private static void addHeadRow(String billno, String key, Map<String, ReportCotentTemplate> item, Map<String, Map<String, ReportCotentTemplate>> reportCotentTemplateMap) {
		try {
			ReportCotentTemplate reportCotentTemplate = item.get(key);
			addTableHead(reportCotentTemplate);
			item.put(key, reportCotentTemplate);
			reportCotentTemplateMap.put(billno, item);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Suffix for event labels: a localized after-execution marker when executeLater is true,
	 * otherwise empty. This keeps the before and after rows of the same event apart within one
	 * template.
	 */
	private static String getFlag(boolean executeLater) {
		if (executeLater) {
			return ResManager.loadKDString("执行后", "ReportWriteBackPluginBuild_33", BOS_BOTP_CORE);
		} else {
			return "";
		}
	}

}
