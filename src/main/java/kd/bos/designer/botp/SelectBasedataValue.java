package kd.bos.designer.botp;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Opens the list of a basedata type for the user to pick a value (a constant of a field map); the
 * list closes with the rows picked to the callback.
 */
class SelectBasedataValue {
    /**
     * One shared instance serves every caller; the class keeps no changing fields, so nothing
     * carries over between lists.
     */
    private static final SelectBasedataValue INSTANCE = new SelectBasedataValue();

    static SelectBasedataValue get() {
        return INSTANCE;
    }

    /** The list of the basedata type the expression names (its number, quoted or not). */
    void showF7List(String baseEntityExpression, IFormView view, CloseCallBack callBack) {
        // Trim runs before quotes are removed, so " 'abc' " gives abc while "' abc '" keeps its
        // inner spaces. A null or blank expression opens the list with an empty form id.
        String baseEntity = StringUtils.isBlank(baseEntityExpression) ? "" : baseEntityExpression.trim().replace("\"", "").replace("'", "");
        show(baseEntity, view, callBack);
    }

    /** The list of the field's basedata type. */
    void showF7List(BasedataProp prop, IFormView view, CloseCallBack callBack) {
        show(prop.getBaseEntityId(), view, callBack);
    }

    private void show(String baseEntity, IFormView view, CloseCallBack callBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(baseEntity);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
