package ble.protocol;

/**
 * A simple error handler function that logs the exception to a {@link Logger}
 *
 */
public class ErrorReporter implements ErrorHandler<Operation> {

	private Logger log = LoggerFactory.getLogger(ErrorReporter.class);
	
	@Override
	public void handle(StateMachineException error, Operation context) {
		String msg = "Execution Error in StateHolder [" + error.getState() + "] ";
		if (error.getEvent()!=null) {
			msg += "on EventHolder [" + error.getEvent() + "] ";
		}
		msg +=  "with Context [" + error.getContext() + "] ";
		Exception e = new Exception(msg + "", error);
		
		log.error("Error", e);
	}

}
