// Stand-in for the host platform's interface: a property holding a plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    boolean isPrimaryKey();

    /** The java.sql.Types code of the property's column. */
    int getDbType();
}
