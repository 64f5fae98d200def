package kd.bos.service.botp.track.getvaluemode;

import kd.bos.entity.formula.RowDataModel;

/**
 * Lets the caller of a formula replace the value a variable reads from the row before the formula
 * sees it. By default the value read is kept.
 */
public interface ReplaceVerValue {

    /**
     * @param rowDataModel the row the formula runs on
     * @param var the variable as written in the formula
     * @param oldValue the value read from the row
     * @return the value the formula gets
     */
    default Object replace(RowDataModel rowDataModel, String var, Object oldValue) {
        // Called for every variable read, including when the value read is null. A null result
        // binds the variable to null.
        return oldValue;
    }
}
