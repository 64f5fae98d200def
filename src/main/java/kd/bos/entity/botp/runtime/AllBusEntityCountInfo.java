package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the head table ids of every bill type met while reading the business flow of an
 * operation (the bills written back and the bills upstream of them).
 */
public class AllBusEntityCountInfo implements Serializable {
    private static final long serialVersionUID = -1318463021582318112L;

    /**
     * A linked set keeps each id once, in the order first met. The field is final, so the set is
     * never replaced.
     */
    private final Set<Long> allBusEntityCountInfo = new LinkedHashSet<>();

    /** The live set of the head table ids met so far. */
    public Set<Long> getAllBusEntityCountInfo() {
        return allBusEntityCountInfo;
    }
}
