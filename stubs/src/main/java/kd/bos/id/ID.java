// Stand-in for the host platform's class: hands out new global ids (from the stand-in database).
package kd.bos.id;

import kd.bos.db.DB;

public class ID {
    private ID() {
    }

    public static long genLongId() {
        return DB.genGlobalLongId();
    }
}
