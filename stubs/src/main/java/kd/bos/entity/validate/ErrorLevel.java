// Stand-in for the host platform's enum: how serious a validation or operation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning, Info
}
