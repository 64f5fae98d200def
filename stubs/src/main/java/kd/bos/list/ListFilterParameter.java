// Stand-in for the host platform's class: the filter a list opens with: a filter expression over
// its fields, filters, and the entry whose rows are selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private String qFilter;
    private final List<QFilter> qFilters = new ArrayList<>();
    private String selectEntity;

    public String getQFilter() {
        return qFilter;
    }

    public void setQFilter(String qFilter) {
        this.qFilter = qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getSelectEntity() {
        return selectEntity;
    }

    public void setSelectEntity(String selectEntity) {
        this.selectEntity = selectEntity;
    }
}
