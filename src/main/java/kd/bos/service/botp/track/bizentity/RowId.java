package kd.bos.service.botp.track.bizentity;

import kd.bos.entity.botp.runtime.BFRowId;

/**
 * The id of a row taking part in a write-back: its bill's head table id and bill id, and the table
 * id and id of the row itself. Equal to any BFRowId with the same four values, so it can be used to
 * look up BFRowId maps and the other way round.
 */
public class RowId extends BFRowId {

    private static final long serialVersionUID = 4123416356839640651L;

    public RowId() {
        super();
    }

    /**
     * Arguments come in the order head table id, bill id, row table id, row id. Equality rests on
     * all four.
     */
    public RowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
        super(mainTableId, billId, tableId, entryId);
    }
}
