package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The operation that started a conversion (its key, name and type), carried with the convert
 * args and written to the conversion history.
 */
public class OpInfo {
    private String opKey;
    /**
     * A LocaleString rather than a plain String, so the name can hold text for more than one
     * language.
     */
    private LocaleString opName;
    private String opType;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public LocaleString getOpName() {
        return opName;
    }

    public void setOpName(LocaleString opName) {
        this.opName = opName;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
