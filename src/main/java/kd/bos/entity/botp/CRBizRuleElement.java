package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A business rule run on the target bills after the field maps: the service (actionId) chosen in
 * the designer, the class that runs it on the target rows (runActionClass), its settings as the
 * service's own JSON text (parameters), and a precondition over the target bill's fields that a
 * row must meet. Enabled rules run in seq order.
 */
public class CRBizRuleElement implements Serializable {
    private static final long serialVersionUID = 1953040683771650238L;

    private String id;

    private int seq;

    /**
     * Starts true, like its default-value attribute; BizRulePolicy.check skips disabled rules.
     */
    private boolean enabled = true;

    /**
     * Starts as an empty LocaleString; BizRulePolicy.check treats null or blank text as no
     * description.
     */
    private LocaleString description = new LocaleString();

    private CRCondition preCondition;

    private String actionId;

    private String runActionClass;

    private String parameters;

    /**
     * The primary key of the rule among the items of a BizRulePolicy's actions.
     */
    @SimplePropertyAttribute(isPrimaryKey = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SimplePropertyAttribute
    public int getSeq() {
        return seq;
    }

    /**
     * Only stored here; this class does not sort rules by it.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute
    @DefaultValueAttribute("true")
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Never null after construction; setDescription(null) makes it null.
     */
    @SimplePropertyAttribute
    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    @ComplexPropertyAttribute
    public CRCondition getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(CRCondition preCondition) {
        this.preCondition = preCondition;
    }

    @SimplePropertyAttribute
    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    @SimplePropertyAttribute
    public String getRunActionClass() {
        return runActionClass;
    }

    public void setRunActionClass(String runActionClass) {
        this.runActionClass = runActionClass;
    }

    @SimplePropertyAttribute
    public String getParameters() {
        return parameters;
    }

    /**
     * Kept as plain text; nothing here parses it.
     */
    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        // Never returns null; an unset description prints as "".
        return description == null ? "" : description.toString();
    }
}
