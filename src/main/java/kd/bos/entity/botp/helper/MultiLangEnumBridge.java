package kd.bos.entity.botp.helper;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Lets an enum constant carry a localizable text: the default text, its resource id and project
 * are kept, and the text is loaded in the current language on each call.
 */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // Loaded again on every call, so the text follows the language of the current call.
        return ResManager.loadKDString(this.description, this.resourceID, this.systemType);
    }
}
