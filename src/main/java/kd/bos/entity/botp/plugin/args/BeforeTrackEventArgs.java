package kd.bos.entity.botp.plugin.args;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Event args of beforeTrack: one target bill is about to be tracked; setting cancel skips its
 * linking and write-back.
 */
public class BeforeTrackEventArgs {
    private DynamicObject dataEntity;
    /**
     * False by default, so the bill is tracked unless a plugin sets this.
     */
    private boolean cancel;

    public BeforeTrackEventArgs(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /**
     * The target bill.
     */
    public DynamicObject getDataEntity() {
        return this.dataEntity;
    }

    public boolean isCancel() {
        return this.cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Over the state a plugin can change, so a change shows in the hash.
     */
    @Override
    public int hashCode() {
        // Only cancel is hashed. The bill is left out.
        return Objects.hash(this.cancel);
    }
}
