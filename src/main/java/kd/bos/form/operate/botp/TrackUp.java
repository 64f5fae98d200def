/*
 * Implements the upstream-tracking operation for a bill or list view. It gathers the selected
 * bill, entry and sub-entry IDs and loads link-up nodes for those bills through
 * BFTrackerServiceHelper. When source-right checking is on, it prunes source nodes the user cannot
 * view. It then opens a tracker form with the nodes serialized into its custom parameters.
 * beforeInvokeOperation must run first because it creates thirdTrackUpManage, which the node
 * loading reads. invokeOperation creates trackResult before loading, since the filtering writes
 * permission messages and success IDs into it.
 */
package kd.bos.form.operate.botp;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.LookTrackerArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.ORM;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.ShardingHintContext;

//上查操作插件
public class TrackUp extends DefaultDynamicFormOperate implements Serializable {
	private static final long serialVersionUID = 6702364513097312980L;
	/**
	 * Empty by default; checkTrackByEntry sets it to null for merged-row lists, or to the first
	 * selected row's entry key when that key is not blank.
	 */
	private String entryKey = ""; // 分录标识，可能为空
	private String subEntryKey = "";
	/**
	 * Passed negated to the tracker service as the "only direct link" flag, so false loads a
	 * single level.
	 */
	private boolean trackAll; // true - 全流程上查， false - 上查一层
	// issearchentry参数：true - 查找存在单据关联关系的分录数据
	private boolean searchEntry;
	/**
	 * When false, filterSourceBill returns the nodes unchanged and no view-right checks are made.
	 */
	private boolean checkSrcRight;

//	key为需要检查权限的实体标识，value为应用标识
	private Map<String, String> checkRightAppIds = null;

	/**
	 * Created lazily by getRightChecker; batchCheckViewRight fills it and addNoRightMessages reads
	 * its stored results.
	 */
	private OperateRightChecker rightChecker;
	/**
	 * Null until invokeOperation creates it, so loadAndSeriLinkNodes and addNoRightMessages must
	 * not run before that point.
	 */
	private OperationResult trackResult = null;
	/**
	 * These sets only grow, because each getSelected... call adds to them; buildTrackFormPageId
	 * reads them, so the getters must be called before it.
	 */
	private Set<Long> selectedBillIds = new HashSet<Long>(1);
	private Set<Long> selectedEntryIds = new HashSet<Long>(1);
	private Set<Long> selectedSubEntryIds = new HashSet<Long>(1);
	/**
	 * Created in beforeInvokeOperation; getBfRowLinkUpNodes reads its tracker arguments and would
	 * fail if this were still null.
	 */
	public ThirdTrackUpManage thirdTrackUpManage;

	// 多语言资源所属项目
	private static final String BOS_FORM_BUSINESS = "bos-botp-business";

	/**
	 * Shared by all instances because it is static; it is used only to read the
	 * lookuptracker_use_list public parameter.
	 */
	private static SystemParamService systemParamService = ServiceFactory
			.getService(SystemParamService.class);

	protected String getEntryKey() {
		return this.entryKey;
	}

	protected void setEntryKey(String entryKeys) {
		this.entryKey = entryKeys;
	}

	protected String getSubEntryKey() {
		return this.subEntryKey;
	}

	protected void setSubEntryKey(String subEntryKey) {
		this.subEntryKey = subEntryKey;
	}

	public boolean isCheckSrcRight() {
		return checkSrcRight;
	}

	public void setCheckSrcRight(boolean checkSrcRight) {
		this.checkSrcRight = checkSrcRight;
	}

	protected boolean isTrackAll() {
		return trackAll;
	}

	protected void setTrackAll(boolean trackAll) {
		this.trackAll = trackAll;
	}

	public boolean isSearchEntry() {
		return searchEntry;
	}

	public void setSearchEntry(boolean searchEntry) {
		this.searchEntry = searchEntry;
	}

	protected OperationResult getTrackResult() {
		return trackResult;
	}

