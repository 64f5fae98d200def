// Stand-in for the host platform's class: a column of a user's grid configuration: the field it
// shows, whether it is hidden, and the columns of a group (its caption and look are not kept).
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

public class GridConfigurationRow {
    private String fieldKey;
    private boolean hide;
    private List<GridConfigurationRow> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public List<GridConfigurationRow> getChildren() {
        return children;
    }

    public void setChildren(List<GridConfigurationRow> children) {
        this.children = children;
    }
}
