// Stand-in for the host platform's class: new ids from the stand-in database.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genGlobalLongIds(count);
    }

    public static String genStringId() {
        return Long.toString(DB.genGlobalLongId(), 36).toUpperCase();
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
