package kd.bos.botp.linkquery;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/** Helpers of the link diagnostics forms. */
public class LinkQueryUtil {
    private LinkQueryUtil() {
    }

    /**
     * What a link row's table id names, for display: the bill type's name, with the entry's name
     * for an entry table ("bill.entry"); the id itself when no table has it.
     */
    public static String loadTableDefine(long tableId) {
        TableDefine table = ConvertMetaServiceHelper.loadTableDefine(tableId);
        if (table == null) {
            return String.valueOf(tableId);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(table.getEntityNumber());
        // A bill type that cannot be loaded, or that lacks the entity key, falls back to the raw
        // "number.key" text below.
        EntityType entity = type == null ? null : type.getAllEntities().get(table.getEntityKey());
        if (entity == null) {
            return table.getEntityNumber() + "." + table.getEntityKey();
        }
        String billName = type.getDisplayName().toString();
        // The head entity is the main type itself, so identity tells head from entry: a head gives
        // the bill name alone.
        return entity == type ? billName : billName + "." + entity.getDisplayName();
    }
}
