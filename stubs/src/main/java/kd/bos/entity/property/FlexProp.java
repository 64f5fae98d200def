// Stand-in for the host platform's class: a flex field (a reference to a combination of
// dimension values, kept as basedata).
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
