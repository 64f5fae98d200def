// Stand-in for the host platform's interface: a facade that a module registers to take part in
// every entity operation (settings section "entityLifecycleFacades"). The operation calls the hooks
// in this order: afterInitialize, afterPreparePropertys, (validation), beforeCallOperationTransaction,
// (bill status set), afterUpdateBillStatus, (transaction begins) beforeExecuteOperate, (the
// operation's writes) afterExecuteOperate, callOperation, (commit) afterCommit or, on a failure in
// the transaction, afterRollback, and at last afterRelease. The param maps carry: dataEntityType,
// operateMetaMap, option and owner (the operation service) from afterInitialize on, ids and
// fieldKeys (the list a facade may add fields to) in afterPreparePropertys, objs (the data
// entities) from beforeCallOperationTransaction on. A hook that throws fails the operation.
package kd.bos.facade.entity;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IEntityLifecycleFacade {
    FacadeResult afterInitialize(Map<String, Object> params);

    FacadeResult afterPreparePropertys(Map<String, Object> params);

    FacadeResult beforeCallOperationTransaction(Map<String, Object> params);

    FacadeResult afterUpdateBillStatus(Map<String, Object> params);

    FacadeResult beforeExecuteOperate(Map<String, Object> params);

    FacadeResult afterExecuteOperate(Map<String, Object> params);

    FacadeResult callOperation(Map<String, Object> params);

    FacadeResult afterCommit(Map<String, Object> params);

    FacadeResult afterRollback(Map<String, Object> params);

    FacadeResult afterRelease();
}
