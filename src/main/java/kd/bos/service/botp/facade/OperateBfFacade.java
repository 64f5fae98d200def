/*
 * Drives a BOTP write-back tracker engine through the lifecycle hooks of an entity operation.
 * afterInitialize must run first: it builds the engine, maps the operation class to a
 * BFTrackerOpType and stores it in bfTrackerOpType, which later hooks branch on. Delete work
 * executes in beforeCallOperationTransaction, every other type in afterUpdateBillStatus, and
 * property preparation is skipped for deletes. The remaining hooks forward straight to the
 * engine's begin, save, after, finally, release and rollback steps. Every hook returns a fresh
 * success result from getResultSuccess.
 */
package kd.bos.service.botp.facade;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IEntityOperateService;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.BOTPServiceFactory;
import kd.bos.service.botp.track.BFTrackerOpType;
import kd.bos.service.botp.track.IBFTrackerEngineProxy;
import kd.bos.service.operation.Audit;
import kd.bos.service.operation.Delete;
import kd.bos.service.operation.Draft;
import kd.bos.service.operation.Invalid;
import kd.bos.service.operation.Save;
import kd.bos.service.operation.Submit;
import kd.bos.service.operation.UnAudit;
import kd.bos.service.operation.UnSubmit;
import kd.bos.service.operation.Valid;

public class OperateBfFacade implements IEntityLifecycleFacade {


	private Log log = LogFactory.getLog( OperateBfFacade.class );

	/**
	 * 引擎模型封装
	 */
	public IBFTrackerEngineProxy trankerEngine;

	/**
	 * 操作元数据
	 */
	public Map<String, Object> operateMetaMap;

	/**
	 *  业务流操作类型，初始化的时候赋值
	 */
	public int bfTrackerOpType;


	/**
	 * 门面初始化，创建并初始化反写引擎
	 */
	@SuppressWarnings("unchecked")
	@Override
	public FacadeResult afterInitialize(Map<String, Object> params) {

		// Each parameter read yields null when its key is absent instead of failing the cast.
		MainEntityType mainEntityType = (params.get("dataEntityType") != null) ? (MainEntityType) params.get("dataEntityType") : null;
		operateMetaMap = (params.get("operateMetaMap") != null) ? (Map<String, Object>) params.get("operateMetaMap") : null;
		OperateOption operateOption = (params.get("option") != null) ? (OperateOption) params.get("option") : null;
		// A prototype service, so each facade instance gets its own engine that later hooks reuse.
		trankerEngine = BOTPServiceFactory.getPrototypeService(IBFTrackerEngineProxy.class);

		IEntityOperateService owner = (params.get("owner") != null) ? (IEntityOperateService) params.get("owner") : null;

		bfTrackerOpType = getOperationType(owner);
		// The engine is initialized even for Unknown; getOperationType only logs that case.
		trankerEngine.init(mainEntityType, BFTrackerOpType.valueOf(bfTrackerOpType), operateMetaMap, operateOption);
		return getResultSuccess();
	}



	private int  getOperationType(IEntityOperateService owner) {
		int  operationType = BFTrackerOpType.Unknown.getValue();

		// Owner classes are tested in this order and the first match decides the type.
		if (owner instanceof Save) // 保存
		{
			operationType = BFTrackerOpType.Save.getValue();
		} else if (owner instanceof Draft) // 暂存
		{
			operationType = BFTrackerOpType.Draft.getValue();
		} else if (owner instanceof Audit) // 审核
		{
			operationType = BFTrackerOpType.Audit.getValue();
		} else if (owner instanceof UnAudit) // 反审核
		{
			operationType = BFTrackerOpType.UnAudit.getValue();
		} else if (owner instanceof Valid) // 生效
		{
			// Valid is tracked as UnCancel, as the inline note says.
			operationType = BFTrackerOpType.UnCancel.getValue();  //  目前业务  生效 = 解除失效
		} else if (owner instanceof Submit) // 提交
		{
			// Submit and UnSubmit are tracked the same way as Save.
			operationType = BFTrackerOpType.Save.getValue();
		} else if (owner instanceof UnSubmit) // 撤销
		{
			operationType = BFTrackerOpType.Save.getValue();
		} else if (owner instanceof Delete) // 删除
		{
			operationType = BFTrackerOpType.Delete.getValue();
		} else if (owner instanceof Invalid) // 失效
		{
			boolean keepLink = false;
			// Invalid defaults to Delete; only a KeepLink parameter that parses to true switches
			// it to Cancel.
			operationType = BFTrackerOpType.Delete.getValue();
			Map<String, Object> parametar = (Map<String, Object>) operateMetaMap.get("parameter");
			if(parametar!=null){
				 Object link = parametar.get("KeepLink"); // 是否保留关联关系,如果有，获取它的值
				 if(link!=null){
					 // Boolean.parseBoolean is case-insensitive and false for anything but "true",
					 // so "TRUE" gives Cancel while "yes" or "1" gives Delete.
					 keepLink = Boolean.parseBoolean(link.toString());
					 if(keepLink){
						 operationType = BFTrackerOpType.Cancel.getValue(); // 如果需要保留关联关系，业务操作是“失效”，不然是“删除”
					 }else{
						 operationType = BFTrackerOpType.Delete.getValue(); 
					 }
				 }
			}
		}
		
		if(BFTrackerOpType.Unknown.getValue() == operationType){
			log.debug( "未知操作类型，不进行反写。" );
		}
		
		return operationType;
	}



