// Stand-in for the host platform's class: a field that references a material (a basedata).
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
