// Stand-in for the host platform's interface: the data model of a bill's page.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    /** The bill's primary key: null or 0 while the bill is not saved. */
    Object getPKValue();

    /** Makes the data entity (a bill drawn or pushed into the page) the page's bill. */
    void push(Object dataEntity);
}
