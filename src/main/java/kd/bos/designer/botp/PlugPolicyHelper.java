/*
 * Opens the plugin dialog to add a plugin, add a script plugin, or edit the selected row, and
 * writes the dialog's result back into the entry. Each show method serializes a CRPlugin into the
 * dialog's parameters and tags the modal close callback with the pressed button's key. The receive
 * methods take the dialog's returned data, parse it with read, and write it to a new row or the
 * current one with fillRow.
 */
package kd.bos.designer.botp;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plugins of a rule on the designer's page (entry pluginpolicy, a row per plugin): the dialog
 * botp_pluginedit edits one (parameter "plugin": its JSON, "plugintype": 0 a Java class, 1 a
 * script) and returns it as CRPlugin JSON, which fills a new row or the current one.
 */
class PlugPolicyHelper {
    private static final String FORM_PLUGIN_EDIT = "botp_pluginedit";
    private static final String ENTRY = "pluginpolicy";

    private PlugPolicyHelper() {
    }

    static void showAddPlugForm(IFormView view, AbstractFormPlugin plugin) {
        showPlugForm(view, plugin, new CRPlugin(), "btnaddplug");
    }

    static void showAddJSPlugForm(IFormView view, AbstractFormPlugin plugin) {
        CRPlugin crPlugin = new CRPlugin();
        // The type is set before showing, so the dialog's plugintype parameter already says
        // script.
        crPlugin.setType(CRPlugin.TYPE_SCRIPT);
        showPlugForm(view, plugin, crPlugin, "btnaddjsplug");
    }

    /** Edits the plugin of the current row (a tip when the entry has none). */
    static void showModifyPlugForm(IFormView view, AbstractFormPlugin plugin) {
        // With no rows there is no plugin to edit, so a tip is shown instead of the dialog.
        if (view.getModel().getEntryRowCount(ENTRY) == 0) {
            view.showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ConvertRuleEdit_76", "bos-botp-formplugin"));
            return;
        }
        int row = view.getModel().getEntryCurrentRowIndex(ENTRY);
        String json = (String) view.getModel().getValue("f_pl_plugin", row);
        // A row whose f_pl_plugin is blank opens the dialog with a fresh CRPlugin rather than
        // parsing an empty string.
        showPlugForm(view, plugin, StringUtils.isBlank(json) ? new CRPlugin() : SerializationUtils.fromJsonString(json, CRPlugin.class),
                "btnmodifyplug");
    }

    private static void showPlugForm(IFormView view, AbstractFormPlugin plugin, CRPlugin crPlugin, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_PLUGIN_EDIT);
        parameter.setCustomParam("plugin", SerializationUtils.toJsonString(crPlugin));
        // Both parameters come from the same object; plugintype repeats the plugin's type so the
        // dialog can tell a Java class (0) from a script (1).
        parameter.setCustomParam("plugintype", crPlugin.getType());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The button key travels back with the close callback and identifies which dialog closed.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    static void receiveNewPlug(IFormView view, AbstractFormPlugin plugin, Object returnData) {
        CRPlugin crPlugin = read(returnData);
        if (crPlugin != null) {
            fillRow(view, crPlugin, view.getModel().createNewEntryRow(ENTRY));
        }
    }

    static void receiveNewJSPlug(IFormView view, AbstractFormPlugin plugin, Object returnData) {
        CRPlugin crPlugin = read(returnData);
        if (crPlugin != null) {
            // The script type is forced whatever the dialog returned, so a row added this way is
            // always typed as a script.
            crPlugin.setType(CRPlugin.TYPE_SCRIPT);
            fillRow(view, crPlugin, view.getModel().createNewEntryRow(ENTRY));
        }
    }

    static void receiveModifyPlug(IFormView view, AbstractFormPlugin plugin, Object returnData) {
        CRPlugin crPlugin = read(returnData);
        if (crPlugin != null) {
            // The row written is whichever is current when the dialog closes.
            fillRow(view, crPlugin, view.getModel().getEntryCurrentRowIndex(ENTRY));
        }
    }

    /** The plugin the dialog returned, or null when it was closed without one. */
    private static CRPlugin read(Object returnData) {
        // Returned data that is not a String, or is blank, yields null, so closing the dialog
        // without a result leaves the entry unchanged.
        return returnData instanceof String && StringUtils.isNotBlank(returnData)
                ? SerializationUtils.fromJsonString((String) returnData, CRPlugin.class) : null;
    }

    private static void fillRow(IFormView view, CRPlugin crPlugin, int row) {
        view.getModel().setValue("f_pl_enabled", crPlugin.isEnabled(), row);
        // The type is stored as text, so type 1 is written as "1".
        view.getModel().setValue("f_pl_type", String.valueOf(crPlugin.getType()), row);
        view.getModel().setValue("f_pl_classname", crPlugin.getClassName(), row);
        view.getModel().setValue("f_pl_displayname", crPlugin.getDisplayName(), row);
        view.getModel().setValue("f_pl_description", crPlugin.getDescription(), row);
        // The full JSON goes into f_pl_plugin, which showModifyPlugForm reads back to reopen the
        // same plugin.
        view.getModel().setValue("f_pl_plugin", SerializationUtils.toJsonString(crPlugin), row);
    }
}
