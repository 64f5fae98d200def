// Stand-in for the host platform's enum: the kind of field an attachment belongs to.
package kd.bos.mservice.attachment;

public enum FieldType {
    AttachmentPanel, AttachmentField
}
