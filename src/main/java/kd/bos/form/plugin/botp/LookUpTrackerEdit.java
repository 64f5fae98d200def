/*
 * Opens one list or bill tab for each main table that the current bill links to, as soon as the
 * tracker form's data is bound. In normal mode it decodes the "linknodes" parameter as up-link
 * nodes, down-link nodes or plain rows, chosen by "lookuptype", and groups their bill ids by main
 * table id. In search-entry mode LookUpTrackerUtil supplies the groups. Child page ids are kept in
 * the page cache under "pageids", keyed by entity number. Each child's close callback removes its
 * own entry, and the tracker closes itself once no entries remain.
 */
package kd.bos.form.plugin.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.SearchLinkBill;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowComparator;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.botp.util.LookUpTrackerUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class LookUpTrackerEdit extends AbstractFormPlugin implements TreeNodeClickListener {

	/**
	 * Cache of table definitions keyed by main table id, filled on demand by loadTableDefine. A
	 * null result is not stored, so a missing table is looked up again on every request for it.
	 */
	private Map<Long, TableDefine> tableDefines = new HashMap<>();

	/**
	 * Cache of table definitions keyed by entity number, filled by loadMainTableDefine under the
	 * same rule: null results are not stored.
	 */
	private Map<String, TableDefine> mainTableDefines = new HashMap<>();

	private static final String CACHEKEY_PAGEIDS = "pageids";
	private static final String KEY_TABBILLS = "tabbills";
	
	/**
	 * Holds entity number to child page id for a single showAllList pass. It is cleared at the
	 * start of the pass and written to the page cache at the end; every later read goes through
	 * the page cache, not this map.
	 */
	private Map<String, String> childPageIds = new HashMap<>();
	
	/**
	 * Entity number to app id, parsed from "track_checkrightappids". It stays null until the first
	 * call to getCheckRightAppIds.
	 */
	private Map<String, String> checkRightAppIds;
	
	/**
	 * Parses the parameter once and then reuses the result. A blank parameter gives an empty map,
	 * so lookups return null and no checkRightAppId is added to the show parameters.
	 */
	private Map<String, String> getCheckRightAppIds() {
		if (checkRightAppIds == null) {
			String appIds = (String)getView().getFormShowParameter().getCustomParam("track_checkrightappids");
			if (StringUtils.isBlank(appIds)) {
				checkRightAppIds = new HashMap<>();
			} else {
				checkRightAppIds = (Map<String, String>)SerializationUtils.fromJsonString(appIds, Map.class);
			}
		}
		return checkRightAppIds;
	}

	/**
	 * Returns true only when the parameter parses as true (Boolean.parseBoolean ignores case); an
	 * absent or other value keeps view status.
	 */
	private boolean isShowEditStatus() {
		// 默认展示查看状态
		boolean isEditStatus = false;
		String showStatusParam = (String) this.getView().getFormShowParameter().getCustomParam("botp_track_edit_status");
		if (StringUtils.isNotBlank(showStatusParam)) {
			isEditStatus = Boolean.parseBoolean(showStatusParam);
		}

		return isEditStatus;
	}

	private boolean isSearchEntry() {
		boolean isSearchEntry = false;
		// The parameter may arrive as a non-string object, so it is parsed through toString rather
		// than cast.
		Object searchEntry = this.getView().getFormShowParameter().getCustomParam("issearchentry");
		if (StringUtils.isNotBlank(searchEntry)) {
			isSearchEntry = Boolean.parseBoolean(searchEntry.toString());
		}
		return isSearchEntry;
	}

	/**
	 * Splits the comma list, dropping blank and repeated names but keeping first-seen order; for
	 * example "a,,b,a" yields [a, b].
	 */
	private List<String> getCustPlugins() {
		String custPlugParam = (String) this.getView().getFormShowParameter().getCustomParam("botp_track_cust_plugin");
		if (StringUtils.isBlank(custPlugParam)) {
			return new ArrayList<String>(0);
		}

		String[] custPlugClassNames = StringUtils.split(custPlugParam, ",");
		List<String> list = new ArrayList<String>(custPlugClassNames.length);
		for (String className: custPlugClassNames) {
			if (StringUtils.isNotBlank(className) && !list.contains(className)) {
				list.add(className);
			}
		}
		return list;
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Opening the child pages here means they appear as soon as the tracker form is shown.
		showAllList();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		// The action id is the entity number given to each CloseCallBack. Only an entity that
		// still has a cached page id triggers closePage.
		String entityNumber = closedCallBackEvent.getActionId();
		String pageId = getPageId(entityNumber);
		if (StringUtils.isNotBlank(pageId)) {
			closePage(entityNumber);
		}
	}

	private void showAllList() {
		childPageIds.clear();
		
		if (!isSearchEntry()) {
			// The maps are LinkedHashMaps, so the tabs open in the order the linked rows were
			// read.
			Map<Long, HashSet<Long>> mainTableIdMap = findMainTableIds();
			for (Entry<Long, HashSet<Long>> entry : mainTableIdMap.entrySet()) {
				Long mainTableId = entry.getKey();
				HashSet<Long> billIds = entry.getValue();

				showList(mainTableId, billIds, null, false);
			}
		} else {
			LookUpTrackerUtil lookUpTrackerUtil = new LookUpTrackerUtil(this, this.getView());

			Map<Long, SearchLinkBill> mainTableIds = lookUpTrackerUtil.findMainTableIds();
			for (Entry<Long, SearchLinkBill> entry : mainTableIds.entrySet()) {
				// Null entries, keys or values are skipped rather than allowed to fail inside
				// showList.
				if (entry == null || entry.getKey() == null || entry.getValue() == null)
					continue;

				Long mainTableId = entry.getKey();
				SearchLinkBill searchLinkBill = entry.getValue();
				showList(mainTableId, searchLinkBill.getBillIdList(), searchLinkBill, true);
			}
		}
		
		// Persisted so that closedCallBack and later showList checks can see which children are
		// open.
		putPageIds(childPageIds);
	}

	/**
	 * Returns without opening anything in three cases: the table definition is missing, a cached
	 * page id already exists for the entity, or there are no bill ids. In normal mode a single
	 * bill opens as a bill form unless "lookuptracker_use_list" is true; every other case opens a
	 * list.
	 */
	private void showList(Long mainTableId, HashSet<Long> billIds, SearchLinkBill searchLinkBill, boolean isSearchEntry) {
		TableDefine tableDefine = loadTableDefine(mainTableId);

		if (tableDefine == null) {
			return;
		}

		String entityNumber = tableDefine.getEntityNumber();
		
		// 控制只能打开1次
		String pageId = getPageId(entityNumber);
		if (StringUtils.isNotBlank(pageId)) {
			return;
		}

		if (null == billIds || billIds.size() == 0) {
			return;
		}

		if (!isSearchEntry) {
			String lookUpTrackerUseList = (String) this.getView().getFormShowParameter().getCustomParam("lookuptracker_use_list");
			// Boolean.parseBoolean(null) is false, so when the parameter is absent a single bill
			// opens as a form.
			if (billIds.size() == 1 && !Boolean.parseBoolean(lookUpTrackerUseList)) {
				BillShowParameter showParameter = createBillShowParameter(entityNumber, billIds.iterator().next());
				if (showParameter != null) {
					this.getView().showForm(showParameter);
					childPageIds.put(entityNumber, showParameter.getPageId());
					return;
				}
			}
		}

		ListShowParameter showParameter = createShowParameter(entityNumber, billIds, searchLinkBill, isSearchEntry);
		if (showParameter != null) {
			this.getView().showForm(showParameter);
			childPageIds.put(entityNumber, showParameter.getPageId());
		}
	}

	/**
	 * Builds a new-tab bill form in the "tabbills" target, in edit or view status. In view status
	 * the title bar is hidden and the caption is built from the entity's display name.
	 */
	protected BillShowParameter createBillShowParameter(String entityNumber, Long billId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(entityNumber);
        showParameter.getCustomParams().put("isIgnoreLicense", true);
        showParameter.getCustomParams().put("bos_call_source_type", "botp_track");
        
		String appId = getCheckRightAppIds().get(entityNumber);
		if (StringUtils.isNotBlank(appId)) {
			showParameter.getCustomParams().put("checkRightAppId", appId);
		}
		
        showParameter.setPkId(billId);

		boolean isEditStatus = isShowEditStatus();
		if (isEditStatus) {
			showParameter.setStatus(OperationStatus.EDIT);
		} else {
			showParameter.setStatus(OperationStatus.VIEW);

			showParameter.setShowTitle(false);
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			// With the display name "Order", the caption becomes "Order - " followed by the
			// localized view word.
			showParameter.setCaption(
					String.format(ResManager.loadKDString("%1$s%2$s查看", "LookUpTrackerEdit_2", "bos-botp-formplugin"), mainType.getDisplayName().toString(), " - "));
		}
		showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		showParameter.getOpenStyle().setTargetKey(KEY_TABBILLS);
		
		// Uses the entity number as the action id, which closedCallBack then uses to find and drop
		// the cached page entry.
		CloseCallBack closeCallBack = new CloseCallBack(this, entityNumber);
		showParameter.setCloseCallBack(closeCallBack);
		
		List<String> custPlugins = getCustPlugins();
		if (! custPlugins.isEmpty()) {
			for (String custPlugin : custPlugins) {
			     //自定义单据查看页插件
				showParameter.addCustPlugin(custPlugin);
				}
			}
			showParameter.setHasRight(true); // 跳过权限校验
		return showParameter;
	}

	/**
	 * Restricts the list to the given bill ids through addLinkQueryPkId. It always adds
	 * LookUpTrackerList before any custom plugins. In search mode it also passes the
	 * SearchLinkBill and the issearchentry flag, which LookUpTrackerList.setFilter reads.
	 */
	protected ListShowParameter createShowParameter(String entityNumber, HashSet<Long> billIds, SearchLinkBill searchLinkBill,
			boolean isSearchEntry) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId(entityNumber);
		showParameter.getCustomParams().put("isIgnoreLicense", true);
        showParameter.getCustomParams().put("bos_call_source_type", "botp_track");
        
		String appId = getCheckRightAppIds().get(entityNumber);
		if (StringUtils.isNotBlank(appId)) {
			showParameter.getCustomParams().put("checkRightAppId", appId);
		}
        
		showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		showParameter.getOpenStyle().setTargetKey(KEY_TABBILLS);

		showParameter.setShowTitle(false);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		showParameter.setCaption(mainType.getDisplayName().toString());
		
		CloseCallBack closeCallBack = new CloseCallBack(this, entityNumber);
		showParameter.setCloseCallBack(closeCallBack);
					
		if(isSearchEntry) {
			showParameter.getCustomParams().put("lookUpBillEntry", searchLinkBill);
			showParameter.getCustomParams().put("issearchentry", true);
		}
		
		for(Long billId : billIds) {
			showParameter.addLinkQueryPkId(billId);
		}
		showParameter.addCustPlugin("kd.bos.form.plugin.botp.LookUpTrackerList"); // 自定义列表插件
		
		List<String> custPlugins = getCustPlugins();
		if (! custPlugins.isEmpty()) {
			for (String custPlugin : custPlugins) {
			     //自定义列表插件
				showParameter.addCustPlugin(custPlugin);
				}
			}
			showParameter.setHasRight(true); // 跳过权限校验
		return showParameter;
	}

	/**
	 * The check order sets the mode: isLookDown is also true for a blank type, so an absent type
	 * means look-down. "lookup" selects up, and any other value, for example "lookall" or "xyz",
	 * falls through to all.
	 */
	private Map<Long, HashSet<Long>> findMainTableIds() {
		if (isLookDown()) {
			return findLookDownMainTableIds();
		}

		if (isLookUp())
			return findLookUpMainTableIds();

		return findLookAllMainTableIds();
	}

	private Map<Long, HashSet<Long>> findLookUpMainTableIds() {
		// Groups the source id (getSId) of each row returned by compareLinkUpNodes.
		List<BFRow> rows = BFRowComparator.compareLinkUpNodes(getLinkUpNodes());

		Map<Long, HashSet<Long>> sourceTableIds = new LinkedHashMap<Long, HashSet<Long>>();

		for (BFRow row : rows) {
			BFRowId rowId = row.getSId();

			addTableBillId(sourceTableIds, rowId);
		}
		return sourceTableIds;
	}

	private Map<Long, HashSet<Long>> findLookDownMainTableIds() {
		List<BFRowLinkDownNode> linkDownNodes = getLinkDownNodes();
		List<BFRowLinkDownNode> targetNodes = new ArrayList<>();

		// Only nodes returned by findAllChildNodes are grouped, not the list's own elements unless
		// that call includes them.
		for (BFRowLinkDownNode node : linkDownNodes) {
			targetNodes.addAll(node.findAllChildNodes());
		}

		Map<Long, HashSet<Long>> targetTableIds = new LinkedHashMap<Long, HashSet<Long>>();

		for (BFRowLinkDownNode targetNode : targetNodes) {
			BFRowId rowId = targetNode.getRowId();

			addTableBillId(targetTableIds, rowId);
		}
		return targetTableIds;
	}

	private Map<Long, HashSet<Long>> findLookAllMainTableIds() {
		List<BFRow> allRows = getAllBFRows();

		Map<Long, HashSet<Long>> allTableBillIds = new LinkedHashMap<Long, HashSet<Long>>();

		// Both the source id and the target id of each row are grouped, so both ends of every link
		// are shown.
		for (BFRow row : allRows) {
			BFRowId sRowId = row.getSId();
			addTableBillId(allTableBillIds, sRowId);

			BFRowId tRowId = row.getId();
			addTableBillId(allTableBillIds, tRowId);
		}
		return allTableBillIds;
	}

	/**
	 * Creates a table's set when its first id arrives; a repeated bill id leaves the set
	 * unchanged. For example, ids (T1,5), (T1,5), (T2,7) yield T1→{5} and T2→{7}.
	 */
	public void addTableBillId(Map<Long, HashSet<Long>> allTableBillIds, BFRowId rowId) {
		Long mainTableId = rowId.getMainTableId();
		Long billId = rowId.getBillId();
		
		HashSet<Long> billIds = allTableBillIds.get(mainTableId);
		if(billIds == null) {
			billIds = new HashSet<>();
			allTableBillIds.put(mainTableId, billIds);
		}
		
		if(!billIds.contains(billId)) {
			billIds.add(billId);
		}
	}

	/**
	 * True when the type is blank or "lookdown"; isLookUp and isLookAll follow the same
	 * blank-means-true rule.
	 */
	public boolean isLookDown() {
		String lookupType = (String) this.getView().getFormShowParameter().getCustomParam("lookuptype");
		if (!StringUtils.isBlank(lookupType) && !"lookdown".equals(lookupType)) {
			return false;
		}
		return true;
	}

	public boolean isLookUp() {
		String lookupType = (String) this.getView().getFormShowParameter().getCustomParam("lookuptype");
		if (!StringUtils.isBlank(lookupType) && !"lookup".equals(lookupType)) {
			return false;
		}
		return true;
	}

	private boolean isLookAll() {
		String lookupType = (String) this.getView().getFormShowParameter().getCustomParam("lookuptype");
		if (!StringUtils.isBlank(lookupType) && !"lookall".equals(lookupType)) {
			return false;
		}
		return true;
	}

	/**
	 * All three decoders read the same Base64 "linknodes" parameter and cast it differently, so
	 * the serialized element type must match the chosen lookuptype. A blank parameter gives an
	 * empty list and therefore opens no pages.
	 */
	public List<BFRowLinkUpNode> getLinkUpNodes() {
		String json = (String) this.getView().getFormShowParameter().getCustomParam("linknodes");
		if (StringUtils.isBlank(json)) {
			return new ArrayList<>();
		}

		return (List<BFRowLinkUpNode>) SerializationUtils.deSerializeFromBase64(json);
	}

	public List<BFRowLinkDownNode> getLinkDownNodes() {
		String json = (String) this.getView().getFormShowParameter().getCustomParam("linknodes");
		if (StringUtils.isBlank(json)) {
			return new ArrayList<>();
		}

		return (List<BFRowLinkDownNode>) SerializationUtils.deSerializeFromBase64(json);
	}

	private List<BFRow> getAllBFRows() {
		String json = (String) this.getView().getFormShowParameter().getCustomParam("linknodes");
		if (StringUtils.isBlank(json)) {
			return new ArrayList<>();
		}

		return (List<BFRow>) SerializationUtils.deSerializeFromBase64(json);
	}

	private TableDefine loadMainTableDefine(String entityNumber) {
		TableDefine tableDefine = mainTableDefines.get(entityNumber);
		if (tableDefine == null) {
			// The entity number is passed as both arguments to load the entity's own main table
			// definition.
			tableDefine = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber);

			if (tableDefine != null) {
				mainTableDefines.put(entityNumber, tableDefine);
			}
		}
		return tableDefine;
	}

	private TableDefine loadTableDefine(Long tableId) {
		TableDefine tableDefine = tableDefines.get(tableId);
		if (tableDefine == null) {
			tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);

			if (tableDefine != null) {
				tableDefines.put(tableId, tableDefine);
			}
		}
		return tableDefine;
	}
	
	/**
	 * Reads the page cache, so an entity shows no page id until putPageIds has run for its pass.
	 */
	private String getPageId(String entityNumber) {
		Map<String, String> pageIds = getPageIds();
		return pageIds.get(entityNumber);
	}

	/**
	 * Removes the entry for the closed child; when it was the last one the tracker view closes.
	 * Otherwise the map is written back, because getPageIds returns a freshly parsed copy.
	 */
	private void closePage(String entityNumber) {
		Map<String, String> pageIds = getPageIds();
		if (pageIds.containsKey(entityNumber)){
			pageIds.remove(entityNumber);
		}
		
		if (pageIds.isEmpty()) {
			getView().close();
		} else {
			putPageIds(pageIds);
		}
	}

	public void putPageIds(Map<String, String> childPageIds) {
		getPageCache().put(CACHEKEY_PAGEIDS, SerializationUtils.toJsonString(childPageIds));
	}

	/**
	 * A blank cache gives a new empty map, and every call parses a new map, so any change must be
	 * saved again with putPageIds.
	 */
	private Map<String, String> getPageIds() {
		String cacheValue = getPageCache().get(CACHEKEY_PAGEIDS);
		if (StringUtils.isBlank(cacheValue)) {
			return new HashMap<>();
		}

		return (Map<String, String>) SerializationUtils.fromJsonString(cacheValue, Map.class);
	}
}
