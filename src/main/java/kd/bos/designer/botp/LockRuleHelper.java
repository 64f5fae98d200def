package kd.bos.designer.botp;

import kd.bos.form.IFormView;

/**
 * Locks the designer's page for a rule that may not be changed here (another developer's, or none
 * shown): its fields, grids and grid toolbars are disabled, and the label telling that the rule is
 * another developer's is shown.
 */
class LockRuleHelper {
    /**
     * The controls locked together are the rule's fields, its grids and the grid toolbars. A
     * control left out of this list stays editable on a locked rule.
     */
    private static final String[] RULE_KEYS = {"fname", "fenabled", "fdefault", "fvisibled", "fvisibledctrl",
            "fdrawvisibled", "frunconditiondesc", "ftargetentrykey", "ftargetsubentrykey", "fsourceentrykey",
            "fsourcesubentrykey", "fsourcelayout", "flinkrecord", "billtypemappolicy", "fieldmappolicy",
            "attachmentpanelmappolicy", "filtergrid", "filterdesc", "g_billcombo", "g_entrycombo", "g_subentrycombo",
            "g_billentry", "g_entry", "g_subentry", "bizrulepolicy", "pluginpolicy", "tbar_billtypemap", "tbar_fieldmap",
            "tbar_bizrule", "tbar_plugin", "pushmutex", "pushonetime", "checkbaseenable", "mulcombobaseenable",
            "createreport", "reportstarttime", "reportendtime", "convertsnapshot"};

    private final IFormView view;

    LockRuleHelper(IFormView view, ConvertRuleEdit plugin) {
        this.view = view;
    }

    /**
     * With lock true every key in RULE_KEYS is disabled, and false enables them again. The
     * auto-save and bill-push switches are not in that list and change only through their own
     * methods.
     */
    void lockRule(boolean lock) {
        view.setEnable(!lock, RULE_KEYS);
    }

    void setLabelIsvVisiable(boolean visible) {
        view.setVisible(visible, "lblisv");
    }

    void setAutoSaveEnable(boolean enable) {
        view.setEnable(enable, "fautosave");
    }

    void setBillPushEnable(boolean enable) {
        view.setEnable(enable, "fbillpush");
    }
}
