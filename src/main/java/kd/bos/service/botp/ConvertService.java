package kd.bos.service.botp;

import java.util.Map;
import java.util.Set;

/**
 * The conversion service (registered as "ConvertService"): each conversion takes its arguments as
 * JSON and returns its result as JSON; the push locks of source bills are taken and released by
 * entity number and bill ids.
 */
public interface ConvertService {

    /** A push: PushArgs JSON in, ConvertOperationResult JSON out. */
    String push(String argsJson);

    /** A push whose target bills are saved, in batches: PushArgs JSON in, ConvertOperationResult JSON out. */
    String pushAndSave(String argsJson);

    /** The source list of a draw: BeforeDrawArgs JSON in, BeforeDrawOpResult JSON out. */
    String beforeDraw(String argsJson);

    /** A draw into the open target bill: DrawArgs JSON in, ConvertOperationResult JSON out. */
    String draw(String argsJson);

    /** The orgs a push may create its target bills in: GetTargetOptionalOrgsArgs JSON in, GetTargetOptionalOrgsResult JSON out. */
    String getTargetOptionalOrgs(String argsJson);

    /** Locks the source bills for a push; returns what the lock reports, by bill id. */
    Map<String, Map<String, Object>> requirePushMutex(String srcEntityNumber, Set<String> srcBillIds, boolean isStrict);

    /** Releases the push locks of the source bills; returns, by bill id, whether each was released. */
    Map<String, Boolean> releasePushMutex(String srcEntityNumber, Set<String> srcBillIds);
}
