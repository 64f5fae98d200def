package kd.bos.service.botp.track.bizentity;

import java.util.LinkedHashMap;

/**
 * The sheets of several target bills, by bill id.
 */
public class Sheets extends LinkedHashMap<Long, Sheet> {

    private static final long serialVersionUID = -1986640474396823524L;

    /**
     * The sheet of the bill, created (empty) on first use.
     */
    public Sheet getOrCreate(Long billId) {
        Sheet sheet = get(billId);
        if (sheet == null) {
            sheet = new Sheet();
            sheet.setBillId(billId);
            // Keyed by the bill id passed in, which is also the sheet's own bill id, so add and
            // getOrCreate use the same key.
            put(billId, sheet);
        }
        return sheet;
    }

    /**
     * Adds the sheet under its bill id.
     */
    public void add(Sheet sheet) {
        // Replaces any sheet already held under that bill id, dropping its rows.
        put(sheet.getBillId(), sheet);
    }
}