	public OperateRightChecker getRightChecker() {
		// Created on first use so every caller shares one checker and the rights it has recorded.
		if (rightChecker == null) {
			rightChecker = new OperateRightChecker();
		}
		return rightChecker;
	}

//	用来控制哪些需要检查权限哪些不需要检查权限
//	key为需要检查权限的实体标识，value为应用标识
	public Map<String, String> getCheckRightAppIds() {
		// Once filled, later changes to the option variable are not seen unless
		// setCheckRightAppIds is called.
		if (checkRightAppIds != null) {
			return checkRightAppIds;
		}

		// The option holds a JSON map from entity number to app ID; a blank value gives an empty
		// mutable map.
		String appIdsJson = getOption().getVariableValue("track_checkrightappids", "");
		if (StringUtils.isBlank(appIdsJson)) {
			this.checkRightAppIds = new HashMap<>(0);
		} else {
			checkRightAppIds = (Map<String, String>) SerializationUtils.fromJsonString(appIdsJson, Map.class);
		}
		return this.checkRightAppIds;
	}

	public void setCheckRightAppIds(Map<String, String> appIds) {
		// Going through the getter makes sure the cached map exists before putAll; a null or empty
		// argument also removes the option variable, so a fresh read later finds nothing.
		getCheckRightAppIds().clear();
		if (appIds == null || appIds.isEmpty()) {
			getOption().removeVariable("track_checkrightappids");
			return;
		}

		checkRightAppIds.putAll(appIds);
		// The option keeps the JSON form so invokeOperation can forward it to the tracker form as
		// a custom parameter.
		String appIdsJson = SerializationUtils.toJsonString(appIds);
		getOption().setVariableValue("track_checkrightappids", appIdsJson);
	}

	@Override
	public void initialize(Map<String, Object> args) {
		super.initialize(args);
		// Each flag changes only when its key is present; the values are cast to Boolean, so a
		// non-Boolean value throws a ClassCastException and a null one fails when unboxed.
		Map<String, Object> parameters = (Map<String, Object>) args.get("parameter");
		if (parameters != null) {
			if (parameters.containsKey("istrackall")) {
				setTrackAll((Boolean) parameters.get("istrackall"));
			}
			if (parameters.containsKey("issearchentry")) {
				setSearchEntry((Boolean) parameters.get("issearchentry"));
			}
			if (parameters.containsKey("track_checksrcright")) {
				this.checkSrcRight = (Boolean) parameters.get("track_checksrcright");
			}
		}
	}

	/**
	 * 调用预处理
	 * 
	 * @param result
	 */
	@Override
	protected boolean beforeInvokeOperation(OperationResult result) {
		if (!super.beforeInvokeOperation(result)) {
			return false;
		}

		// A bill view whose primary key is null, blank or "0" has not been saved, so the operation
		// stops with a tip; list views skip this check.
		if (getView() instanceof IBillView) {
			IBillModel billModel = (IBillModel) getView().getModel();
			String billStrId = (billModel.getPKValue() == null) ? "" : billModel.getPKValue().toString();
			if (StringUtils.isBlank(billStrId) || billStrId.equals("0")) {
				getView().showTipNotification(
						ResManager.loadKDString("请先保存单据。", "TrackUp_0", BOS_FORM_BUSINESS, new Object[0]));
				return false;
			}
		}
//		对第三方业务流上下查做封装
		thirdTrackUpManage = new ThirdTrackUpManage(this);
		thirdTrackUpManage.setThirdTrackParams();
		return true;
	}

