// Stand-in for the host platform's class: the rows of an entry, each made a child of the owner.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType dynamicObjectType;
    private transient Object parent;
    /** Rows read from the database and removed since: a save deletes them (see getDeleteRows). */
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    public int getRowCount() {
        return size();
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        deleteRows.remove(row);
        if (parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        deleteRows.remove(row);
        if (parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    /** The rows read from the database that were removed from this collection since. */
    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    private void removed(Object row) {
        if (row instanceof DynamicObject && ((DynamicObject) row).getDataEntityState().getFromDatabase()
                && !deleteRows.contains(row)) {
            deleteRows.add((DynamicObject) row);
        }
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        removed(row);
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean found = super.remove(row);
        if (found) {
            removed(row);
        }
        return found;
    }

    @Override
    public void clear() {
        for (DynamicObject row : this) {
            removed(row);
        }
        super.clear();
    }

    @Override
    public boolean removeAll(Collection<?> rows) {
        for (Object row : rows) {
            if (contains(row)) {
                removed(row);
            }
        }
        return super.removeAll(rows);
    }

    @Override
    public boolean removeIf(java.util.function.Predicate<? super DynamicObject> filter) {
        for (DynamicObject row : this) {
            if (filter.test(row)) {
                removed(row);
            }
        }
        return super.removeIf(filter);
    }
}
