// Stand-in for the host platform's class: the plugin of the designer's combo-items editor; its
// ComboJsonSerializer is the form the editor writes a combo field's items in.
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ComboItemsEditPlugin extends AbstractFormPlugin {

    public static class ComboJsonSerializer {
        private List<ValueMapItem> items = new ArrayList<>();

        @CollectionPropertyAttribute(collectionItemPropertyType = ValueMapItem.class)
        public List<ValueMapItem> getItems() {
            return items;
        }

        public void setItems(List<ValueMapItem> items) {
            this.items = items;
        }
    }
}
