/*
 * Runs one batch of a conversion rule as a Callable, so it can run on a pool thread or be called
 * directly. call puts the captured request context on the thread when the run is not synchronous.
 * It then builds a fresh, fixed-order list of actions, a batch context with its own data model,
 * and a batch result manager. Each action gets the same four collaborators and runs in sequence.
 * Exceptions from actions end the loop and are stored in the result instead of being thrown, and
 * batch memory is cleared before the result is returned.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.SingleBatchContext;
import kd.bos.service.botp.convert.SingleBatchResultManager;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.SingleRuleResultManager;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.service.business.datamodel.DrawDataModel;

public class SingleBatchExecute implements Callable<SingleBatchResultManager> {
    /**
     * Request context captured by the creator. It is applied to the executing thread only when
     * syncExecute is false.
     */
    private RequestContext rc;
    /**
     * Defaults to false. When true, the caller runs call on its own thread, which already holds
     * the request context.
     */
    private boolean syncExecute = false;

    public boolean isSyncExecute() {
        return syncExecute;
    }

    public void setSyncExecute(boolean syncExecute) {
        this.syncExecute = syncExecute;
    }

    private static Log log = LogFactory.getLog(SingleBatchExecute.class);


    // 输入的转换上下文
    private ConvertContext context;
    // 单规则上下文
    private SingleRuleContext ruleContext;
    // 本次转换的全局结果管理器
    private ConvertResultManager resultManager;
    // 单规则的结果管理器
    private SingleRuleResultManager ruleResultManager;


    // 本批次要处理的源数据组对象（源单组）
    private SourceRowsGroup currGroupRoot;

    // 批转换动作列表
    private List<AbstractConvertAction> actions = new ArrayList<>(0);


    public SingleBatchExecute(RequestContext rc,
                              ConvertContext context,
                              SingleRuleContext ruleContext,
                              ConvertResultManager resultManager,
                              SingleRuleResultManager ruleResultManager,
                              SourceRowsGroup currGroupRoot) {
        this.rc = rc;
        this.context = context;
        this.ruleContext = ruleContext;
        this.resultManager = resultManager;
        this.ruleResultManager = ruleResultManager;
        this.currGroupRoot = currGroupRoot;

    }

    @Override
    public SingleBatchResultManager call() throws Exception {
        // Puts a copy of the captured context on the current thread, which an asynchronous pool
        // thread would otherwise lack.
        if (!isSyncExecute()) {
            RequestContext.copyAndSet(rc);
        }

        // 创建转换动作列表
        this.actions = createActions();

        // 批次上下文，批次结束时清理内存
        SingleBatchContext batchContext = new SingleBatchContext();
        batchContext.setRuleContext(ruleContext);
        batchContext.setSourceRowsGroupRoot(currGroupRoot);
        // Each batch gets its own data model, with an empty service map and a random page id.
        batchContext.setModelProxy(createDataModel());

        // 批次的转换结果
        SingleBatchResultManager batchResultManager = new SingleBatchResultManager();


        batchResultManager.setSourceRowsGroupRoot(currGroupRoot);


        try {
            // All actions share the same rule context, rule result manager, batch context and
            // batch result manager. The first exception skips every remaining action, including
            // the save.
            for (AbstractConvertAction action : actions) {
                action.setRuleContext(ruleContext);
                action.setRuleResultManager(ruleResultManager);
                action.setBatchContext(batchContext);
                action.setBatchResultManager(batchResultManager);
                // 执行
                action.action();

            }

        } catch (KDBizException ex) {
            // 侦测业务异常，反馈给结果管理器
            batchResultManager.setException(ex);

        } catch (Throwable ex) {
            // 侦测到系统异常，反馈给结果管理器，记录日志
            batchResultManager.setException(ex);
            log.error(ex);

        }

        // Runs on both the success and the failure path, because the catch blocks do not rethrow.
        batchContext.clearMemory();
        batchContext = null;

        return batchResultManager;
    }

    /**
     * 创建转换动作，这里决定了批动作的执行逻辑
     * 
     * @return
     */
    private List<AbstractConvertAction> createActions() {
        // Order matters. Data is loaded before target bills are created, fields are mapped before
        // org checks, link info and business rules, and the layout and attachment panels are
        // prepared before the save. SaveAction runs last so it sees fully built bills.
        List<AbstractConvertAction> list = new ArrayList<>();
        list.add(new LoadSourceDataBatchAction(context, resultManager));
        list.add(new LoadDependEntityRowsBatchAction(context, resultManager));
        list.add(new CreateTargetBillBatchAction(context, resultManager));
        list.add(new CreateLinkEntityRowsAction(context, resultManager));
        list.add(new CreateDependEntityRowsAction(context, resultManager));
        list.add(new MappingDependFieldAction(context, resultManager));// 映射非源表字段
        list.add(new MappingFieldAction(context, resultManager));// 映射源表字段
        list.add(new CreateOrgCheckAction(context, resultManager));// 组织校验
        list.add(new FillLinkInfoAction(context, resultManager));// 填充上游单据信息
        list.add(new ExecuteBizRuleAction(context, resultManager));// 执行业务规则
        list.add(new BuildPushLayoutAction(context, resultManager)); // 构建下推布局
        list.add(new AttachmentPanelPushForSaveAction(context, resultManager));// 保存前处理附件面板
        list.add(new SaveAction(context, resultManager)); // 保存目标单
        return list;
    }

    private DrawDataModel createDataModel() {
        Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
        String targetEntityNumber = context.getInputArgs().getTargetEntityNumber();
        // The random UUID keeps page ids distinct between batches.
        String pageId = UUID.randomUUID().toString();
        return new DrawDataModel(targetEntityNumber, pageId, services);
    }


    public SourceRowsGroup getCurrGroupRoot() {
        return currGroupRoot;
    }


}
