/*
 * Stand-in for the host platform's API (not the platform): a shown form, and the host's driver that
 * opens it and performs the user's actions.
 *
 * open(parameter[, plug-ins]) does what the platform does when a form opens: it reads the form's
 * JSON metadata, builds its controls (those declared under "controls", plus the edit of each header
 * field), creates the plug-ins named under "plugins" (or takes those given), and calls setView,
 * initialize, registerListener (every plug-in hears the item clicks of the main toolbar tbmain) and
 * preOpenForm. A cancelled preOpenForm leaves the form unopened
 * with its cancel message. Otherwise loadCustomControlMetas goes to the plug-ins and the form hides
 * the controls they mark with vi 0, and getEntityType may give the form another entity type; the view joins the session, loads the bill of the parameter's
 * pk from the store (afterLoadData) or creates new data (afterCreateNewData), calls beforeBindData
 * and afterBindData, takes the data as unchanged, and shows its embedded forms (beforeShowEmbedForm goes to every plug-in that is an
 * EmbedFormListener). The user's actions are click, itemClick, lookUp (the F7 of a base-data
 * field), importData, invokeOperation (data permission check, beforeDoOperation, the operation's
 * work, afterDoOperation), answerConfirm and close (beforeClosed, then closedCallBack to the
 * opener's plug-in, given as itself or by its name, getPluginName); a lookup's close callback names the field (its control key); newRequest begins a new request, with the plug-ins created afresh. A form shown from this one runs in the opener's app unless given one, and gets
 * its custom params as they come back from JSON, as on the platform: arrays as lists, small numbers
 * as Integer, large ones as Long, an app's beans as JSON objects. The work of an
 * operation is that of its type, given under "operations" in the metadata ({key: {type, name}}, the
 * key when absent): save, submit, unsubmit, audit and unaudit store the data, refresh loads and
 * binds it again (its operate object a Refresh), close closes the form; other types (donothing) do no work, unless the operation
 * is declared with "service": true: then the entity's operation service does it, the work
 * registered with OperationServiceHelper, on the form's data (a list's: its selected rows), and its
 * result is the operation's. What the view shows (visibility, enabled state, messages,
 * notifications, confirms, shown forms, control metadata, client actions, the form's title) is recorded and readable.
 * A MobileFormShowParameter opens a MobileFormView (an IMobileView). An entry grid binds its rows (its bind-data
 * listeners hear it) as the form binds and on updateView of its key.
 */
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.MapControl;
import kd.bos.ext.hr.entity.property.AdminOrgFieldProp;
import kd.bos.ext.hr.entity.property.MulAdminOrgFieldProp;
import kd.bos.ext.hr.entity.property.MulPositionFieldProp;
import kd.bos.ext.hr.entity.property.PositionFieldProp;
import kd.bos.ext.hr.metadata.edit.AdminOrgFieldEdit;
import kd.bos.ext.hr.metadata.edit.MulAdminOrgFieldEdit;
import kd.bos.ext.hr.metadata.edit.MulPositionFieldEdit;
import kd.bos.ext.hr.metadata.edit.PositionFieldEdit;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.filter.FilterContainer;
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
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.MetadataJson;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IBillView {

    private static final AtomicLong PAGE_IDS = new AtomicLong();
    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new HashMap<>();
    /** The edit of a field, by the class of its property. */
    private static final Map<Class<?>, Class<? extends FieldEdit>> EDIT_TYPES = new HashMap<>();
    /** The bill status an operation leaves behind. */
    private static final Map<String, String> BILL_STATUS_AFTER = new HashMap<>();

    static {
        CONTROL_TYPES.put("Control", Control.class);
        CONTROL_TYPES.put("Container", Container.class);
        CONTROL_TYPES.put("Tab", Tab.class);
        CONTROL_TYPES.put("EmbedForm", EmbedForm.class);
        CONTROL_TYPES.put("MapControl", MapControl.class);
        CONTROL_TYPES.put("CustomControl", CustomControl.class);
        CONTROL_TYPES.put("Label", Label.class);
        CONTROL_TYPES.put("Image", Image.class);
        CONTROL_TYPES.put("AttachmentPanel", AttachmentPanel.class);
        CONTROL_TYPES.put("Button", Button.class);
        CONTROL_TYPES.put("ProgressBar", ProgressBar.class);
        CONTROL_TYPES.put("TreeView", TreeView.class);
        CONTROL_TYPES.put("DefaultResult", DefaultResult.class);
        CONTROL_TYPES.put("FilterContainer", FilterContainer.class);
        EDIT_TYPES.put(DynamicProperty.class, FieldEdit.class);
        EDIT_TYPES.put(BasedataProp.class, BasedataEdit.class);
        EDIT_TYPES.put(DateProp.class, DateEdit.class);
        EDIT_TYPES.put(MulBasedataProp.class, MulBasedataEdit.class);
        EDIT_TYPES.put(AdminOrgFieldProp.class, AdminOrgFieldEdit.class);
        EDIT_TYPES.put(MulAdminOrgFieldProp.class, MulAdminOrgFieldEdit.class);
        EDIT_TYPES.put(PositionFieldProp.class, PositionFieldEdit.class);
        EDIT_TYPES.put(MulPositionFieldProp.class, MulPositionFieldEdit.class);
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
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFormView> sentFormActions = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private OperationStatus status;
    private BillOperationStatus billStatus;
    private String cancelMessage;
    private LocaleString formTitle;
    private boolean closed;
    private Object returnData;

    /** Opens the form of the parameter with the plug-ins given, or those its metadata names. */
    public static FormView open(FormShowParameter parameter, AbstractFormPlugin... plugins) {
        FormView view = parameter instanceof ListShowParameter ? new ListView()
                : parameter instanceof MobileFormShowParameter ? new MobileFormView() : new FormView();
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
        model.addService(ModelEventProxy.class, new ModelEventProxy(plugins));
        status = parameter.getStatus();
        addControls(metadata.getJSONArray("controls"), root);
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (!controls.containsKey(property.getName())) {
                add(controlOf((DynamicProperty) property), root);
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
        plugins.forEach(p -> p.setView(this));
        fire(AbstractFormPlugin::initialize);
        registerListeners();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter, parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            cancelMessage = preOpen.getCancelMessage();
            closed = true;
            return;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        metas.getItems().forEach(this::applyControlMeta);
        GetEntityTypeEventArgs entityTypeArgs = new GetEntityTypeEventArgs(this, entityType);
        fire(p -> p.getEntityType(entityTypeArgs));
        if (entityTypeArgs.getNewEntityType() != null) {
            entityType = entityTypeArgs.getNewEntityType();
            model = new AbstractFormDataModel(entityType, e -> fire(p -> p.propertyChanged(e)));
            model.addService(ModelEventProxy.class, new ModelEventProxy(plugins));
        }
        SessionManager.getCurrent().register(this);
        loadAndBind();
        showEmbedForms();
    }

    /** The plug-ins register their listeners; every plug-in hears the item clicks of the main toolbar tbmain. */
    private void registerListeners() {
        EventObject event = new EventObject(this);
        fire(p -> p.registerListener(event));
        Control mainToolbar = controls.get("tbmain");
        if (mainToolbar != null) {
            plugins.forEach(mainToolbar::addItemClickListener);
        }
    }

    private void loadAndBind() {
        EventObject event = new EventObject(this);
        loadData();
        fire(p -> p.beforeBindData(event));
        bindData();
        fire(p -> p.afterBindData(event));
        model.getDataEntity().getDataEntityState().markUnchanged();
    }

    @SuppressWarnings("unchecked")
    private void applyControlMeta(Map<String, Object> meta) {
        if (Integer.valueOf(0).equals(meta.get("vi"))) {
            setVisible(false, (String) meta.get("id"));
        }
        Object items = meta.get("items");
        if (items instanceof List) {
            ((List<Map<String, Object>>) items).forEach(this::applyControlMeta);
        }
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
        EventObject event = new EventObject(this);
        if (data == null) {
            model.createNewData();
            fire(p -> p.afterCreateNewData(event));
        } else {
            model.setDataEntity(data);
            fire(p -> p.afterLoadData(event));
        }
        if (showParameter instanceof BillShowParameter && ((BillShowParameter) showParameter).getBillStatus() == null) {
            ((BillShowParameter) showParameter).setBillStatus(status == OperationStatus.VIEW ? BillOperationStatus.VIEW
                    : data == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        }
    }

    /** Binds the data to the controls (a form's list grids load); a list collects its filters and rows here. */
    protected void bindData() {
        controls.values().stream().filter(c -> c instanceof BillList).forEach(c -> ((BillList) c).bindData());
        controls.values().stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).bindData());
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    private void addControls(JSONArray items, Container parent) {
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.getString("type") == null ? "Control" : item.getString("type");
            Class<? extends Control> known = CONTROL_TYPES.get(type);
            DynamicProperty property = entityType.getProperty(item.getString("key"));
            Control control = item.getString("type") == null && property != null ? controlOf(property)
                    : known == null ? create(type, Control.class) : create(known.getName(), Control.class);
            control.setKey(item.getString("key"));
            if (control instanceof FieldEdit && property != null) {
                ((FieldEdit) control).setProperty(property);
            }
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
        control.setView(this);
        parent.getItems().add(control);
        controls.put(control.getKey(), control);
    }

    /** The control that shows the field: the grid of an entry, else its edit. */
    private static Control controlOf(DynamicProperty property) {
        if (!(property instanceof EntryProp)) {
            return editOf(property);
        }
        EntryGrid grid = new EntryGrid();
        grid.setKey(property.getName());
        grid.setRowType(property.getItemType());
        return grid;
    }

    /** The edit that shows the field: by its property's class, a combo box for a combo field. */
    private static FieldEdit editOf(DynamicProperty property) {
        Class<?> type = property.getClass();
        while (!EDIT_TYPES.containsKey(type)) {
            type = type.getSuperclass();
        }
        FieldEdit edit = DynamicProperty.COMBO.equals(property.getType()) ? new ComboEdit()
                : create(EDIT_TYPES.get(type).getName(), FieldEdit.class);
        edit.setKey(property.getName());
        edit.setProperty(property);
        return edit;
    }

    protected static <T> T create(String className, Class<T> type) {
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
        parameter.getCustomParams().replaceAll((key, value) -> value instanceof Number || value instanceof Object[]
                || value instanceof Collection || value instanceof Map || isBean(value) ? JSON.parse(JSON.toJSONString(value)) : value);
        parameter.setParentPageId(getPageId());
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(showParameter.getFormId());
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(showParameter.getAppId());
        }
        String metadataId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
                : parameter.getFormId();
        if (FormMetadataCache.getFormConfig(metadataId) != null) {
            open(parameter);
        } else if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + PAGE_IDS.incrementAndGet());
        }
    }

    /** An app's own bean (not a JDK or host class): it comes back as a JSON object. */
    private static boolean isBean(Object value) {
        String name = value == null ? "java" : value.getClass().getName();
        return !name.startsWith("java") && !name.startsWith("kd.bos.") && !value.getClass().isEnum();
    }

    // ---------- the user's actions (the host's driver) ----------

    /**
     * A new request from the client: as the platform does for each request, the view's plug-ins are
     * created afresh, of the same classes, and get setView, initialize and registerListener; the old ones
     * hear nothing more, what they kept in their own fields is gone, while the page cache and the model stay.
     */
    public void newRequest() {
        List<AbstractFormPlugin> renewed = new ArrayList<>();
        plugins.forEach(p -> renewed.add(create(p.getClass().getName(), AbstractFormPlugin.class)));
        controls.values().forEach(c -> c.removeListeners(plugins));
        plugins.clear();
        plugins.addAll(renewed);
        plugins.forEach(p -> p.setView(this));
        fire(AbstractFormPlugin::initialize);
        registerListeners();
    }

    /** The user clicks the control with this key. */
    public void click(String key) {
        getControl(key).fireClick();
    }

    /** The user clicks an item (a toolbar button or dropdown item) of the control; an item with an operation runs it, unless a plug-in cancelled the click. */
    public void itemClick(String key, String itemKey, String operationKey) {
        boolean clicked = getControl(key).fireItemClick(itemKey, operationKey);
        if (clicked && operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    /** The user opens the lookup list (F7) of the base-data field of the header; returns the list shown. */
    public ListView lookUp(String key) {
        return lookUp(key, -1);
    }

    /**
     * The user opens the lookup list (F7) of the base-data field on this row of its entry (-1: a header field): the
     * field's BeforeF7SelectListeners see it first; the list opens with the parameter as they left it, its filters
     * and their custom filters; returns the list shown.
     */
    public ListView lookUp(String key, int row) {
        BasedataEdit edit = getControl(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(((DynamicProperty) edit.getProperty()).getBaseEntityId());
        parameter.setLookUp(true);
        parameter.setLookUpSource(edit);
        parameter.setCloseCallBack(new CloseCallBack(null, key));
        parameter.getCloseCallBack().setControlKey(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, parameter, row, edit.getProperty());
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(event));
        parameter.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        showForm(parameter);
        return (ListView) getViewNoPlugin(parameter.getPageId());
    }

    /** Imports one row of source values into the form's entity; returns it as stored, or null when a plug-in cancelled it. */
    public DynamicObject importData(Map<String, Object> sourceData) {
        BeforeImportDataEventArgs event = new BeforeImportDataEventArgs(this, sourceData);
        fire(p -> p.beforeImportData(event));
        if (event.isCancel()) {
            return null;
        }
        DynamicObject data = new DynamicObject(entityType);
        sourceData.forEach(data::set);
        SaveServiceHelper.save(new DynamicObject[]{data});
        return data;
    }

    /** The rows selected in the list an operation runs on; none on a form. */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs the operation with the option's variables. An operation of type donothing does no work
     * on the store; with a batchop_result variable (a batch task re-invoking it), its result is
     * the batch's.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject operations = MetadataJson.get(metadataId()).getJSONObject("operations");
        JSONObject declared = operations == null ? null : operations.getJSONObject(operateKey);
        String type = declared == null || declared.getString("type") == null ? operateKey : declared.getString("type");
        String name = declared == null || declared.getString("name") == null ? operateKey : declared.getString("name");
        DefaultEntityOperate operate = "donothing".equals(type)
                ? new Donothing(operateKey, new LocaleString(name), getEntityId(), selectedRows(), this)
                : "refresh".equals(type) ? new Refresh(operateKey, new LocaleString(name), getEntityId(), selectedRows(), this)
                : new DefaultEntityOperate(operateKey, new LocaleString(name), getEntityId(), selectedRows(), this);
        operate.getOption().getVariables().putAll(option.getVariables());
        String batchResult = option.getVariableValue("batchop_result");
        OperationResult result = batchResult == null ? new OperationResult()
                : SerializationUtils.fromJsonString(batchResult, OperationResult.class);
        boolean service = declared != null && declared.getBooleanValue("service") && batchResult == null;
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
        before.getVarMap().forEach((variable, value) -> operate.getOption().setVariableValue(variable, value == null ? null : value.toString()));
        String newBillStatus = BILL_STATUS_AFTER.get(type);
        String billStatusField = entityType instanceof BillEntityType ? ((BillEntityType) entityType).getBillStatus() : null;
        if (newBillStatus != null && billStatusField != null) {
            model.getDataEntity().set(billStatusField, newBillStatus);
        }
        if (newBillStatus != null || "save".equals(type)) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            model.getDataEntity().getDataEntityState().markUnchanged();
            model.setDataChanged(false);
            if (showParameter instanceof BillShowParameter) {
                ((BillShowParameter) showParameter).setPkId(model.getDataEntity().getPkValue());
            }
        } else if ("refresh".equals(type)) {
            loadAndBind();
            model.setDataChanged(false);
        } else if ("close".equals(type)) {
            // the page closes once the operation's events are done (below)
        } else if (service) {
            result = operate.getListSelectedData().isEmpty() ? OperationServiceHelper.executeOperate(operateKey,
                    getEntityId(), new DynamicObject[]{model.getDataEntity()}, operate.getOption())
                    : OperationServiceHelper.executeOperate(operateKey, getEntityId(), operate.getListSelectedData()
                    .stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), operate.getOption());
        }
        result.setSuccess(batchResult == null && !service || result.isSuccess());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        if ("close".equals(type)) {
            close();
        }
        return result;
    }

    /** The user answers the last confirm box: OK (Yes) or Cancel (No in a Yes/No box). */
    public void answerConfirm(boolean ok) {
        Confirm confirm = confirms.get(confirms.size() - 1);
        MessageBoxResult result = ok ? MessageBoxResult.Yes
                : confirm.getOptions() == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.getCallBack().getCallBackId(), result);
        if (confirm.getCallBack().getPlugin() == null) {
            fire(p -> p.confirmCallBack(event));
        } else {
            ((AbstractFormPlugin) confirm.getCallBack().getPlugin()).confirmCallBack(event);
        }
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
        } else if (callBack != null && callBack.getPlugin() instanceof String && getParentViewNoPlugin() instanceof FormView) {
            ((FormView) getParentViewNoPlugin()).plugins.stream().filter(p -> callBack.getPlugin().equals(p.getPluginName()))
                    .forEach(p -> p.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData)));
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

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public void saveChanges() {
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            return (T) args.getControl();
        }
        return (T) controls.get(key);
    }

    @Override
    public void createControlIndex(List<Control> replacements) {
        replacements.forEach(control -> controls.put(control.getKey(), control));
    }

    @Override
    public Control getRootControl() {
        return root;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public IFormView getView(String pageId) {
        return getViewNoPlugin(pageId);
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return getViewNoPlugin(showParameter.getParentPageId());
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

    /** Shows or hides the controls; a control the form does not have is only recorded. */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
            if (controls.containsKey(key)) {
                controls.get(key).setInvisible(!visible);
            }
        }
    }

    /** Recorded per row as "key#row". */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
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
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    /** Shows the message of the operation's result. */
    @Override
    public void showOperationResult(OperationResult result) {
        notifications.add(result.getMessage());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, null, options, callBack, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, null, options, callBack, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, detail, options, callBack, null));
    }

    @Override
    public void showErrMessage(String message, String detail) {
        messages.add(message);
    }

    /** Shows the control's current state again; the views updated are recorded. */
    @Override
    public void updateView(String key) {
        updatedViews.add(key);
        if (controls.get(key) instanceof EntryGrid) {
            ((EntryGrid) controls.get(key)).bindData();
        }
    }

    /** Shows the row of the entry again; recorded as the view "key#row". */
    @Override
    public void updateView(String key, int rowIndex) {
        updatedViews.add(key + "#" + rowIndex);
    }

    /** Shows the whole form's state again; recorded as the view "". */
    @Override
    public void updateView() {
        updatedViews.add("");
    }

    /** The custom control of this key (or, for a key of no control, the client page) sends an event: customEvent to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control control = getControl(key);
        CustomEventArgs args = new CustomEventArgs(control == null ? this : control, key, eventName, eventArgs);
        fire(p -> p.customEvent(args));
    }

    /** Queues the command for the client, as a client action {command, args}. */
    @Override
    public void executeClientCommand(String command, Object... args) {
        clientProxy.addAction(command, args);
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

    public void setFormTitle(LocaleString formTitle) {
        this.formTitle = formTitle;
    }

    public LocaleString getFormTitle() {
        return formTitle;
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

    public List<String> getNotifications() {
        return notifications;
    }

    /** Whether the form shows the control or item: false once hidden, true once shown, null when neither was asked. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Whether the control is enabled: as last set, null when never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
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

    public List<String> getUpdatedViews() {
        return updatedViews;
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

        @Override
        public void removeInvokeControlMethod(String key, String method) {
            actions.removeIf(action -> (key + "." + method).equals(action[0]));
        }

        /** Queued as the action "key.property" with the value. */
        @Override
        public void setEntryProperty(String key, String property, Object value) {
            actions.add(new Object[]{key + "." + property, value});
        }

        /** Queued as the action "key.method" with the args. */
        @Override
        public void invokeControlMethod(String key, String method, Object... args) {
            actions.add(new Object[]{key + "." + method, args});
        }
    }
}
