package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The arguments of the convert event raised before the source rows are read: the fields to read
 * (a comma-separated select list) and the filters; a plugin may change both, and the rows are read
 * with what it leaves here.
 */
public class BeforeGetSourceDataEventArgs {
    private String selectSQL;
    private List<QFilter> qFilters;

    public BeforeGetSourceDataEventArgs(String selectSQL, List<QFilter> qFilters) {
        this.selectSQL = selectSQL;
        // The list is copied, so a plugin adding filters leaves the caller's list alone. A null
        // becomes an empty list.
        this.qFilters = qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters);
    }

    public String getSelectSQL() {
        return selectSQL;
    }

    public void setSelectSQL(String selectSQL) {
        this.selectSQL = selectSQL;
    }

    /** The live list of the filters. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        // Unlike the constructor, this stores the list as given, null included.
        this.qFilters = qFilters;
    }

    @Override
    public String toString() {
        return "select " + selectSQL + " where " + qFilters;
    }
}
