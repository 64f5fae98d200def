// Stand-in for the host platform's class: the context a formula runs in over one row of a bill
// (a RowDataModel); its variables are the row's field values.
package kd.bos.entity.formula;

public class BOSExpressionContext implements ExpressionContext {
    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    @Override
    public boolean tryGetValue(String key, OutValue<Object> value) {
        value.set(rowDataModel.getValue(key));
        return true;
    }
}
