// Stand-in for the host platform's class: an attachment field.
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
    public AttachmentProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
