// Stand-in for the host platform's interface: reads data entities of one type by key.
package kd.bos.orm.datamanager;

public interface IDataManager {
    /** Read only the head, without entries. */
    void setSelectHeadOnly(boolean selectHeadOnly);

    Object[] read(Object[] pks);

    /** The data entities with the given keys (keys without data are left out). */
    default java.util.List<Object> select(java.util.List<Object> pks) {
        return new java.util.ArrayList<>(java.util.Arrays.asList(read(pks.toArray())));
    }
}
