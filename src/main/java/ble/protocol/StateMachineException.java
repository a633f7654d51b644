/*
 * A checked exception that records the state, the event (which may be null) and the operation
 * context where a state machine step failed, together with a message and a cause.
 */
package ble.protocol;

public class StateMachineException extends Exception {

	private static final long serialVersionUID = 4362053831847081229L;

	private Named state;
	private Event event;
	private Operation context;
	
	public StateMachineException(Named state, Event event, Exception cause, String message, Operation context) {	        
		super(message, cause);
		this.state = state;
		this.event = event;
		this.context = context;
	}
	
	public Named getState() {
		return state;
	}
	
	/**
	 * This is an unchecked cast: the caller's chosen type C is not verified here, so a mismatch
	 * surfaces as a ClassCastException where the result is used.
	 */
	public <C extends Operation> C getContext() {
		return (C) context;
	}
	
	public Event getEvent() {
		return event;
	}
    
}
