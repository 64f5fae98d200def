// Stand-in for the host platform's class: the operation keys an entity type uses for its standard
// operations: the key of the type's operation of each standard operation type (the host's types
// use the standard keys unless their metadata lists other operations).
package kd.bos.entity.operate;

import java.util.Collection;
import java.util.Map;

public class Operations {
    private String save = "save";
    private String submit = "submit";
    private String audit = "audit";
    private String delete = "delete";

    public Operations() {
    }

    /** The keys of the operations (metadata maps with "key" and "type") by their standard type. */
    public Operations(Collection<Map<String, Object>> operateMetas) {
        save = keyOf(operateMetas, "save");
        submit = keyOf(operateMetas, "submit");
        audit = keyOf(operateMetas, "audit");
        delete = keyOf(operateMetas, "delete");
    }

    private static String keyOf(Collection<Map<String, Object>> operateMetas, String type) {
        for (Map<String, Object> meta : operateMetas) {
            if (type.equals(meta.get("type"))) {
                return (String) meta.get("key");
            }
        }
        return "";
    }

    public String getSave() {
        return save;
    }

    public String getSubmit() {
        return submit;
    }

    public String getAudit() {
        return audit;
    }

    public String getDelete() {
        return delete;
    }
}
