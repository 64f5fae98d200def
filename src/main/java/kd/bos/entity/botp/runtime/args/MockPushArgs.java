/*
 * Push arguments with a settable source-data callback but no SnapshotArgs tag, so checks for that
 * marker reject it.
 */
package kd.bos.entity.botp.runtime.args;

import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.PushArgs;

public class MockPushArgs extends PushArgs implements MockArgs {
    /**
     * Keeps the reference as passed; stays null until setSourceDataFunc runs, and the getter
     * returns it unchanged.
     */
    private BiConsumer<DynamicObjectType, Map<String, DynamicProperty>> sourceDataFunc;


    public void setSourceDataFunc(BiConsumer<DynamicObjectType, Map<String, DynamicProperty>> sourceDataFunc) {
        this.sourceDataFunc = sourceDataFunc;
    }


    public BiConsumer<DynamicObjectType, Map<String, DynamicProperty>> getSourceDataFunc() {
        return sourceDataFunc;
    }
}
