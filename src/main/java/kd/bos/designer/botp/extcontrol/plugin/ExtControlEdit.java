/*
 * A form plugin for one tab of a close-control setting. The tab is chosen by the "tab_select"
 * custom param, with "tbpage_base" as the default, and its ViewExtControlModel supplies the title,
 * description, column header and rows of the multi-select grid. DataHelper.loadView then applies
 * that model's view differences. A global-condition panel is built from the same model's
 * parameters in four places: as control metadata, as a runtime control, as fields on a cloned
 * entity type, and again before binding. These four must stay consistent with each other.
 */
package kd.bos.designer.botp.extcontrol.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.extcontrol.common.ExtControlConstant;
import kd.bos.designer.botp.extcontrol.helper.ControlApHelper;
import kd.bos.designer.botp.extcontrol.helper.ControlHelper;
import kd.bos.designer.botp.extcontrol.helper.DataHelper;
import kd.bos.designer.botp.extcontrol.helper.EntityTypeHelper;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.designer.botp.extcontrol.model.factory.ExtControlModelFactory;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * <pre>
 * 功能描述  出厂关闭编辑页面
 * </pre>
 */
public class ExtControlEdit extends AbstractFormPlugin implements ExtControlConstant
{
    private static final Log log = LogFactory.getLog(ExtControlEdit.class);
    private Map<String, ViewExtControlModel> extControlModelByTabKey;
    private DataHelper dataHelper;

    public ExtControlEdit()
    {
        // The map is built once per plugin instance; Collectors.toMap throws IllegalStateException
        // if two models share a tab key.
        List<ViewExtControlModel> extControlModelListenter = ExtControlModelFactory.getViewModelListener();
        extControlModelByTabKey = extControlModelListenter.stream().collect(Collectors.toMap(ViewExtControlModel::getTabKeyInParentView, view -> view));
        dataHelper = new DataHelper();
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {


        this.getModel().getDataEntity(true);
        this.getModel().setValue("text_title", getTitle());
        this.getModel().setValue("text_desc", getTitleDesc());
        EntryGrid grid = this.getView().getControl("flex_multi_select_entry");
        // The header of the title column is taken from the selected model's column name.
        grid.setColumnProperty("text_table_title", "header", getTableColName());

        ExtControlParam extControlParam = buildParamExtclose4MultiSelectRow();
        if (extControlParam.getParams().size() > 0) {
            // Rows are created in one batch first, so setValue with row index i targets an
            // existing row; this is skipped when there are no params.
            this.getModel().batchCreateNewEntryRow("flex_multi_select_entry", extControlParam.getParams().size());
        }

        for (int i = 0; i < extControlParam.getParams().size(); i ++) {
            this.getModel().setValue("text_table_title_number", extControlParam.getParams().get(i).getKey(), i);
            this.getModel().setValue("text_table_title", extControlParam.getParams().get(i).getDesc(), i);
        }
        //处理视图差异
        ViewExtControlModel extControlFlexModel = choseTabPage(null);
        // loadView runs after the rows are filled and works with the same tab model.
        dataHelper.loadView(this, extControlFlexModel);
        //在 FormPlugin.afterCreateNewData 中调用 getParentView 可以获取到父页面
        this.getView().getParentView().hideLoading();
    }

    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // The number column stays hidden from the user but keeps each row's key.
        getView().setVisible(Boolean.FALSE, new String[] {"text_table_title_number"});

    }

    /**
     * A null argument falls back to this view's show parameter; a blank "tab_select" means
     * "tbpage_base". A key with no model gives null.
     */
    private ViewExtControlModel choseTabPage(FormShowParameter formShowParameter) {

        if (formShowParameter == null) {
            formShowParameter = this.getView().getFormShowParameter();
        }
        String tabKey = (String) formShowParameter.getCustomParam("tab_select");
        //如果选择页签为空，则默认为基础信息工具页
        if (StringUtils.isBlank(tabKey)) {
            tabKey = "tbpage_base";
        }
        return extControlModelByTabKey.get(tabKey);
    }

    private String getTitle()
    {

        ViewExtControlModel extControlFlexModel = choseTabPage(null);
        return extControlFlexModel.getTitle();
    }

    private String getTitleDesc()
    {

        ViewExtControlModel extControlFlexModel = choseTabPage(null);
        return extControlFlexModel.getTitleDesc();
    }

    private String getTableColName()
    {

        ViewExtControlModel extControlFlexModel = choseTabPage(null);
        return extControlFlexModel.getTableColName();
    }

    protected ExtControlParam buildParamExtclose4GlobalConditionCol()
    {

        ViewExtControlModel extControlFlexModel = choseTabPage(null);
        return extControlFlexModel.buildParamExtclose4GlobalConditionCol();
    }

    /**
     * Used where the show parameter comes from the event instead of the view, as in
     * loadCustomControlMetas.
     */
    protected ExtControlParam buildParamExtclose4GlobalConditionCol(FormShowParameter formShowParameter) {

        ViewExtControlModel extControlFlexModel = choseTabPage(formShowParameter);
        return extControlFlexModel.buildParamExtclose4GlobalConditionCol();
    }

    private ExtControlParam buildParamExtclose4MultiSelectRow()
    {

        ViewExtControlModel extControlFlexModel = choseTabPage(null);
        return extControlFlexModel.buildParamExtclose4MultiSelectRow(this.getView().getFormShowParameter());
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e)
    {
        super.loadCustomControlMetas(e);
        FormShowParameter source = (FormShowParameter) e.getSource();
        // The panel metadata is built from the show parameter carried by the event and added as a
        // map with its key as "id" and its control "items".
        FlexPanelAp flexPanelAp4GlobalCondition = new ControlApHelper(buildParamExtclose4GlobalConditionCol(source)).buildGlobalCondition();
        Map<String, Object> map4GlobalCondition = new HashMap<>();
        map4GlobalCondition.put("id", flexPanelAp4GlobalCondition.getKey());
        map4GlobalCondition.put("items", flexPanelAp4GlobalCondition.createControl().get("items"));
        e.getItems().add(map4GlobalCondition);
    }

    @Override
    public void onGetControl(OnGetControlArgs e)
    {
        super.onGetControl(e);
        Optional<Control> control = ControlHelper.createControl(this.getView(), e.getKey());
        control.ifPresent(e::setControl);
        // For "flex_global_condition", a container built from the global-condition params replaces
        // any control set by ControlHelper.createControl just above.
        if (e.getKey().equals("flex_global_condition")) {
            Container container4GlobalCondition = new Container();
            container4GlobalCondition.setKey(e.getKey());
            container4GlobalCondition.setView(this.getView());
            container4GlobalCondition.setModel(this.getView().getModel());
            new ControlHelper(this.getView(), buildParamExtclose4GlobalConditionCol()).buildGlobalCondition(container4GlobalCondition);
            e.setControl(container4GlobalCondition);
        }
    }

    @Override
    public void  getEntityType(GetEntityTypeEventArgs e) {

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;

        try {
            // The global-condition fields are added to a clone, which becomes the new entity type,
            // so the original type object is left unchanged.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            log.info(ex.getMessage());
        }
        new EntityTypeHelper(buildParamExtclose4GlobalConditionCol()).buildGlobalCondition(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
        // The panel's items are rebuilt before binding and then indexed in the view through
        // createControlIndex.
        Container container4GlobalCondition = (Container) this.getView().getControl("flex_global_condition");
        new ControlHelper(this.getView(), buildParamExtclose4GlobalConditionCol()).buildGlobalCondition(container4GlobalCondition);
        getView().createControlIndex(container4GlobalCondition.getItems());
    }


}
