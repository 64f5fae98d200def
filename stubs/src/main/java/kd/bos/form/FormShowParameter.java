// Stand-in for the host platform's class: what to show: the form id, its caption and open style,
// the custom parameters handed to the form's plugins, the plugins added for this showing, and
// whom to call back when it is closed.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String parentPageId;
    private String rootPageId;
    private String caption;
    private String checkRightAppId;
    private String appId;
    private String parentFormId;
    private boolean showTitle = true;
    private boolean hasRight;
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<>();
    private final List<String> custPlugins = new ArrayList<>();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** The client's main page, the root of the pages that showed this one. */
    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The app whose rights the form checks: as set, else the custom parameter checkRightAppId. */
    public String getCheckRightAppId() {
        return checkRightAppId != null ? checkRightAppId : (String) customParams.get("checkRightAppId");
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    /** The app the form belongs to: as set, else its configuration's. */
    public String getAppId() {
        return appId != null ? appId : getFormConfig().getAppId();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The form id of the form that shows this one (for a form shown inside another). */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    /** The app the form is shown in: the custom parameter ServiceAppId. */
    public String getServiceAppId() {
        return (String) customParams.get("ServiceAppId");
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** Adds a plugin (a class name) to the form for this showing. */
    public void addCustPlugin(String className) {
        if (!custPlugins.contains(className)) {
            custPlugins.add(className);
        }
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The form's configuration (its app, caption and plugins). */
    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }
}
