// Stand-in for the host platform's enum: where an attachment comes from.
package kd.bos.mservice.attachment;

public enum AttachmentType {
    attachmentpanel, attachmentfield
}
