/*
 * Builds a three-state pipeline, IDLE to WORKING to DONE, with PipelineBuilder and checks how
 * StateMachine carries a VersionOperation through it. The checks cover exit and entry listeners,
 * steps fired from inside a listener, steps the current state does not allow, finishing, and a
 * looping pipeline that never finishes. SerialExecutor runs queued work before execute returns,
 * which lets each assertion follow perform directly.
 */
package ble.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StateMachineTest {
    private enum State implements Named { IDLE, WORKING, DONE }

    private enum Step implements Event { start, again, finish }

    private static StateMachine<VersionOperation> machine(boolean loop) {
        // start leads from IDLE to WORKING. again and finish are chained after it, again staying
        // in WORKING and finish ending in the final DONE. loop is passed straight to buildWith.
        StateMachine<VersionOperation> machine = PipelineBuilder.<VersionOperation>create(State.IDLE).buildWith(loop,
                PipelineBuilder.builderFor(Step.start).to(State.WORKING).chain(
                        PipelineBuilder.builderFor(Step.again).to(State.WORKING),
                        PipelineBuilder.builderFor(Step.finish).toFinal(State.DONE)));
        // The SerialExecutor is set before any operation is attached, so every perform runs
        // through it.
        machine.setExecutor(new SerialExecutor());
        return machine;
    }

    @Test
    public void pipelineMovesTheOperationThroughItsSteps() throws Exception {
        final List<String> calls = new ArrayList<>();
        StateMachine<VersionOperation> machine = machine(false);
        machine.addExitListener(State.IDLE, op -> calls.add("leave IDLE"));
        machine.addListener(Step.finish, op -> calls.add("finish"));
        machine.addListener(State.WORKING, op -> {
            calls.add("enter WORKING");
            // The size is 2 only on the first entry into WORKING, after leave IDLE, so again fires
            // once. The second entry makes the size 3.
            if (calls.size() == 2) {
                op.perform(Step.again);
            }
        });
        VersionOperation operation = new VersionOperation();
        machine.attach(operation);
        assertEquals(State.IDLE, operation.getState());

        operation.perform(Step.start);
        // the step fired from a listener runs once that listener is done
        assertEquals(Arrays.asList("leave IDLE", "enter WORKING", "enter WORKING"), calls);
        // dispatch answers false for a step the current state does not allow, while perform throws
        // ProtocolException for the same step.
        assertFalse(operation.dispatch(Step.start));
        assertThrows(ProtocolException.class, () -> operation.perform(Step.start));

        operation.perform(Step.finish);
        assertEquals(State.DONE, operation.getState());
        // Three entries came first, so the finish listener's call is at index 3.
        assertEquals("finish", calls.get(3));
        assertTrue(operation.isFinished());
        assertFalse(operation.dispatch(Step.again));
        // an operation that has run is serializable, as it declares
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(operation);
    }

    @Test
    public void tasksQueuedByARunningTaskRunInTheOrderGiven() {
        final List<Integer> order = new ArrayList<>();
        final SerialExecutor executor = new SerialExecutor();
        // The inner tasks are queued while the outer one runs and start only after it returns, in
        // the order they were given.
        executor.execute(() -> {
            executor.execute(() -> order.add(1));
            executor.execute(() -> order.add(2));
            executor.execute(() -> order.add(3));
        });
        assertEquals(Arrays.asList(1, 2, 3), order);
    }

    @Test
    public void loopingPipelineGoesOnPastItsFinalStep() throws Exception {
        VersionOperation operation = new VersionOperation();
        machine(true).attach(operation);
        operation.perform(Step.start);
        operation.perform(Step.finish);
        assertEquals(State.DONE, operation.getState());
        // With loop set, reaching DONE does not mark the operation finished.
        assertFalse(operation.isFinished());
    }
}