	protected OperationResult invokeOperation() {
		// Besides returning the IDs, these calls add them to the instance sets used later by
		// buildTrackFormPageId.
		HashSet<Long> billIds = getSelectedBillIds();
		HashSet<Long> entryIds = getSelectedEntryIds();

		// Runs before the empty-selection check so its own error text wins; on bill and mobile
		// views it only resets searchEntry.
		if (!checkSearchEntry(entryIds))
			return null;
		// 1. 针对勾选记录
		if (billIds.size() == 0) {
			getView().showErrorNotification(
					ResManager.loadKDString("请选择需要联查的数据。", "TrackUp_1", BOS_FORM_BUSINESS, new Object[0]));
			return null;
		}

		IDataEntityType dt = ORM.create().getDataEntityType(getEntityId());
		// The sharding hint is set only for the loading steps inside the try block, and it is
		// closed in finally even if loading throws.
		ShardingHintContext ctx = ShardingHinter.tryHint(dt, billIds.toArray());
		if (ctx != null)
			ctx.set();
		FormShowParameter showParameter;
		String linkNodesJson;
		try {
			checkTrackByEntry();

			showParameter = new FormShowParameter();

			// 增加参数判断当前联查是否使用了list
			Object lookUpTrackerUseList = systemParamService.loadPublicParameterFromCache("lookuptracker_use_list");
			// A missing system parameter is passed on as the string "false".
			String isUseList = (lookUpTrackerUseList == null) ? String.valueOf(false) : lookUpTrackerUseList.toString();
			showParameter.getCustomParams().put("lookuptracker_use_list", isUseList);

			if (this.getView() instanceof IListView) {
				showParameter.getCustomParams().put("issearchentry", isSearchEntry());
			}

			if (this.getView() instanceof MobileBillView || this.getView() instanceof MobileListView) {
				showParameter.setFormId("botp_moblookuptracker");
				showParameter.getOpenStyle().setShowType(ShowType.Floating);
			} else {
				showParameter.setFormId("botp_lookuptracker");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			}
			// 跟踪窗口标识
			showParameter.setPageId(buildTrackFormPageId());
			showParameter.setCaption(buildTrackFormCaption());

			// Must exist before loadAndSeriLinkNodes, because the right filtering adds error info
			// and success IDs to it.
			trackResult = new OperationResult();
			trackResult.setSuccess(true);
			trackResult.setBillCount(billIds.size());

			linkNodesJson = loadAndSeriLinkNodes();
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}

		// A blank result means no link data; the message is chosen by searchEntry, and it shows as
		// a plain tip only when no permission errors were recorded.
		if (StringUtils.isBlank(linkNodesJson)) {
			String msg = ResManager.loadKDString("没有关联数据。", "TrackUp_8", BOS_FORM_BUSINESS,
					new Object[0]);
			if (isSearchEntry()) {
				msg = ResManager.loadKDString("没有查询到存在关联关系的分录数据。", "TrackUp_13", BOS_FORM_BUSINESS,
						new Object[0]);
			}
			if (getTrackResult().getAllErrorOrValidateInfo().isEmpty()) {
				getView().showTipNotification(msg);
			} else {
				// An existing result message is kept; the no-data text is used only when the
				// result has none.
				if (StringUtils.isBlank(trackResult.getMessage()))
					trackResult.setMessage(msg);
				trackResult.setSuccess(false);
				getView().showOperationResult(trackResult);
			}

			return null;
		}

		// 有权限原因导致部分查询不到的信息，在查询结果后显示
		if (!trackResult.getAllErrorOrValidateInfo().isEmpty()) {
			getView().showOperationResult(trackResult);
		}

		showParameter.getCustomParams().put("linknodes", linkNodesJson);
		showParameter.getCustomParams().put("lookuptype", getLookUpType());
		showParameter.getCustomParams().put("track_checkrightappids",
				getOption().getVariableValue("track_checkrightappids", ""));
		// 传递编辑状态参数
		if (getOption().containsVariable("botp_track_edit_status")) {
			showParameter.getCustomParams().put("botp_track_edit_status",
					getOption().getVariableValue("botp_track_edit_status", String.valueOf(false)));
		}
		if (getOption().containsVariable("botp_track_cust_plugin")) {
			showParameter.getCustomParams().put("botp_track_cust_plugin",
					getOption().getVariableValue("botp_track_cust_plugin", ""));
		}
		getView().showForm(showParameter);

		// Returns null on every path; the outcome reaches the user only through notifications and
		// the opened form.
		return null;
	}

