/*
 * Decides the main org for one batch of source rows being converted to a target bill, and stores
 * it as a context variable on the draw data model proxy. One shared context, permission manager
 * and handover manager are built once and handed to three lookup steps. These are tried in order:
 * rule mapping, push arguments, then default. The first non-null result wins. A failed result
 * becomes a break message or per-row error entries, followed by a generic break message, and the
 * entry method returns false.
 */
package kd.bos.service.botp.convert.org;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.service.botp.convert.ConvertReportManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.business.datamodel.DrawDataModel;

/**
 * 设置主组织管理器
 */
public class SetMainOrgManager {

    /**
     * 多语言资源所属项目
     */
    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    /**
     * 设置主组织过程上下文对象（方便各个过程对象传递参数，比方说DrawDataModel模型代理对象）
     */
    private MainOrgContext context;

    /**
     * 权限组织管理器，维护权限组织值的获取
     */
    private PermOrgManager permOrgManager;

    /**
     * 组织移交设置管理器
     */
    private HandoverOrgManager handoverOrgManager;

    /**
     * 获取主组织过程实例--根据映射关系配置获取主组织值
     */
    private GetMainOrgProcess mappingProcess;

    /**
     * 获取主组织过程实例--根据调用pushargs本身属性赋值默认值
     */
    private GetMainOrgProcess pushargsProcess;

    /**
     * 获取主组织过程实例--根据单据类型默认值赋值主组织
     */
    private GetMainOrgProcess defaulProcess;

    /**
     * 构造实例
     * @param ruleContext    规则数据上下文
     * @param ruleResultManager 规则转换结果管理器
     * @param mainOrgProp       主组织字段
     * @param modelProxy        数据模型代理
     * @param defOrgId          默认组织
     * @param buildReport       报告生产对象
     */
    public SetMainOrgManager(SingleRuleContext ruleContext, SingleRuleResultManager ruleResultManager,
        MainOrgProp mainOrgProp, DrawDataModel modelProxy, Long defOrgId, IBuildDetailReport buildReport) {
        // The context is built first because every other helper takes it. All three lookup steps
        // share one PermOrgManager, so its cached permission result is loaded at most once per
        // manager.
        context = new MainOrgContext(ruleContext, ruleResultManager, mainOrgProp, modelProxy, defOrgId, buildReport);
        permOrgManager = new PermOrgManager(context);
        handoverOrgManager = new HandoverOrgManager();
        mappingProcess = new GetMainOrgForMapping(context, permOrgManager, handoverOrgManager);
        pushargsProcess = new GetMainOrgForPushargs(context, permOrgManager, handoverOrgManager);
        defaulProcess = new GetMainOrgForDefaul(context, permOrgManager, handoverOrgManager);
    }

    /**
     * 对外提供的统一设置主组织值的入口方法
     */
    public boolean setMainOrgForModel(List<DynamicObject> sourceRows) {
        MainOrgResult result = getMainOrg(sourceRows);
        // A BREAK_REPORT failure adds its own message as a rule break. A NORMAL_REPORT failure
        // adds one error per source row. For any fail type the generic "assignment failed" break
        // is then appended.
        if(result.isFail()) {
            if(result.getFailType() == MainOrgResult.FailType.BREAK_REPORT) {
                this.context
                        .getResultManager()
                        .getReporter()
                        .addBreakMessage(this.context.getRuleContext().getRule(),
                            result.getFailMessage()); // 追加中断信息
            }
            if(result.getFailType() == MainOrgResult.FailType.NORMAL_REPORT){
                addErrorReport(sourceRows, result.getFailMessage());
            }
            this.context
                    .getResultManager()
                    .getReporter()
                    .addBreakMessage(
                            this.context.getRuleContext()
                                    .getRule(),
                            ResManager.loadKDString("目标单主组织赋值失败",
                                    "CreateTargetBillAction_0", BOS_MSERVICE_BOTP));
            return false;
        }
        // An empty result, such as no main org field or a configured mapping with no value, leaves
        // the variable unset and still counts as success.
        if(result.getOrgId() != null) {
            //将主组织值设置到模型代理实例中
            this.context.getModelProxy().putContextVariable(this.context.getMainOrgProp().getName(), result.getOrgId());
        }
        return true;
    }

