// Stand-in for the host platform's class: a grid in which the user sets a filter over the fields
// of an entity; it keeps the filter set (SetValue is the plugin's setting as well as the user's
// edit).
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void SetValue(FilterCondition filterCondition) {
        state.filterCondition = filterCondition;
    }

    public void setEntityNumber(String entityNumber) {
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
    }

    /** The filter the grid holds now. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
