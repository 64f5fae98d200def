// Stand-in for the host platform's class: a field that references assistant data (a basedata).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
