// Stand-in for the host platform's class: the scheduler; runs the task classes the settings'
// "scheduledTasks" section registers by name, when the host asks (runTask), on the calling thread;
// their progress is kept by the TaskDao.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.service.HostSettings;

public class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();
    private final ObjectFactory objectFactory = new ObjectFactory();

    private ExecutorService() {
    }

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** Runs the task registered under the name (or a task class name) with the parameters; returns its task id. */
    public String runTask(String taskName, Map<String, Object> params) {
        String className = HostSettings.getClassName("scheduledTasks", taskName);
        AbstractTask task = TypesContainer.createInstance(className == null ? taskName : className);
        String taskId = UUID.randomUUID().toString().replace("-", "");
        task.setTaskId(taskId);
        objectFactory.getTaskDao().updateProgress(taskId, 0);
        task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
        return taskId;
    }
}
