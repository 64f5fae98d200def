/*
 * One execute call receives each batch of target bill entities.
 */
package kd.bos.service.botp.track;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关联处理器：对一批目标单记录关联关系并反写源单
 */
public interface BFTracker {

    void execute(DynamicObject[] dataEntities);
}
