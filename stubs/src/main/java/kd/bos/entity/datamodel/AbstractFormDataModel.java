// Stand-in for the host platform's class: a plain in-memory form data model over one data entity
// of a main entity type. New data gets each field's default value (from the IDefValueProvider
// service when there is one); the main org field takes the org id put in the context variable of
// its key, the bill type field the id in "DEFAULT_BILLTYPE_ID". Each entry has a current row;
// operations on a sub-entry apply to the rows under its parent entry's current row. Referenced
// objects are loaded through the subclass's loadReferenceData.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.IValidatorHanlder;

public abstract class AbstractFormDataModel implements IDataModel, IRefrencedataProvider {
    public static final String DEFAULT_BILLTYPE_ID = "DEFAULT_BILLTYPE_ID";
    private boolean dataChanged;

    private final MainEntityType dataEntityType;
    private final String pageId;
    private final Map<Class<?>, Object> services;
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Map<String, Integer> currentRowIndexes = new HashMap<>();
    private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();
    private DynamicObject dataEntity;
    private int initLevel;

    public AbstractFormDataModel(MainEntityType dt) {
        this(dt, null, new HashMap<>());
    }

    public AbstractFormDataModel(String entityNumber, String pageId, Map<Class<?>, Object> services) {
        this(EntityMetadataCache.getDataEntityType(entityNumber), pageId, services);
    }

    private AbstractFormDataModel(MainEntityType dt, String pageId, Map<Class<?>, Object> services) {
        if (dt == null) {
            throw new IllegalArgumentException("The data model needs a registered entity type");
        }
        this.dataEntityType = dt;
        this.pageId = pageId;
        this.services = services == null ? new HashMap<>() : services;
    }

