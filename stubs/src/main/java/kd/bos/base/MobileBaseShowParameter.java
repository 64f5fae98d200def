// Stand-in for the host platform's class: shows a basedata's page in the mobile client.
package kd.bos.base;

import kd.bos.bill.MobileBillShowParameter;

public class MobileBaseShowParameter extends MobileBillShowParameter {
}
