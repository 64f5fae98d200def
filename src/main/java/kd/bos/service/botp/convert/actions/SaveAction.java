/*
 * Saves the target bills built for one conversion batch and records how each one turned out. It
 * first fires the after-convert plugin event and takes back the entity set that plugins may have
 * replaced. Bills already marked failed at rule level are skipped, and the rest are saved in one
 * call. That call's success ids then drive attachment writing, failure messages and header
 * caching, in that order. State crosses batches through the rule result manager (failed bill ids,
 * cached heads) and through the global result manager (source row ids per target bill, pending
 * attachment infos).
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.AttachmentInfoPackage;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.entity.botp.runtime.AttachmentPanelMap;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.group.SourceRowsGroup;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存动作
 *
 */
public class SaveAction extends AbstractConvertAction {
    private static final String BOS_MSERVICE_OPERATION = "bos-mservice-botp";

    public SaveAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();

        // 触发转换后事件
        ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
        // The event carries the target entities and the source field properties. A plugin may swap
        // the entity set, so it is read back from the event before anything is saved.
        AfterConvertEventArgs eventArgs =
                new AfterConvertEventArgs(targetExtDataSet, ruleContext.getRuleCompiler().getLinkEntityMap().getSrcFldPropertys());
        ruleContext.getPlugInProxy().fireAfterConvert(eventArgs);
        targetExtDataSet = eventArgs.getTargetExtDataEntitySet();

        // 准备保存目标单
        ExtendedDataEntity[] headExtEntitys =
                targetExtDataSet.FindByEntityKey(context.getInputArgs().getTargetEntityNumber());
        // savingBillList holds only the ids actually sent to save. outFailMessage later checks
        // these ids, and no others, against the success list.
        Set<Object> savingBillList = new HashSet<>(headExtEntitys.length);
        List<DynamicObject> targetBillObjs = new ArrayList<>(headExtEntitys.length);
        for (int i = 0; i < headExtEntitys.length; i++){
            DynamicObject obj = headExtEntitys[i].getDataEntity();
            Object billId = obj.getPkValue();
            // The rule result manager outlives a single batch. A bill marked failed in an earlier
            // batch is recorded as failed here too, with a skip message, and is not saved again.
            if (ruleResultManager.isFail(billId)) {
                // 如果整单转换失败了，就不保存了，避免一个错误信息重复保存多次
                batchResultManager.addFailId(billId,
                        ResManager.loadKDString("目标单其他分批转换失败，本批跳过", "SaveAction_0", "bos-mservice-botp", new Object[0]));
            } else { // 如果没有失败
                targetBillObjs.add(obj);
                savingBillList.add(billId);
            }
        }
        // When every bill was skipped, no save runs and no failure processing happens; the skipped
        // bills already carry their messages.
        if (!targetBillObjs.isEmpty()) {
            // 都保存一次，保存成功的自然会被加入成功列表里
            doSave(targetBillObjs.toArray(new DynamicObject[0]), savingBillList, headExtEntitys);
        }

        // 释放掉内存
        targetBillObjs = null;
        headExtEntitys = null;
        // Dropping the target entities lets the batch release them once they are saved.
        setTargetExtendedDataEntities(null);

