// Stand-in for the host platform's class: the form operation of type donothing: runs nothing on
// data and succeeds, so that the page's plugins act on it in afterDoOperation.
package kd.bos.form.operate;

public class DoNothing extends DefaultDynamicFormOperate {
}
