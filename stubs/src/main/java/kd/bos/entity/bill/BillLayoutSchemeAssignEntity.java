// Stand-in for the host platform's class: a bill layout scheme assigned to a form for an org and
// a bill type (0 for any), with the field default values it sets.
package kd.bos.entity.bill;

import java.util.HashMap;
import java.util.Map;

public class BillLayoutSchemeAssignEntity {
    private Long id;
    private String formId;
    private long orgId;
    private long billTypeId;
    private final Map<String, Object> defValues = new HashMap<>();

    public Long getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBillTypeId() {
        return billTypeId;
    }

    /** Field key to default value. */
    public Map<String, Object> getDefValues() {
        return defValues;
    }
}
