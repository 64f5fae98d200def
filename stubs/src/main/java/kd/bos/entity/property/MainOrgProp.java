// Stand-in for the host platform's class: the main org field of a bill (the org that owns it).
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
