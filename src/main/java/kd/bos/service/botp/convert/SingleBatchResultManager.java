package kd.bos.service.botp.convert;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.botp.convert.group.SourceRowsGroup;

/**
 * The results of one batch of a push-and-save: the source rows it handled, the target bills saved,
 * the target bills that failed with their messages, and the exception that stopped the batch.
 */
public class SingleBatchResultManager {

    /**
     * 本批次处理的源单分组
     */
    private SourceRowsGroup sourceRowsGroupRoot;

    /**
     * 保存成功的目标单ID
     */
    private Set<Object> successIds = new HashSet<>();

    /**
     * 失败的目标单ID及失败原因
     */
    private Map<Object, String> failIds = new LinkedHashMap<>();

    /**
     * 中止本批次的异常
     */
    private Throwable exception;

    public SourceRowsGroup getSourceRowsGroupRoot() {
        return sourceRowsGroupRoot;
    }

    public void setSourceRowsGroupRoot(SourceRowsGroup sourceRowsGroupRoot) {
        this.sourceRowsGroupRoot = sourceRowsGroupRoot;
    }

    public Set<Object> getSuccessIds() {
        // The HashSet keeps no order and holds a repeated id once. The live set is returned.
        return successIds;
    }

    public void addSuccessIds(List<Object> ids) {
        if (ids != null) {
            successIds.addAll(ids);
        }
    }

    public Map<Object, String> getFailIds() {
        // The map is in the order in which each bill first failed.
        return failIds;
    }

    /**
     * Records a failed target bill; a second message for the same bill is added to the first.
     */
    public void addFailId(Object id, String message) {
        String old = failIds.get(id);
        // A null or blank first message is replaced by the next one, even if the next one is null
        // too.
        if (old == null || StringUtils.isBlank(old)) {
            failIds.put(id, message);
        } else if (message != null && !old.contains(message)) {
            failIds.put(id, old + "\r\n" + message);
        }
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
