// Stand-in for the host platform's class: the scheduler's data access objects.
package kd.bos.schedule.executor;

public class ObjectFactory {
    private final TaskDao taskDao = new TaskDao();

    ObjectFactory() {
    }

    public TaskDao getTaskDao() {
        return taskDao;
    }
}
