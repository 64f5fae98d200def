/*
 * Display contract for a model's configuration panels. It gives the column and parent tab keys and
 * the parameters passed back when the global-condition or multi-select panel closes.
 */
package kd.bos.designer.botp.extcontrol.model;

import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.form.FormShowParameter;

public interface ViewExtControlModel extends IExtControlModel {

    /**
     * 列表标识
     *
     * @return
     */
    String getTableColName();

    /**
     * 其父级面板分录标识
     * @return
     */
    String getTabKeyInParentView();

    /**
     * 自定义接口，全局条件显示面板后，设置一些自定义的关闭参数
     *
     * @return
     */
    default ExtControlParam buildParamExtclose4GlobalConditionCol() {
        // The default returns an empty parameter object, so an implementation that adds nothing
        // need not override it.
        return new ExtControlParam();
    }

    /**
     * 自定义接口-多选列表显示面板后，设置一些自定义的关闭参数，比如列表的选中行
     *
     * @param formShowParameter
     * @return
     */
    ExtControlParam buildParamExtclose4MultiSelectRow(FormShowParameter formShowParameter);
}
