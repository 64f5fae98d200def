// Stand-in for the host platform's class: shows a bill's page in the mobile client.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
