package kd.bos.form.operate.botp;

import java.util.ArrayList;

import kd.bos.entity.botp.LookTrackerArgs;
import kd.bos.entity.botp.ThirdLookTrackerArgs;
import kd.bos.util.botp.ThirdPushUtil;

/**
 * What a track up or down looks from: the bills a third party gives in the operation's option
 * (thirdLookTrackArgs), or else the bills and entry rows selected on the page.
 */
public class ThirdTrackUpManage {
    private final TrackUp trackUp;
    private ThirdLookTrackerArgs thirdLookTrackerArgs;

    public ThirdTrackUpManage(TrackUp trackUp) {
        this.trackUp = trackUp;
    }

    /** Reads the third party's bills from the operation's option. */
    public void setThirdTrackParams() {
        this.thirdLookTrackerArgs = ThirdPushUtil.getThirdLookTrackArgs(trackUp.getOption());
    }

    public LookTrackerArgs getLookTrackParams() {
        // Third-party bills take priority. When they are given, the page selection is not read at
        // all.
        if (thirdLookTrackerArgs != null) {
            return thirdLookTrackerArgs;
        }
        LookTrackerArgs args = new LookTrackerArgs();
        args.setEntityNumber(trackUp.getEntityId());
        args.setEntryKey(trackUp.getEntryKey());
        // The selected ids are copied into new lists, so later additions to the page's id sets do
        // not reach these args.
        args.setBillIds(new ArrayList<>(trackUp.getSelectedBillIds()));
        args.setEntityIds(new ArrayList<>(trackUp.getSelectedEntryIds()));
        return args;
    }
}
