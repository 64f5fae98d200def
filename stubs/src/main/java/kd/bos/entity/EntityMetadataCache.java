// Stand-in for the host platform's class: serves the entity types, link sets and plugin scripts
// that the host registered (the bill types a user would have designed).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, LinkSetElement> LINK_SETS = new ConcurrentHashMap<>();
    private static final Map<String, String> PLUGIN_SCRIPTS = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** Registers a designed type (and its link set, if it has one) under its number. */
    public static void register(MainEntityType type, LinkSetElement linkSet) {
        TYPES.put(type.getName(), type);
        if (linkSet != null) {
            LINK_SETS.put(type.getName(), linkSet);
        }
    }

    public static void registerPluginScript(String name, String script) {
        PLUGIN_SCRIPTS.put(name, script);
    }

    public static MainEntityType getDataEntityType(String number) {
        return number == null ? null : TYPES.get(number);
    }

    public static LinkSetElement getLinkSet(String number) {
        return number == null ? null : LINK_SETS.get(number);
    }

    public static String getPluginScripts(String name) {
        return PLUGIN_SCRIPTS.get(name);
    }
}