	@SuppressWarnings("unchecked")
	@Override
	public FacadeResult afterPreparePropertys(Map<String, Object> params) {
		 Object[] ids = (params.get("ids") != null) ? (Object[]) params.get("ids") : null;
		 List<String> fieldKeys = (params.get("fieldKeys") != null) ? (List<String>) params.get("fieldKeys") : null;
		 
		 // Deletes skip property preparation because their rows are processed in
		 // beforeCallOperationTransaction.
		 if(BFTrackerOpType.Delete.getValue() == bfTrackerOpType){ 
			 return getResultSuccess();
		 }
		 
		 trankerEngine.preparePropertys(ids,fieldKeys);

		 return getResultSuccess();
	 }


	  @SuppressWarnings("unchecked")
	@Override
	public FacadeResult beforeCallOperationTransaction(Map<String, Object> params) {

		  DynamicObject[] objs = (params.get("objs") != null) ? (DynamicObject[])params.get("objs") : null;

		  if(BFTrackerOpType.Delete.getValue() != bfTrackerOpType){ //仅删除操作在此处理
			  return getResultSuccess();
		  }

		  // execute runs before saveBeforeTrans, so tracking data exists before the first save
		  // step.
		  trankerEngine.execute(objs);
		  trankerEngine.saveBeforeTrans();

		  return getResultSuccess();
	  }



	/* 
	 *   门面 更新单据状态后，执行非删除操作的反写
	 */
	@SuppressWarnings("unchecked")
	@Override
	public FacadeResult afterUpdateBillStatus(Map<String, Object> params) {

		  DynamicObject[] objs =  (params.get("objs") != null) ? (DynamicObject[]) params.get("objs") : null;

		  // Non-delete types run here after the bill status update, so each operation type is
		  // executed in exactly one of the two hooks.
		  if(BFTrackerOpType.Delete.getValue() == bfTrackerOpType){ //删除操作已在beforeCallOperationTransaction中处理
			  return getResultSuccess();
		  }

		  trankerEngine.execute(objs);
		  trankerEngine.saveBeforeTrans();

		  return getResultSuccess();
	}



	@Override
	public FacadeResult beforeExecuteOperate(Map<String, Object> params) {

		// Opens the engine's save sequence that afterExecuteOperate, callOperation, afterCommit
		// and afterRollback continue.
		trankerEngine.saveBeginTrans();
		return getResultSuccess();
	}


	@Override
	public FacadeResult afterExecuteOperate(Map<String, Object> params) {
		trankerEngine.saveTrans();
		return getResultSuccess();
	}
	


	@Override
	public FacadeResult callOperation(Map<String, Object> params) {

		trankerEngine.saveAfterTrans();
		return getResultSuccess();
	}


	@Override
	public FacadeResult afterCommit(Map<String, Object> params) {

		trankerEngine.saveFinally();
		return getResultSuccess();
	}
	


	@Override
	public FacadeResult afterRelease() {

		trankerEngine.release();
		return getResultSuccess();
	}



	@Override
	public FacadeResult afterRollback(Map<String, Object> params) {

		// On rollback the engine undoes its own saved work; the facade returns success regardless.
		trankerEngine.rollbackSave();
		return getResultSuccess();
	}
	
	
	
	private FacadeResult getResultSuccess() {
		// An anonymous subclass whose instance initializer sets code 3 and success true, so
		// callers get a new object each time.
		return new FacadeResult() {
			{
				setCode(3);
				setSuccess(true);
			}
		};
	}


}
