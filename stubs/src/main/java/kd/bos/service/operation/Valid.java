// Stand-in for the host platform's class: the valid (take effect) operation: writes the bills,
// with the status its metadata gives (parameter statusProp and value), if any.
package kd.bos.service.operation;

public class Valid extends EntityOperateService {
}
