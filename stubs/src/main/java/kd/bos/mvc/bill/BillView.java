// Stand-in for the host platform's class: the view of a bill's page. A page opened to edit or
// view holds the saved bill pkId; a new bill's page holds the page data cached under the show
// parameter's cachePageId when there is any, else a new bill with its default values.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.PageDataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    protected boolean loadData(FormDataModel model) {
        BillShowParameter parameter = (BillShowParameter) getFormShowParameter();
        if (parameter.getStatus() != OperationStatus.ADDNEW && parameter.getPkId() != null) {
            model.createNewData(BusinessDataReader.loadSingle(parameter.getPkId(), model.getDataEntityType()));
            return false;
        }
        DynamicObject cached = PageDataCache.get(parameter.getCachePageId(), model.getDataEntityType());
        if (cached == null) {
            return super.loadData(model);
        }
        model.createNewData(cached);
        return true;
    }
}
