/*
 * Abstract task whose subclasses supply run(); isDone reports a private flag that starts false.
 */
package app.hosts;

public abstract class FlaggedTask {
    private boolean done = false;

    public abstract void run();

    public boolean isDone() {
        return this.done;
    }
}
