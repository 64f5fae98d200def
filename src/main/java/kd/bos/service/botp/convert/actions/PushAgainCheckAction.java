/*
 * Narrows a conversion to source bills that have no existing downstream bill of the target type,
 * but only when the rule's option policy allows pushing once. doAction collects the selected rows'
 * primary keys and passes them to findNoPushBills. That method loads each source's link-down nodes
 * and checks which linked target bills still exist in the database. It reports every source that
 * already has such a bill as a failed bill. filterSelectedRows then keeps only the remaining
 * sources' rows in the rule context's selection, and the next action is skipped when none remain.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.BusinessFlowDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 下推前校验再下推控制
 *
 */
public class PushAgainCheckAction extends AbstractConvertAction {

    public PushAgainCheckAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        super.doAction();
        
        //如果规则没有设置只允许下推一次，不执行任何处理
        if(!this.getRuleContext().getRule().getOptionPolicy().isPushOneTime()) {
            return;
        }

        // The order matters: findNoPushBills records failures for blocked bills before
        // filterSelectedRows removes their rows from the selection.
        Set<Long> srcBillIds = getSrcBillIds();
        Set<Long> noPushBillIds = findNoPushBills(srcBillIds);
        filterSelectedRows(noPushBillIds);
        // If every selected bill already has a downstream bill, later actions would have nothing
        // to convert.
        if(ruleContext.getSelectedRows().isEmpty()) {
            this.setSkipNextAction(true);
        }
    }
    /**
     * 获取继续操作的源单id列表
     *
     * @return
     */
    private Set<Long> getSrcBillIds() {
        Set<Long> srcBillIds = new HashSet<Long>(getRuleContext().getSelectedRows().size());
        for (ListSelectedRow selectedRow : getRuleContext().getSelectedRows()) {
            // The cast throws ClassCastException if a selected row's primary key is not a Long;
            // duplicate keys collapse into one entry.
            Long srcBillId = (Long) selectedRow.getPrimaryKeyValue();
            srcBillIds.add(srcBillId);
        }

        return srcBillIds;
    }

    /**
     * 找出尚无有效下游的源单id，已有有效下游的源单记为失败
     *
     * @param srcBillIds
     * @return
     */
    private Set<Long> findNoPushBills(Set<Long> srcBillIds) {
        BusinessFlowDataService bfDataService = new BusinessFlowDataService();
        Map<Long, BFRowLinkDownNode> nodes = bfDataService
                .loadBillLinkDownNodes(getContext().getSourceMainType().getName(), srcBillIds.toArray(new Long[0]),
                        true);
        // With no link graph at all, every source may be pushed; a new set is returned so the
        // caller never holds the input set itself.
        if (nodes == null || nodes.isEmpty()) {
            return new HashSet<Long>(srcBillIds);
        }

        String targetEntityNumber = getContext().getTargetMainType().getName();
        // The table id of the target entity's own table limits the search to downstream nodes of
        // the target type only.
        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(targetEntityNumber, targetEntityNumber);
        Set<Long> targetBillIds = new HashSet<Long>(nodes.size());
        for (Map.Entry<Long, BFRowLinkDownNode> entry : nodes.entrySet()) {
            List<BFRowLinkDownNode> targetNodes = entry.getValue().findTargetNodes(tableDefine.getTableId(), entry.getKey());
            for (BFRowLinkDownNode targetNode : targetNodes) {
                targetBillIds.add(targetNode.getRowId().getBillId());
            }
        }
        // Links exist but none lead to the target type, so nothing blocks the push.
        if (targetBillIds.isEmpty()) {
            return new HashSet<Long>(srcBillIds);
        }

        //查询出实际存在的单据id
        Set<String> fields = new HashSet<String>(1);
        fields.add("id");
        MainEntityType subType = EntityMetadataCache.getSubDataEntityType(targetEntityNumber,fields);
        // Only the id field is loaded, to learn which linked target bills still exist; a link
        // whose target bill no longer loads does not block a new push.
        DynamicObject[] objs = BusinessDataServiceHelper.load(targetBillIds.toArray(), subType);
        if (objs == null || objs.length == 0) {
            return new HashSet<Long>(srcBillIds);
        }

        // From here the set holds only the target ids that actually loaded.
        targetBillIds.clear();
        for (DynamicObject obj : objs) {
            targetBillIds.add((Long)obj.getPkValue());
        }

        String failMessage = String.format(ResManager.loadKDString("已有下游【%s】存在，请勿重复下推", "PushAgainCheckAction_0", "bos-mservice-botp"), getContext().getTargetMainType().getDisplayName().toString());
        Set<Long> noPushBillIds = new HashSet<Long>(srcBillIds.size());
        for (Long srcBillId : srcBillIds) {
            //找不到对应的图，不需要下推控制
            BFRowLinkDownNode node = nodes.get(srcBillId);
            if (node == null) {
                noPushBillIds.add(srcBillId);
                continue;
            }

            //找出所有的下游
            List<BFRowLinkDownNode> targetNodes = node.findTargetNodes(tableDefine.getTableId(), srcBillId);
            if (targetNodes.isEmpty()) {
                noPushBillIds.add(srcBillId);
                continue;
            }

            //查找下游中是否已存在有效的下游
            boolean bExist = false;
            for (BFRowLinkDownNode targetNode : targetNodes) {
                if (targetBillIds.contains(targetNode.getRowId().getBillId())) {
                    bExist = true;
                    break;
                }
            }
            // Example: source 1001 links to targets 5 and 6, and only 6 still loads, so bExist is
            // true, 1001 is reported as failed and left out of the result.
            if (bExist) {
                getResultManager().getReporter().failBill(srcBillId, failMessage);
            } else {
                noPushBillIds.add(srcBillId);
            }
        }

        return noPushBillIds;
    }

    private void filterSelectedRows(Set<Long> noPushBillIds) {
        // The list is copied first because it is cleared and refilled in place; without the copy,
        // clearing would also empty the rows being iterated.
        List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(ruleContext.getSelectedRows());
        ruleContext.getSelectedRows().clear();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object billId = selectedRow.getPrimaryKeyValue();
            // The key is an Object, so the lookup in a set of Long only matches when the key is
            // itself a Long.
            if (noPushBillIds.contains(billId)) {
                ruleContext.getSelectedRows().add(selectedRow);
            }
        }
    }
}
