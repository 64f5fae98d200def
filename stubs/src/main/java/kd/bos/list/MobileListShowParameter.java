// Stand-in for the host platform's class: shows a list in the mobile client.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
