// Stand-in for the host platform's class: a form operation, run from a page's toolbar (a bill's
// page or a list). The page that runs it (IFormView.invokeOperation) makes it by the class name
// the settings give the operation's type, hands it its context, initializes it with the
// operation's metadata (its "parameter" map) and invokes it: beforeInvokeOperation, then, unless
// that refuses, invokeOperation and afterInvokeOperation.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public abstract class DefaultDynamicFormOperate {
    private IFormView view;
    private String entityId;
    private String operateKey;
    private String type;
    private LocaleString operateName;
    private OperateOption option;

    /** Called by the page that runs the operation, before initialize. */
    public void setContext(IFormView view, String entityId, String operateKey, String type, LocaleString operateName,
            OperateOption option) {
        this.view = view;
        this.entityId = entityId;
        this.operateKey = operateKey;
        this.type = type;
        this.operateName = operateName;
        this.option = option;
    }

    public void initialize(Map<String, Object> operateMeta) {
    }

    /** Runs the operation; a refused operation gives a failed result. */
    public OperationResult invoke() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        OperationResult invoked = invokeOperation();
        afterInvokeOperation(invoked);
        return invoked != null ? invoked : result;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    protected OperationResult invokeOperation() {
        return null;
    }

    protected void afterInvokeOperation(OperationResult result) {
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The rows selected in the list the operation runs from (none from a bill's page). */
    public ListSelectedRowCollection getListSelectedData() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }
}
