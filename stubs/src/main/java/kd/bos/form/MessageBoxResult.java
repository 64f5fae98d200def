// Stand-in for the host platform's enum: the button a user answered a message box with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
