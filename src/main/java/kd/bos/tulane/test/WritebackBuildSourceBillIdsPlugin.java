/*
 * Adds the entry rows of the source bills to the write-back event. It loads every source bill
 * named by the event's bill ids as the source main type. It then registers one entry record for
 * each row of the bill's "entryentity" collection, holding the bill id, the row id and the table
 * id of that entry.
 */
package kd.bos.tulane.test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildSourceBillIdsEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 反写时候获取上游单据
 *
 */
public class WritebackBuildSourceBillIdsPlugin extends AbstractWriteBackPlugIn {

    @Override
    public void afterBuildSourceBillIds(AfterBuildSourceBillIdsEventArgs e) {

        BillEntityType srcMainType = e.getSrcMainType();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(e.getBillIds().toArray(), srcMainType);
        for (DynamicObject object : dynamicObjects) {
            // 分录表id
            Long tableId = ConvertMetaServiceHelper.loadTableDefine(srcMainType.getName(), "entryentity").getTableId();
            Long billId = (Long) object.getPkValue();
            DynamicObjectCollection bfrowcolection = object.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : bfrowcolection) {
                // Primary keys are cast to Long, so a key of another type throws
                // ClassCastException.
                Long rowId = (Long) row.getPkValue();
                // The constructor takes its arguments in the order bill id, row id, table id,
                // which differs from the order in which they are read above.
                AfterBuildSourceBillIdsEventArgs.EntryInfo rowinfo = new AfterBuildSourceBillIdsEventArgs.EntryInfo(billId, rowId, tableId);
                // 添加源单分录信息
                e.addEntryInfo(rowinfo);
            }
        }
    }
}
