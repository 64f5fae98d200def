// Stand-in for the host platform's class: the design metadata of a radio button: its item value
// and the radio group (the field whose value is the chosen radio's item).
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class RadioField {
    private String id;
    private String key;
    private LocaleString name;
    private String items;
    private String group;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Map<String, Object> createField() {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("id", id);
        field.put("key", key);
        field.put("name", name == null ? null : name.getLocaleValue());
        field.put("items", items);
        field.put("group", group);
        return field;
    }
}
