package kd.bos.service.botp.track.getvaluemode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BatchFuncRunParam;

/**
 * The context a write-back formula or condition runs in: the row it is evaluated on, a function
 * that may replace what a variable reads, and the results of the batch functions called once for
 * all rows.
 */
public class WBExpressionContext implements ExpressionContext {

    private RowDataModel rowDataModel;

    private ReplaceVerValue replaceFunc;

    /**
     * Starts empty so lookups before any batch run find no results instead of a null map.
     */
    private Map<BatchFuncRunParam, Object> batchRunResult = new HashMap<>();

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    public void setRowDataModel(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public void setReplaceFunc(ReplaceVerValue replaceFunc) {
        this.replaceFunc = replaceFunc;
    }

    public Map<BatchFuncRunParam, Object> getBatchRunResult() {
        return batchRunResult;
    }

    /**
     * A null map is kept as an empty one.
     */
    public void setBatchRunResult(Map<BatchFuncRunParam, Object> batchRunResult) {
        this.batchRunResult = batchRunResult == null ? new HashMap<>() : batchRunResult;
    }

    /**
     * A variable reads the field of the current row (or of its parent rows) that it names, and the
     * replace function may then change that value. Without a row there is nothing to read.
     */
    @Override
    public boolean tryGetValue(String key, OutValue<Object> value) {
        // Returning false makes getVarValues bind the variable to null.
        if (rowDataModel == null || rowDataModel.getActiveRow() == null) {
            return false;
        }
        // The key is the variable text as written, e.g. entryentity.qty, and the row model
        // resolves it.
        Object fieldValue = rowDataModel.getValue(key);
        if (replaceFunc != null) {
            // The replaced value is used even when it is null.
            fieldValue = replaceFunc.replace(rowDataModel, key, fieldValue);
        }
        value.set(fieldValue);
        return true;
    }
}