	/**
	 * Returns false only on a list view for lookup or lookdown with searchEntry on, when the list
	 * merges rows or no entry ID was selected.
	 */
	private boolean checkSearchEntry(HashSet<Long> entryIds) {
		// 只有在列表才支持issearchentry
		if (this.getView() instanceof IMobileView || this.getView() instanceof IBillView) {
			// Bill and mobile views cannot search by entry, so the flag is reset and loading falls
			// back to whole bills.
			this.setSearchEntry(Boolean.FALSE);
		} else {
			// 只有上下查操作才检查查询分录
			if ("lookup".equals(getLookUpType()) || "lookdown".equals(getLookUpType())) {
				String operateName = "lookdown".equals(getLookUpType())
						? ResManager.loadKDString("下查", "TrackUp_4", BOS_FORM_BUSINESS,
								new Object[0])
						: ResManager.loadKDString("上查", "TrackUp_3", BOS_FORM_BUSINESS,
								new Object[0]);

				// 合并行状态开启显示不一样的提示
				if (isSearchEntry() && checkIsMergeRow()) {
					getView()
							.showErrorNotification(
									String.format(
											ResManager.loadKDString("列表%s仅查询关联分录行，请打开列表选项 “分录行支持被选择”。", "TrackUp_11",
													BOS_FORM_BUSINESS, new Object[0]),
											operateName));
					return false;
				} else {
					// For example, searchEntry is on and only bill-level rows are selected: every
					// entry ID is null or zero, entryIds is empty and the operation stops.
					if (isSearchEntry() && !checkIsMergeRow() && entryIds.size() == 0) {
						getView()
								.showErrorNotification(
										String.format(ResManager.loadKDString("所选单据没有分录数据，不支持%s关联关系分录。", "TrackUp_12",
												BOS_FORM_BUSINESS, new Object[0]), operateName));
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * A missing user option falls back to the default of a new ListUserOption; views that are not
	 * shown through a ListShowParameter count as not merged.
	 */
	private boolean checkIsMergeRow() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
			ListUserOption listOption = listShowParameter.getListUserOption();
			if (listOption == null) {
				listOption = new ListUserOption();
			}
			return listOption.isMergeRow();
		}

		return false;
	}

	/**
	 * 调用后处理
	 */
	protected void afterInvokeOperation(OperationResult result) {

	}

	/**
	 * 获取联查操作类型
	 */
	protected String getLookUpType() {
		// checkSearchEntry compares this value and it is sent to the tracker form as lookuptype;
		// it is protected so it can be overridden.
		return "lookup";
	}

	/**
	 * 装载联查节点，并进行序列化
	 * 
	 * @return
	 */
	protected String loadAndSeriLinkNodes() {
		// 装载联查节点
		List<BFRowLinkUpNode> nodes = null;
		// - 对单据进行联查（当选中分录数时，按单据ID进行联查），分录不支持直接查询。
		HashSet<Long> billIds = this.getSelectedBillIds();
		// With no bill IDs the method returns null, which invokeOperation treats as having no link
		// data.
		if (!billIds.isEmpty()) {
			// - 按单据ID，获取对应的单据行联查节点。
			nodes = getBfRowLinkUpNodes();
		}

		if (nodes == null || nodes.size() == 0) {
			return null;
		}

		// When checkSrcRight is on, top-level nodes whose sources were all removed for lack of
		// right are dropped here.
		nodes = filterSourceBill(nodes);
		if (nodes.isEmpty())
			return null;

		// Only nodes that still have source nodes count as successful; for example, three nodes
		// where one has no sources add two bill IDs.
		Set<Long> successBillIds = new HashSet<>(nodes.size());
		for (BFRowLinkUpNode node : nodes) {
			// 上游单据可能被过滤完
			if (node.getSNodes() == null || node.getSNodes().isEmpty()) {
				continue;
			}
			successBillIds.add(node.getRowId().getBillId());
		}
		trackResult.getSuccessPkIds().addAll(successBillIds);

		// The nodes are sent to the tracker form as a Base64 string; an empty list returns null
		// earlier instead.
		return SerializationUtils.serializeToBase64(nodes);
	}

	// 查询上下查数据
	private List<BFRowLinkUpNode> getBfRowLinkUpNodes() {
		LookTrackerArgs lookTrackerArgs = thirdTrackUpManage.getLookTrackParams();
		List<BFRowLinkUpNode> bfRowLinkUpNodes = null;
		// Incomplete tracker arguments return null, which the caller treats as having no link
		// data.
		if (!checkLookTrackParams(lookTrackerArgs, isSearchEntry()))
			return bfRowLinkUpNodes;
		// The entry path passes the entry key and the entry IDs, so only links of the selected
		// entry rows are loaded.
		if (isSearchEntry() && this.getView() instanceof IListView) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("botp_track_only_dirt_link", String.valueOf(!isTrackAll()));
			operateOption.setVariableValue("botp_track_search_entry", String.valueOf(true));
			bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(lookTrackerArgs.getEntityNumber(),
					lookTrackerArgs.getEntryKey(),
					lookTrackerArgs.getBillIds().toArray(new Long[lookTrackerArgs.getBillIds().size()]),
					lookTrackerArgs.getEntityIds().toArray(new Long[lookTrackerArgs.getEntityIds().size()]),
					operateOption);
		} else {
			// The bill path loads by bill IDs only; the values of the returned map become the
			// list, and a null map leaves the result null.
			Map<Long, BFRowLinkUpNode> map = BFTrackerServiceHelper.loadBillLinkUpNodes(
					lookTrackerArgs.getEntityNumber(),
					lookTrackerArgs.getBillIds().toArray(new Long[lookTrackerArgs.getBillIds().size()]),
					!isTrackAll());
			if (map != null) {
				bfRowLinkUpNodes = new ArrayList<>(map.values());
			}
		}
		return bfRowLinkUpNodes;
	}

	/**
	 * Entry search needs bill IDs, entity number, entry key and entry IDs; otherwise bill IDs and
	 * entity number are enough.
	 */
	public boolean checkLookTrackParams(LookTrackerArgs lookTrackerArgs, boolean isSearchEntry) {
		if (isSearchEntry) {
			if (CollectionUtils.isEmpty(lookTrackerArgs.getBillIds())
					|| StringUtils.isBlank(lookTrackerArgs.getEntityNumber())
					|| StringUtils.isBlank(lookTrackerArgs.getEntryKey())
					|| CollectionUtils.isEmpty(lookTrackerArgs.getEntityIds())) {
				return false;
			}
		} else {
			if (CollectionUtils.isEmpty(lookTrackerArgs.getBillIds())
					|| StringUtils.isBlank(lookTrackerArgs.getEntityNumber())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查按分录联查，从表单视的情况(如果勾选了列表合并行，则分录标识全部赋值null)
	 */
	protected void checkTrackByEntry() {
		// Only list views change the keys here; bill views keep the defaults.
		if (this.getView() instanceof IListView) {
			IListView listView = (IListView) this.getView();
			ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
			// Merged rows set both keys to null rather than to empty strings.
			if (showParameter.getListUserOption() != null && showParameter.getListUserOption().isMergeRow()) {
				this.setEntryKey(null);
				this.setSubEntryKey(null);
				return;
			}
			if (listView.getSelectedRows().size() > 0) {
				// Only the first selected row sets the keys, and a blank key leaves the earlier
				// value in place.
				ListSelectedRow firstRow = listView.getSelectedRows().get(0);
				String entryKey = firstRow.getEntryEntityKey();
				if (StringUtils.isNotBlank(entryKey)) {
					this.setEntryKey(entryKey);
				}
				String subEntryKey = firstRow.getSubEntryEntityKey();
				if (StringUtils.isNotBlank(subEntryKey)) {
					this.setSubEntryKey(subEntryKey);
				}
			}
		}
	}

	/**
	 * 获取选中单据的ID
	 * 
	 * @return
	 */
	protected HashSet<Long> getSelectedBillIds() {
		HashSet<Long> billIds = new HashSet<Long>();
		if (this.getView() instanceof IListView) {
			IListView listView = (IListView) this.getView();
			for (ListSelectedRow row : listView.getSelectedRows()) {
				// Rows whose primary key is not a Long are skipped, so such rows add nothing to
				// the result.
				if (row.getPrimaryKeyValue() instanceof Long) {
					Long billId = (Long) row.getPrimaryKeyValue();
					if (!billIds.contains(billId)) {
						billIds.add(billId);
					}
				}

			}
		} else if (this.getView() instanceof IBillView) {
			IBillView billView = (IBillView) this.getView();
			IBillModel billModel = (IBillModel) billView.getModel();
			if (billModel.getPKValue() instanceof Long) {
				Long billId = (Long) billModel.getPKValue();
				billIds.add(billId);
			}
		}
		// The instance set keeps IDs from earlier calls; the method is called several times in one
		// operation, and the set removes duplicates.
		this.selectedBillIds.addAll(billIds);
		return billIds;
	}

	protected HashSet<Long> getSelectedEntryIds() {
		// 1. 获取主从单据中选中的分录数据
		HashSet<Long> entryIds = new HashSet<Long>();
		if (this.getView() instanceof IBillView) {
			return entryIds;
		}

		if (this.getView() instanceof IListView) {
			IListView listView = (IListView) this.getView();
			for (ListSelectedRow row : listView.getSelectedRows()) {
				if (row.getEntryPrimaryKeyValue() != null && row.getEntryPrimaryKeyValue() instanceof Long) {
					Long entryId = (Long) row.getEntryPrimaryKeyValue();

					// An entry ID of zero marks a row with no entry, so it is skipped; for
					// example, a bill-level row reports zero.
					if (entryId == 0)
						continue;
					if (!entryIds.contains(entryId)) {
						entryIds.add(entryId);
					}
				}

			}
		}

		// Bill views return before this line, so only list selections reach the instance set.
		this.selectedEntryIds.addAll(entryIds);
		return entryIds;
	}

	protected HashSet<Long> getSelectedSubEntryIds() {
		// 1. 获取主从单据中选中的子分录数据
		HashSet<Long> subEntryIds = new HashSet<Long>();
		if (this.getView() instanceof IBillView) {
			return subEntryIds;
		}

		if (this.getView() instanceof IListView) {
			IListView listView = (IListView) this.getView();
			for (ListSelectedRow row : listView.getSelectedRows()) {
				// Only Long sub-entry keys are taken, and unlike the entry IDs a zero value is not
				// skipped here.
				if (row.getSubEntryPrimaryKeyValue() != null && row.getSubEntryPrimaryKeyValue() instanceof Long) {
					Long subEntryId = (Long) row.getSubEntryPrimaryKeyValue();
					if (!subEntryIds.contains(subEntryId)) {
						subEntryIds.add(subEntryId);
					}
				}

			}
		}

		this.selectedSubEntryIds.addAll(subEntryIds);

		return subEntryIds;
	}

	protected String buildTrackFormCaption() {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.getEntityId());
		String entityName = mainType.getDisplayName().toString();
		String billNo = "";
		// The bill number comes from whichever ID the set yields first; with more than one bill
		// that choice follows hash order.
		int billCount = this.getSelectedBillIds().size();
		if (!this.getSelectedBillIds().isEmpty()) {
			OpFieldValueReader fieldValueReader = OpFieldValueReader.get(getView());
			Object billId = this.getSelectedBillIds().iterator().next();
			billNo = fieldValueReader.getBillNo(billId);
			// The field reader may not hold the number, for example when the bill is not in the
			// view's data, so it is read from the cached bill.
			if (StringUtils.isBlank(billNo)) {
				// 读取不到编号时从单据数据中加载
				billNo = tryLoadBillno(mainType, billId);
			}
		}
		// 按当前类名确定操作名称
		String simpleClassName = this.getClass().getSimpleName();
		String opName = "";
		// An operate name set on the operation wins; otherwise the runtime class name picks the
		// TrackUp_3 to TrackUp_6 label, with TrackUp_6 for any other class.
		if (getOperateName() != null) {
			opName = getOperateName().toString();
		} else {
			if (StringUtils.equals(simpleClassName, "TrackUp")) {
				opName = ResManager.loadKDString("上查", "TrackUp_3", BOS_FORM_BUSINESS,
						new Object[0]);
			} else if (StringUtils.equals(simpleClassName, "TrackDown")) {
				opName = ResManager.loadKDString("下查", "TrackUp_4", BOS_FORM_BUSINESS,
						new Object[0]);
			} else if (StringUtils.equals(simpleClassName, "TrackAll")) {
				opName = ResManager.loadKDString("全流程", "TrackUp_5", BOS_FORM_BUSINESS,
						new Object[0]);
			} else {
				opName = ResManager.loadKDString("联查", "TrackUp_6", BOS_FORM_BUSINESS,
						new Object[0]);
			}
		}
		// One bill gives "Entity(No)-Op"; three bills fill the TrackUp_7 pattern with the shown
		// number, the count 3 and the operation name.
		if (billCount <= 1) {
			return MessageFormat.format("{0}({1})-{2}", entityName, billNo, opName);
		} else {
			return MessageFormat.format(ResManager.loadKDString("{0}({1}等{2}单)-{3}",
					"TrackUp_7", BOS_FORM_BUSINESS, new Object[0]), entityName, billNo, billCount, opName);
		}

	}

	/**
	 * Returns null when the cached load finds nothing, the type is not a bill entity type, or it
	 * has no bill-number field.
	 */
	private String tryLoadBillno(MainEntityType mainType, Object billId) {
		// 从缓存加载单据
		DynamicObject billData = BusinessDataServiceHelper.loadSingleFromCache(billId, mainType);
		if (billData != null && mainType instanceof BillEntityType) {
			String billNoKey = ((BillEntityType) mainType).getBillNo();
			if (StringUtils.isNotBlank(billNoKey)) {
				return billData.getString(billNoKey);
			}
		}
		return null;
	}

	// 构建联查上查页面的标识
	protected String buildTrackFormPageId() {
		// Bill IDs are used first, then entry IDs, then sub-entry IDs; with all three sets empty
		// the page ID is null.
		List<Long> dataIds = null;
		if (!selectedBillIds.isEmpty()) {
			dataIds = new ArrayList<>(selectedBillIds);
		} else if (!selectedEntryIds.isEmpty()) {
			dataIds = new ArrayList<>(selectedEntryIds);
		} else if (!selectedSubEntryIds.isEmpty()) {
			dataIds = new ArrayList<>(selectedSubEntryIds);
		}

		if (dataIds == null)
			return null;

		// Sorting makes the hash independent of set order; for IDs {5, 3} the sorted list is [3,
		// 5] and the hash is 31 × (31 × 1 + 3) + 5 = 1059.
		dataIds.sort(new LongComparator());
		int hashcode = 1;
		for (Long dataId : dataIds) {
			hashcode = 31 * hashcode + ((dataId == null) ? 1 : dataId.hashCode());
		}

		// Built from the parent page ID, operate key, smallest ID, count and hash, so the same
		// selection from the same page gives the same ID.
		return String.format("%s_%s_%s_%s_%s", this.getView().getPageId(),
				this.getOperateKey(), String.valueOf(dataIds.get(0)), dataIds.size(), hashcode);
	}

	/**
	 * First collects the nodes returned by findAllSourceNodes, then checks rights once per entity
	 * in batch. It next walks each node's source map, removing sources without right and recursing
	 * into the ones kept. Finally it removes top-level nodes left with no sources.
	 */
	private List<BFRowLinkUpNode> filterSourceBill(List<BFRowLinkUpNode> nodes) {
		if (!checkSrcRight) {
			return nodes;
		}

		List<BFRowLinkUpNode> allNodes = new ArrayList<>();
		for (BFRowLinkUpNode node : nodes) {
			List<BFRowLinkUpNode> sourceNodes = node.findAllSourceNodes();
			allNodes.addAll(sourceNodes);
		}

		Map<Long, Set<Long>> idsGroup = new HashMap<>(allNodes.size());
		for (BFRowLinkUpNode node : allNodes) {
			// Nodes are grouped by main table ID so that each entity gets one batch right check
			// over all its bill IDs.
			Set<Long> ids = idsGroup.get(node.getRowId().getMainTableId());
			if (ids == null) {
				ids = new HashSet<>();
				idsGroup.put(node.getRowId().getMainTableId(), ids);
			}
			ids.add(node.getRowId().getBillId());
		}

		for (Map.Entry<Long, Set<Long>> group : idsGroup.entrySet()) {
			// The table definition maps the main table ID to the entity number that the right
			// checks use.
			String entityNumber = EntityMetadataCache.loadTableDefine(group.getKey()).getEntityNumber();
			batchCheckViewRight(entityNumber, group.getValue());
		}

		Iterator<BFRowLinkUpNode> listIt = nodes.iterator();
		while (listIt.hasNext()) {
			BFRowLinkUpNode node = listIt.next();
			Map<BFRowId, BFRowLinkUpNode> sourceBillMap = node.getSNodes();
			Iterator<Map.Entry<BFRowId, BFRowLinkUpNode>> it = sourceBillMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<BFRowId, BFRowLinkUpNode> entry = it.next();
				// A source without view right is removed together with its whole subtree; sources
				// that are kept are filtered again one level down.
				if (!filterSourceBill(entry.getValue())) {
					it.remove();
				} else {
					filterSourceBill(entry.getValue().getSNodes());
				}
			}
			// A top-level node is removed once its source map is empty, whether it was emptied
			// here or was empty before.
			if (node.getSNodes().size() == 0) {
				listIt.remove();
			}
		}
		// Runs after all checks so the per-entity counts in the messages cover every node that was
		// checked.
		addNoRightMessages();

		return nodes;
	}

	/**
	 * Changes the given map in place and recurses through the source maps until it reaches nodes
	 * that have no sources.
	 */
	private Map<BFRowId, BFRowLinkUpNode> filterSourceBill(Map<BFRowId, BFRowLinkUpNode> nodes) {
		Iterator<Map.Entry<BFRowId, BFRowLinkUpNode>> mapIt = nodes.entrySet().iterator();
		while (mapIt.hasNext()) {
			Map.Entry<BFRowId, BFRowLinkUpNode> entry = mapIt.next();
			BFRowLinkUpNode node = entry.getValue();
			if (!filterSourceBill(node)) {
				mapIt.remove();
			} else {
				filterSourceBill(node.getSNodes());
			}
		}
		return nodes;
	}

	/**
	 * checkSrcRight is tested again so that direct calls keep every node when checking is off.
	 */
	private boolean filterSourceBill(BFRowLinkUpNode node) {
		if (!checkSrcRight) {
			return true;
		}

		Long mainTableId = node.getRowId().getMainTableId();
		String entityNumber = EntityMetadataCache.loadTableDefine(mainTableId).getEntityNumber();

		return checkViewRight(entityNumber, node.getRowId().getBillId());
	}

	protected void batchCheckViewRight(String entityNumber, Set<Long> billIds) {
		// Entities missing from the map give a null app ID to the checker.
		String appId = getCheckRightAppIds().get(entityNumber);
		getRightChecker().checkRight(entityNumber, appId, billIds.toArray());
	}

	protected boolean checkViewRight(String entityNumber, Long billId) {
		String appId = getCheckRightAppIds().get(entityNumber);
		return getRightChecker().isHasRight(entityNumber, appId, billId);
	}

	/**
	 * An entity without operation right adds one TrackUp_9 message. Otherwise bills marked without
	 * data right are counted; for example, five bills with two denied add a TrackUp_10 message
	 * saying 5 and 2.
	 */
	protected void addNoRightMessages() {
		for (Map.Entry<String, Boolean> entity : getRightChecker().getOperateRights().entrySet()) {
			String entityNumber = entity.getKey();
			if (!entity.getValue()) {
				MainEntityType mainTyp = EntityMetadataCache.getDataEntityType(entityNumber);
				String msg = String.format(
						ResManager.loadKDString("搜索到了关联的【%s】，但您未被授予查看权。", "TrackUp_9", BOS_FORM_BUSINESS,
								new Object[0]),
						mainTyp.getDisplayName().toString());

				OperateErrorInfo errInfo = new OperateErrorInfo();
				errInfo.setLevel(ErrorLevel.Error);
				errInfo.setMessage(msg);
				getTrackResult().addErrorInfo(errInfo);
			} else {
				// The field is read directly; it is already set because getRightChecker was called
				// in the loop header.
				Map<Object, Boolean> bills = rightChecker.getDataRights().get(entityNumber);
				if (bills == null || bills.isEmpty()) {
					continue;
				}
				int count = 0;
				for (Map.Entry<Object, Boolean> bill : bills.entrySet()) {
					if (!bill.getValue()) {
						count++;
					}
				}

				if (count > 0) {
					MainEntityType mainTyp = EntityMetadataCache.getDataEntityType(entityNumber);
					String msg = String
							.format(ResManager.loadKDString("搜索到关联的【%1$s】%2$s张，其中%3$s张无查看权。", "TrackUp_10",
									BOS_FORM_BUSINESS, new Object[0]), mainTyp.getDisplayName().toString(),
									bills.size(), count);

					OperateErrorInfo errInfo = new OperateErrorInfo();
					errInfo.setLevel(ErrorLevel.Error);
					errInfo.setMessage(msg);
					getTrackResult().addErrorInfo(errInfo);
				}
			}
		}
	}

	static class LongComparator implements Comparator<Long> {

		@Override
		public int compare(Long o1, Long o2) {
			// Sorts in ascending order; a null element would fail when unboxed.
			return Long.compare(o1, o2);
		}
	}

}