        // 重要：清理转换源数据之间的关联关系 ！！！
        batchContext.getSourceRowsGroupRoot().clearSourceRow();
    }

    /**
     * 保存目标数据
     * 
     * @param objs
     */
    private void doSave(DynamicObject[] objs, Set<Object> savingBillList,
            ExtendedDataEntity[] extendedDataEntities) {

        // 设定保存选项参数
        String strTure = String.valueOf(true);
        // Every flag below is set to the string form of true.
        OperateOption saveOption = OperateOption.create();
        // 设置忽略警告
        saveOption.setVariableValue("ignorewarn", strTure);
        // 设置不需要发起业务交互
        saveOption.setVariableValue("ignoreinteraction", strTure);
        // 标记数据来源为BOTP转换
        saveOption.setVariableValue("botptag_of_datasource", String.valueOf(true));
        // 添加分录行的参数
        saveOption.setVariableValue("bos_save_appendentryrows", strTure);
        // 本身可以转换单据，单据建立跨组织关系时，默认检查是否与目标单据属于同组织，非同组织不允许转换。
        // 当前转换单据已检查过，跨组织关系不用再判断。
        saveOption.setVariableValue("ishasright", strTure);

        // 保存
        OperationResult saveResult = SaveServiceHelper.saveOperate(getContext().getTargetMainType().getName(), objs, saveOption);
        // Defaults to an empty list, so the later steps get a non-null list even when the save
        // result is null or has no successes.
        List<Object> successPkIds = new ArrayList<>(0);
        if (saveResult != null && saveResult.getSuccessPkIds() != null
                && !saveResult.getSuccessPkIds().isEmpty()) {
            successPkIds = saveResult.getSuccessPkIds();
        }
        // Success ids must be recorded before outFailMessage. That method treats any sent id
        // missing from the batch success list as failed, so reversing the order would report every
        // bill as failed.
        batchResultManager.addSuccessIds(successPkIds);

        // 更新转换日志的目标单信息
        resultManager.getLogger().updateConvertTargetInfo(context, extendedDataEntities);

        // 保存单据附件
        persistAttachmentPanelInfos(successPkIds, extendedDataEntities);

        // 处理失败信息
        outFailMessage(savingBillList, saveResult);

        // 保存成功的单，记录头并加入目标单集合
        outSuccessObjs(saveResult);

    }

    /**
     * 保存单据附件
     * 
     * @param successPkIds
     * @param extendedDataEntities
     */
    @SuppressWarnings("unchecked")
    private void persistAttachmentPanelInfos(List<Object> successPkIds,
            ExtendedDataEntity[] extendedDataEntities) {
        // With no attachment panel mappings the method returns at once, and the per-bill source id
        // tracking below is skipped as well.
        Map<String, AttachmentPanelMap> attachmentPanelMapRules =
                ruleContext.getRuleCompiler().getAttachmentPanelMaps();
        if (attachmentPanelMapRules == null || attachmentPanelMapRules.isEmpty()) {
            return;
        }

        /*
         * 附件面板映射规则：合并源单据行附件与非合并源单据行附件（合并指由多个源单据行映射到目标单据一个附件面板）
         * 1、当前源单据行映射：对于非合并规则的源单据行，总是删除上一次映射保存的该附件面板附件，然后再添加当前的源单据行映射到当前目标单据附件 2、不同批次映射：对于合并规则的源单据行，不用特殊处理，直接追加
         */

        // 收集非合并映射的附件面板
        Set<String> firstRowMappingAttachmentPanelKeys = getFirstRowMappingAttachmentPanelKeys(attachmentPanelMapRules);

        // 保存上次保存的目标单对应的源单据行ID
        Map<Object, List<Object>> savingTargetBillSourceIds = resultManager.getSavingTargetBillSourceIds();

        // 循环处理目标单的附件
        for (ExtendedDataEntity extDataEntity : extendedDataEntities) {
            // Source row ids are gathered before the success check, so they pile up even for bills
            // that failed to save or have no attachments. The first batch for a bill puts its list
            // into the shared map, and later batches append to that list.
            Object targetPk = extDataEntity.getBillPkId();
            List<Object> sourcePks = (List<Object>) extDataEntity.getValue("botp_attachment_mapping_source_row_ids");
            if (sourcePks == null) {
                sourcePks = new ArrayList<>();
            }

            // 累计保存每个目标单对应的源单据行ID
            List<Object> targetBillSourceIds = savingTargetBillSourceIds.get(targetPk);
            if (targetBillSourceIds == null) {
                savingTargetBillSourceIds.put(targetPk, sourcePks);
            }
            else {
                targetBillSourceIds.addAll(sourcePks);
            }

            Map<String, List<AttachmentItemInfo>> attachInfoMap =
                    (Map<String, List<AttachmentItemInfo>>)extDataEntity.getValue("botp_source_attachmentpanel_infos");
            if (attachInfoMap == null) {
                // 没有附件信息，处理下一个目标单
                continue;
            }
            // Only bills the save reported as successful get attachments written.
            if (!successPkIds.contains(targetPk)) {
                continue;
            }

            // Non-merge panels are cleared for this bill before the current attachments are
            // written, so a later batch replaces them instead of adding to them. Merge panels just
            // keep appending.
            if (!firstRowMappingAttachmentPanelKeys.isEmpty()) {
                // 删除上一批次已保存的非合并附件面板附件
                removeSavedFirstSourceBillAttachmentsByLastBatch(
                        ruleContext.getContext().getTargetMainType().getName(), targetPk,
                        firstRowMappingAttachmentPanelKeys);
            }

            // 持久化当前目标单附件
            persistAttachments(targetPk, attachInfoMap);

            // 释放本次保存过的单据的内存
            resultManager.getBillAttachmentPanelInfos().remove(targetPk);
        }
    }

    /**
     * 获取第一行映射的附件面板映射
     * 
     * @param attachmentPanelMapRules
     * @return
     */
    private Set<String> getFirstRowMappingAttachmentPanelKeys(
            Map<String, AttachmentPanelMap> attachmentPanelMapRules) {
        // 非合并的源单据参与映射的第一个源单据行，其附件只能先删除，然后再添加
        Set<String> firstRowMappingAttachmentPanelKeys = new HashSet<>();
        // Keys whose mapping is null or marked as merge are left out. For example, rules {a:
        // merge, b: non-merge, c: null} give {b}.
        for (Map.Entry<String, AttachmentPanelMap> entry : attachmentPanelMapRules.entrySet()) {
            // 非合并的添加
            if (entry.getValue() == null || entry.getValue().isMergeAttachments()) {
                continue;
            }
            firstRowMappingAttachmentPanelKeys.add(entry.getKey());
        }
        return firstRowMappingAttachmentPanelKeys;
    }

    /**
     * 删除上一批次保存的非合并附件面板的附件
     * 
     * @param targetFormId
     * @param targetPk
     */
    private void removeSavedFirstSourceBillAttachmentsByLastBatch(String targetFormId,
            Object targetPk, Set<String> firstRowMappingAttachmentPanelKeys) {
        // Deletes bos_attachment rows that match the bill's pk as a string, the target form name
        // and any of the given panel keys.
        ORM orm = ORM.create();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("FInterID", "=", String.valueOf(targetPk)));// 主键按字符串比较
        filters.add(new QFilter("FBillType", "=", targetFormId));
        filters.add(new QFilter("fattachmentpanel", "in", firstRowMappingAttachmentPanelKeys));
        orm.delete("bos_attachment", filters.toArray(new QFilter[0]));
    }

    /**
     * 保存单据附件
     * 
     * @param targetPk
     * @param billAttachItemInfos
     */
    private void persistAttachments(Object targetPk,
            Map<String, List<AttachmentItemInfo>> billAttachItemInfos) {
        // The package is built from the target type's app id and form name plus the bill pk.
        // persist writes every panel entry in the map.
        MainEntityType targetEntityType = ruleContext.getContext().getTargetMainType();
        AttachmentInfoPackage pkg = new AttachmentInfoPackage();
        pkg.setAppId(targetEntityType.getAppId());
        pkg.setFormId(targetEntityType.getName());
        pkg.setPkId(targetPk);
        pkg.setAttachmentInfo(billAttachItemInfos);
        pkg.persist();
    }

    /**
     * 处理保存失败记录
     * 
     * @param pkIds
     * @param saveResult
     */
    private void outFailMessage(Set<Object> pkIds, OperationResult saveResult) {
        // Errors are split into general messages and messages tied to one of the sent bills.
        List<IOperateInfo> opFailInfos = new ArrayList<>(0);
        Map<Object, List<IOperateInfo>> billErrors = new HashMap<>(0);
        splitErrorInfoByBill(pkIds, saveResult, opFailInfos, billErrors);

        // 所有单据共性的失败信息
        StringBuilder failMessage = new StringBuilder();
        // General messages are joined with "  \r\n". Sent bills that failed without errors of
        // their own all get this text.
        for (IOperateInfo info : opFailInfos) {
            failMessage.append(info.getMessage()).append("  \r\n");
        }

        // 拼接失败信息
        for (Object id : pkIds) {
            // Only ids that were sent for saving and are missing from the batch success list get a
            // message here.
            if (!batchResultManager.getSuccessIds().contains(id)) {
                if (!billErrors.containsKey(id)) {
                    // 记录失败信息
                    batchResultManager.addFailId(id, failMessage.toString());
                } else {
                    StringBuilder errBuilder = new StringBuilder();
                    errBuilder.append(ResManager.loadKDString("保存校验失败：\r\n", "SaveAction_1", "bos-mservice-botp", new Object[0]));
                    // 对于单个单据，只显示前几条详细错误
                    int i = 0;
                    // A bill shows at most four messages. With five errors, messages one to three
                    // each end in a line break, the fourth ends in "  ...", and the fifth is
                    // dropped.
                    for (IOperateInfo info : billErrors.get(id)) {
                        if (i >= 3) {
                            errBuilder.append(info.getMessage()).append("  ...");
                            break;
                        }
                        errBuilder.append(info.getMessage()).append("  \r\n");
                        i++;
                    }

                    // 记录失败信息
                    batchResultManager.addFailId(id, errBuilder.toString());
                }
            }
        }

        // All of the batch's fail ids go to rule level, including the ones skipped in doAction.
        // Later batches read this set before saving (see the isFail check above).
        if (!batchResultManager.getFailIds().isEmpty()) {
            // 本批有失败记录时，记录到全局
            ruleResultManager.addFailBillIds(batchResultManager.getFailIds().keySet().toArray());
        }

    }

    /**
     * 记录保存成功的单
     * 
     * @param saveResult
     */
    private void outSuccessObjs(OperationResult saveResult) {
        // No heads are cached unless the save reported at least one success.
        if (saveResult == null || saveResult.getSuccessPkIds() == null
                || saveResult.getSuccessPkIds().isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> idToObjs = loadHead(saveResult.getSuccessPkIds().toArray());
        List<DynamicObject> successObjs = new ArrayList<>();
        // A group counts only if it starts at entry sequence 1, continues in a later batch, and
        // its target bill was saved here. The header of such a bill is handed to the rule result
        // manager.
        for (SourceRowsGroup billGroup : getSourceRowsGroupRoot().getChildGroupList()) {
            // 只记录有下一批的
            if (billGroup.getStartEntrySeq() != 1 || !billGroup.isExistNextBatch()) {
                continue;
            }
            if (!batchResultManager.getSuccessIds().contains(billGroup.getTargetBillId())) {
                continue;
            }
            successObjs.add(idToObjs.get(billGroup.getTargetBillId()));
        }
        if (!successObjs.isEmpty()) {
            ruleResultManager.putTargetBillHeads(successObjs.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 读取单据头
     * 
     * @param pkIds
     * @return
     */
    private Map<Object, DynamicObject> loadHead(Object[] pkIds) {
        // Only header fields are read. Referenced objects of those headers are then loaded through
        // the cached reference manager.
        IDataManager dataManager = DataManagerUtils.getDataManager(getContext().getTargetMainType());
        dataManager.setSelectHeadOnly(true);
        Object[] objs = dataManager.read(pkIds);
        // A null or empty read gives an empty map.
        if (objs == null || objs.length == 0) {
            return new HashMap<>(0);
        }
        // 加载对象头的关联字段
        CachedLoadReferenceObjectManager manager =
                new CachedLoadReferenceObjectManager(getContext().getTargetMainType(), false);
        manager.Load(objs);
        Map<Object, DynamicObject> map = new HashMap<>(objs.length);
        for (Object obj : objs) {
            DynamicObject o = (DynamicObject)obj;
            // The map is keyed by each object's pk value, which is how outSuccessObjs looks up
            // target bill ids.
            map.put(o.getPkValue(), o);
        }
        return map;

    }

    /**
     * Fills opFailInfos with general messages and billErrors with per-bill lists. Both are
     * out-parameters owned by outFailMessage.
     */
    private void splitErrorInfoByBill(Set<Object> pkIds, OperationResult saveResult,
            List<IOperateInfo> opFailInfos, Map<Object, List<IOperateInfo>> billErrors) {

        // 全部失败时，收集操作结果的总体信息
        if (saveResult.getSuccessPkIds() != null && saveResult.getSuccessPkIds().isEmpty()
                && StringUtils.isNotBlank(saveResult.getMessage())) {
            // The overall result message counts as a general failure only when the success list is
            // present but empty and the message is not blank.
            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            errInfo.setMessage(saveResult.getMessage());
            opFailInfos.add(errInfo);
        }

        // 根据单据记录错误信息
        for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
            Object pkValue = info.getPkValue();
            // An error whose pk was not among the sent ids, including a null pk, is treated as
            // general.
            if (!pkIds.contains(pkValue)) {
                opFailInfos.add(info);
            } else {
                if (!billErrors.containsKey(pkValue)) {
                    billErrors.put(pkValue, new ArrayList<>());
                }
                billErrors.get(pkValue).add(info);
            }
        }
        // When no general message exists, an "unknown reason" entry is added. This is done even if
        // per-bill errors exist, so a failed bill without its own errors never gets an empty
        // message.
        if (opFailInfos.isEmpty()) {
            OperateErrorInfo errInfo = new OperateErrorInfo("", ErrorLevel.Error, null);
            errInfo.setMessage(
                    ResManager.loadKDString("未知原因导致的保存失败。", "SaveAction_2", "bos-mservice-botp", new Object[0]));
            opFailInfos.add(errInfo);
        }
    }
}
