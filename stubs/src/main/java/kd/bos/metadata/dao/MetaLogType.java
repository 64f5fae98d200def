// Stand-in for the host platform's enum: the kind of an entry of the metadata design history.
package kd.bos.metadata.dao;

public enum MetaLogType {
    BotpInit(20), BotpSave(21);

    private final int value;

    MetaLogType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
