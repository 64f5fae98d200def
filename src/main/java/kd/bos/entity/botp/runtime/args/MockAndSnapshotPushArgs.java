/*
 * Push arguments carrying both marker roles: the settable source-data callback from MockArgs and
 * the member-free SnapshotArgs tag, so one object passes type checks for either.
 */
package kd.bos.entity.botp.runtime.args;

import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.PushArgs;

/**
 * This is test class
 *
 */
public class MockAndSnapshotPushArgs extends PushArgs implements MockArgs, SnapshotArgs {
    /**
     * Stored exactly as passed; null until the setter runs.
     */
    private BiConsumer<DynamicObjectType, Map<String, DynamicProperty>> sourceDataFunc;


    public void setSourceDataFunc(BiConsumer<DynamicObjectType, Map<String, DynamicProperty>> sourceDataFunc) {
        this.sourceDataFunc = sourceDataFunc;
    }


    public BiConsumer<DynamicObjectType, Map<String, DynamicProperty>> getSourceDataFunc() {
        return sourceDataFunc;
    }


}
