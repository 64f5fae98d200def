package kd.bos.entity.botp.log;

import java.io.Serializable;

/**
 * The detail of a BOTP log: what kind of log it is and the data it keeps. A detail is stored as
 * JSON (by its getters and setters) with its class, and read back as an object of that class.
 */
public abstract class LogDetailInfo implements Serializable {
    /**
     * There are no fields here; a subclass's getters and setters decide what its stored JSON
     * holds.
     */
    private static final long serialVersionUID = 1L;
}
