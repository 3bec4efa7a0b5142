package com.core.cbx.action;


/**
 * Marks an action that manages its own transactions.
 */
public interface BatchAction {

}
