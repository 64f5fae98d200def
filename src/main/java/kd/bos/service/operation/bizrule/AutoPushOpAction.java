/*
 * Runs as an operation business rule that, after an operation's transaction, hands the operated
 * bills to a PushAndSaveExecuter. The executer is configured from the rule's JSON parameter and
 * from the operation's metadata. The JSON parameter is parsed once and cached in params, while the
 * operation key, name and type come from operateMeta. The run is skipped when the operation is
 * itself a pushandsave to the same target bill. The executer writes into a separate result whose
 * messages are prefixed, set to Info level and added to this operation's result.
 */
package kd.bos.service.operation.bizrule;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AutoPushOpAction
  extends AbstractOpBizRuleAction
{
  private static final Log log = LogFactory.getLog(AutoPushOpAction.class);
  /**
   * Holds the parsed rule parameter; getParams fills it on first use, and it stays null while the
   * parameter is blank.
   */
  private Map<String, Object> params;
  
  /**
   * A blank parameter returns null and caches nothing, so every call checks it again; a non-blank
   * parameter is parsed once and then reused.
   */
  private Map<String, Object> getParams()
  {
    if (this.params == null)
    {
      if (StringUtils.isBlank(getBizRule().getParameter())) {
        return null;
      }
      this.params = SerializationUtils.fromJsonString(getBizRule().getParameter(), Map.class);
    }
    return this.params;
  }
  
  private String getOperationKey()
  {
    if (this.operateMeta == null) {
      return null;
    }
    return (String)this.operateMeta.get("key");
  }
  
  /**
   * Takes the text for the current language from the name map and falls back to the zh_CN entry;
   * for example, with language en_US and a map holding only zh_CN, the zh_CN text is returned. The
   * result is null when there is no metadata, no name, or neither entry.
   */
  private String getOperationName()
  {
    String operationName = null;
    if ((this.operateMeta == null) || (!this.operateMeta.containsKey("name"))) {
      return operationName;
    }
    Map<String, Object> opName = (Map)this.operateMeta.get("name");
    if (opName.containsKey(ResManager.getLanguage()))
    {
      operationName = (String)opName.get(ResManager.getLanguage());
    }
    else
    {
      Object zh_cn = opName.get("zh_CN");
      if (zh_cn != null) {
        operationName = (String)zh_cn;
      }
    }
    return operationName;
  }
  
  private String getOperationType()
  {
    if (this.operateMeta == null) {
      return null;
    }
    return (String)this.operateMeta.get("type");
  }
  
  /**
   * Uses the rule's localized name when it is set, and otherwise its rule type string.
   */
  private String getOpBizRuleName()
  {
    if (getBizRule().getName() != null) {
      return getBizRule().getName().toString();
    }
    return getBizRule().getRuleType();
  }
  
  /**
   * The rule parameter uses the camel-case key "targetBill", while the operation's own parameter
   * uses "targetbill"; isSameTargetBill compares values read under these two keys.
   */
  private String getTargetEntityNumber()
  {
    Map<String, Object> params = getParams();
    if (params != null) {
      return params.get("targetBill").toString();
    }
    return null;
  }
  
  private String getConvertRuleId()
  {
    Map<String, Object> params = getParams();
    String ruleId = null;
    if (params != null) {
      // The rule parameter's key is "ruleId", and "@all" is then changed to an empty string, just
      // as PushAndSave does for its "ruleid".
      ruleId = params.get("ruleId").toString();
    }
    if (StringUtils.equals(ruleId, "@all")) {
      ruleId = "";
    }
    return ruleId;
  }
  
  private String getTargetOperation()
  {
    Map<String, Object> params = getParams();
    if (params != null) {
      // The rule's "afterOperation" entry supplies the executer's target operation.
      return params.get("afterOperation").toString();
    }
    return null;
  }
  
  /**
   * The three rights flags and the batch flag default to false when the parameter or the key is
   * missing.
   */
  private boolean isCheckNewRight()
  {
    Map<String, Object> params = getParams();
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
    Map<String, Object> params = getParams();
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
    Map<String, Object> params = getParams();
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
    Map<String, Object> params = getParams();
    if (params != null)
    {
      Boolean batchPush = (Boolean)params.get("batchPush");
      if (batchPush != null) {
        return batchPush.booleanValue();
      }
    }
    return false;
  }
  
  public void onPreparePropertys(PreparePropertysEventArgs e) {}
  
  public void onAddValidators(AddValidatorsEventArgs e) {}
  
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {}
  
  public void afterExecuteOperationTransaction(AfterOperationArgs e)
  {
    // When the current operation is a pushandsave to the same target bill this rule names, the
    // bills would be pushed to that target a second time, so the rule only logs and returns.
    if ((isPushAndSaveOp()) && (isSameTargetBill()))
    {
      log.info("current op is pushandsave, cann't execute autopush bizerule again");
      return;
    }
    // Nothing runs for a null or empty entity array.
    if ((e.getDataEntities() != null) && (e.getDataEntities().length > 0))
    {
      PushAndSaveExecuter executer = new PushAndSaveExecuter();
      executer.setSourceBill(this.billEntityType.getName());
      executer.setTargetBill(getTargetEntityNumber());
      executer.setRuleId(getConvertRuleId());
      executer.setCheckNewRight(isCheckNewRight());
      executer.setCheckSubmitRight(isCheckSubmitRight());
      executer.setCheckAuditRight(isCheckAuditRight());
      executer.setOpKey(getOperationKey());
      executer.setOpName(getOperationName());
      executer.setOpType(getOperationType());
      // Unlike PushAndSave, this caller also passes the rule's key and name to the executer along
      // with the operation's identity.
      executer.setOpBizRuleKey(getBizRule().getKey());
      executer.setOpBizRuleName(getOpBizRuleName());
      executer.setTargetOperation(getTargetOperation());
      executer.setOption(getOption());
      // The operation log is attached only when an operation context exists.
      if (getOperationContext() != null) {
        executer.setOperateLog(getOperationContext().getOperateLog());
      }
      // The executer writes into a separate OperationResult so that it never touches this
      // operation's success keys or flag; only its messages are copied over below.
      OperationResult pushAndSaveResult = new OperationResult();
      executer.setOperationResult(pushAndSaveResult);
      executer.setMergeResult(true);
      executer.setThrowExecptin(true);
      // One-by-one is the inverse of batchPush, so when the flag is absent the bills are pushed
      // one at a time.
      executer.setOneByOne(!isBatchPush());
      
      executer.execute(e.getDataEntities());
      for (OperateErrorInfo errorInfo : pushAndSaveResult.getAllErrorInfo())
      {
        // Each message is rebuilt from the text loaded for key AutoPushOpAction_0, with %s
        // replaced by the original message, and set to Info level before it joins this operation's
        // messages.
        errorInfo.setMessage(String.format(ResManager.loadKDString("自动下推报告 - %s", "AutoPushOpAction_0", "bos-mservice-botp", new Object[0]), new Object[] { errorInfo.getMessage() }));
        
        errorInfo.setLevel(ErrorLevel.Info);
        getOperationResult().getAllErrorInfo().add(errorInfo);
      }
    }
  }
  
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {}
  
  public void endOperationTransaction(EndOperationTransactionArgs e) {}
  
  /**
   * True only when the metadata's type equals "pushandsave".
   */
  private boolean isPushAndSaveOp()
  {
    if (this.operateMeta == null) {
      return false;
    }
    if (!this.operateMeta.containsKey("type")) {
      return false;
    }
    String opType = (String)this.operateMeta.get("type");
    if (StringUtils.equals(opType, "pushandsave")) {
      return true;
    }
    return false;
  }
  
  /**
   * Compares the operation parameter's "targetbill" with the rule parameter's "targetBill";
   * missing metadata or a missing parameter map gives false.
   */
  private boolean isSameTargetBill()
  {
    if (this.operateMeta == null) {
      return false;
    }
    if (!this.operateMeta.containsKey("parameter")) {
      return false;
    }
    Map<String, Object> opParameter = (Map)this.operateMeta.get("parameter");
    if (opParameter == null) {
      return false;
    }
    String targetBill1 = (String)opParameter.get("targetbill");
    String targetBill2 = getTargetEntityNumber();
    return StringUtils.equals(targetBill1, targetBill2);
  }
}
