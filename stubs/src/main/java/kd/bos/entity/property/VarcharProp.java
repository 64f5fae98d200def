// Stand-in for the host platform's class: a string property (the key of entities with string ids).
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
