// Stand-in for the host platform's class: the show parameter of a form of the mobile client.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}
