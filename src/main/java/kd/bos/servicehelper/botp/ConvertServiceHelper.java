package kd.bos.servicehelper.botp;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The client side of the conversion service: each call sends its arguments as JSON to the service
 * "ConvertService" and reads its JSON result back.
 */
public class ConvertServiceHelper {
    /**
     * The method names passed with this must match the operations the service exposes.
     */
    private static final String SERVICE = "ConvertService";

    private ConvertServiceHelper() {
    }

    /** Pushes the selected source rows into new target bills (saved too when the rule says so). */
    public static ConvertOperationResult push(PushArgs args) {
        String result = DispatchServiceHelper.invokeBOSService(SERVICE, "push", SerializationUtils.toJsonString(args));
        return SerializationUtils.fromJsonString(result, ConvertOperationResult.class);
    }

    /** Pushes the selected source rows and saves the target bills, in batches. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        String result = DispatchServiceHelper.invokeBOSService(SERVICE, "pushAndSave", SerializationUtils.toJsonString(args));
        return SerializationUtils.fromJsonString(result, ConvertOperationResult.class);
    }

    /** The source list of a draw: its filter, layout and main org; the result is a BeforeDrawOpResult. */
    public static ConvertOperationResult beforeDraw(BeforeDrawArgs args) {
        String result = DispatchServiceHelper.invokeBOSService(SERVICE, "beforeDraw", SerializationUtils.toJsonString(args));
        // Parsed as the subclass so callers can cast the returned result to BeforeDrawOpResult.
        return SerializationUtils.fromJsonString(result, BeforeDrawOpResult.class);
    }

    /** Draws the chosen source rows into the open target bill. */
    public static ConvertOperationResult draw(DrawArgs args) {
        String result = DispatchServiceHelper.invokeBOSService(SERVICE, "draw", SerializationUtils.toJsonString(args));
        return SerializationUtils.fromJsonString(result, ConvertOperationResult.class);
    }

    /** The orgs a push may create its target bills in. */
    public static GetTargetOptionalOrgsResult getTargetOptionalOrgs(GetTargetOptionalOrgsArgs args) {
        String result = DispatchServiceHelper.invokeBOSService(SERVICE, "getTargetOptionalOrgs",
                SerializationUtils.toJsonString(args));
        return SerializationUtils.fromJsonString(result, GetTargetOptionalOrgsResult.class);
    }

    /** Locks source bills for a push; the result is what the service's lock reports, by bill id. */
    public static Map<String, Map<String, Object>> requirePushMutex(String srcEntityNumber, Set<String> srcBillIds,
            boolean isStrict) {
        // Unlike the calls above, the arguments go to the service as they are, not as JSON. The
        // map comes back just as the dispatcher returns it.
        return DispatchServiceHelper.invokeBOSService(SERVICE, "requirePushMutex", srcEntityNumber, srcBillIds, isStrict);
    }

    /** Releases the push locks of source bills; the result tells, by bill id, whether each was released. */
    public static Map<String, Boolean> releasePushMutex(String srcEntityNumber, Set<String> srcBillIds) {
        return DispatchServiceHelper.invokeBOSService(SERVICE, "releasePushMutex", srcEntityNumber, srcBillIds);
    }
}
