// Stand-in for the host platform's class: the user clicked a task in the background task panel.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private final String taskId;

    public ClickEventArgs(Object source, String taskId) {
        super(source);
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
