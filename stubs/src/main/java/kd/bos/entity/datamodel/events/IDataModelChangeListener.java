// Stand-in for the host platform's interface: listens to the changes of a data model's values.
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
