/*
 * An execute that ignores its bills, for when no linking is needed.
 */
package kd.bos.service.botp.track;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 空关联处理器：不需要关联时兜底，什么也不做
 */
public class BFTrackerDoNothing implements BFTracker {

    @Override
    public void execute(DynamicObject[] dataEntities) {
        // 不需要正向关联
    }
}
