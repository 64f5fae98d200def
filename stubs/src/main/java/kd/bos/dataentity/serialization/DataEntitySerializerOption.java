// Stand-in for the host platform's class: what DataEntitySerializer writes.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    private boolean includeDataEntityState;
    private boolean includeComplexProperty = true;
    private boolean includeCollectionProperty = true;
    private boolean includeType;

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean value) {
        this.includeDataEntityState = value;
    }

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean value) {
        this.includeComplexProperty = value;
    }

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean value) {
        this.includeCollectionProperty = value;
    }

    public boolean isIncludeType() {
        return includeType;
    }

    public void setIncludeType(boolean value) {
        this.includeType = value;
    }
}
