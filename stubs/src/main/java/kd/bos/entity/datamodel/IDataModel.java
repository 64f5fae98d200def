// Stand-in for the host platform's interface: the data model of a form, one data entity (a bill)
// with a current row per entry, context variables and services.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    /** The field or entry of the model's type with the key, or null. */
    IDataEntityProperty getProperty(String key);
    /** The data entity; with includeEntry its entries' rows too (the stand-in always holds them). */
    DynamicObject getDataEntity(boolean includeEntry);

    /** The rows of the entry: under the head, or under the current row of its parent entry. */
    DynamicObjectCollection getEntryEntity(String entryKey);

    /** Creates a new data entity of the model's type with the default values. */
    Object createNewData();

    /** Makes the given data entity the model's data entity. */
    Object createNewData(Object dataEntity);

    /** Removes entry rows that hold no data. */
    void clearNoDataRow();

    void beginInit();

    void endInit();

    Object getValue(String key);

    /** The value of a field of the entry row with the index (of the head for a head field). */
    Object getValue(String key, int rowIndex);

    /** Sets a field: of the head, or of the current row of the entry that holds it. */
    void setValue(String key, Object value);

    /** Sets a field of the entry row with the index (of the head for a head field). */
    void setValue(String key, Object value, int rowIndex);

    Object getContextVariable(String name);

    <T> T getService(Class<T> type);

    int getEntryRowCount(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /** Adds a row at the end of the entry; returns its index. */
    int createNewEntryRow(String entryKey);

    /** Removes a row of the entry; the rows after it move up and are numbered again. */
    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    /** Whether the model holds its data yet. */
    boolean isDataLoaded();

    /** Sets a field by the id of the value it refers to (a reference field), or its value. */
    void setItemValueByID(String key, Object id);

    void setDataChanged(boolean dataChanged);

    /** Keeps the model's data for the page's later requests. */
    void updateCache();

    /** Keeps the entry's rows for the page's later requests. */
    void updateEntryCache(DynamicObjectCollection rows);
}
