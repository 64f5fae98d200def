// Stand-in for the host platform's class: the filter panel of a list; it holds the bills the list
// was opened for (the show parameter's link query ids), if any.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;

public class FilterContainer extends Control {
    public List<Object> getLinkQueryPkIdCollection() {
        return ((ListShowParameter) getView().getFormShowParameter()).getLinkQueryPkIds();
    }
}
