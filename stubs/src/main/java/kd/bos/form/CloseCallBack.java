// Stand-in for the host platform's class: whom to call back, with which action id, when a form
// that was shown is closed: a plugin of the parent page, or a new instance of the named class.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final String className;
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.plugin = null;
        this.actionId = actionId;
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.className = plugin.getClass().getName();
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    /** The plugin of the parent page to call back, or null when a new instance of the class is. */
    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
