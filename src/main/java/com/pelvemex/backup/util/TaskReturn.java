/*
 * Carries an optional exception out of a task, and a null exception means the task finished
 * without one.
 */
package com.pelvemex.backup.util;

public class TaskReturn {
    private Exception e;

    public TaskReturn(Exception e) {
        this.e = e;
    }

    public Exception getException() {
        return e;
    }

    public boolean wasExceptionRaised() {
        return e != null;
    }
}
