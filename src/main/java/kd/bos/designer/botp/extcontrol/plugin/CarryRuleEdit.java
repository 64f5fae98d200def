/*
 * A dialog that lets the user pick one conversion rule. It reads a JSON map from the "nodes"
 * custom param and fills the combo: each key becomes an item value and each value becomes its
 * caption. A click returns the chosen value to the parent under "node" and closes the dialog.
 */
package kd.bos.designer.botp.extcontrol.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <pre>
 * 功能描述
 *  1. 选择转换规则页面
 * </pre>
 */
public class CarryRuleEdit extends AbstractFormPlugin {

    private static final String BTN_SELECT_CONVERTRULE = "btn_select_convertrule";

    @Override
    public void initialize() {

        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String nodes = (String) getView().getFormShowParameter().getCustomParam("nodes");
        // The JSON must be an object of string pairs; each entry turns into one combo item, in the
        // map's iteration order.
        Map<String, String> ruleNodes = SerializationUtils.fromJsonString(nodes, Map.class);
        List<ComboItem> items = new ArrayList<>(ruleNodes.size());
        for (Map.Entry<String, String> entry : ruleNodes.entrySet()) {
            ComboItem item = new ComboItem(new LocaleString(entry.getValue()), entry.getKey());
            items.add(item);
        }
        ComboEdit comboEdit = (ComboEdit) getView().getControl(BTN_SELECT_CONVERTRULE);
        comboEdit.setComboItems(items);
    }

    @Override
    public void click(EventObject evt) {
        // The click source is not checked; only btnok is registered in initialize. The selected
        // combo value, or null if nothing is chosen, is returned as "node".
        Map<String, Object> result = new HashMap<>(1);
        result.put("node", this.getModel().getValue(BTN_SELECT_CONVERTRULE));
        getView().returnDataToParent(result);
        getView().close();
    }
}
