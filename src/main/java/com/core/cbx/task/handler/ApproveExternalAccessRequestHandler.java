/*
 * Runs as a scheduled job that approves pending external access requests in the root domain.
 * processJob switches the acting user to the root admin account, queries ExternalAccessRequest
 * entities whose domainId is "/" and status is "pending", and dispatches an "approve" action for
 * each one. The switch and its reversal bracket the whole run. Exceptions are logged rather than
 * rethrown, so one bad request or query does not end the job with an exception.
 */
package com.core.cbx.task.handler;

import com.core.cbx.action.ActionDispatcher;
import com.core.cbx.action.actionContext.ProcessExternalAccessRequest;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthenticationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ApproveExternalAccessRequestHandler extends ScheduledHandlerImpl
{
	/**
	 * Login id passed to AuthenticationUtil.switchUser; every query and approval in a run is done
	 * as this user.
	 */
	private static final String ROOT_ADMIN_LOGIN_ID = "admin";

	@Override
	protected void processJob()
	{
		// Starts false so the finally block only calls exitSwitchUser after a switch that
		// succeeded.
		boolean switched = false;
		try
		{
			// If the switch fails it is logged and the run ends, as no request may be approved
			// under the current user.
			switched = switchToROOTAdmin();
			if(!switched)
			{
				return;
			}
			
			List<DynamicEntity> pendingRequests = getPendingRequest();
			
			if(CollectionUtils.isEmpty(pendingRequests))
			{
				logger.info("No pending request is required to be approved.");
				return;
			}
			
			approvePendingRequest(pendingRequests);
		}
		catch(Exception exception)
		{
			logger.error("ERROR", "Error occurs when approving external access request", exception);
		}
		finally
		{
			// Runs on every path after a switch, including the early return, so the backend user
			// is restored after each run.
			if(switched)
			{
				switchBackToBackendUser();
			}
		}
	}
	
	/**
	 * Dispatches each request on its own, so an exception from one is logged with its request
	 * number and the loop moves on to the next. The success message is logged only when execute
	 * returns normally.
	 */
	private void approvePendingRequest(List<DynamicEntity> pendingRequests)
	{
		for (DynamicEntity pendingRequest : pendingRequests)
		{
			ProcessExternalAccessRequest ctx = new ProcessExternalAccessRequest("approve", pendingRequest);
			String requestNo = pendingRequest.getString("requestNo");
			try
			{
				ActionDispatcher.execute(ctx);
			}
			catch(ActionException exception)
			{
				logger.error(exception.getId(), "Error occurs when approving external access request: " + requestNo, exception);
				continue;
			}
			catch(Exception exception)
			{
				logger.error("ERROR", "Error occurs when approving external access request: " + requestNo, exception);
				continue;
			}
			
			logger.info("Successfully approvign external access request: " + requestNo);
		}
	}

	/**
	 * The returned list is never null. A query failure is logged and yields an empty list, which
	 * processJob then reports as having no pending requests.
	 */
	private List<DynamicEntity> getPendingRequest()
	{
		List<DynamicEntity> pendingRequests = new ArrayList<DynamicEntity>();
		try
		{
			Criterion criterion = new Criterion("ExternalAccessRequest");
			criterion.addRestriction(Restriction.eq("domainId", "/"));
			criterion.addRestriction(Restriction.eq("status", "pending"));
			
			pendingRequests.addAll(DynamicEntityModel.findEntities(criterion, true));
		}
		catch(DataException exception)
		{
			logger.error(exception.getId(), "Error occurs when query pending external access request", exception);
		}
		catch(Exception exception)
		{
			logger.error("ERROR", "Error occurs when query pending external access request", exception);
		}
		
		return pendingRequests;
	}
	
	/**
	 * Returns false instead of throwing so processJob can end the run before it reaches the query
	 * and approval steps.
	 */
	private boolean switchToROOTAdmin()
	{
		try
		{
			AuthenticationUtil.switchUser(ROOT_ADMIN_LOGIN_ID);
			return true;
		}
		catch (AuthenticationException exception)
		{
			logger.error(exception.getId(), "Error occurs when switch user", exception);
			return false;
		}
	}
	
	private void switchBackToBackendUser()
	{
		try
		{
			AuthenticationUtil.exitSwitchUser();
		}
		catch (AuthenticationException exception)
		{
			logger.error(exception.getId(), "Error occurs when switch user", exception);
		}
	}
}
