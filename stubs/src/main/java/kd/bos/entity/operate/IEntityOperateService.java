// Stand-in for the host platform's interface: an operation service of an entity (save, submit,
// audit, ...; see kd.bos.service.operation.EntityOperateService), the owner a lifecycle facade is
// called for.
package kd.bos.entity.operate;

public interface IEntityOperateService {
}
