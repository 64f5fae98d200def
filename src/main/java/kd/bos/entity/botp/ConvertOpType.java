package kd.bos.entity.botp;

/**
 * The conversion operation being run: a push (SpecPush is a push to a target bill chosen by the
 * caller), the preparation of a draw (the source list's filter and layout) and the draw itself.
 */
public enum ConvertOpType {
    /**
     * Reordering the constants changes their ordinal() values.
     */
    Push,
    SpecPush,
    BeforeDraw,
    Draw
}
