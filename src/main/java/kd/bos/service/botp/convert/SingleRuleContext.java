/*
 * Holds the state for applying one conversion rule: the shared ConvertContext, the rule and its
 * compiled form, the plugin proxy, the draw data model, the selected rows, and several caches and
 * managers. Conversion actions fill this object and read it in turn. For example,
 * CreateConvertPlugAction stores the plugin proxy, and BuildDrawFilterAction later reads it, so
 * the first action must run before the second. Most fields are filled through setters. The report
 * builders and the function library are created on first request, and the caches and managers
 * start as fresh instances for each context.
 */
package kd.bos.service.botp.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.ConvertPlugInProxy;
import kd.bos.entity.botp.runtime.CRExpressionLocalCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.service.botp.convert.baseversion.BasedataVersionManager;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.mulbasefunpara.MulbasedataParaManager;
import kd.bos.service.botp.convert.report.IBuildDetailReport;
import kd.bos.service.business.datamodel.DrawDataModel;

/**
 * 单个转换规则的上下文
 */
public class SingleRuleContext {
    /**
     *  转换上下文
     */
    private ConvertContext context;
    /**
     * 当前正在处理的规则
     */
    private ConvertRuleElement rule;
    /**
     * 是否需要自动保存。
     */
    private boolean autoSave;
    /**
     * 规则编译结果
     */
    private ConvertRuleCompiler ruleCompiler;
    /**
     * 转换过程中使用的插件代理对象。
     */
    private ConvertPlugInProxy plugInProxy;
    /**
     * 模型代理对象
     */
    private DrawDataModel modelProxy;
    /**
     * 选单结果。
     */
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    /**
     * 按源单关联实体名缓存的明细报告构建器。
     */
    private Map<String, IBuildDetailReport> srcRowReportBuilders = new HashMap<>();
    /**
     * 函数库。
     */
    private FunctionManage funcLib;
    /**
     * 表达式缓存
     */
    private CRExpressionLocalCache expLocalCache = new CRExpressionLocalCache();
    /**
     * 是否生成转换报告
     */
    private boolean createReport;

    /**
     * Tells the plugin proxy whether to build a conversion report; CreateConvertPlugAction copies
     * this flag into the proxy when it creates it.
     */
    public boolean isCreateReport() {
        return createReport;
    }

    public void setCreateReport(boolean createReport) {
        this.createReport = createReport;
    }

    /**
     * 主数据版本化管理器
     */
    private BasedataVersionManager basedataVersionManager = new BasedataVersionManager();

    /**
     * 多基础资料赋值管理器
     */
    private MulbasedataParaManager mulbasedataParaManager = new MulbasedataParaManager();

    public ConvertContext getContext() {
        return context;
    }

    public void setContext(ConvertContext context) {
        this.context = context;
    }
    
    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public void setRule(ConvertRuleElement rule) {
        this.rule = rule;
    }
    
    public ConvertRuleCompiler getRuleCompiler() {
        return ruleCompiler;
    }

    public void setRuleCompiler(ConvertRuleCompiler ruleCompiler) {
        this.ruleCompiler = ruleCompiler;
    }
    
    public ConvertPlugInProxy getPlugInProxy() {
        return plugInProxy;
    }

    public void setPlugInProxy(ConvertPlugInProxy plugInProxy) {
        this.plugInProxy = plugInProxy;
    }

    public DrawDataModel getModelProxy() {
        return modelProxy;
    }

    public void setModelProxy(DrawDataModel modelProxy) {
        this.modelProxy = modelProxy;
    }

    /**
     * Returns one builder for each source link entity, keyed by the entity's name and created on
     * the first request with this context passed in. Two EntityType objects that share a name
     * therefore share one builder for the life of this context.
     */
    public IBuildDetailReport getSrcRowReportBuilder(EntityType srcLinkEntity) {
        IBuildDetailReport srcRowReportBuilder = this.srcRowReportBuilders.get(srcLinkEntity.getName());
        if (srcRowReportBuilder == null) {
            srcRowReportBuilder = IBuildDetailReport.create(this, srcLinkEntity);
            this.srcRowReportBuilders.put(srcLinkEntity.getName(), srcRowReportBuilder);
        }
        return srcRowReportBuilder;
    }
    
    /**
     * There is no setter, so callers fill this live list directly, and it starts empty rather than
     * null.
     */
    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    /**
     * Built lazily from the common function types on the first call, unless setFuncLib already
     * supplied a library; after that the same instance is returned each time.
     */
    public FunctionManage getFuncLib() {
        if (this.funcLib == null) {
            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            this.funcLib = FunctionManage.get(functionTypes);
        }
        return this.funcLib;
    }

    public void setFuncLib(FunctionManage funcLib) {
        this.funcLib = funcLib;
    }

    /**
     * A new cache is created for each context, so cached expressions are not shared with other
     * rule contexts unless a caller installs the same cache through the setter.
     */
    public CRExpressionLocalCache getExpLocalCache() {
        return expLocalCache;
    }

    public void setExpLocalCache(CRExpressionLocalCache expLocalCache) {
        this.expLocalCache = expLocalCache;
    }

    /**
     * Created with the context and has no setter, so every caller of this context gets the same
     * manager instance.
     */
    public BasedataVersionManager getBasedataVersionManager() {
        return basedataVersionManager;
    }


    public MulbasedataParaManager getMulbasedataParaManager() {
        return mulbasedataParaManager;
    }
}
