package kd.bos.service.botp.convert.sort;

/**
 * The key that matches source rows to the selected rows they came from: the selected bill, entry or
 * sub-entry id, as text, so a key read from the database meets the same key selected in a list.
 */
public class SourceRowSortKey {

    private final String key;

    public SourceRowSortKey(Object value) {
        // String.valueOf makes a Long id 42 and the text "42" equal keys; a null value becomes the
        // key "null".
        this.key = String.valueOf(value);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof SourceRowSortKey && key.equals(((SourceRowSortKey) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
