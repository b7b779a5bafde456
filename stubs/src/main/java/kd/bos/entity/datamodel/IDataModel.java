/*
 * Stand-in for the host platform's API (not the platform): the data of a shown form.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    /** The value of the entry field on the entry's row. */
    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    /** Adds an empty row to the entry at this index; returns the index. */
    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    /** Takes the values the client holds; the stand-in's model holds them already. */
    void updateCache();

    /** Values set from now until endInit are the data's start: they raise no change. */
    void beginInit();

    void endInit();

    boolean isInit();

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    IDataEntityProperty getProperty(String key);

    /** Puts a variable in the model's context, for the work under way (e.g. an import). */
    void putContextVariable(String name, Object value);

    /** The model's service of this type (e.g. its ModelEventProxy), or null. */
    <T> T getService(Class<T> type);
}