    /**
     *  设置主组织字段值入口
     * @param sourceRows 当前批次数据包
     */
    private MainOrgResult getMainOrg(List<DynamicObject> sourceRows) {
        // 判断是否有主组织字段,既是主组织字段为空，则不需要处理；
        // 判断源单数据包是否为空，既是源单数据包为空，无法设置目标单主组织；
        MainOrgResult resultFromParam = checkParams(sourceRows);
        // checkParams returns a result only to stop early, and null means the lookup should go on.
        if(resultFromParam != null){
            return resultFromParam;
        }

        // Clears values left from an earlier batch, so a stale org is not reused when this batch's
        // lookups produce none.
        this.context.getModelProxy().removeContextVariable("SELECT_ORG_ID");// 清除本次设置的主组织字段值
        this.context.getModelProxy().removeContextVariable(this.context.getMainOrgProp().getName());
        // 设置权限校验值
        if(permOrgManager.isHasRight()) {
            // The flag is stored as the string "true", and only when checking is skipped.
            this.context.getModelProxy().putContextVariable("hasright",
                String.valueOf(Boolean.valueOf(true)));
        }
        // 到这里，则需要主组织字段赋值；
        // 如果映射中设置了主组织字段，则依据该字段设置中主组织值
        MainOrgResult resultFromMapping = mappingProcess.getMainOrgId(sourceRows);
        // Each step returns null for "not decided, try the next". Any non-null result, whether
        // success, empty or failure, ends the chain.
        if(resultFromMapping != null){
            return resultFromMapping;
        }
        // 获取pushargs的主组织值
        MainOrgResult resultFromPush = pushargsProcess.getMainOrgId(sourceRows);
        if(resultFromPush != null){
            return resultFromPush;
        }
        // 设置默认主组织值
        MainOrgResult resultFromDef = defaulProcess.getMainOrgId(sourceRows);
        if(resultFromDef != null){
            return resultFromDef;
        }
        // 映射关系中未配置主组织的取值公式时，提示配置取值公式的错误信息；
        // 已配置时，返回空结果
        return buildFailResult();
    }

    /**
     *  判断参数是否为空
     */
    @VisibleForTesting
    protected MainOrgResult checkParams(List<DynamicObject> sourceRows) {
        // With no main org field nothing is set, and setMainOrgForModel returns true.
        if(context.getMainOrgProp() == null){
            return MainOrgResult.empty(); // 不处理主组织字段；
        }

        // A null or empty batch gives a break failure whose message names the target main type.
        if(sourceRows == null || sourceRows.isEmpty()){
            String failMessage = String.format(
                    ResManager.loadKDString("关联源单主实体%s不存在有效数据；", "CreateTargetBillAction_22", BOS_MSERVICE_BOTP),
                    context.getTargetMainType().getDisplayName().toString());
            return MainOrgResult.fail(failMessage, MainOrgResult.FailType.BREAK_REPORT);
        }
        return null;
    }

    private MainOrgResult buildFailResult() {
        // With no mapping for the main org, the NORMAL_REPORT failure asks for the formula to be
        // configured and is reported against each source row. With a mapping, the result is empty,
        // which is success with no org.
        if(context.getRuleContext().getRuleCompiler().getMappingMainOrg() == null){
            String failMessage = String.format(
                    ResManager.loadKDString("请配置【%1$s】【%2$s】字段的取值公式；", "CreateTargetBillAction_23", BOS_MSERVICE_BOTP),
                    context.getTargetMainType().getDisplayName().toString(), context.getMainOrgProp().getDisplayName().toString());
            return MainOrgResult.fail(failMessage, MainOrgResult.FailType.NORMAL_REPORT);
        }else{
            return MainOrgResult.empty();
        }
    }

    /**
     *  添加转换过程中的一般错误信息（非兜底信息）
     * @param sourceRows 当前数据包
     * @param failMessage 错误信息
     */
    private void addErrorReport(List<DynamicObject> sourceRows, String failMessage) {
        // Adds one error entry per source row, built from the link entity's source field
        // properties.
        for(DynamicObject sourceRow : sourceRows) {
            ConvertReportManager reporter = context.getResultManager().getReporter();
            context.getBuildReport().addErrorReport(reporter, context.getLinkEntityMap().getSrcFldPropertys(), sourceRow,
                    failMessage);
        }
    }
}
