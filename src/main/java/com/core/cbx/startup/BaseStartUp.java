package com.core.cbx.startup;

import com.core.cbx.command.listener.CommandMessageListener;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

/**
 * Starts the platform in this process: opens the database (which runs schema.sql and data.sql)
 * and starts the command listener.
 */
public class BaseStartUp {

	public static void run() throws DataException {
		DBUtility.close(DaoFactory.getInstance().getConnection());
		CommandMessageListener.start();
	}
}
