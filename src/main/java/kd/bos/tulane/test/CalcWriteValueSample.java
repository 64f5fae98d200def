/*
 * Spreads a write-back total evenly over the source rows. After the framework computes the value
 * to write, each source row's entry in the map is replaced by the total divided by the number of
 * rows, rounded down.
 */
package kd.bos.tulane.test;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;

/**
 * 计算写入的值的插件，将总值平均分摊到各源单行
 */
public class CalcWriteValueSample extends AbstractWriteBackPlugIn {

    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        // With no map or only one source row there is nothing to split, so the framework's own
        // values are kept.
        if (e.getSrcRowVal() == null || e.getSrcRowVal().size() <= 1) {
            return;
        }
        // 数据的总数
        BigDecimal allVal = e.getVal();
        // 明细集合
        Map<BFRowId, BigDecimal> srcRowVal = e.getSrcRowVal();

        for (Map.Entry<BFRowId, BigDecimal> entry : srcRowVal.entrySet()) {
            // 单行数据
            BFRowId rowId = entry.getKey();
            Long mainTableId = rowId.getMainTableId();
            Long tableId = rowId.getTableId();
            Long billId = rowId.getBillId();
            Long entryId = rowId.getEntryId();

            BigDecimal valForSingle = calcWriteValueForSingle(srcRowVal, rowId, allVal);
            srcRowVal.put(rowId, valForSingle);
        }
    }

    /**
     * 单据体的每行数据
     */
    private BigDecimal calcWriteValueForSingle(Map<BFRowId, BigDecimal> srcRowVal, BFRowId rowId, BigDecimal allVal) {
        // The quotient keeps the scale of allVal. For example, a total of 10 at scale 0 over 3
        // rows gives 3 for each row, and ROUND_DOWN drops the remainder of 1.
        return allVal.divide(new BigDecimal(srcRowVal.size()), BigDecimal.ROUND_DOWN);
    }

}
