/*
 * Picks the push-argument class from the botp_snapshot parameter, read again on each call:
 * SnapshotPushArgs when true, else plain PushArgs, for both new instances and JSON parsing.
 */
package kd.bos.entity.botp.runtime.args;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.mc.BotpMCParam;
import kd.bos.entity.botp.runtime.PushArgs;

public class PushArgsFactory {


    public static PushArgs newInstances() {
        if (BotpMCParam.getBolValue("botp_snapshot")) {
            return new SnapshotPushArgs();
        } else {
            return new PushArgs();
        }
    }

    public static PushArgs deserialize(String argsJson) {
        // The flag at parse time, not when the JSON was written, picks the target class.
        if (BotpMCParam.getBolValue("botp_snapshot")) {
            return SerializationUtils.fromJsonString(argsJson, SnapshotPushArgs.class);
        } else {
            return SerializationUtils.fromJsonString(argsJson, PushArgs.class);
        }
    }

}
