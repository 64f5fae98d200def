/*
 * Builds the runtime control tree that matches the layout from ControlApHelper and attaches each
 * control to the form view given at construction. The build methods walk the parameter list and
 * append containers, labels and field editors whose keys repeat the ap keys, so each control meets
 * its metadata by key. createControl is a static lookup that supplies a field editor only for
 * global-condition checkbox keys and an empty result otherwise.
 */
package kd.bos.designer.botp.extcontrol.helper;

import java.util.Optional;
import java.util.function.Consumer;

import kd.bos.designer.botp.extcontrol.common.ExtControlConstant;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;

/**
 * 自定义控件的构造辅助类，动态构造控件
 *
 */
public class ControlHelper
        implements ExtControlConstant
{
    // 表单视图
    private IFormView formView;

    // 扩展参数控件ap构造对象
    private ExtControlParam extControlParam;

    /**
     * 构造方法，实例化对象，并赋值对应属性
     *
     */
    public ControlHelper(IFormView formView, ExtControlParam param)
    {
        // Every control built here shares this view. Field editors also take the view's model, so
        // the view should have its model before any build method runs.
        this.formView = formView;
        this.extControlParam = param;
    }

    /**
     * 创建对应控件
     *
     */
    public static Optional<Control> createControl(IFormView view, String key)
    {
        // 全局条件复选框
        if (key.startsWith("check_global_col")) {
            // Any key with this prefix, whatever follows it, gets a new FieldEdit bound to the
            // given view and its model. Other keys, including the column checkbox keys, return
            // empty.
            FieldEdit checkGlobalColEdit = new FieldEdit();
            checkGlobalColEdit.setKey(key);
            checkGlobalColEdit.setView(view);
            checkGlobalColEdit.setModel(view.getModel());
            return Optional.of(checkGlobalColEdit);
        }
        return Optional.empty();
    }

    /**
     * 动态初始化全局条件控件
     */
    public void buildGlobalCondition(Container flexGlobalCondition)
    {
        for (ExtControlParam.Param param : this.extControlParam.getParams()) {
            // Editors go straight into the given container with no wrapping cell, matching the ap
            // panel where the checkbox aps are direct children.
            buildFieldEdit(flexGlobalCondition, "check_global_col", param);
        }
    }

    /**
     * 动态初始化多选内容行控件
     */
    public void buildMultiSelectContext(Container flexMultiSelectContent)
    {
        for (ExtControlParam.Param param : this.extControlParam.getParams()) {
            // Each row mirrors flex_multi_select_row plus the parameter key and is added to the
            // content before its four cells are built.
            Container flexMultiSelectRow = new Container();
            flexMultiSelectRow.setKey("flex_multi_select_row"+param.getKey());
            flexMultiSelectRow.setView(formView);
            flexMultiSelectContent.getItems().add(flexMultiSelectRow);
            // Cells must be appended in ap order: the label cell first, then columns 1 to 3.
            buildChildContainer(flexMultiSelectRow, "flex_table_data", param, container -> buildLabel(container, "text_table_data", param));
            buildChildContainer(flexMultiSelectRow, "flex_table_data_col_1", param, container -> buildFieldEdit(container, "flex_table_data_col_1", param));
            buildChildContainer(flexMultiSelectRow, "flex_table_data_col_2", param, container -> buildFieldEdit(container, "flex_table_data_col_2", param));
            buildChildContainer(flexMultiSelectRow, "flex_table_data_col_3", param, container -> buildFieldEdit(container, "flex_table_data_col_3", param));
        }
    }

    private void buildChildContainer(Container flexMultiSelectRow, String key, ExtControlParam.Param param, Consumer<Container> consumer) {
        // Creates the cell, attaches it to the row, then lets the consumer add its single child.
        // The child key differs from the cell key only for the label cell.
        Container flexTableData = new Container();
        flexTableData.setKey(key+param.getKey());
        flexTableData.setView(formView);
        flexMultiSelectRow.getItems().add(flexTableData);
        consumer.accept(flexTableData);
    }

    private void buildLabel(Container container, String key, ExtControlParam.Param param)
    {
        Label label = new Label();
        label.setKey(key+param.getKey());
        // Labels take only the view, while field editors below also take the model.
        label.setView(formView);
        container.getItems().add(label);
    }

    private void buildFieldEdit(Container container, String key, ExtControlParam.Param param)
    {
        FieldEdit fieldEdit = new FieldEdit();
        fieldEdit.setKey(key+param.getKey());
        fieldEdit.setView(formView);
        fieldEdit.setModel(formView.getModel());
        container.getItems().add(fieldEdit);
    }
}
