package kd.bos.service.botp.convert.actions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.group.SourceRowsGroup;

/**
 * Creates the target bills of one push-and-save batch. The first slice of a bill makes a new bill
 * with the target bill id given before the split; a later slice continues the bill that an earlier
 * batch saved, from its saved head, so its entry rows are appended to that bill. A bill that failed
 * in an earlier batch is not built again.
 */
public class CreateTargetBillBatchAction extends CreateTargetBillAction {

    private static final String BOS_MSERVICE_BOTP = "bos-mservice-botp";

    public CreateTargetBillBatchAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected boolean createNewData(SourceRowsGroup srcBillGroup, StringBuilder errMessage) {
        Object targetBillId = srcBillGroup.getTargetBillId();
        // A bill that failed in another batch is recorded as failed in this batch's result as
        // well, so no slice of it is saved here.
        if (ruleResultManager.isFail(targetBillId)) {
            batchResultManager.addFailId(targetBillId, ResManager.loadKDString("目标单其他分批转换失败，本批跳过",
                    "SaveAction_0", BOS_MSERVICE_BOTP));
            return false;
        }

        // Only the slice starting at entry seq 1 builds a new bill. Any other start seq continues
        // a bill that an earlier batch saved.
        if (srcBillGroup.getStartEntrySeq() != 1) {
            // A later slice: the bill was saved by the batch of its first slice.
            DynamicObject savedHead = ruleResultManager.getTargetBillHead(targetBillId);
            if (savedHead == null) {
                batchResultManager.addFailId(targetBillId, ResManager.loadKDString(
                        "目标单前一批次未保存成功，无法继续生成后续分录", "CreateTargetBillBatchAction_0", BOS_MSERVICE_BOTP));
                return false;
            }
            // A bill of its own with the saved head values and no rows yet, so the rows this batch
            // adds stay out of the head a later slice starts from; the save appends them.
            getModelProxy().draw(copyHead(savedHead));
            return true;
        }

        // errMessage may be null. The fresh builder still collects the failure text for addFailId.
        StringBuilder failMessage = errMessage == null ? new StringBuilder() : errMessage;
        if (!super.createNewData(srcBillGroup, failMessage)) {
            batchResultManager.addFailId(targetBillId, failMessage.toString());
            return false;
        }
        // The primary key gets the id given before the split, which is the id later slices pass to
        // getTargetBillHead. With a null id, the key is left as super set it.
        if (targetBillId != null) {
            DynamicObject headObj = getModelProxy().getDataEntity();
            context.getTargetMainType().getPrimaryKey().setValue(headObj, targetBillId);
        }
        return true;
    }

    /**
     * A target bill of the full target type holding the head values of a saved head (which may be
     * read as a head-only type).
     */
    private DynamicObject copyHead(DynamicObject savedHead) {
        BillEntityType targetMainType = context.getTargetMainType();
        DynamicObject head = new DynamicObject(targetMainType);
        for (IDataEntityProperty property : savedHead.getDataEntityType().getProperties()) {
            // Entry collections are skipped on both sides, so the copy has head values and no
            // rows.
            if (property instanceof DynamicCollectionProperty) {
                continue;
            }
            // Properties are matched by name. A saved head property the target type lacks is
            // dropped.
            IDataEntityProperty targetProperty = targetMainType.getProperties().get(property.getName());
            if (targetProperty != null && !(targetProperty instanceof DynamicCollectionProperty)) {
                targetProperty.setValue(head, property.getValue(savedHead));
            }
        }
        return head;
    }
}
