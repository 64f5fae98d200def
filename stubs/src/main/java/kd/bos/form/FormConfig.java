// Stand-in for the host platform's class: the configuration of a form: its app, caption and the
// plugins its metadata names.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    private String appId;
    private LocaleString caption;
    private final List<Plugin> plugins = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
