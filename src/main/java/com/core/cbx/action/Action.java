package com.core.cbx.action;

/**
 * An action run by the dispatcher for its context type; implementations have a public no-argument
 * constructor.
 */
public interface Action<T extends ActionContext> {

	/**
	 * Any exception is passed on; ActionExceptionHandler.handle turns it into an ActionException.
	 */
	void execute(T context) throws Exception;
}
