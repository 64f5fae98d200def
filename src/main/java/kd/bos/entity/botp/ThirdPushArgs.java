package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.PushArgs;

/**
 * The pushes a third party asks a push operation to offer besides its own (operation option
 * variable thirdPushArgs, as JSON): each from a source bill of its own to a target bill.
 */
public class ThirdPushArgs {
    private List<PushArgs> pushArgsList = new ArrayList<>();

    public List<PushArgs> getPushArgsList() {
        return pushArgsList;
    }

    public void setPushArgsList(List<PushArgs> pushArgsList) {
        this.pushArgsList = pushArgsList;
    }

    /** The push of the list from the source bill to the target bill, or null. */
    public static PushArgs getOneThirdPushArgs(List<PushArgs> pushArgsList, String sourceEntityNumber,
            String targetEntityNumber) {
        // The first match wins when the list holds the same pair twice, and numbers compare
        // ignoring case. The list must not be null, because the loop reads it directly.
        for (PushArgs args : pushArgsList) {
            if (StringUtils.equalsIgnoreCase(sourceEntityNumber, args.getSourceEntityNumber())
                    && StringUtils.equalsIgnoreCase(targetEntityNumber, args.getTargetEntityNumber())) {
                return args;
            }
        }
        return null;
    }
}
