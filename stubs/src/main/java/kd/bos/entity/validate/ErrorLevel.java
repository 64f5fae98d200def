// Stand-in for the host platform's enum: how serious a validation or operation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning, Info;

    /** The level with the value (its ordinal). */
    public static ErrorLevel valueOf(int value) {
        return values()[value];
    }
}
