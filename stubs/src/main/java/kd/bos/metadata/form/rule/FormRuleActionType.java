// Stand-in for the host platform's class: a kind of action a form or business rule can run: its
// id, description, the form that edits its settings, and the class that runs it in a conversion
// (blank when it cannot run there).
package kd.bos.metadata.form.rule;

public class FormRuleActionType {
    private String id;
    private String desc;
    private String formid;
    private String convertServiceClass;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFormid() {
        return formid;
    }

    public void setFormid(String formid) {
        this.formid = formid;
    }

    public String getConvertServiceClass() {
        return convertServiceClass;
    }

    public void setConvertServiceClass(String convertServiceClass) {
        this.convertServiceClass = convertServiceClass;
    }
}
