/*
 * Reads reference data for a form data model through BusinessDataReader rather than through a
 * page. Lookup by a single key wraps the key and calls the batch method, which reads by primary
 * key from the cache. The filter-based batch method first queries the ids that match with ORM,
 * then passes them to the same cache read. Both lookups return a map keyed by primary key.
 */
package kd.bos.service.business.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DynamicFormModelProxy
  extends AbstractFormDataModel
{
  public DynamicFormModelProxy(MainEntityType dt)
  {
    super(dt);
  }
  
  public DynamicFormModelProxy(String entityNumber, String pageId, Map<Class<?>, Object> services)
  {
    super(entityNumber, pageId, services);
  }
  
  /**
   * Passes the entities and their type to BusinessDataReader.loadRefence, which loads the data
   * their reference properties point to.
   */
  public void fillReferenceData(Object[] dataEntitys, IDataEntityType dataEntityType)
  {
    BusinessDataReader.loadRefence(dataEntitys, dataEntityType);
  }
  
  protected DynamicObject loadFromCache()
  {
    throw new RuntimeException("not implements!!!");
  }
  
  public void create()
  {
    throw new RuntimeException("not implements!!!");
  }
  
  /**
   * Builds a one-element key array and takes this key's entry from the batch map; it returns null
   * when the map has no entry for the key.
   */
  public DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue)
  {
    return loadReferenceDataBatch(dt, new Object[] { pkValue }).get(pkValue);
  }
  
  public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pkValues)
  {
    return BusinessDataReader.loadFromCache(pkValues, dt);
  }
  
  public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> qFilters)
  {
    // Holds the id of every row the filters match, in the order the data set yields them.
    List<Object> listIds = new ArrayList();
    // Selects only the id field of the entity named by dt, so each row has a single column.
    DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", dt
      .getName(), "id", qFilters.toArray(new QFilter[0]));
    Throwable primaryError = null;
    try
    {
      // Column 0 is the only selected field, id.
      ds.forEach(row -> listIds.add(row.get(0)));
    }
    catch (Throwable error)
    {
      // Keeps the failure so that the finally block can attach any close failure to it rather than
      // hide it.
      primaryError = error;throw error;
    }
    finally
    {
      // close the data set, keeping a close failure as suppressed on the original error
      if (ds != null) {
        if (primaryError != null) {
          try
          {
            ds.close();
          }
          catch (Throwable closeError)
          {
            primaryError.addSuppressed(closeError);
          }
        } else {
          ds.close();
        }
      }
    }
    // Converts the collected ids to the array the cache reader takes; when no rows match, the
    // array is empty.
    return BusinessDataReader.loadFromCache(listIds.toArray(new Object[listIds.size()]), dt);
  }
  
  public void setCombinedValue(String combinedKey, String valueKey, Object value, int row) {}
}
