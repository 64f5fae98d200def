// Stand-in for the host platform's class: the invalid (lose effect) operation: writes the bills,
// with the status its metadata gives (parameter statusProp and value), if any; the parameter
// KeepLink tells the modules whether the bills keep their links.
package kd.bos.service.operation;

public class Invalid extends EntityOperateService {
}
