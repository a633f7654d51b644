/*
 * Implements Logger so that every method ignores its arguments and produces no output.
 */
package ble.protocol;

public class NullLogger implements Logger { 


    
    @Override
    public void debug(String message) { 
    } 
    
    @Override
    public void warn(String message) {
    } 
    
    @Override
    public void info(String message) { 
    } 
    
    @Override
    public void error(String message, Throwable t) { 
    } 

    
    @Override
    public void warning(String message, Throwable t) { 
    }

	@Override
	public void verbose(String message) {
		
	}

}
