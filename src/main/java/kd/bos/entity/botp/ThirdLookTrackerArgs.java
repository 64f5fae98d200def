package kd.bos.entity.botp;

/**
 * The bills a third party asks a track up or down to look from, instead of the page's selection
 * (operation option variable thirdLookTrackArgs, as JSON).
 */
public class ThirdLookTrackerArgs extends LookTrackerArgs {
}
