package ble.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A step of a {@link StateMachine}: an event that leads from one state to another.
 */
public class Transition {

    private final Event event;
    private final Named stateTo;
    private final boolean isFinal;
    /**
     * Null until the transition is chained after another; then it leaves that one's target state.
     */
    private Named stateFrom;
    private final List<Transition> next = new ArrayList<>();

    /**
     * @param isFinal whether stateTo ends the pipeline
     */
    public Transition(Event event, Named stateTo, boolean isFinal) {
        this.event = event;
        this.stateTo = stateTo;
        this.isFinal = isFinal;
    }

    /**
     * Makes each given transition leave this one's target state.
     */
    public Transition chain(Transition... transitions) {
        for (Transition transition : transitions) {
            transition.stateFrom = stateTo;
            next.add(transition);
        }
        return this;
    }

    /**
     * Adds this transition and every one chained after it.
     */
    public void addTo(Collection<Transition> transitions) {
        transitions.add(this);
        for (Transition transition : next) {
            transition.addTo(transitions);
        }
    }

    public Event getEvent() {
        return event;
    }

    public Named getStateFrom() {
        return stateFrom;
    }

    public Named getStateTo() {
        return stateTo;
    }

    public boolean isFinal() {
        return isFinal;
    }
}
