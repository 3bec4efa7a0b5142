package com.core.cbx.action;


/**
 * Marks an action that runs inside a user transaction.
 */
public interface Transactional {

}
