package kd.bos.form.plugin.botp;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Added to the page of a target bill that a push made and did not save (custom parameter
 * botptag_of_datasource): the page shows the pushed bill, which the page that showed it keeps in
 * the push's result (page cache "ConvertOperationResult") under the show parameter's cachePageId.
 */
public class ConvertTrackerEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The flag may arrive as a Boolean or a string. String.valueOf turns a missing param into
        // "null", which parses as false, so the page keeps its own new data.
        if (Boolean.parseBoolean(String.valueOf(getView().getFormShowParameter().getCustomParam("botptag_of_datasource")))) {
            fillPushedBill();
        }
    }

    /** Fills the page with the pushed bill of its cachePageId from the parent page's push result. */
    protected void fillPushedBill() {
        IFormView parent = getView().getParentView();
        String cachePageId = ((BillShowParameter) getView().getFormShowParameter()).getCachePageId();
        // Without a parent page or a cache page id there is no result to read, and the page keeps
        // its blank new data.
        if (parent == null || StringUtils.isBlank(cachePageId)) {
            return;
        }
        String resultJson = parent.getPageCache().get("ConvertOperationResult");
        if (StringUtils.isBlank(resultJson)) {
            return;
        }
        ConvertOperationResult result = SerializationUtils.fromJsonString(resultJson, ConvertOperationResult.class);
        DynamicObject bill = result.loadTargetDataObject(BusinessDataReader::loadRefence, getModel().getDataEntityType(), cachePageId);
        if (bill != null) {
            getModel().createNewData(bill);
        }
    }
}
