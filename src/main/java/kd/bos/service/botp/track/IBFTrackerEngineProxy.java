/*
 * Declares the steps an operation drives the forward link engine through, in declaration order:
 * init, preparePropertys to widen the loaded fields, execute on the loaded bills, the save phases
 * before, at the start of, inside and after the transaction, saveFinally, rollbackSave, and
 * release.
 */
package kd.bos.service.botp.track;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * 正向关联引擎的封装：操作门面按操作生命周期依次调用，由 BOTPServiceFactory 创建
 */
public interface IBFTrackerEngineProxy {

    /** 创建并初始化正向关联引擎 */
    void init(MainEntityType mainEntityType, BFTrackerOpType opType, Map<String, Object> opMeta, OperateOption option);

    /** 准备操作需要加载的字段（把关联、反写用到的字段加入 fieldKeys） */
    void preparePropertys(Object[] billIds, List<String> fieldKeys);

    /** 记录关联关系并计算反写 */
    void execute(DynamicObject[] dataEntities);

    void saveBeforeTrans();

    void saveBeginTrans();

    void saveTrans();

    void saveAfterTrans();

    void saveFinally();

    void rollbackSave();

    void release();
}
