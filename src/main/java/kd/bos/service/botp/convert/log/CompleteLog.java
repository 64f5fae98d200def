/*
 * Marks a task's conversion log records as succeeded or failed once the outcome on the target side
 * is known. completeConvertLog works on a sub-entity type limited to id, opdate, status, tbillno
 * and endtime, collects success updates first and failure updates second into one list, then
 * writes them in one update call. Which records each builder picks depends on the success flag,
 * the complete flag and successTargetBillIds, all set on this object before the call.
 */
package kd.bos.service.botp.convert.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

public class CompleteLog extends ConvertLog{

	private boolean complete;
    private boolean success;
    private Date endTime;
    /**
     * Target bill ids that were converted successfully; null and empty are treated the same, as
     * "no specific ids".
     */
    private Set<Long> successTargetBillIds=new HashSet<>();
    
    
    
    public CompleteLog() {
        super();
    }

    /**
     * Leaves complete false, so no failure records are written unless setComplete(true) is also
     * called.
     */
    public CompleteLog(boolean success) {
        
        super();
        this.success = success;
    }

    public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Set<Long> getSuccessTargetBillIds() {
		return successTargetBillIds;
	}

	public void setSuccessTargetBillIds(Set<Long> successTargetBillIds) {
		this.successTargetBillIds = successTargetBillIds;
	}

	public void completeConvertLog(LogORM logORM, MainEntityType logType) {
		
	    List<DynamicObject> logs = new ArrayList<>();
		// 只包含需要读写字段的子实体类型，用于批量更新
		MainEntityType subMainType = logType.getSubEntityType(Arrays.asList(new String[] { "id", "opdate", "status", "tbillno", "endtime" }));
		
		//成功的日志
		buildSuccessLogs(logORM,subMainType,logs);
		
		//失败的日志
		buildFailLogs(logORM,subMainType,logs);
		
		logORM.update(logs);
		
	}

    /**
     * Three cases: no ids and not successful writes nothing; ids given marks every record of the
     * task whose tbillid is in them; no ids but successful marks every record of the task. No
     * status filter is applied, so records already marked may be marked again.
     */
    private void buildSuccessLogs(LogORM logORM, MainEntityType subMainType, List<DynamicObject> logs) {
        
        
        boolean noSuccessId=successTargetBillIds==null|| successTargetBillIds.isEmpty();
        
        if(noSuccessId&&!success) {
            return ;
        }
        
        // Each update is scoped to the current task id.
        QFilter filter=new QFilter("taskid","=",getTaskId());
        
        if(!noSuccessId ) {
            filter=filter.and(new QFilter("tbillid","in",successTargetBillIds));
        }
        
        Set<Long> successLogIds=queryLogIds(logORM,subMainType,new QFilter[] {filter}); 
        
        
        for(Long logId:successLogIds) {
            DynamicObject convertLogObj = new DynamicObject(subMainType);
            subMainType.getPrimaryKey().setValueFast(convertLogObj, logId);
            convertLogObj.set("status", "1"); // 成功
            convertLogObj.set("endtime", getEndTime());
            logs.add(convertLogObj);
        }
        
    }
    
    /**
     * With ids {5}, complete true and success false, records with tbillid 5 get "1" in the success
     * pass, and this pass gives "-1" to the task's other records still at status "0".
     */
    private void buildFailLogs(LogORM logORM, MainEntityType subMainType, List<DynamicObject> logs) {
        
        //未完成时不处理失败的日志
        if(!complete) {
            return ;
        }
        
        boolean noSuccessId=successTargetBillIds==null|| successTargetBillIds.isEmpty();
        // No ids with success means the whole task succeeded, so nothing counts as failed.
        if(noSuccessId&&success) {
            return ;
        }
        
        // Only records still pending (status "0") can become failures; with no ids and no success,
        // every pending record of the task is failed.
        QFilter filter=new QFilter("taskid","=",getTaskId()).and(new QFilter("status","=","0"));
        
        if(!noSuccessId) {
            filter=filter.and(new QFilter("tbillid","not in",successTargetBillIds));
        }
        
        Set<Long> failLogIds=queryLogIds(logORM,subMainType,new QFilter[] {filter}); 
        
        for(Long logId:failLogIds) {
            DynamicObject convertLogObj = new DynamicObject(subMainType);
            subMainType.getPrimaryKey().setValueFast(convertLogObj, logId);
            convertLogObj.set("status", "-1"); // 失败
            convertLogObj.set("endtime", getEndTime());
            logs.add(convertLogObj);
            
        }
        
        
    }
    
    
    /**
     * Reads only the id column for the given filters; the query is bounded by the arguments 0 and
     * 100000.
     */
    private Set<Long> queryLogIds(LogORM logORM,MainEntityType logType,QFilter[] filters){
        
        Set<Long> successLogIds=new HashSet<>();
        DataSet ds= logORM.queryDataSet(logType.getName(), "id", filters,0,100000);
        // The DataSet declared above is closed when the block ends, even if reading throws.
        try(ds){
              while(ds.hasNext()) {
                  Row row=ds.next();
                  successLogIds.add(row.getLong("id"));
              }
        }
        return successLogIds;
    }
}
