// Stand-in for the host platform's interface: reads data entities of one type by key.
package kd.bos.orm.datamanager;

public interface IDataManager {
    /** Read only the head, without entries. */
    void setSelectHeadOnly(boolean selectHeadOnly);

    Object[] read(Object[] pks);
}
