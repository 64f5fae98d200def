/*
 * Records, on the conversion log rows of the current task, which target bill each source bill
 * produced. updateConvertTargetInfo groups the links by source bill id and finds the existing log
 * row id for each source bill with one query. The first link of each source bill rewrites the
 * target bill number and id on that row. Each further link from the same source bill, a split,
 * gets a copy of that row under a fresh id. Both batches are written through the given LogORM at
 * the end.
 */
package kd.bos.service.botp.convert.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UpdateTargetLog extends ConvertLog {

	/**
	 * Links from source bills to generated target bills; several links sharing one source bill id
	 * mark that bill as split.
	 */
	private Set<ConvertLink> convertLinks = new HashSet<>();

	private String snapshotFileUrl;

	public Set<ConvertLink> getConvertLinks() {
		return convertLinks;
	}

	public void setConvertLinks(Set<ConvertLink> convertLinks) {
		this.convertLinks = convertLinks;
	}

	public String getSnapshotFileUrl() {
		return snapshotFileUrl;
	}

	public void setSnapshotFileUrl(String snapshotFileUrl) {
		this.snapshotFileUrl = snapshotFileUrl;
	}

	public void updateConvertTargetInfo(LogORM logORM, MainEntityType logType) {
		List<DynamicObject> updateLogs = new ArrayList<>();
		List<DynamicObject> addNewLogs = new ArrayList<>();
		// Update objects are built on this narrowed type, which holds only id, opdate, tbillno and
		// tbillid.
		MainEntityType updateMainType = logType
				.getSubEntityType(Arrays.asList("id", "opdate", "tbillno", "tbillid"));
		Set<Long> sourceIds = new HashSet<Long>(convertLinks.size());
		Set<Long> splitSourceIds = new HashSet<Long>();
		// The first link seen for a source id claims it in sourceIds, and any later one marks the
		// id as split; links A→T1, A→T2, B→T3 give sourceIds {A, B} and splitSourceIds {A}.
		for (ConvertLink link : getConvertLinks()) {
			if (sourceIds.contains(link.getSbillid())) {
				splitSourceIds.add(link.getSbillid());
			} else {
				sourceIds.add(link.getSbillid());
			}
		}
		// This query must run before the second loop, because that loop empties sourceIds as it
		// goes.
		Map<Long, Long> sourceLogIdMap = querySourceLogIdMap(logORM, logType, sourceIds);
		Map<Long, Long> splitLogIdMap = getSubSourceLogIdMap(sourceLogIdMap, splitSourceIds);
		Map<Object, DynamicObject> splitLogObjs = BusinessDataServiceHelper.loadFromCache(splitLogIdMap.values().toArray(),
				logType);
		for (ConvertLink link : getConvertLinks()) {
			// remove succeeds only once per source id, so in the example A→T1 and B→T3 update
			// their existing rows while A→T2 takes the split branch.
			if (sourceIds.remove(link.getSbillid())) {				
				updateLogs.add(buildUpdateLogObj(link, updateMainType, sourceLogIdMap.get(link.getSbillid())));
			}else {//拆单
				Long logId= splitLogIdMap.get(link.getSbillid());
				// A split link whose source bill has no log row for this task is dropped.
				if (logId != null) {
					addNewLogs.add(cloneAddNewLogObj(link,splitLogObjs.get(logId),logType));
				}
			}
		}
		if (!updateLogs.isEmpty()) {
			logORM.update(updateLogs);
		}
		if (!addNewLogs.isEmpty()) {
			logORM.insert(addNewLogs);
		}
	}

	private DynamicObject cloneAddNewLogObj(ConvertLink link,DynamicObject logObj,MainEntityType mainEntityType) {
		DynamicObject convertLogObj =  (DynamicObject) OrmUtils.clone(logObj, false, true);
		// The copy gets a new id so it is inserted as its own row instead of colliding with the
		// row it came from.
		mainEntityType.getPrimaryKey().setValueFast(convertLogObj, ID.genLongId());
		convertLogObj.set("tbillno", link.getTbillno());
		convertLogObj.set("tbillid", link.getTbillid());
		return convertLogObj;
	}

	/**
	 * 从源对应日志id中获取拆单的id
	 */
	private Map<Long, Long> getSubSourceLogIdMap(Map<Long, Long> sourceLogIdMap, Set<Long> sbillids) {
		HashMap<Long, Long> subMap = new HashMap<Long, Long>(sourceLogIdMap.size());
		for (Map.Entry<Long, Long> entry : sourceLogIdMap.entrySet()) {
			if (sbillids.contains(entry.getKey())) {
				subMap.put(entry.getKey(), entry.getValue());
			}
		}
		return subMap;
	}

	private DynamicObject buildUpdateLogObj(ConvertLink link, MainEntityType subMainType, Long logId) {
		DynamicObject convertLogObj = new DynamicObject(subMainType);
		subMainType.getPrimaryKey().setValueFast(convertLogObj, logId);
		convertLogObj.set("tbillno", link.getTbillno());
		convertLogObj.set("tbillid", link.getTbillid());
		return convertLogObj;
	}

	private Map<Long, Long> querySourceLogIdMap(LogORM logORM, MainEntityType logType, Set<Long> sourceIds) {

		Map<Long, Long> sourceLogIdMap = new HashMap<>();
		QFilter filter = new QFilter("taskid", "=", this.getTaskId())
				.and(new QFilter("sbillid", "in", sourceIds));
		// At most 100000 rows are read, and if one source bill has several log rows for the task,
		// the last row read wins in the map.
		try (DataSet ds = logORM.queryDataSet(logType.getName(), "id, sbillid", new QFilter[] { filter }, 0, 100000);) {
			while (ds.hasNext()) {
				Row row = ds.next();
				sourceLogIdMap.put(row.getLong("sbillid"), row.getLong("id"));
			}
		}
		return sourceLogIdMap;

	}
}
