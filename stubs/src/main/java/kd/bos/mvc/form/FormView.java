/*
 * Stand-in for the host platform's API (not the platform): a shown form, and the host's driver
 * that opens it and performs the user's actions.
 *
 * open(parameter[, plug-ins]) does what the platform does when a form opens: it reads the form's
 * JSON metadata, builds its controls (those declared under "controls", plus one per header field),
 * creates the plug-ins named under "plugins" (or takes those given), and calls setView,
 * initialize, registerListener and preOpenForm. A cancelled preOpenForm leaves the form unopened
 * with its cancel message. Otherwise the view joins the session, loads the bill of the
 * parameter's pk from the store or creates new data, calls beforeBindData and afterBindData,
 * takes the data as unchanged, and shows its embedded forms (beforeShowEmbedForm goes to every
 * plug-in that is an EmbedFormListener). The user's actions are click, invokeOperation (data
 * permission check, beforeDoOperation, the operation's work on the store, afterDoOperation),
 * answerConfirm and close (beforeClosed, then closedCallBack to the opener's plug-in). What the
 * view shows (messages, confirms, shown forms, client actions) is recorded and readable.
 */
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.MapControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.MetadataJson;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

public class FormView implements IBillView {

    private static final AtomicLong PAGE_IDS = new AtomicLong();
    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new HashMap<>();
    /** The bill status an operation leaves behind. */
    private static final Map<String, String> BILL_STATUS_AFTER = new HashMap<>();

    static {
        CONTROL_TYPES.put("Control", Control.class);
        CONTROL_TYPES.put("Container", Container.class);
        CONTROL_TYPES.put("Tab", Tab.class);
        CONTROL_TYPES.put("EmbedForm", EmbedForm.class);
        CONTROL_TYPES.put("MapControl", MapControl.class);
        CONTROL_TYPES.put("CustomControl", CustomControl.class);
        BILL_STATUS_AFTER.put("submit", "B");
        BILL_STATUS_AFTER.put("unsubmit", "A");
        BILL_STATUS_AFTER.put("audit", "C");
        BILL_STATUS_AFTER.put("unaudit", "A");
    }

    protected FormShowParameter showParameter;
    protected MainEntityType entityType;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final ClientProxy clientProxy = new ClientProxy();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final FormRoot root = new FormRoot();
    private final List<String> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFormView> sentFormActions = new ArrayList<>();
    private OperationStatus status;
    private BillOperationStatus billStatus;
    private String cancelMessage;
    private boolean closed;
    private Object returnData;

    /** Opens the form of the parameter with the plug-ins given, or those its metadata names. */
    public static FormView open(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        FormView view = parameter instanceof ListShowParameter ? new ListView() : new FormView();
        view.openWith(parameter, plugins);
        return view;
    }

