/*
 * Holds what a form lock applies to, built in one of two modes by its static factories. The fields
 * mode keeps only field keys. The rows mode keeps an entry grid key, row numbers, keys excluded
 * from linking, and a map that gives each button the row set. Fields are set only by the factories
 * and read through getters.
 */
package kd.bos.designer.botp.extcontrol.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 单据待锁定的字段、行号等信息映射单据form-lock相关配置时使用
 */
public class PageLockModel {
    /**
     * 0 when built by createInstanceByFields, 1 when built by either createInstanceByRows
     * overload.
     */
    private int type;
    /**
     * 按字段锁定时，需要锁定的字段
     */
    private String[] lockFields;
    /**
     * 按行锁定时，需要锁定的行号
     */
    private Set<Integer> lockRows;
    /**
     * 按行锁定时，锁定字段所在的分录标识
     */
    private String entryGridNumber;

    /**
     * 明晰所有不可锁定的分录、字段标识
     */
    private Set<String> noLinkNums;

    /**
     * 按钮需进行锁定时，待锁定的按钮
     */
    private Map<String, Set<Integer>> buttonForLockRows;

    /**
     * Fields mode: only lockFields is set, so the rows, entry key, noLinkNums and button map stay
     * null.
     */
    public static PageLockModel createInstanceByFields(String[] fields) {
        PageLockModel pageLock = new PageLockModel();
        pageLock.type = 0;
        pageLock.lockFields = fields;
        return pageLock;
    }

    /**
     * Rows mode with no excluded keys and no buttons, so buttonForLockRows stays null.
     */
    public static PageLockModel createInstanceByRows(String entryGridNumber, Set<Integer> lockRows) {
        return createInstanceByRows(entryGridNumber, lockRows, null, null);
    }

    public static PageLockModel createInstanceByRows(String entryGridNumber, Set<Integer> lockRows, Set<String> noLinkNums, Set<String> buttonNums) {
        PageLockModel pageLock = new PageLockModel();
        pageLock.type = 1;
        pageLock.entryGridNumber = entryGridNumber;
        pageLock.lockRows = lockRows;
        pageLock.noLinkNums = noLinkNums;

        // With null or empty buttonNums the map is not built and getButtonForLockRows returns
        // null.
        if (CollectionUtils.isNotEmpty(buttonNums)) {
            Map<String, Set<Integer>> buttonForLockRows = new HashMap<>(buttonNums.size());
            for (String buttonNum : buttonNums) {
                // Every button is mapped to the same lockRows set object, so with buttons
                // {"a","b"} and rows {1,3} both keys point at that one {1,3} set.
                buttonForLockRows.put(buttonNum, lockRows);
            }
            pageLock.buttonForLockRows = buttonForLockRows;
        }

        return pageLock;
    }

    public int getType() {
        return type;
    }

    public String getEntryGridNumber() {
        return entryGridNumber;
    }

    public Set<Integer> getLockRows() {
        return lockRows;
    }

    /**
     * Needs a rows-mode instance: in fields mode lockRows is null and toArray throws
     * NullPointerException.
     */
    public Integer[] getLockRowsArr() {
        return lockRows.toArray(new Integer[]{});
    }

    public String[] getLockFields() {
        return lockFields;
    }

    public Set<String> getNoLinkNums() {
        return noLinkNums;
    }

    public Map<String, Set<Integer>> getButtonForLockRows() {
        return buttonForLockRows;
    }
}
