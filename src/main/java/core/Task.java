/*
 * Abstract unit of work with a fixed priority and retry count, run through execute with a
 * TaskContext.
 */
package core;

import execution.TaskContext;

public abstract class Task {
    public final int priority;

        public final int retryCount;

        public Task(int priority, int retryCount) {
            this.priority = priority;
            this.retryCount = retryCount;
        }

        public abstract void execute(TaskContext ctx);
}
