/*
 * Abstract fragment base holding a task id (-1 until set) and a subtitle (empty until set);
 * subclasses supply startTask.
 */
package app.dialog;

public abstract class TaskFragment extends CustomFragment
{
    protected Long taskId;
    protected String subtitle;
    
    public TaskFragment() {
        this.taskId = -1L;
        this.subtitle = "";
    }
    
    public long getTaskId() {
        return this.taskId;
    }
    
    public String getSubtitle2() {
        return this.subtitle;
    }
    
    public abstract void startTask();
}