    private void openWith(FormShowParameter parameter, AbstractFormPlugin[] given) {
        showParameter = parameter;
        JSONObject metadata = MetadataJson.get(metadataId());
        if (parameter.getPageId() == null) {
            parameter.setPageId(metadataId() + "-" + PAGE_IDS.incrementAndGet());
        }
        entityType = EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(metadataId()).getEntityTypeId());
        model = new AbstractFormDataModel(entityType, e -> fire(p -> p.propertyChanged(e)));
        status = parameter.getStatus();
        addControls(metadata.getJSONArray("controls"), root);
        for (DynamicProperty property : entityType.getProperties()) {
            if (!controls.containsKey(property.getName())) {
                Control control = new Control();
                control.setKey(property.getName());
                add(control, root);
            }
        }
        if (given.length > 0) {
            plugins.addAll(Arrays.asList(given));
        } else {
            JSONArray names = metadata.getJSONArray(pluginsKey());
            for (int i = 0; names != null && i < names.size(); i++) {
                plugins.add(create(names.getString(i), AbstractFormPlugin.class));
            }
        }
        EventObject event = new EventObject(this);
        plugins.forEach(p -> p.setView(this));
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            cancelMessage = preOpen.getCancelMessage();
            closed = true;
            return;
        }
        SessionManager.getCurrent().register(this);
        loadData();
        fire(p -> p.beforeBindData(event));
        bindData();
        fire(p -> p.afterBindData(event));
        model.getDataEntity().getDataEntityState().markUnchanged();
        showEmbedForms();
    }

    /** The id of the metadata that describes this form. */
    protected String metadataId() {
        return showParameter.getFormId();
    }

    /** The metadata key naming this form's plug-ins. */
    protected String pluginsKey() {
        return "plugins";
    }

    /** Loads the bill of the parameter's pk, or creates new data when there is none. */
    protected void loadData() {
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entityType.getName());
        if (data == null) {
            model.createNewData();
        } else {
            model.setDataEntity(data);
        }
        if (showParameter instanceof BillShowParameter && ((BillShowParameter) showParameter).getBillStatus() == null) {
            ((BillShowParameter) showParameter).setBillStatus(status == OperationStatus.VIEW ? BillOperationStatus.VIEW
                    : data == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        }
    }

    /** Binds the data to the controls; a list collects its filters and rows here. */
    protected void bindData() {
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    private void addControls(JSONArray items, Container parent) {
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.getString("type") == null ? "Control" : item.getString("type");
            Class<? extends Control> known = CONTROL_TYPES.get(type);
            Control control = known == null ? create(type, Control.class) : create(known.getName(), Control.class);
            control.setKey(item.getString("key"));
            control.setInvisible(item.getBooleanValue("invisible"));
            if (control instanceof CustomControl) {
                ((CustomControl) control).setLock(item.getString("lock"));
            }
            if (control instanceof EmbedForm) {
                ((EmbedForm) control).setFormId(item.getString("formId"));
            }
            add(control, parent);
            if (control instanceof Container) {
                addControls(item.getJSONArray("items"), (Container) control);
            }
        }
    }

    private void add(Control control, Container parent) {
        parent.getItems().add(control);
        controls.put(control.getKey(), control);
    }

    private static <T> T create(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private void showEmbedForms() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (!(control instanceof EmbedForm)) {
                continue;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(((EmbedForm) control).getFormId());
            BeforeShowEmbedFormEvent event = new BeforeShowEmbedFormEvent(control, parameter);
            fire(p -> {
                if (p instanceof EmbedFormListener) {
                    ((EmbedFormListener) p).beforeShowEmbedForm(event);
                }
            });
            if (!event.isCancel()) {
                openChild(parameter);
            }
        }
    }

    private void openChild(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(showParameter.getFormId());
        if (FormMetadataCache.getFormConfig(parameter.getFormId()) != null) {
            open(parameter);
        } else if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + PAGE_IDS.incrementAndGet());
        }
    }

    // ---------- the user's actions (the host's driver) ----------

    /** The user clicks the control with this key. */
    public void click(String key) {
        getControl(key).fireClick();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        OperationResult result = new OperationResult();
        BeforeDoCheckDataPermissionArgs permission = new BeforeDoCheckDataPermissionArgs(operate);
        fire(p -> p.beforeCheckDataPermission(permission));
        if (permission.isCancel()) {
            result.setMessage(permission.getCancelMessage());
            showMessage(permission.getCancelMessage());
            return result;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return result;
        }
        String newBillStatus = BILL_STATUS_AFTER.get(operateKey);
        String billStatusField = entityType instanceof BillEntityType ? ((BillEntityType) entityType).getBillStatus() : null;
        if (newBillStatus != null && billStatusField != null) {
            model.getDataEntity().set(billStatusField, newBillStatus);
        }
        if (newBillStatus != null || "save".equals(operateKey)) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            model.getDataEntity().getDataEntityState().markUnchanged();
            model.setDataChanged(false);
        }
        result.setSuccess(true);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The user answers the last confirm box: OK (Yes) or Cancel (No in a Yes/No box). */
    public void answerConfirm(boolean ok) {
        Confirm confirm = confirms.get(confirms.size() - 1);
        MessageBoxResult result = ok ? MessageBoxResult.Yes
                : confirm.getOptions() == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        ((AbstractFormPlugin) confirm.getCallBack().getPlugin()).confirmCallBack(
                new MessageBoxClosedEvent(this, confirm.getCallBack().getCallBackId(), result));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        closed = true;
        SessionManager.getCurrent().remove(this);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    // ---------- IFormView ----------

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityType.getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public Control getRootControl() {
        return root;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    /** The view at the top of this view's chain of openers, or null when this view is the top. */
    @Override
    public IFormView getMainView() {
        IFormView main = null;
        IFormView opener = getViewNoPlugin(showParameter.getParentPageId());
        while (opener != null) {
            main = opener;
            opener = getViewNoPlugin(opener.getFormShowParameter().getParentPageId());
        }
        return main;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(clientProxy) ? type.cast(clientProxy) : null;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        openChild(parameter);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        confirms.add(new Confirm(message, detail, options, callBack, buttonNames));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view);
    }

    /** The stand-in keeps the show parameter object itself, so there is nothing more to cache. */
    @Override
    public void cacheFormShowParameter() {
    }

    // ---------- what the view shows ----------

    public String getCancelMessage() {
        return cancelMessage;
    }

    public boolean isClosed() {
        return closed;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<IFormView> getSentFormActions() {
        return sentFormActions;
    }

    public List<Object[]> getClientActions() {
        return clientProxy.actions;
    }

    /** A confirm box the view showed. */
    public static final class Confirm {

        private final String message;
        private final String detail;
        private final MessageBoxOptions options;
        private final ConfirmCallBackListener callBack;
        private final Map<Integer, String> buttonNames;

        Confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener callBack,
                Map<Integer, String> buttonNames) {
            this.message = message;
            this.detail = detail;
            this.options = options;
            this.callBack = callBack;
            this.buttonNames = buttonNames;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }

        public MessageBoxOptions getOptions() {
            return options;
        }

        public ConfirmCallBackListener getCallBack() {
            return callBack;
        }

        public Map<Integer, String> getButtonNames() {
            return buttonNames;
        }
    }

    /** The client of the view: the actions queued for it, each as {action, param}. */
    private static final class ClientProxy implements IClientViewProxy {

        private final List<Object[]> actions = new ArrayList<>();

        @Override
        public void addAction(String action, Object param) {
            actions.add(new Object[]{action, param});
        }
    }
}
