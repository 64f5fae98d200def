/*
 * Keeps the conversion rule's extension settings as a JSON list of ExtControlElement in a page
 * cache under one key, fills a child form from it, and rewrites it from the child form's
 * checkboxes. loadView reads the list from the parent of the plugin's view and sets the
 * global-condition fields and the multi-select entry rows for the element whose model type matches
 * the given model. doReceiveXML finds the view model for the tab cached as "tab_select_before". It
 * builds one global-condition element and one multi-select element from the child view's checked
 * boxes and merges them into the cached list by hashCode. Any of the two left with no params is
 * dropped. Reading and writing must go through the same view's page cache: appendElement writes to
 * the plugin's own view, while loadView reads from the parent of its view.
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
import kd.bos.designer.botp.extcontrol.common.ExtControlConstant;
import kd.bos.designer.botp.extcontrol.model.ViewExtControlModel;
import kd.bos.designer.botp.extcontrol.model.factory.ExtControlModelFactory;
import kd.bos.entity.botp.extcontrol.ExtControlElement;
import kd.bos.entity.botp.extcontrol.ExtControlParam;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DataHelper implements ExtControlConstant {

    /**
     * Page cache key under which the serialized element list is stored.
     */
    private static final String FORMID_CONVERTRULE_EXTCONTROL_XML = "botp_convertrul_extcontrol_xml";

    /**
     * 此类需要的全部ViewModel对象
     */
    private Map<String, ViewExtControlModel> extControlModelByTabKey;

    /**
     * mapKey: tbKey
     * @return  转单规则关闭扩展页签对应的所有"相应View模型"的容器
     */
    private Map<String, ViewExtControlModel> getExtControlModelByTabKey() {
        // Built lazily once per DataHelper instance; Collectors.toMap throws IllegalStateException
        // if two view models report the same tab key.
        if(extControlModelByTabKey==null) {
            List<ViewExtControlModel> extControlModelListenter = ExtControlModelFactory.getViewModelListener();
            extControlModelByTabKey = extControlModelListenter.stream().collect(Collectors.toMap(ViewExtControlModel::getTabKeyInParentView, view -> view));
        }
        return extControlModelByTabKey;
    }

    /**
     * 从缓存中获取xml对象
     */
    public List<ExtControlElement> getExtControlElements(IFormView parentView) {
        String json = parentView.getPageCache().get(FORMID_CONVERTRULE_EXTCONTROL_XML);
        // An absent or blank cache entry yields a new empty list, so callers can iterate without a
        // null check.
        if(StringUtils.isBlank(json)) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.fromJsonStringToList(json, ExtControlElement.class);
    }

    /**
     * 刷新(item)到jsonstr
     */
    public void refreshExtControlElements(IFormView parentView, List<ExtControlElement> elements) {
        // Overwrites the whole cached JSON, so callers must pass the complete list and not only
        // the elements they changed.
        parentView.getPageCache().put(FORMID_CONVERTRULE_EXTCONTROL_XML, SerializationUtils.toJsonString(elements));
    }

    /**
     * 回显
     */
    public void loadView(AbstractFormPlugin formPlugin, ViewExtControlModel extControlFlexModel) {
        List<ExtControlElement> elements = getExtControlElements(formPlugin.getView().getParentView());
        if(CollectionUtils.isEmpty(elements)) {
            return;
        }

        // Takes the first element that has the global-condition type and this model's type; any
        // later matches are ignored.
        Optional<ExtControlElement> elementForGlobalCondition = elements.stream()
                .filter(extControlElement -> extControlElement.getType()==ExtControlElement.TypeEnum.GLOBAL_CONDITION.getType())
                .filter(extControlElement -> extControlElement.getModelType()==extControlFlexModel.getModelEnum().getType())
                .findFirst();

        Optional<ExtControlElement> elementForMultiSelect = elements.stream()
                .filter(extControlElement -> extControlElement.getType()==ExtControlElement.TypeEnum.MULTISELECT_CONDITION.getType())
                .filter(extControlElement -> extControlElement.getModelType()==extControlFlexModel.getModelEnum().getType())
                .findFirst();
        elementForGlobalCondition.ifPresent(extControlElement -> {
            List<ExtControlParam.Param> params = extControlElement.getExtControlParam().getParams();
            for(ExtControlParam.Param param : params) {
                // Each param key is used directly as a field name on the child form's model.
                formPlugin.getView().getModel().setValue(param.getKey(), param.isEnable());
            }
        });
        elementForMultiSelect.ifPresent(extControlElement -> {
            DynamicObjectCollection entryEntity = formPlugin.getView().getModel().getEntryEntity("flex_multi_select_entry");
            // Indexes the entry rows by text_table_title_number; two rows with the same number
            // make toMap throw.
            Map<Object, DynamicObject> entryDataById = entryEntity.stream().collect(Collectors.toMap(data -> data.get("text_table_title_number"), data -> data));

            List<ExtControlParam.Param> params = extControlElement.getExtControlParam().getParams();
            for(ExtControlParam.Param param : params) {
                DynamicObject data = entryDataById.get(param.getKey());
                // Params whose key matches no row in the current entry are skipped.
                if(data == null) {
                    continue;
                }
                // seq is 1-based and setValue takes a 0-based row index, so a row with seq 3 is
                // set at index 2.
                formPlugin.getView().getModel().setValue("check_table_title_col_1", param.isEnable(), ( ((int)data.get("seq")) - 1) );
            }
        });
    }

    /**
     * Called with the child page id when the extension panel closes; if no view exists for that
     * id, nothing is stored.
     */
    void doReceiveXML(AbstractFormPlugin parentFormPlugin, String childPageId) {
        IFormView childFormView = parentFormPlugin.getView().getView(childPageId);
        if(childFormView==null) {
            return;
        }
        String tabKey = getTabKeyFromPageCache(parentFormPlugin);
        // The model found here supplies the model type stamped on both elements built in
        // appendElement.
        ViewExtControlModel extControlModel = getExtControlModelByTabKey().get(tabKey);
        appendElement(parentFormPlugin, childFormView, extControlModel);
    }

    /**
     * 从缓存中获取关闭扩展弹出页面的页签位置
     */
    private String getTabKeyFromPageCache(AbstractFormPlugin parentFormPlugin) {
        // Uses "tab_select_before", not "tab_select", and falls back to "tbpage_base" when it is
        // blank.
        String tabKey = parentFormPlugin.getPageCache().get("tab_select_before");
        if(StringUtils.isBlank(tabKey)) {
            tabKey = "tbpage_base";
        }
        return tabKey;
    }

    /**
     * 用子页面的勾选结果更新缓存中的xml元数据列表
     */
    private void appendElement(AbstractFormPlugin parentFormPlugin, IFormView childFormView, ViewExtControlModel viewModel) {
        List<ExtControlElement> elements = getExtControlElements(parentFormPlugin.getView());

        // 00:生成旧map
        Map<Integer, ExtControlElement> collect = new HashMap<>(elements.size());
        // hashCode serves as the identity key; two cached elements with the same hash abort with a
        // RuntimeException instead of one silently replacing the other.
        for(ExtControlElement element : elements) {
            if(collect.containsKey(element.hashCode())) {
                throw new RuntimeException("botp extcontrol error, DataHelper#appendElement duplicate primary key");
            }
            collect.put(element.hashCode(), element);
        }

        // 01: 获取新变动value
        ExtControlElement globalCondition=buildMeta4GlobalCondition(childFormView, viewModel);
        ExtControlElement multiSelect=buildMeta4MultiSelect(childFormView, viewModel);
        // 02: map put(替换)
        collect.put(globalCondition.hashCode(),globalCondition);
        collect.put(multiSelect.hashCode(),multiSelect);

        // 04: 其中之一没有节点 从Map移除
        if(CollectionUtils.isEmpty(globalCondition.getExtControlParam().getParams())) {
            collect.remove(globalCondition.hashCode());
        }

        if(CollectionUtils.isEmpty(multiSelect.getExtControlParam().getParams())) {
            collect.remove(multiSelect.hashCode());
        }

        // The stored order follows HashMap iteration order, not the order of the previous list.
        refreshExtControlElements(parentFormPlugin.getView(), new ArrayList<>(collect.values()));
    }

    /**
     * Each child control of the "flex_global_condition" container is read as a Boolean field of
     * the same key on the child's data entity. Only checked ones become params, always with the
     * value true.
     */
    private ExtControlElement buildMeta4GlobalCondition(IFormView childFormView, ViewExtControlModel viewModel) {
        DynamicObject dataEntity = childFormView.getModel().getDataEntity(true);
        ExtControlElement extControlElement = ExtControlElement.createNewInstanceByGlobalCondition(viewModel.getModelEnum().getType());
        Container container = (Container) childFormView.getControl("flex_global_condition");
        List<Control> items = container.getItems();
        //遍历全局规则的checkbox
        for(Control item : items) {
            Boolean ischeck = (Boolean) dataEntity.get(item.getKey());
            if(!ischeck)  {
                continue;
            }
            extControlElement.getExtControlParam().addParam(new ExtControlParam.Param(item.getKey(),ischeck));
        }
        return extControlElement;
    }

    /**
     * Each entry row checked in "check_table_title_col_1" adds a param keyed by its
     * "text_table_title_number". This is the same key loadView uses to find the row again.
     */
    private ExtControlElement buildMeta4MultiSelect(IFormView childFormView, ViewExtControlModel viewModel) {
        ExtControlElement extControlElement = ExtControlElement.createNewInstanceByMultiSelect(viewModel.getModelEnum().getType());
        DynamicObjectCollection entryEntity = childFormView.getModel().getEntryEntity("flex_multi_select_entry");
        //遍历多选的checkbox
        for(DynamicObject dynamicObject : entryEntity) {
            Boolean ischeckForEdit= (Boolean) dynamicObject.get("check_table_title_col_1");
            if(!ischeckForEdit) {
                continue;
            }
            extControlElement.getExtControlParam().addParam(new ExtControlParam.Param(
                    (String) dynamicObject.get("text_table_title_number"), ischeckForEdit));
        }
        return extControlElement;
    }
}
