package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;

/**
 * The arguments of the convert event raised before the rule's data filter is compiled: the
 * selected source rows, and what a plugin adds to the filter: filters on the source bill, an
 * expression over its fields and a description of both for the report. A plugin may also drop the
 * rule's own filter (ignoreRuleFilterPolicy) and keep only its own.
 */
public class BeforeBuildRowConditionEventArgs {
    /**
     * Starts empty, so a plugin can add rows at once. After setSelectedRows it holds whatever was
     * passed, null included.
     */
    private List<ListSelectedRow> selectedRows = new ArrayList<>();
    /**
     * False by default, so the rule's own filter applies unless a plugin sets this.
     */
    private boolean ignoreRuleFilterPolicy;
    /**
     * There is no setter, so this list is never null. A plugin adds its filters through
     * getCustQFilters.
     */
    private List<QFilter> custQFilters = new ArrayList<>();
    private String custFilterExpression;
    private String custFilterDesc;

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public boolean isIgnoreRuleFilterPolicy() {
        return ignoreRuleFilterPolicy;
    }

    public void setIgnoreRuleFilterPolicy(boolean ignoreRuleFilterPolicy) {
        this.ignoreRuleFilterPolicy = ignoreRuleFilterPolicy;
    }

    /** The live list of the plugin's filters on the source bill. */
    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }

    public String getCustFilterExpression() {
        return custFilterExpression;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }

    public String getCustFilterDesc() {
        return custFilterDesc;
    }

    public void setCustFilterDesc(String custFilterDesc) {
        this.custFilterDesc = custFilterDesc;
    }

    @Override
    public String toString() {
        // The filters print through the list's toString. The selected rows are left out.
        return "ignoreRuleFilterPolicy: " + ignoreRuleFilterPolicy + "; filters: " + custQFilters + "; expression: "
                + custFilterExpression + "; description: " + custFilterDesc;
    }
}
