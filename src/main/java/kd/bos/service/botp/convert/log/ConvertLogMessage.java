/*
 * Serializable envelope that carries up to three log steps: new records, target info updates and
 * completion, any of which may be null. Each dispatch method returns without acting when its part
 * is null and otherwise forwards the LogORM and log entity type to that part. The order of the
 * three steps is left to the caller.
 */
package kd.bos.service.botp.convert.log;

import java.io.Serializable;

import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;

public class ConvertLogMessage implements Serializable {

	private AddNewLog addNew;
	
	private UpdateTargetLog updateTargetInfo;
	
	private CompleteLog complete;

	public AddNewLog getAddNew() {
		return addNew;
	}

	public void setAddNew(AddNewLog addNew) {
		this.addNew = addNew;
	}

	public UpdateTargetLog getUpdateTargetInfo() {
		return updateTargetInfo;
	}

	public void setUpdateTargetInfo(UpdateTargetLog updateTargetInfo) {
		this.updateTargetInfo = updateTargetInfo;
	}

	public CompleteLog getComplete() {
		return complete;
	}

	public void setComplete(CompleteLog complete) {
		this.complete = complete;
	}

	public void addNewConvertLog(LogORM logORM, MainEntityType logType) {	
		if(addNew == null){
			return;
		}
		addNew.addNewConvertLog(logORM, logType);
	}
	
	public void updateTargetInfo(LogORM logORM, MainEntityType logType) {
		if(updateTargetInfo == null){
			return;
		}
		updateTargetInfo.updateConvertTargetInfo(logORM, logType);
	}

	public void completeConvertLog(LogORM logORM, MainEntityType logType) {
		if(complete == null){
			return;
		}
		complete.completeConvertLog(logORM, logType);
	}
	
	
	
}
