/*
 * Contract for push arguments that hold a callback taking a DynamicObjectType and a map of string
 * keys to DynamicProperty.
 */
package kd.bos.entity.botp.runtime.args;

import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * This is test class
 *
 */
public interface MockArgs {

    void setSourceDataFunc(BiConsumer<DynamicObjectType, Map<String, DynamicProperty>> sourceDataFunc);

    BiConsumer<DynamicObjectType, Map<String, DynamicProperty>> getSourceDataFunc();
}
