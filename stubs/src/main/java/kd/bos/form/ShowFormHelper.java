// Stand-in for the host platform's class: builds the show parameters of common forms.
package kd.bos.form;

import java.util.Arrays;

import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;

public class ShowFormHelper {
    /** The form of the mobile client that picks the rows to draw from a list (the module's draw F7 form). */
    public static final String MOBILE_LIST_F7 = "botp_mobile_drawf7";

    private ShowFormHelper() {
    }

    /** The list of a bill type (its list form), to pick one or several rows from. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
        return parameter;
    }

    /**
     * The mobile F7 list to draw from: the list (as DcJsonSerializer writes it, custom parameter
     * listFilterParameter), how it shows its rows, the draw's parameter (opparam) and the action id
     * the picked rows are handed back under.
     */
    public static FormShowParameter createMobListF7DrawShowForm(String callBackActionId, ListShowParameter listShowParameter,
            String primaryField, String secondField, String iconField, boolean showModal, int pageRow, String opParam) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(MOBILE_LIST_F7);
        parameter.getOpenStyle().setShowType(showModal ? ShowType.Modal : ShowType.Floating);
        DcJsonSerializer serializer = new DcJsonSerializer(Arrays.asList(OrmUtils.getDataEntityType(ListShowParameter.class),
                OrmUtils.getDataEntityType(MobileListShowParameter.class), OrmUtils.getDataEntityType(ListSelectedRowCollection.class),
                OrmUtils.getDataEntityType(ListSelectedRow.class)));
        parameter.setCustomParam("listFilterParameter", serializer.serializeToString(listShowParameter, null));
        parameter.setCustomParam("callBackActionId", callBackActionId);
        parameter.setCustomParam("primaryField", primaryField);
        parameter.setCustomParam("secondField", secondField);
        parameter.setCustomParam("iconField", iconField);
        parameter.setCustomParam("showModal", showModal);
        parameter.setCustomParam("pageRow", pageRow);
        parameter.setCustomParam("opparam", opParam);
        return parameter;
    }
}
