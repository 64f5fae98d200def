// Stand-in for the host platform's class: a grid in which the user sets a filter over the fields
// of an entity; it keeps the entity, the columns offered and the filter set (SetValue is the
// plugin's setting as well as the user's edit).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void SetValue(FilterCondition filterCondition) {
        state.filterCondition = filterCondition;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** The filter the grid holds now. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
