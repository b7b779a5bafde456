/*
 * Stand-in for the host platform's API (not the platform): the edit of a base-data field. Its property
 * is the one it was given, else the model's property of its key. The host's calls on it are the
 * lookup list of a search (getLookUpList: rows of the base entity whose search fields contain the
 * text, sent to the client), setting the value by pk (setItemValueByID) and the detail of the value
 * (viewDetail: the base entity's form, read-only).
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.MetadataJson;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataEdit extends FieldEdit {

    protected IClientViewProxy clientViewProxy;
    protected List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private IDataModel model;
    private String displayProp;
    private String editSearchProp;
    private String layoutId;
    private String lock;
    private List<QFilter> qFilters = new ArrayList<>();

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        clientViewProxy = view == null ? null : view.getService(IClientViewProxy.class);
    }

    @Override
    public IDataEntityProperty getProperty() {
        IDataEntityProperty property = super.getProperty();
        return property != null || getModel() == null ? property : getModel().getProperty(getKey());
    }

    /** Hears the field about to open its lookup list (the host's FormView.lookUp). */
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public IDataModel getModel() {
        return model != null || getView() == null ? model : getView().getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IDataModel getDataModel() {
        return getModel();
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getBaseEntityId() {
        IDataEntityProperty property = getProperty();
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getBaseEntityId() : null;
    }

    /** The name of the kind of item the field holds: its caption. */
    public String getItemTypeName() {
        return getProperty() == null || getProperty().getDisplayName() == null ? getKey()
                : getProperty().getDisplayName().getLocaleValue();
    }

    public BasedataEntityType getMainEntityType() {
        String baseEntityId = getBaseEntityId();
        return baseEntityId != null && EntityMetadataCache.getDataEntityType(baseEntityId) instanceof BasedataEntityType
                ? (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId) : null;
    }

    /** The lookup's setting: the base entity's metadata "fuzzySearch" ({pageSize, comboListFields, searchFields}), else 10 rows of number and name. */
    public FuzzySearch loadLookUpSetting(BasedataEntityType type) {
        JSONObject setting = MetadataJson.get(type.getName()).getJSONObject("fuzzySearch");
        List<String> shown = setting == null ? null : setting.getJSONArray("comboListFields").toJavaList(String.class);
        List<String> searched = setting == null ? null : setting.getJSONArray("searchFields").toJavaList(String.class);
        List<String> defaults = new ArrayList<>();
        defaults.add(type.getNumberProperty());
        defaults.add(type.getNameProperty());
        return new FuzzySearch(setting == null ? 10 : setting.getIntValue("pageSize"),
                (shown == null ? defaults : shown).stream().map(ShowColumn::new).collect(Collectors.toList()),
                searched == null ? defaults : searched);
    }

    /** 0: the lookup shows a list of rows. */
    public int getDisplayStyle() {
        return 0;
    }

    /** Puts the position of each shown field that the entity has into the map. */
    public void getFieldIndexMap(BasedataEntityType type, List<String> fields, Map<String, Integer> indexes) {
        for (int i = 0; i < fields.size(); i++) {
            if (type.getProperty(fields.get(i)) != null) {
                indexes.put(fields.get(i), i);
            }
        }
    }

    /** The pk of the field's value on the row (the header's when the field is not in an entry). */
    public Object getPkId(int row) {
        Object value = isEntryProperty(getProperty())
                ? getModel().getEntryEntity(getEntryKey()).get(row).get(getKey()) : getModel().getValue(getKey());
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null;
    }

    public boolean isEntryProperty(IDataEntityProperty property) {
        return property != null && property.getParent() instanceof EntryType;
    }

    /** The entry the field is in. */
    public String getEntryKey() {
        return isEntryProperty(getProperty()) ? getProperty().getParent().getName() : null;
    }

    /** The bill's org decides which rows of the base data may be used; the stand-in has no such control. */
    protected void setParamUseOrgId(BillShowParameter parameter, BasedataProp property) {
    }

    /** The host's call as the user types in the field: the rows that match the text (args[1]), from row args[3]. */
    public void getLookUpList(List<Object> args) {
        BasedataEntityType type = getMainEntityType();
        FuzzySearch setting = loadLookUpSetting(type);
        String text = String.valueOf(args.get(1)).toLowerCase();
        List<List<String>> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(type.getName(), null, qFilters.toArray(new QFilter[0]))) {
            if (setting.getSearchFields().stream().anyMatch(f -> String.valueOf(row.get(f)).toLowerCase().contains(text))) {
                rows.add(setting.getComboListFields().stream().map(c -> row.getString(c.getId())).collect(Collectors.toList()));
            }
        }
        clientViewProxy.invokeControlMethod(getKey(), "setLookUpListValue", rows);
    }

    /** The host's call as the user picks a row of the lookup: the field gets the row of this pk. */
    protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
        getModel().setValue(getKey(), pk);
    }

    /** The host's call as the user asks for the detail of the value: the base entity's form, read-only. */
    public void viewDetail(Map<String, Object> param) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getLayoutId() == null ? getBaseEntityId() : getLayoutId());
        parameter.setPkId(getPkId((Integer) param.get("rowKey")));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        getView().showForm(parameter);
    }

    /** The host's call as the user picks a row: as setItemValueByID. */
    public void selectItem(Object pk) {
        setItemValueByID(pk, 0, qFilters);
    }
}
