/*
 * PushArgs tagged with the member-free SnapshotArgs marker, adding no state.
 */
package kd.bos.entity.botp.runtime.args;

import kd.bos.entity.botp.runtime.PushArgs;

public class SnapshotPushArgs extends PushArgs implements SnapshotArgs {
}