    /** Loads the referenced object with the given key of a basedata (or bill) type. */
    public abstract DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue);

    public String getPageId() {
        return pageId;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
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
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    /** Makes the data entity the model's own (its entries' current rows start at the first row). */
    protected void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRowIndexes.clear();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return dataEntityType.findProperty(key);
    }

    @Override
    public Object createNewData() {
        DynamicObject obj = (DynamicObject) dataEntityType.createInstance();
        applyDefaultValues(obj);
        setDataEntity(obj);
        return obj;
    }

    @Override
    public Object createNewData(Object dataEntity) {
        setDataEntity((DynamicObject) dataEntity);
        return dataEntity;
    }

    /** Gives each field of the row its default value. */
    protected void applyDefaultValues(DynamicObject row) {
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            if (!(prop instanceof IFieldHandle)) {
                continue;
            }
            Object value = IFieldHandle.getFieldDefaultValue(this, prop);
            if (prop instanceof MainOrgProp && contextVariables.get(prop.getName()) != null) {
                value = contextVariables.get(prop.getName());
            } else if (prop instanceof BillTypeProp && contextVariables.get(DEFAULT_BILLTYPE_ID) != null) {
                value = contextVariables.get(DEFAULT_BILLTYPE_ID);
            }
            if (value == null) {
                continue;
            }
            if (prop instanceof BasedataProp) {
                setReference((BasedataProp) prop, row, value);
            } else if (!value.equals(((DynamicProperty) prop).getDefaultValue())) {
                prop.setValueFast(row, value);
            }
        }
    }

    private void setReference(BasedataProp prop, DynamicObject row, Object value) {
        if (value instanceof DynamicObject) {
            prop.setValueFast(row, value);
            return;
        }
        Object id = prop.convertPKValueType(prop.getDynamicComplexPropertyType(), value);
        if (prop.getValueComparator().compareValue(id)) {
            return;
        }
        prop.getRefIdProp().setValueFast(row, id);
        DynamicObject ref = prop.getDynamicComplexPropertyType() == null ? null
                : loadReferenceData(prop.getDynamicComplexPropertyType(), id);
        if (ref != null) {
            prop.setValueFast(row, ref);
        }
    }

    @Override
    public void clearNoDataRow() {
        if (dataEntity != null) {
            clearNoDataRow(dataEntity);
        }
    }

    private void clearNoDataRow(DynamicObject owner) {
        for (IDataEntityProperty prop : owner.getDataEntityType().getProperties()) {
            if (!(prop instanceof DynamicCollectionProperty) || !(((DynamicCollectionProperty) prop).getItemType() instanceof EntityType)) {
                continue;
            }
            for (Iterator<DynamicObject> it = ((DynamicObjectCollection) prop.getValue(owner)).iterator(); it.hasNext();) {
                DynamicObject row = it.next();
                clearNoDataRow(row);
                if (!hasData(row)) {
                    it.remove();
                }
            }
        }
    }

    /** A row has data when a field (other than seq) holds a non-empty value other than its default, or it has child rows. */
    private boolean hasData(DynamicObject row) {
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            if (prop instanceof DynamicCollectionProperty) {
                if (!((DynamicObjectCollection) prop.getValue(row)).isEmpty()) {
                    return true;
                }
            } else if (prop instanceof IFieldHandle && prop instanceof IValidatorHanlder && !"seq".equals(prop.getName())) {
                Object value = prop.getValue(row);
                if (!((IValidatorHanlder) prop).getValueComparator().compareValue(value)
                        && !value.equals(((DynamicProperty) prop).getDefaultValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    /** The value of a field: of the head, or of the current row of the entry that holds it. */
    @Override
    public Object getValue(String key) {
        IDataEntityProperty prop = dataEntityType.findProperty(key);
        if (prop == null || dataEntity == null) {
            return null;
        }
        DynamicObject row = rowOf(prop.getParent());
        return row == null ? null : prop.getValue(row);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        IDataEntityProperty prop = dataEntityType.findProperty(key);
        DynamicObject row = prop == null || dataEntity == null ? null : rowOf(prop.getParent(), rowIndex);
        return row == null ? null : prop.getValue(row);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty prop = dataEntityType.findProperty(key);
        if (prop != null && dataEntity != null) {
            setValue(prop, rowOf(prop.getParent()), value,
                    currentRowIndexes.getOrDefault(prop.getParent().getName(), 0));
        }
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty prop = dataEntityType.findProperty(key);
        if (prop != null && dataEntity != null) {
            setValue(prop, rowOf(prop.getParent(), rowIndex), value, rowIndex);
        }
    }

    /** Sets the value (an id, or the object, for a reference) and tells the listeners, unless in init. */
    private void setValue(IDataEntityProperty prop, DynamicObject row, Object value, int rowIndex) {
        if (row == null) {
            return;
        }
        Object old = prop.getValue(row);
        if (prop instanceof BasedataProp && value != null) {
            setReference((BasedataProp) prop, row, value);
        } else {
            prop.setValue(row, value);
        }
        if (initLevel == 0) {
            PropertyChangedArgs e = new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(rowIndex, row, old, prop.getValue(row))});
            new ArrayList<>(changeListeners).forEach(listener -> listener.propertyChanged(e));
        }
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.remove(listener);
    }

    private DynamicObject rowOf(IDataEntityType entity, int rowIndex) {
        if (entity == null || entity == dataEntityType || entity.getName().equals(dataEntityType.getName())) {
            return dataEntity;
        }
        return getEntryEntity(entity.getName(), rowIndex);
    }

    private DynamicObject rowOf(IDataEntityType entity) {
        if (entity == null || entity == dataEntityType || entity.getName().equals(dataEntityType.getName())) {
            return dataEntity;
        }
        return getEntryCurrentRow(entity.getName());
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    public void removeContextVariable(String name) {
        contextVariables.remove(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    private EntityType entryType(String entryKey) {
        EntityType entry = dataEntityType.getAllEntities().get(entryKey);
        if (entry == null || entry == dataEntityType) {
            throw new IllegalArgumentException(String.format("%s has no entry %s", dataEntityType.getName(), entryKey));
        }
        return entry;
    }

    /** The rows of an entry under the head, or under the current row of the parent entry; null when there is no such row. */
    private DynamicObjectCollection rows(String entryKey) {
        EntityType entry = entryType(entryKey);
        DynamicObject owner = rowOf(entry.getParent());
        return owner == null ? null : owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = rows(entryKey);
        if (rows == null) {
            throw new IllegalStateException("No current row of the parent entry of " + entryKey);
        }
        IDataEntityProperty seq = entryType(entryKey).getProperties().get("seq");
        List<Integer> indexes = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            applyDefaultValues(row);
            if (seq != null) {
                seq.setValueFast(row, rows.size());
            }
            indexes.add(rows.size() - 1);
        }
        return indexes.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey);
        if (rows == null) {
            return;
        }
        java.util.Set<DynamicObject> removed = new java.util.HashSet<>();
        for (int rowIndex : rowIndexes) {
            if (rowIndex >= 0 && rowIndex < rows.size()) {
                removed.add(rows.get(rowIndex));
            }
        }
        rows.removeIf(removed::contains);
        IDataEntityProperty seq = entryType(entryKey).getProperties().get("seq");
        for (int i = 0; seq != null && i < rows.size(); i++) {
            seq.setValueFast(rows.get(i), i + 1);
        }
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            currentRowIndexes.put(entryKey, Math.max(rows.size() - 1, 0));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        if (rows != null) {
            rows.clear();
        }
        currentRowIndexes.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRowIndexes.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRowIndexes.put(entryKey, rowIndex);
    }

    public DynamicObject getEntryEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = rows(entryKey);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    public DynamicObject getEntryCurrentRow(String entryKey) {
        return getEntryEntity(entryKey, currentRowIndexes.getOrDefault(entryKey, 0));
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** The model stays with its page between requests here: nothing to keep. */
    @Override
    public void updateCache() {
    }

    /** The model stays with its page between requests here: nothing to keep. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
