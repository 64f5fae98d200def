// Stand-in for the host platform's class: the grid of a list of bills. Its entry entity, whose
// rows the list shows one per line, is the first entry of the bill type (the list layout a
// designer makes by default); a type without entries is listed by bill.
package kd.bos.list;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public String getEntryEntity() {
        for (EntityType entity : getView().getModel().getDataEntityType().getAllEntities().values()) {
            if (entity instanceof EntryType && !(entity instanceof SubEntryType) && !(entity instanceof LinkEntryType)) {
                return entity.getName();
            }
        }
        return "";
    }
}
