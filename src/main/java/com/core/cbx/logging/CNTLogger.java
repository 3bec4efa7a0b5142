/*
 * Extends the common logger with an audit call that takes an action context.
 */
package com.core.cbx.logging;

import com.core.cbx.action.ActionContext;
import com.core.cbx.data.exception.DataException;

public interface CNTLogger extends com.core.cbx.common.logging.CNTLogger {

	void audit(ActionContext context) throws DataException;
}
