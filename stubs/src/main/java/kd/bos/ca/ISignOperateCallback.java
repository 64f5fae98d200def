// Stand-in for the host platform's interface: signs an operation that waits for a client's
// signature (the signing service is the host's).
package kd.bos.ca;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;

public interface ISignOperateCallback {
    ISignOperateCallback beforeSign(IFormView view, SignCallbackLisenter listener, OperateOption option,
            ClientCallback.SignClientType clientType, String callbackId);

    OperationResult sign(OperationResult result);
}
