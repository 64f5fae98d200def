package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * Reads the conversion data of bills: the table ids of their tables, as the table-id registry of
 * ConvertMetaServiceHelper gives them out.
 */
public class ConvertDataService {

    /** The table with the given id, or null when no table has it. */
    public TableDefine loadTableDefine(Long tableId) {
        // Both overloads only pass through to ConvertMetaServiceHelper; null ids, unknown keys and
        // id assignment follow its rules, with no check here.
        return ConvertMetaServiceHelper.loadTableDefine(tableId);
    }

    /**
     * The table of a bill by entity key (an entry's key, or the entity number for the head); a
     * table asked for the first time gets its id then.
     */
    public TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityKey);
    }
}
