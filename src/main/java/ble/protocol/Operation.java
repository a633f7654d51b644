/*
 * Base for operations driven by a StateMachine. Each operation records its current state, a
 * finished flag with a one-shot latch, and an identifier used for equality, hashing and toString.
 * dispatch and perform forward events to the state machine, so setStateMachine must be called
 * before either.
 */
package ble.protocol;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for state machine aware operations.
 */
public class Operation implements Serializable {

    private Named state;
    public Operation(){ }
    public Named getState() {
        return state;
    }

    public void setState(Named state) {
        this.state = state;
    }

    private static final long serialVersionUID = 2324535129909715649L;

    private static volatile long idCounter = 1L;

    static {
        LoggerFactory.getLogger(Operation.class);
    }

    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Transient fields are skipped on serialization and not re-initialised on deserialization, so
     * a deserialized operation has a null latch and a null state machine.
     */
    private final transient CountDownLatch doneLatch = new CountDownLatch(1);
    private final String identifier;
    private transient StateMachine stateMachine;

    {
        // The instance initializer runs before any constructor body and takes the next counter
        // value; with the default nextId, the third operation created, if it is a
        // VersionOperation, gets "3:VersionOperation".
        identifier = nextId() + ":" + getClass().getSimpleName();
    }

    protected long nextId() {
        return idCounter++;
    }

    protected void setStateMachine(StateMachine<? extends Operation> stateMachine) {
        this.stateMachine = stateMachine;
    }



    void acceptContext(Event context) { }

    public boolean dispatch(Event event) {
        return this.stateMachine.handle(event, this);
    }

    protected void markFinished() {
        finished.set(true);
        doneLatch.countDown();
    }

    public void perform(Event event) throws ProtocolException {
        stateMachine.process(event, this);
    }

    public boolean isFinished() {
        return finished.get();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        Operation operation = (Operation) o;

        return identifier == operation.identifier;
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier;
    }
}
