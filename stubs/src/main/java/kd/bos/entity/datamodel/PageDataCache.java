// Stand-in for the host platform's class: keeps the data of each open form page (the bill a user
// is editing) by page id, as the platform's page cache does, so that a service can read the bill
// of a page it is given (a draw fills the open target bill of its target page id).
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;

public class PageDataCache {
    private static final Map<String, String> PAGES = new ConcurrentHashMap<>();

    private PageDataCache() {
    }

    /** Keeps a copy of the page's data, with its entries and push state. */
    public static void put(String pageId, DynamicObject dataEntity) {
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeDataEntityState(true);
        option.setIncludeCollectionProperty(true);
        option.setIncludeComplexProperty(false);
        PAGES.put(pageId, DataEntitySerializer.serializerToString(dataEntity, option));
    }

    /** A copy of the page's data read as the given type, or null when the page holds none. */
    public static DynamicObject get(String pageId, IDataEntityType type) {
        String data = pageId == null ? null : PAGES.get(pageId);
        return data == null || type == null ? null : (DynamicObject) DataEntitySerializer.deSerializerFromString(data, type);
    }

    public static void remove(String pageId) {
        PAGES.remove(pageId);
    }
}
