package ble.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A state machine whose state is held by each {@link Operation} it runs.
 *
 * @param <C> Type of Operation carried through the states
 */
public class StateMachine<C extends Operation> {

    private final Named initialState;
    private final List<Transition> transitions = new ArrayList<>();
    private final Map<Named, StateListener> enterListeners = new HashMap<>();
    private final Map<Named, StateListener> exitListeners = new HashMap<>();
    private final Map<Event, StateListener> eventListeners = new HashMap<>();
    private final ErrorHandler<Operation> errorHandler = new ErrorReporter();
    private Executor executor;
    private boolean loop;

    public StateMachine(Named initialState) {
        this.initialState = initialState;
    }

    /**
     * The transitions; one that leaves no given state leaves the initial state.
     */
    public List<Transition> getTransitions() {
        return transitions;
    }

    /**
     * A looping machine goes on past its final states; otherwise reaching one finishes the operation.
     */
    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Called on entering the state; replaces an earlier listener of that state.
     */
    public void addListener(Named state, StateListener<? super C> listener) {
        enterListeners.put(state, listener);
    }

    /**
     * Called when the event moves an operation, before it leaves its state.
     */
    public void addListener(Event event, StateListener<? super C> listener) {
        eventListeners.put(event, listener);
    }

    /**
     * Called on leaving the state.
     */
    public void addExitListener(Named state, StateListener<? super C> listener) {
        exitListeners.put(state, listener);
    }

    /**
     * Runs the operation on this machine; one without a state enters the initial state.
     */
    public void attach(final C operation) {
        operation.setStateMachine(this);
        if (operation.getState() == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    move(null, null, initialState, false, operation);
                }
            });
        }
    }

    /**
     * Moves the operation on the event; an event that no transition takes from its state throws.
     */
    public void process(Event event, C operation) throws ProtocolException {
        if (!handle(event, operation)) {
            throw new ProtocolException("Invalid event " + event.name() + " in state "
                    + operation.getState() + " for " + operation);
        }
    }

    /**
     * Moves the operation on the event if a transition takes it from its state.
     *
     * @return whether one did
     */
    public boolean handle(final Event event, final C operation) {
        if (operation.isFinished()) {
            return false;
        }
        final Named from = operation.getState();
        for (final Transition transition : transitions) {
            Named source = transition.getStateFrom() == null ? initialState : transition.getStateFrom();
            if (transition.getEvent().equals(event) && source.equals(from)) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        move(from, event, transition.getStateTo(), transition.isFinal(), operation);
                    }
                });
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void move(Named from, Event event, Named to, boolean isFinal, C operation) {
        try {
            if (event != null && eventListeners.containsKey(event)) {
                eventListeners.get(event).onState(operation);
            }
            if (from != null && exitListeners.containsKey(from)) {
                exitListeners.get(from).onState(operation);
            }
            operation.setState(to);
            if (enterListeners.containsKey(to)) {
                enterListeners.get(to).onState(operation);
            }
            if (isFinal && !loop) {
                operation.markFinished();
            }
        } catch (Exception e) {
            errorHandler.handle(new StateMachineException(operation.getState(), event, e,
                    "Execution error on entering " + to.name(), operation), operation);
        }
    }
}
