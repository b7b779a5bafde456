/*
 * Stand-in for the host platform's API (not the platform): the data model of a view, over one data entity. A value set that differs from the one held marks the data changed and is reported to the listener (the view, which passes propertyChanged to its plug-ins). It holds context variables and the services the view gives it (the ModelEventProxy of the view's plug-ins).
 */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private boolean init;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();

    public AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
    }

    /** Creates new data, its entries with the empty rows their metadata gives them. */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            for (int i = 0; property instanceof EntryProp && i < ((EntryProp) property).getNewRows(); i++) {
                getEntryEntity(property.getName()).addNew();
            }
        }
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return getEntryEntity(entryOf(key)).get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        change(dataEntity, -1, key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        change(getEntryEntity(entryOf(key)).get(rowIndex), rowIndex, key, value);
    }

    private void change(DynamicObject target, int rowIndex, String key, Object value) {
        if (init) {
            target.set(key, value);
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (!Objects.equals(old, now)) {
            dataChanged = true;
            listener.accept(new PropertyChangedArgs(this, target.getDataEntityType().getProperty(key),
                    new ChangeData[]{new ChangeData(target, rowIndex, now, old)}));
        }
    }

    private String entryOf(String key) {
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type && entity.getProperty(key) != null) {
                return entity.getName();
            }
        }
        throw new IllegalArgumentException("No entry of " + type.getName() + " has field " + key);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** Adds a row to the entry, marked as added, and returns its index. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().getDataEntityState().setPushChanged(true);
        dataChanged = true;
        return rows.size() - 1;
    }

    /** Adds the rows to the entry, as createNewEntryRow does, and returns their indexes. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[Math.max(rowCount, 0)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        dataChanged = true;
    }

    @Override
    public void setValue(IDataEntityProperty property, DynamicObject target, Object value) {
        change(target, rowOf(target), property.getName(), value);
    }

    /** The index of the row in its entry of the header; -1 for the header (or a row of no such entry). */
    private int rowOf(DynamicObject target) {
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity != type && dataEntity.containsProperty(entity.getName()) && getEntryEntity(entity.getName()).contains(target)) {
                return getEntryEntity(entity.getName()).indexOf(target);
            }
        }
        return -1;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The row the user is on: the row last focused in the entry's grid, else the first row. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).add(rowIndex, new DynamicObject(getEntryEntity(entryKey).getDynamicObjectType()));
        dataChanged = true;
        return rowIndex;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    /** Adds a row to the entry for each row of the setter, with its fields' values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            DynamicObject row = getEntryEntity(entryKey).addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
        }
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public boolean isInit() {
        return init;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.getProperty(key);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    /** The view gives the model a service. */
    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }
}
