// Stand-in for the host platform's class: a control that holds other controls; controls made at
// run time (their metadata maps, with "key") can be added to it and taken out again. It keeps
// the data model set on it.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> runtimeControls = new ArrayList<>();
    private IDataModel model;

    public List<Control> getItems() {
        return items;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public List<Map<String, Object>> getRuntimeControls() {
        return runtimeControls;
    }

    public void addControls(List<Map<String, Object>> controls) {
        runtimeControls.addAll(controls);
    }

    public void deleteControls(String... keys) {
        runtimeControls.removeIf(control -> Arrays.asList(keys).contains(control.get("key")));
    }
}
