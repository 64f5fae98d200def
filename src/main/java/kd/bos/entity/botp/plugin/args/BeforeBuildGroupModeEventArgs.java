package kd.bos.entity.botp.plugin.args;

/**
 * The arguments of the convert event raised before the source rows are grouped into target bills
 * and rows: the fields the head, entry and sub-entry rows are grouped by (comma-separated field
 * keys; "id" one target bill per source bill, "@all" one for all). A plugin may replace them.
 */
public class BeforeBuildGroupModeEventArgs {
    private String headGroupKey;
    private String entryGroupKey;
    private String subEntryGroupKey;

    public BeforeBuildGroupModeEventArgs(String headGroupKey, String entryGroupKey, String subEntryGroupKey) {
        // Any of the three keys may be null. They are stored and returned as given, with no
        // parsing or checks here.
        this.headGroupKey = headGroupKey;
        this.entryGroupKey = entryGroupKey;
        this.subEntryGroupKey = subEntryGroupKey;
    }

    public String getHeadGroupKey() {
        return headGroupKey;
    }

    public void setHeadGroupKey(String headGroupKey) {
        this.headGroupKey = headGroupKey;
    }

    public String getEntryGroupKey() {
        return entryGroupKey;
    }

    public void setEntryGroupKey(String entryGroupKey) {
        this.entryGroupKey = entryGroupKey;
    }

    public String getSubEntryGroupKey() {
        return subEntryGroupKey;
    }

    public void setSubEntryGroupKey(String subEntryGroupKey) {
        this.subEntryGroupKey = subEntryGroupKey;
    }

    @Override
    public String toString() {
        // String concatenation prints a null key as "null".
        return "head: " + headGroupKey + "; entry: " + entryGroupKey + "; subentry: " + subEntryGroupKey;
    }
}
