/*
 * Builds the panel's rows when its data is created: each write-back model from the factory
 * supplies parameters, read from this form's show parameter, which become entry rows holding each
 * parameter's key and description in that model's number and name columns. WBDataHelper then loads
 * the view from all the models.
 */
package kd.bos.designer.botp.extcontrol.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.designer.botp.extcontrol.helper.WBDataHelper;
import kd.bos.designer.botp.extcontrol.model.WBViewExtControlModel;
import kd.bos.designer.botp.extcontrol.model.factory.ExtControlModelFactory;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The write-back extension-control panel (botp_extclose_writeback, which WBShowFormHelper opens in
 * the write-back rule editor): a row per item of each write-back model, the items the rule already
 * controls checked.
 */
public class WBExtControlEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<WBViewExtControlModel> models = ExtControlModelFactory.getWBViewModelListener();
        for (WBViewExtControlModel model : models) {
            List<ExtControlParam.Param> params = model.buildParamExtclose4MultiSelectRow(this.getView().getFormShowParameter()).getParams();
            if (!params.isEmpty()) {
                // The rows are created before the loop below because setValue addresses them by
                // index, e.g. three params fill rows 0, 1 and 2.
                this.getModel().batchCreateNewEntryRow(model.getEntryKey(), params.size());
            }
            for (int i = 0; i < params.size(); i++) {
                this.getModel().setValue(model.getTableColumn4Number(), params.get(i).getKey(), i);
                this.getModel().setValue(model.getTableColumn4Name(), params.get(i).getDesc(), i);
            }
        }
        // Runs only after every model's rows are written.
        new WBDataHelper().loadView(this, models);
    }
}
