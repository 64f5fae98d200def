/*
 * Keeps extension-control settings as a JSON list of ExtControlElement in a view's page cache and
 * moves them between that cache and the panel forms. doReceiveXML reads the parent's cached list
 * and keys it by each element's hashCode. For every view model from the factory it builds a
 * global-condition element and a multi-select element from the child form and stores them under
 * their hashCode, replacing equal keys. It then writes the whole list back. loadView goes the
 * other way: it groups the cached elements by model type and fills checkbox fields and entry-row
 * flags on the plugin's own view.
 */
package kd.bos.designer.botp.extcontrol.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.extcontrol.common.WBExtControlConstant;
import kd.bos.designer.botp.extcontrol.model.WBViewExtControlModel;
import kd.bos.designer.botp.extcontrol.model.factory.ExtControlModelFactory;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class WBDataHelper implements WBExtControlConstant {

    private static final String FORMID_CONVERTRULE_EXTCONTROL_XML = "botp_convertrul_extcontrol_xml";

    /**
     * Null until getWBViewModelListener first runs; after that it holds the factory's list for the
     * life of this helper instance.
     */
    private List<WBViewExtControlModel> wbViewModelListener;

    /***
     * 获取ViewListener对象，缓存
     * @return
     */
    private List<WBViewExtControlModel> getWBViewModelListener() {
        // Only the first call asks the factory, so later calls reuse the same list.
        if (this.wbViewModelListener == null) {
            this.wbViewModelListener = ExtControlModelFactory.getWBViewModelListener();
        }
        return this.wbViewModelListener;
    }

    /**
     * pagecache获取扩展控制的配置对象
     *
     * @param parentView
     * @return
     */
    public List<ExtControlElement> getExtControlElements(IFormView parentView) {
        String json = parentView.getPageCache().get(FORMID_CONVERTRULE_EXTCONTROL_XML);
        // A missing or blank cache value gives an empty mutable list, so callers can loop over the
        // result without a null check.
        if (StringUtils.isBlank(json)) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.fromJsonStringToList(json,ExtControlElement.class);
    }

    /**
     * pagecache设置扩展控制的配置对象
     *
     * @param parentView
     * @param elements
     */
    public void refreshExtControlElements(IFormView parentView, List<ExtControlElement> elements) {
        // Replaces the cached value with the serialized list as a whole; nothing is merged with
        // what was stored before.
        parentView.getPageCache().put(FORMID_CONVERTRULE_EXTCONTROL_XML, SerializationUtils.toJsonString(elements));
    }

    /**
     * bind视图
     *
     * @param formPlugin
     * @param wbViewExtControlModels
     */
    public void loadView(AbstractFormPlugin formPlugin, List<WBViewExtControlModel> wbViewExtControlModels) {

        // The settings are read from the parent view's cache, because doReceiveXML stores them
        // under the parent plugin's view.
        List<ExtControlElement> elements = this.getExtControlElements(formPlugin.getView().getParentView());

        // With nothing cached, no field is touched and the form keeps its current values.
        if (CollectionUtils.isEmpty(elements)) {
            return;
        }
        // <modelType,extControlElement>Map
        Map<Integer, ExtControlElement> globalContainerElementsByModelType = new HashMap<>();
        // Both maps are keyed by model type, so if two elements share a type and model type, the
        // later one in the list wins.
        Map<Integer, ExtControlElement> multiSelectElementsByModelType = new HashMap<>();
        for (ExtControlElement element : elements) {
            int modelType = element.getModelType();
            int type = element.getType();

            // An element whose type is neither global nor multi-select is ignored here.
            if (type == ExtControlElement.TypeEnum.GLOBAL_CONDITION.getType()) {
                globalContainerElementsByModelType.put(modelType, element);
            }
            if (type == ExtControlElement.TypeEnum.MULTISELECT_CONDITION.getType()) {
                multiSelectElementsByModelType.put(modelType, element);
            }
        }
        for (WBViewExtControlModel wbViewExtControlModel : wbViewExtControlModels) {
            ExtControlElement globalContainerElement = globalContainerElementsByModelType.get(wbViewExtControlModel.getModelEnum().getType());
            if (null != globalContainerElement) {
                // Each param key names a checkbox field on this form's model. Only checked items
                // are ever stored, so unchecked fields are left as they are rather than set to
                // false.
                List<ExtControlParam.Param> params = globalContainerElement.getExtControlParam().getParams();
                for (ExtControlParam.Param param : params) {
                    formPlugin.getView().getModel().setValue(param.getKey(), param.isEnable());
                }
            }
            // 多选扩控数据,按编码逐行回填
            ExtControlElement multiSelectElement = multiSelectElementsByModelType.get(wbViewExtControlModel.getModelEnum().getType());
            if (null != multiSelectElement) {
                DynamicObjectCollection entryEntity = formPlugin.getView().getModel().getEntryEntity(wbViewExtControlModel.getEntryKey());
                // Rows are indexed by their number column so that param keys can be matched to
                // rows; Collectors.toMap throws IllegalStateException if two rows share a number.
                Map<Object, DynamicObject> entryDataById = entryEntity.stream().collect(Collectors.toMap(
                        data -> data.get(wbViewExtControlModel.getTableColumn4Number()),
                        data -> data
                ));
                List<ExtControlParam.Param> params = multiSelectElement.getExtControlParam().getParams();
                for (ExtControlParam.Param param : params) {
                    // Params whose number matches no current row are skipped.
                    DynamicObject data = entryDataById.get(param.getKey());
                    if (data != null) {
                        // seq is 1-based but setValue takes a 0-based row index, so a row with seq
                        // 3 is set at index 2.
                        formPlugin.getView().getModel().setValue(wbViewExtControlModel.getTableColumn4EnableEdit(), param.isEnable(), ((Integer) data.get("seq")) - 1);
                    }
                }
            }
        }
    }


    /**
     * extControl xml数据缓存，父页面视图持有,以section record hashcode为key
     * 1.由unshowExtCloseFlex调用
     *
     * @param parentFormPlugin
     * @param childPageId
     */
    void doReceiveXML(AbstractFormPlugin parentFormPlugin, String childPageId) {
        // If no child view exists under this page id, nothing is saved and the cache stays
        // unchanged.
        IFormView childFormView = parentFormPlugin.getView().getView(childPageId);
        if (null == childFormView) {
            return;
        }
        // 获取历史缓存
        Map<Integer, ExtControlElement> extControlElementMaps = this.getExtControlElementMaps(parentFormPlugin);

        // 处理ExtControlElement生成,替换extControlElementMaps列表vo
        for (WBViewExtControlModel wbViewModel : getWBViewModelListener()) {
            // Each model adds up to two elements, and each one replaces any cached element with
            // the same hashCode, so saving again overwrites entries instead of adding copies.
            this.appendElement(childFormView, wbViewModel, extControlElementMaps);
        }

        // 将缓存塞到pagecache,全量更新
        this.refreshExtControlElements(parentFormPlugin.getView(), new ArrayList<>(extControlElementMaps.values()));

    }

    /**
     * 获取历史缓存value
     *
     * @param parentFormPlugin
     * @return
     */
    private Map<Integer, ExtControlElement> getExtControlElementMaps(AbstractFormPlugin parentFormPlugin) {
        // 获取历史值
        List<ExtControlElement> elements = this.getExtControlElements(parentFormPlugin.getView());
        // Elements are keyed by hashCode; two cached elements with the same hash throw an
        // exception instead of one silently dropping the other.
        Map<Integer, ExtControlElement> collect = new HashMap<>(elements.size());
        for (ExtControlElement element : elements) {
            if (collect.containsKey(element.hashCode())) {
                throw new RuntimeException("botp extcontrol error, WBDataHelper#appendElement duplicate primary key");
            }
            collect.put(element.hashCode(), element);
        }
        return collect;
    }

    /**
     * 更新,创建,appendExtControlElementMaps元素
     *
     * @param childFormView
     * @param wbViewModel
     * @param collect
     */
    private void appendElement(IFormView childFormView, WBViewExtControlModel wbViewModel, Map<Integer, ExtControlElement> collect) {
        Optional<ExtControlElement> globalCondition = this.buildMeta4GlobalCondition(childFormView, wbViewModel);
        globalCondition.ifPresent(extControlElement -> {
            // The value returned by put, the replaced element, is not used.
            ExtControlElement element = collect.put(extControlElement.hashCode(), extControlElement);
        });
        Optional<ExtControlElement> multiSelect = this.buildMeta4MultiSelect(childFormView, wbViewModel);
        multiSelect.ifPresent(extControlElement -> {
            ExtControlElement element = collect.put(extControlElement.hashCode(), extControlElement);
        });
    }

    /**
     * 构建全局条件
     *
     * @param childFormView
     * @param wbViewModel
     * @return
     */
    private Optional<ExtControlElement> buildMeta4GlobalCondition(IFormView childFormView, WBViewExtControlModel wbViewModel) {
        // With no global container configured, no global element is built and any cached one under
        // that hash is kept.
        if (StringUtils.isBlank(wbViewModel.getGlobalContainer())) {
            return Optional.empty();
        }
        DynamicObject dataEntity = childFormView.getModel().getDataEntity(true);
        ExtControlElement extControlElement = ExtControlElement.createNewInstanceByGlobalCondition(wbViewModel.getModelEnum().getType());
        // Each item in the container is read as a Boolean from the data entity under its key; only
        // checked items become params, stored with the value true.
        Container container = (Container) childFormView.getControl(wbViewModel.getGlobalContainer());
        List<Control> items = container.getItems();
        for (Control item : items) {
            Boolean ischeck = (Boolean) dataEntity.get(item.getKey());
            if (!ischeck) {
                continue;
            }
            extControlElement.getExtControlParam().addParam(new ExtControlParam.Param(item.getKey(), ischeck));
        }
        // The element is returned even when it has no params, so clearing every box still replaces
        // the cached element.
        return Optional.of(extControlElement);
    }

    /**
     * 构建表格条件
     *
     * @param childFormView
     * @param wbViewModel
     * @return
     */
    private Optional<ExtControlElement> buildMeta4MultiSelect(IFormView childFormView, WBViewExtControlModel wbViewModel) {
        // An element is always returned, even for an empty entry, so every model gets a
        // multi-select element on each save.
        ExtControlElement extControlElement = ExtControlElement.createNewInstanceByMultiSelect(wbViewModel.getModelEnum().getType());
        DynamicObjectCollection entryEntity = childFormView.getModel().getEntryEntity(wbViewModel.getEntryKey());
        for (DynamicObject dynamicObject : entryEntity) {
            // 根据可编辑判断
            Boolean ischeckForEdit = (Boolean) dynamicObject.get(wbViewModel.getTableColumn4EnableEdit());
            // Rows whose enable-edit flag is false are skipped; the param key is the row's number
            // column, which loadView later matches back to a row.
            if (!ischeckForEdit) {
                continue;
            }
            extControlElement.getExtControlParam().addParam(
                    new ExtControlParam.Param(
                            (String) dynamicObject.get(wbViewModel.getTableColumn4Number()),
                            ischeckForEdit
                    )
            );
        }
        return Optional.of(extControlElement);
    }
}
