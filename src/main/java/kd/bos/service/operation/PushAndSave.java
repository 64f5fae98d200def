/*
 * Hands the selected bills to a PushAndSaveExecuter configured from the operation metadata, then
 * records which bills succeeded. The private getters read operateMetaMap: its localized name, its
 * type, and a parameter map that holds the target bill, the rule id, the target operation and the
 * flags for rights and batching. callOperationTransaction copies these values, together with the
 * option, the result and the log, into one executer and runs it. After execute, each bill whose
 * primary key is not in the executer's failure set becomes a success key and a success data
 * entity.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.operation.bizrule.PushAndSaveExecuter;

public class PushAndSave
  extends EntityOperateService
{
  private String getOperationName()
  {
    // The name entry is a map of localized texts, and LocaleString.fromMap turns it into a single
    // text.
    LocaleString name = LocaleString.fromMap((Map)this.operateMetaMap.get("name"));
    
    return name.toString();
  }
  
  private String getOperationType()
  {
    return (String)this.operateMetaMap.get("type");
  }
  
  private String getTargetEntityNumber()
  {
    Map<String, Object> opParameter = (Map)this.operateMetaMap.get("parameter");
    
    return (String)opParameter.get("targetbill");
  }
  
  private String getConvertRuleId()
  {
    Map<String, Object> opParameter = (Map)this.operateMetaMap.get("parameter");
    String ruleId = (String)opParameter.get("ruleid");
    if (StringUtils.equals(ruleId, "@all")) {
      ruleId = "";
    }
    return ruleId;
  }
  
  private String getTargetOperation()
  {
    Map<String, Object> opParameter = (Map)this.operateMetaMap.get("parameter");
    
    return (String)opParameter.get("targetoperation");
  }
  
  /**
   * A missing parameter map or a missing key reads as false; the submit, audit and batch flags
   * below follow the same rule.
   */
  private boolean isCheckNewRight()
  {
    Map<String, Object> params = (Map)this.operateMetaMap.get("parameter");
    if (params != null)
    {
      Boolean checkRight = (Boolean)params.get("checkNewRight");
      if (checkRight != null) {
        return checkRight.booleanValue();
      }
    }
    return false;
  }
  
  private boolean isCheckSubmitRight()
  {
    Map<String, Object> params = (Map)this.operateMetaMap.get("parameter");
    if (params != null)
    {
      Boolean checkRight = (Boolean)params.get("checkSubmitRight");
      if (checkRight != null) {
        return checkRight.booleanValue();
      }
    }
    return false;
  }
  
  private boolean isCheckAuditRight()
  {
    Map<String, Object> params = (Map)this.operateMetaMap.get("parameter");
    if (params != null)
    {
      Boolean checkRight = (Boolean)params.get("checkAuditRight");
      if (checkRight != null) {
        return checkRight.booleanValue();
      }
    }
    return false;
  }
  
  private boolean isBatchPush()
  {
    Map<String, Object> params = (Map)this.operateMetaMap.get("parameter");
    if (params != null)
    {
      Boolean batchPush = (Boolean)params.get("batchPush");
      if (batchPush != null) {
        return batchPush.booleanValue();
      }
    }
    return false;
  }
  
  protected void executeOperate(DynamicObject[] objs) {}
  
  protected void callOperationTransaction(DynamicObject[] objs)
    throws Exception
  {
    // Null or empty input does nothing and leaves the operation result as it was.
    if ((objs != null) && (objs.length > 0))
    {
      PushAndSaveExecuter executer = new PushAndSaveExecuter();
      executer.setSourceBill(this.billEntityType.getName());
      executer.setTargetBill(getTargetEntityNumber());
      executer.setRuleId(getConvertRuleId());
      executer.setCheckNewRight(isCheckNewRight());
      executer.setCheckSubmitRight(isCheckSubmitRight());
      executer.setCheckAuditRight(isCheckAuditRight());
      executer.setOpKey(this.operationKey);
      executer.setOpName(getOperationName());
      executer.setOpType(getOperationType());
      executer.setTargetOperation(getTargetOperation());
      executer.setOption(getOption());
      // The executer writes into this operation's own result, so the success flags set below land
      // in the same object.
      executer.setOperationResult(getOperationResult());
      executer.setThrowExecptin(true);
      // One-by-one is the inverse of batchPush, so when the batchPush parameter is absent the
      // bills go one at a time.
      executer.setOneByOne(!isBatchPush());
      
      executer.setMergeResult(true);
      
      executer.setOperateLog(getOperateLog());
      
      executer.execute(objs);
      List<DynamicObject> successObjs = new ArrayList();
      // Success is judged for each bill by the absence of its key from getPushFailBillIds: with
      // keys 1, 2 and 3 and a failure set of {2}, keys 1 and 3 are added, success is set to true,
      // and two bills go into successObjs.
      for (DynamicObject obj : objs)
      {
        Object pkValue = obj.getPkValue();
        if (!executer.getPushFailBillIds().contains(pkValue))
        {
          getOperationResult().getSuccessPkIds().add(pkValue);
          getOperationResult().setSuccess(true);
          successObjs.add(obj);
        }
      }
      // If the success list is still empty, for example because all three keys failed, the result
      // is set to false even though the loop never touched it.
      if (getOperationResult().getSuccessPkIds().isEmpty()) {
        getOperationResult().setSuccess(false);
      }
      // Only bills outside the failure set are passed on as success data entities.
      setSuccessDataEntities(successObjs);
    }
  }
}
