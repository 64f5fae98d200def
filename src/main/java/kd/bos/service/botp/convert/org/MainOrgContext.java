/*
 * Bundles what each main-org step of one rule's conversion shares: the rule context, the rule's
 * result manager, the target's main org field, the drawing model proxy, the caller's default org
 * and the detail report builder. All six fields are final and set only by the constructor. The
 * derived getters do not cache: on each call they read through the rule context (convert context,
 * target main type, link entity map) or the result manager (convert result manager).
 */
package kd.bos.service.botp.convert.org;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.business.datamodel.DrawDataModel;

/**
 * 设置主组织过程的上下文：各个取主组织过程共用的规则上下文、结果管理器、主组织字段与模型代理
 */
public class MainOrgContext {

    private final SingleRuleContext ruleContext;

    private final SingleRuleResultManager ruleResultManager;

    private final MainOrgProp mainOrgProp;

    private final DrawDataModel modelProxy;

    private final Long defOrgId;

    private final IBuildDetailReport buildReport;

    public MainOrgContext(SingleRuleContext ruleContext, SingleRuleResultManager ruleResultManager,
            MainOrgProp mainOrgProp, DrawDataModel modelProxy, Long defOrgId, IBuildDetailReport buildReport) {
        this.ruleContext = ruleContext;
        this.ruleResultManager = ruleResultManager;
        this.mainOrgProp = mainOrgProp;
        this.modelProxy = modelProxy;
        this.defOrgId = defOrgId;
        this.buildReport = buildReport;
    }

    public SingleRuleContext getRuleContext() {
        return ruleContext;
    }

    public SingleRuleResultManager getRuleResultManager() {
        return ruleResultManager;
    }

    /**
     * The conversion's result manager (its reporter takes the break and error messages).
     */
    public ConvertResultManager getResultManager() {
        // Reached through the rule's result manager on each call, so every step that reports
        // through this context writes into the same conversion result.
        return ruleResultManager.getConvertResultManager();
    }

    public ConvertContext getConvertContext() {
        return ruleContext.getContext();
    }

    /**
     * Same object as getConvertContext().getTargetMainType(), read from the convert context each
     * time.
     */
    public BillEntityType getTargetMainType() {
        return ruleContext.getContext().getTargetMainType();
    }

    /**
     * The target bill's main org field; null when the target has none.
     */
    public MainOrgProp getMainOrgProp() {
        return mainOrgProp;
    }

    public DrawDataModel getModelProxy() {
        return modelProxy;
    }

    /**
     * The org the caller asked the target bills to be created in; null when none was given.
     */
    public Long getDefOrgId() {
        return defOrgId;
    }

    public IBuildDetailReport getBuildReport() {
        return buildReport;
    }

    /**
     * Read from the rule context's compiler, the same path BuildDetailReport takes for its row
     * ids.
     */
    public LinkEntityMap getLinkEntityMap() {
        return ruleContext.getRuleCompiler().getLinkEntityMap();
    }
}
