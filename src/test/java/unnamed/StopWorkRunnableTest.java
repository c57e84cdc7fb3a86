/*
 * Checks StopWorkRunnable against a work manager built over a WorkDatabase and a Processor. Work
 * in the running state is moved back to enqueued and the change is committed; work in any other
 * state keeps its state; in both cases the processor stops the work. The last test shows that a
 * transaction not marked successful rolls back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.impl.WorkDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopWorkRunnableTest {
    private WorkDatabase database;
    private Processor processor;
    private WorkManagerImpl workManager;

    @Before
    public void setUp() {
        // Each test gets a new database and processor, so no work ids or running entries carry
        // over between tests.
        database = new WorkDatabase(RuntimeEnvironment.getApplication(), null);
        processor = new Processor();
        workManager = new WorkManagerImpl(database, processor);
    }

    @Test
    public void movesRunningWorkBackToEnqueuedAndStopsIt() {
        database.workSpecDao().insertWorkSpec("a", WorkState.RUNNING);
        // startWork adds the id to the processor's running set, which the stop must empty again.
        processor.startWork("a");
        new StopWorkRunnable(workManager, "a").run();
        assertEquals(WorkState.ENQUEUED, database.workSpecDao().getState("a"));
        // No transaction is left open after the runnable finishes.
        assertFalse(database.getWritableDatabase().inTransaction());
        assertTrue(processor.running.isEmpty());
    }

    @Test
    public void leavesOtherStatesAloneButStillStopsTheWork() {
        database.workSpecDao().insertWorkSpec("b", WorkState.SUCCEEDED);
        processor.startWork("b");
        new StopWorkRunnable(workManager, "b").run();
        assertEquals(WorkState.SUCCEEDED, database.workSpecDao().getState("b"));
        assertTrue(processor.running.isEmpty());
    }

    @Test
    public void withoutSuccessTheStateChangeRollsBack() {
        database.workSpecDao().insertWorkSpec("c", WorkState.RUNNING);
        // Ending without marking success rolls the change back, which is why the ENQUEUED state in
        // the first test shows that the runnable committed its change.
        database.beginTransaction();
        database.workSpecDao().setState(WorkState.ENQUEUED, "c");
        database.endTransaction();
        assertEquals(WorkState.RUNNING, database.workSpecDao().getState("c"));
    }
}
