package kd.bos.form.plugin.botp;

import java.util.EventObject;

/**
 * Added to the mobile page of the one target bill a push from the mobile push dialog made
 * (MobConvertOpFormEdit): the page shows the pushed bill, which the dialog keeps in its push
 * result (page cache "ConvertOperationResult") under the show parameter's cachePageId.
 */
public class MobConvertTrackerEdit extends ConvertTrackerEdit {
    /**
     * Fills the new page's data with the pushed bill as soon as that data has been created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        fillPushedBill();
    }
}
