/*
 * Supplies the field-mapping part of the mandatory-input extension control view: it reports the
 * FIELD_MAPING model type and the "tbpage_fieldmap" tab key, and returns null for title,
 * description and column name. Its parameter set for multi-selected rows is not built here but
 * read whole from a JSON custom parameter of the form show parameter, so whoever opens the form
 * must have stored that JSON first.
 */
package kd.bos.designer.botp.extcontrol.model.mustinput;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.botp.extcontrol.enums.ExtControlModelEnum;
import kd.bos.form.FormShowParameter;

import org.apache.commons.lang3.StringUtils;

public class MustFieldMappingModel implements ViewExtControlModel {
    @Override
    public ExtControlModelEnum getModelEnum() {
        return ExtControlModelEnum.FIELD_MAPING;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getTitleDesc() {
        return null;
    }

    @Override
    public String getTableColName() {
        return null;
    }

    @Override
    public String getTabKeyInParentView() {
        return "tbpage_fieldmap";
    }

    @Override
    public ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter) {
        // 字段映射关系，参数是全参数
        return this.getParamExtclose(formShowParameter);
    }

    /**
     * The custom parameter is cast to String, so it must be stored as a string. A missing (null),
     * empty or whitespace-only value yields a new empty ExtControlParam instead of null. Any other
     * value is deserialized from JSON.
     */
    private ExtControlParam getParamExtclose(FormShowParameter formShowParameter) {
        String paramExtclose = (String) formShowParameter.getCustomParam("formparameter_customparam_mustinput_fieldmapping");
        if (StringUtils.isBlank(paramExtclose)) {
            return new ExtControlParam();
        }
        return SerializationUtils.fromJsonString(paramExtclose, ExtControlParam.class);
    }
}
