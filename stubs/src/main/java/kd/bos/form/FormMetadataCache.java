// Stand-in for the host platform's class: the configuration of forms. A form of a registered
// entity type takes its app and caption from the type; the plugins of a form id are the ones the
// settings' "formPlugins" section names ({"<form id>": ["<class>", ...]}); the controls of a form's
// layout, by key, are the classes its metadata names (MetadataDao: a form's "controls").
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.service.HostSettings;

public class FormMetadataCache {
    private static final Map<String, Map<String, String>> CONTROLS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    /** Registers the controls of a form's layout: the class of each control, by key. */
    public static void registerControls(String formId, Map<String, String> controls) {
        CONTROLS.put(formId, controls);
    }

    /** The keys of the controls of the form's layout. */
    public static java.util.Set<String> getControlKeys(String formId) {
        Map<String, String> controls = formId == null ? null : CONTROLS.get(formId);
        return controls == null ? java.util.Collections.emptySet() : controls.keySet();
    }

    /** The class of the control with the key in the form's layout, or null. */
    public static String getControlClass(String formId, String key) {
        Map<String, String> controls = formId == null ? null : CONTROLS.get(formId);
        return controls == null ? null : controls.get(key);
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        config.setCaption(type == null ? new LocaleString(formId) : type.getDisplayName());
        config.setAppId(type == null ? null : type.getAppId());
        JsonNode plugins = formId == null ? null : HostSettings.get("formPlugins").get(formId);
        if (plugins != null) {
            plugins.forEach(className -> config.getPlugins().add(new Plugin(className.asText())));
        }
        return config;
    }

    /** The configuration of the mobile list of an entity: that of the entity's form. */
    public static FormConfig getMobListFormConfig(String entityNumber) {
        return getFormConfig(entityNumber);
    }
}
