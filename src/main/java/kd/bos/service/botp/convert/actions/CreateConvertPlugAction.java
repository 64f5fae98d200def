/*
 * Creates the plugin proxy for the current rule and stores it in the rule context, where later
 * actions such as BuildDrawFilterAction read it. Plugins are put in order by their sequence
 * number, and the proxy is given the operation, the source and target types, the rule, the report
 * flag and the conversion option.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.plugin.ConvertPlugInProxy;
import kd.bos.entity.botp.plugin.IConvertPlugIn;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

/**
 * 创建并初始化转换插件
 */
public class CreateConvertPlugAction extends AbstractConvertAction{

    public CreateConvertPlugAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        this.initializePlugIns();
    }

    /**
     * 创建并初始化转换插件代理对象。
     */
    private void initializePlugIns() {
        List<CRPlugin> pluginDefines = this.ruleContext.getRule().getPlugInPolicy().getPlugins();
        // The plugins are sorted in a copy, so the list held by the rule's plugin policy keeps its
        // own order.
        List<CRPlugin> sortPlugins = new ArrayList<>(pluginDefines);
        // Ascending by seq: plugins with seq 3, 1, 2 run as 1, 2, 3. List.sort is stable, so
        // plugins with equal seq keep the order they have in the rule.
        sortPlugins.sort(new Comparator<CRPlugin>() {
            @Override
            public int compare(CRPlugin o1, CRPlugin o2) {
                return o1.getSeq() - o2.getSeq();
            }
        });
        ConvertPlugInProxy plugProxy = new ConvertPlugInProxy(sortPlugins);
        plugProxy.setContext(context.getConvertOpType(), context.getSourceMainType(), context.getTargetMainType(),this.ruleContext.getRule());
        plugProxy.setCreateReport(ruleContext.isCreateReport());
        // Every plugin created by the proxy receives the same conversion option object from the
        // context.
        for(IConvertPlugIn plugIn : plugProxy.getPlugIns()){
            plugIn.setOption(this.context.getOption());
        }
        // Replaces any proxy already in the rule context, so this action must run before other
        // actions use the proxy.
        this.ruleContext.setPlugInProxy(plugProxy);
    }
}
