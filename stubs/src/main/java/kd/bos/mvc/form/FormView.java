// Stand-in for the host platform's class: the view of an open form page. Opening a form (open, or
// showForm of the page that shows it) makes the view that fits the show parameter (a bill's page, a
// list, a form of the mobile client or a plain form), a data model over the form's entity type,
// and the plugins that the form's configuration and the show parameter name; it then fires the
// form events in the platform's order: initialize, registerListener, afterCreateNewData (new data)
// or afterLoadData (a saved bill), beforeBindData, afterBindData. The page's data is kept in
// PageDataCache under its page id. What the page shows (messages, operation results, forms) is
// recorded so that its caller can read it back; a user's action is a call of a plugin's event, a
// control's click, or invokeOperation. As on the platform, a page keeps no plugin between requests:
// a user's action (on a control, an operation, the answer to a confirm box, the close of a page it
// showed) is a new request, for which its plugins are made anew, initialized and registered
// (runRequest); what they keep between requests is in the page cache and the model. A plugin may
// build its own entity type (getEntityType) and controls (onGetControl).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.PageDataCache;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.service.HostSettings;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    /**
     * The client's local storage: the git session of the developer portal, which the client saves
     * when a page sends it SAVE_GIT_SESSIONID (under gitmsg).
     */
    private static final Map<String, String> CLIENT_STORAGE = new ConcurrentHashMap<>();

    private final FormShowParameter parameter;
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return key == null ? null : cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return new HashMap<>(cache);
        }

        /** The page's cache is shared by every thread here: nothing to write. */
        @Override
        public void saveChanges() {
        }
    };
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> customControls = new HashSet<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> shownViews = new ArrayList<>();
    private final List<Map<String, Object>> clientActions = new ArrayList<>();
    private final IClientViewProxy clientViewProxy = new IClientViewProxy() {
        @Override
        public void addAction(String actionName, Object param) {
            Map<String, Object> action = new HashMap<>();
            action.put("name", actionName);
            action.put("param", param);
            clientActions.add(action);
            if ("SAVE_GIT_SESSIONID".equals(actionName)) {
                CLIENT_STORAGE.put("gitmsg", String.valueOf(((Map<?, ?>) param).get("sessionid")));
            }
        }

        @Override
        public void getClientLocalStorage(String key) {
            Map<String, Object> param = new HashMap<>();
            param.put("actonResult", CLIENT_STORAGE.get(key));
            clientCallBacks.add(new ClientCallBackEvent(FormView.this, key, param));
        }

        @Override
        public void removeAction(String actionName) {
            clientActions.removeIf(action -> actionName.equals(action.get("name")));
        }
    };
    private FormDataModel model;
    private Object returnData;
    private boolean closed;
    private ConfirmCallBackListener pendingConfirm;
    private int requestDepth;
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<ClientCallBackEvent> clientCallBacks = new ArrayList<>();

    protected FormView(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    /** Opens a form as a page of its own (as the client opens a menu's form). */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setRootPageId(parent.getFormShowParameter().getRootPageId());
        } else {
            parameter.setRootPageId(parameter.getPageId());
        }
        FormView view = parameter instanceof MobileBillShowParameter || parameter instanceof MobileBaseShowParameter
                ? new MobileBillView(parameter)
                : parameter instanceof BillShowParameter ? new BillView(parameter)
                : parameter instanceof MobileListShowParameter ? new MobileListView(parameter)
                : parameter instanceof ListShowParameter ? new ListView(parameter)
                : parameter instanceof MobileFormShowParameter ? new MobileFormView(parameter) : new FormView(parameter);
        PAGES.put(parameter.getPageId(), view);
        view.start();
        return view;
    }

    /** The id of the entity type the page's data is of: the form id. */
    public String getEntityId() {
        return parameter.getFormId();
    }

    /** Loads or creates the page's data; true when it was created. */
    protected boolean loadData(FormDataModel model) {
        model.createNewData();
        return true;
    }

    private void start() {
        requestDepth++;
        try {
            startPage();
        } finally {
            requestDepth--;
        }
    }

    /**
     * Runs a user's action as a request of the page: unless one is running, the page's plugins are
     * made anew, initialized and registered (their listeners replace the old ones) first.
     */
    public void runRequest(Runnable action) {
        if (requestDepth == 0 && !closed) {
            controls.values().forEach(Control::clearListeners);
            List<IFormPlugin> old = new ArrayList<>(plugins);
            plugins.clear();
            for (IFormPlugin plugin : old) {
                if (plugin instanceof IDataModelChangeListener) {
                    model.removeDataModelChangeListener((IDataModelChangeListener) plugin);
                }
                addPlugin(TypesContainer.createInstance(plugin.getClass().getName()));
            }
            EventObject e = new EventObject(this);
            fire(IFormPlugin::initialize);
            fire(plugin -> plugin.registerListener(e));
        }
        requestDepth++;
        try {
            action.run();
        } finally {
            requestDepth--;
        }
    }

    /** The page's plugin of the same class as the given one (made for the current request). */
    private IFormPlugin currentPlugin(IFormPlugin plugin) {
        for (IFormPlugin current : plugins) {
            if (current.getClass() == plugin.getClass()) {
                return current;
            }
        }
        return plugin;
    }

    private void startPage() {
        List<String> names = new ArrayList<>();
        for (Plugin plugin : parameter.getFormConfig().getPlugins()) {
            names.add(plugin.getClassName());
        }
        names.addAll(parameter.getCustPlugins());
        for (String name : names) {
            addPlugin(TypesContainer.createInstance(name));
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(plugin -> plugin.loadCustomControlMetas(metas));
        addCustomControls(metas.getItems());
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, type != null ? type : new MainEntityType(getEntityId()));
        fire(plugin -> plugin.getEntityType(typeArgs));
        model = new FormDataModel(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType());
        plugins.forEach(this::listenToModel);
        EventObject e = new EventObject(this);
        fire(IFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(e));
        boolean created = loadData(model);
        fire(plugin -> {
            if (created) {
                plugin.afterCreateNewData(e);
            } else {
                plugin.afterLoadData(e);
            }
        });
        fire(plugin -> plugin.beforeBindData(e));
        fire(plugin -> plugin.afterBindData(e));
        updateView();
    }

    private void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (model != null) {
            listenToModel(plugin);
        }
    }

    private void listenToModel(IFormPlugin plugin) {
        if (plugin instanceof IDataModelChangeListener) {
            model.addDataModelChangeListener((IDataModelChangeListener) plugin);
        }
    }

    private void fire(Consumer<IFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** The page's plugins, in the order they were made. */
    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** What the page showed, in order: "message: ...", "tip: ...", "error: ...", "success: ...", "confirm: ...", "url: ..." (a url the client opened). */
    public List<String> getMessages() {
        return messages;
    }

    /** The pages this page showed, in order (closed ones too). */
    public List<IFormView> getShownViews() {
        return new ArrayList<>(shownViews);
    }

    /** The actions the page sent to its client (IClientViewProxy), each a name and its parameter. */
    public List<Map<String, Object>> getClientActions() {
        return clientActions;
    }

    /** What the page gave back to its parent (returnDataToParent). */
    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) pageCache
                : type == IClientViewProxy.class ? (T) clientViewProxy
                : type == FormViewPluginProxy.class ? (T) new FormViewPluginProxy(plugins) : null;
    }

    /**
     * The control of the key that the form's layout names (FormMetadataCache.getControlClass), or
     * the edit control of a field of the page's data; the control of a custom key (addCustomControls,
     * or a control of the layout a plugin built in loadCustomControlMetas) is the one the plugins'
     * onGetControl puts in its place, if any.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String className = kd.bos.form.FormMetadataCache.getControlClass(parameter.getFormId(), key);
            if (className == null && model != null && model.getProperty(key) != null) {
                className = FieldEdit.class.getName();
            }
            if (className != null) {
                control = TypesContainer.createInstance(className);
                control.setKey(key);
                control.setView(this);
            }
            if (customControls.contains(key)) {
                OnGetControlArgs args = new OnGetControlArgs(this, key, control);
                fire(plugin -> plugin.onGetControl(args));
                control = args.getControl();
            }
            if (control == null) {
                return null;
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public void createControlIndex(List<? extends Control> items) {
        for (Control item : items) {
            controls.put(item.getKey(), item);
            if (item instanceof Container) {
                createControlIndex(((Container) item).getItems());
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setEnable(Boolean.TRUE.equals(enable), rowIndex);
            }
        }
    }

    @Override
    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : PAGES.get(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public Control getRootControl() {
        FormRoot root = new FormRoot();
        root.setKey(parameter.getFormId());
        root.setView(this);
        for (String key : kd.bos.form.FormMetadataCache.getControlKeys(parameter.getFormId())) {
            root.getItems().add(getControl(key));
        }
        return root;
    }

    @Override
    public void addCustomControls(String[] keys) {
        customControls.addAll(java.util.Arrays.asList(keys));
    }

    /** The controls of a layout built by a plugin are custom: each item's "id", and its "items". */
    @SuppressWarnings("unchecked")
    private void addCustomControls(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            customControls.add((String) item.get("id"));
            if (item.get("items") instanceof List) {
                addCustomControls((List<Map<String, Object>>) item.get("items"));
            }
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        FormView view = open(parameter, this);
        shownViews.add(view);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    /** Records the question ("confirm: ..."); answerConfirm is the user's answer. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener) {
        messages.add("confirm: " + message);
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, null, listener);
    }

    /** A user's answer to the confirm box shown last: its plugin's confirmCallBack (every plugin's when it names none). */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        runRequest(() -> {
            if (listener.getPlugin() != null) {
                currentPlugin(listener.getPlugin()).confirmCallBack(e);
            } else {
                fire(plugin -> plugin.confirmCallBack(e));
            }
        });
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer milliseconds) {
        showSuccessNotification(message);
    }

    /** Records the url ("url: ..."), as the client would open it. */
    @Override
    public void openUrl(String url) {
        messages.add("url: " + url);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder text = new StringBuilder(result.isSuccess() ? "success" : "failed");
        if (result.getMessage() != null) {
            text.append(", ").append(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append("; ").append(info.getMessage());
        }
        messages.add("operation result: " + text);
    }

    @Override
    public void showOperationResult(OperationResult result, String operationName) {
        showOperationResult(result);
        int last = messages.size() - 1;
        messages.set(last, messages.get(last).replace("operation result: ", "operation result: " + operationName + " "));
    }

    @Override
    public void showErrMessage(String message, String detail) {
        messages.add("error: " + message);
    }

    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(new ClientCallBackEvent(this, name));
    }

    /**
     * The client's timers come due: the client callbacks the page asked for (and the client's
     * answers to reads of its local storage) are made (at once, whatever their delay); false when
     * none was pending.
     */
    public boolean fireClientCallBacks() {
        List<ClientCallBackEvent> due = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        due.forEach(e -> runRequest(() -> fire(plugin -> plugin.clientCallBack(e))));
        return !due.isEmpty();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
            Control control = getControl(key);
            if (control != null) {
                control.setVisible(visible);
            }
        }
    }

    /** Whether the control (or field) with the key is shown: true unless a plugin hid it. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
            Control control = getControl(key);
            if (control != null) {
                control.setEnable(enable);
            }
        }
    }

    /** The pages here act at once: there are no queued actions to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Runs the operation of the page's entity type with the key: a form operation (the class the
     * settings' "formOperations" section names for the operation's type) with the page's view, or
     * else the host's operation on the page's data; then the plugins' afterDoOperation (a request
     * of the page when the user runs it).
     */
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        OperationResult[] result = new OperationResult[1];
        runRequest(() -> result[0] = runOperation(operationKey, option));
        return result[0];
    }

    @SuppressWarnings("unchecked")
    private OperationResult runOperation(String operationKey, OperateOption option) {
        Map<String, Object> meta = EntityMetadataCache.getDataEntityOperate(getEntityId(), operationKey);
        if (meta == null) {
            throw new IllegalArgumentException(getEntityId() + " has no operation " + operationKey);
        }
        updateView();
        String type = (String) meta.get("type");
        String className = HostSettings.getClassName("formOperations", type);
        OperationResult result;
        if (className != null) {
            DefaultDynamicFormOperate operate = TypesContainer.createInstance(className);
            Object name = meta.get("name");
            operate.setContext(this, getEntityId(), operationKey, type,
                    name instanceof Map ? LocaleString.fromMap((Map<String, String>) name) : new LocaleString((String) name), option);
            operate.initialize(meta);
            result = operate.invoke();
        } else {
            result = OperationServiceHelper.executeOperate(operationKey, getEntityId(),
                    new DynamicObject[] {model.getDataEntity()}, option);
        }
        AfterDoOperationEventArgs e = new AfterDoOperationEventArgs(this, operationKey, result);
        fire(plugin -> plugin.afterDoOperation(e));
        return result;
    }

    /** Keeps the page's data in PageDataCache, where services read an open page's data. */
    @Override
    public void updateView() {
        if (model.getDataEntity() != null) {
            PageDataCache.put(getPageId(), model.getDataEntity());
        }
    }

    @Override
    public void updateView(String key) {
        updateView();
        Control control = getControl(key);
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).bindData();
        }
    }

    /** The page's later requests run with the show parameter as it is now: plugins added to it are made. */
    @Override
    public void cacheFormShowParameter() {
        for (String name : parameter.getCustPlugins()) {
            if (plugins.stream().noneMatch(plugin -> plugin.getClass().getName().equals(name))) {
                addPlugin(TypesContainer.createInstance(name));
            }
        }
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /**
     * Closes the page: beforeClosed and pageRelease of its plugins, then the close callback of the
     * show parameter, with what the page returned, on the parent page's plugin or a new instance of
     * the class it names.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        fire(plugin -> plugin.beforeClosed(new BeforeClosedEvent(this)));
        fire(plugin -> plugin.pageRelease(new EventObject(this)));
        PAGES.remove(getPageId());
        PageDataCache.remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        FormView parent = parameter.getParentPageId() == null ? null : PAGES.get(parameter.getParentPageId());
        if (callBack == null || parent == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
        if (callBack.getPlugin() != null) {
            parent.runRequest(() -> parent.currentPlugin(callBack.getPlugin()).closedCallBack(e));
        } else {
            Object target = TypesContainer.createInstance(callBack.getClassName());
            if (target instanceof ICloseCallBack) {
                ((ICloseCallBack) target).closedCallBack(e);
            } else if (target instanceof IFormPlugin) {
                ((IFormPlugin) target).setView(parent);
                ((IFormPlugin) target).closedCallBack(e);
            }
        }
    }
}
