// Stand-in for the host platform's class: a field that references an org (basedata bos_org).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp() {
        setBaseEntityId("bos_org");
    }
}
