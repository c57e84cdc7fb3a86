/*
 * Holds the work database and processor given at construction and returns them unchanged; both
 * fields are final, so neither can be swapped later.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

/**
 * Holds the work database and the processor that runs the work.
 */
public class WorkManagerImpl {
    public final WorkDatabase workDatabase;
    public final Processor processor;

    public WorkManagerImpl(WorkDatabase workDatabase, Processor processor) {
        this.workDatabase = workDatabase;
        this.processor = processor;
    }

    public WorkDatabase getWorkDatabase() {
        return workDatabase;
    }

    public Processor getProcessor() {
        return processor;
    }
}
