/*
 * Finds and runs the action class for an ActionContext. execute loads the ActionMap entities into
 * a cache once, then checks login except for six built-in contexts, and warns when the caller is a
 * non-batch action. It resolves the class from the context's simple name, trying domain and object
 * fallbacks first in the cache and then by package naming on the classpath. The action runs,
 * inside a transaction when it is Transactional and not a BatchAction, and is timed. Events are
 * then dispatched, and the call is audited in finally. Resolved classes are stored in
 * "actionDispatcherCache" under keys built from the lowercased domain and object id plus the
 * action name.
 */
package com.core.cbx.action;

import com.core.cbx.action.actionContext.ForgetPassword;
import com.core.cbx.action.actionContext.GetPasswordPolicy;
import com.core.cbx.action.actionContext.Login;
import com.core.cbx.action.actionContext.RequestRegisterIp;
import com.core.cbx.action.actionContext.ResetPassword;
import com.core.cbx.action.actionContext.UserRegisterIp;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.action.exception.ActionExceptionHandler;
import com.core.cbx.common.timing.LoggingStopWatch;
import com.core.cbx.common.timing.StopWatch;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.event.EventDispatcher;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.exception.AuthenticationException;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.transaction.TransactionManager;
import com.core.cbx.util.ContextMessageUtil;

import java.util.List;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public final class ActionDispatcher {

	/**
	 * These pieces build class names of the form
	 * com.core.<domain>.[<objectId>.]action.<Name>Action, with "cbx" standing in for the domain
	 * when it is the root "/".
	 */
	private static final String PKG_COM_CORE = "com.core.";
	private static final String PKG_COM_CORE_CNT = PKG_COM_CORE + "cbx.";
	private static final String PKG_ACTION = "action.";
	private static final String SUFFIX_ACTION = "Action";
	private static final String ROOT_DOMAIN = "/";
	/**
	 * Becomes true only after every ActionMap row has been processed without a DataException, so a
	 * failed load is tried again on the next execute.
	 */
	private static boolean hasPreCached = false;
	private static final String USER_ANME_ANONYMOUS = "Anonymous User";
	private static final CNTLogger LOGGER = LogFactory
			.getLogger(ActionDispatcher.class);
	/**
	 * Create a new ActionDispatcher instance.
	 *
	 */
	private ActionDispatcher() {
		super();
	}
	/**
	 * preCacheActionMapping
	 *
	 * @throws DataException
	 *             DataException
	 */
	public static synchronized void preCacheActionMapping()
			throws DataException {
		// Checked again here under the class lock, because execute reads the flag without
		// synchronization and two threads can both get this far.
		if (hasPreCached) {
			return;
		}

		try {
			Criterion criterion = new Criterion("ActionMap");
			List<DynamicEntity> list = DynamicEntityModel.findEntities(criterion, false);
			for (DynamicEntity actionMap : list) {
				String actionClassPath = actionMap
						.getString("actionClass");
				// A row whose class cannot be loaded is skipped with a warning; the load does not
				// abort.
				Class<? extends Action<?>> actionClass = getClass(actionClassPath);
				if (actionClass == null) {
					LOGGER.warn("WARN", "Cannot find the action class to add to cache: " + actionClassPath);
					continue;
				}
				// accessObjectId and actionId default to empty. Lookups use the context class's
				// simple name as the action name, so a row is only hit when its actionId equals
				// that name.
				putClassToCache(actionMap.getString("domainId"),
						actionMap.getString("accessObjectId", ""),
						actionMap.getString("actionId", ""),
						actionClass);
			}
			hasPreCached = true;

		} catch (DataException e) {
			// Leaving by this path keeps hasPreCached false.
			throw new DataException("070074",
					"Failed to pre-cache the action mapping");
		}
	}

	/**
	 * execute
	 *
	 * @param actionContext
	 *            ActionContext
	 * @throws ActionException
	 *             ActionException
	 */
	public static void execute(ActionContext actionContext)
			throws ActionException {
		try {
			// The mapping is loaded lazily on the first dispatch.
			if (!hasPreCached) {
				preCacheActionMapping();
			}

			//Verify login
			//Builtin actions (like Login, RequestRegisterIp, UserRegisterIp, ForgetPassword, ResetPassword, GetPasswordPolicy) don't require login
			if(requireLogin(actionContext)){
				if (!AuthenticationUtil.checkLogin()) {
					throw new AuthenticationException("000002");
				}
			} 

			// check if the caller class is implementation of Action class
			verifyCallerClass();

			// get the action class and execute
			String actionName = actionContext.getClass().getSimpleName();

			LOGGER.info(getUserName() + " start running "
					+ actionName);

			Class<?> actionClass = getActionClass(actionName,
					actionContext.getObjectId(),
					actionContext.getObjectType(),
					actionContext.getObjectVersion());
			if (actionClass == null) {
				throw new ActionException("000004",
						"The action class cannot be found, " + actionName);
			}

			// The resolved class needs an accessible no-argument constructor; the cast to
			// Action<ActionContext> is unchecked.
			Action<ActionContext> action = (Action<ActionContext>) actionClass
					.newInstance();
			StopWatch sw = new LoggingStopWatch("ServiceAction",
					actionName, getUserName());
			//log db info before the connection is used during service execution
			DaoFactory.getInstance().logConnInfo();
			sw.start();
			excuteAction(action, actionContext);
			sw.stop();
			//log db info after the service is executed
			DaoFactory.getInstance().logConnInfo(ContextMessageUtil.buildServiceActionContextMessage(actionContext));
			// The execute time is only recorded when the action completes without an exception.
			actionContext.setExecuteTime(sw.elapse());
			LOGGER.info(getUserName() + " end running " + actionName);
		} catch (Exception e) {
			// Every failure, including a failed login check or a missing class, goes through the
			// handler, and the ActionException it returns is what the caller sees.
			throw ActionExceptionHandler.getInstance().handle(e, actionContext);
		} finally {
			// The audit runs on success and on failure alike; an audit error is only logged so
			// that it cannot hide the action's own result or exception.
			try {
				LOGGER.audit(actionContext);
			} catch (DataException e) {
				LOGGER.info("Cannot audit the action");
			}
		}
	}

	/**
	 * Returns true unless the context is one of the six built-in types that must work before a
	 * user is logged in.
	 */
	private static boolean requireLogin(ActionContext actionContext){
		return !(actionContext instanceof Login)
			&& !(actionContext instanceof RequestRegisterIp)
			&& !(actionContext instanceof UserRegisterIp)
			&& !(actionContext instanceof ForgetPassword)
			&& !(actionContext instanceof ResetPassword)
			&& !(actionContext instanceof GetPasswordPolicy);
	}
	
	/**
	 * verifyCallerClass
	 * 
	 */
	private static void verifyCallerClass() {
		// The check only logs a warning; it never stops the dispatch.
		String callerClassName = getCallerClassName();
		
		if (callerClassName == null) {
			return;
		}
		LOGGER.debug("Action called from :" + callerClassName);
		
		// Any action class counts, except batch actions, which may dispatch other actions.
		boolean isCallerActionClass;
		// If the caller's class cannot be loaded, no check is made.
		boolean isCallerBachActionClass;
		try {
			Class<?> callerClass = Class.forName(callerClassName);
			isCallerActionClass = Action.class.isAssignableFrom(callerClass);
			isCallerBachActionClass = BatchAction.class.isAssignableFrom(callerClass);
		} catch (ClassNotFoundException e) {
			return;
		}
		
		if (isCallerActionClass && !isCallerBachActionClass) {
			LOGGER.warn("WARN", "Action called from an action class. This will be prohibited in future.");
		}

	}
	
	private static String getCallerClassName(){
		// The stack starts with Thread.getStackTrace itself, then this class's frames, and the
		// result is the first class after the first ActionDispatcher frame. For example, with the
		// stack [Thread, ActionDispatcher x3, FooAction, ...] it returns FooAction. If no
		// ActionDispatcher frame exists, or nothing follows one, it returns null.
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		String currentClassName = ActionDispatcher.class.getName();
		
		boolean foundCurrentClass = false;
		for (StackTraceElement element : stackTraceElements) {
			String callerName = element.getClassName();

			if (currentClassName.equals(callerName)) {
				foundCurrentClass = true;
			} else if (foundCurrentClass && !currentClassName.equals(callerName)) {
				return callerName;
			}
		}
		return null;
	}
	

	private static String getUserName() {
		// When there is no logged-in user, logs show the fixed anonymous name.
		CntUser cntUser = AuthenticationUtil.getUser();
		if (cntUser != null) {
			return cntUser.getUsername();
		}
		return USER_ANME_ANONYMOUS;
	}

	private static void excuteAction(Action<ActionContext> action,
			ActionContext actionContext) throws Exception {

		// A BatchAction that is also Transactional runs without a transaction, with an info log,
		// so that it can manage the actions it dispatches itself.
		boolean isBatchAction = action instanceof BatchAction ? true : false;
		boolean isTransactional = action instanceof Transactional ? true : false;

		if (!isBatchAction && isTransactional) {
			executeActionInTransaction(action, actionContext);
		} else {
			if (isTransactional) {
				LOGGER.info("Action [" + action.getClass().getSimpleName() + "] not allowed to run in transaction");
			}
			action.execute(actionContext);
		}
		// Events are only dispatched after the action returns normally, and in the transactional
		// case after the commit.
		EventDispatcher.dispatchActionEvent(actionContext);
		EventDispatcher.processQueue();
	}

	private static void executeActionInTransaction(Action<ActionContext> action,
			ActionContext actionContext) throws Exception {
		UserTransaction utx = TransactionManager.getUserTransaction();
	
		// Only a missing or inactive transaction starts a new one; an already active one is
		// joined. When utx is null the action runs with no transaction at all.
		boolean newTx = utx != null && utx.getStatus() != Status.STATUS_ACTIVE;
		
		try {
			if (newTx) {
				TransactionManager.begin(utx);
			}
			action.execute(actionContext);
			
			if (newTx) {
				TransactionManager.commit(utx);
			}
		} catch (Exception e) {
			// Rollback happens only when this method began the transaction. In the joined case the
			// exception propagates and the outer owner decides.
			if (newTx) {
				TransactionManager.rollback(utx);
			}
			throw e;
		} 
	}

	/**
	 * The lookup order is (domain, objectId), then (root, objectId) unless objectId is blank or
	 * objectType is "system", then (domain, empty), then (root, empty), then the classpath. A hit
	 * on a fallback is cached again under the original (domain, objectId) key, so the next call
	 * stops at the first step.
	 */
	private static Class<? extends Action<?>> getActionClass(String actionName,
			String objectId, String objectType, int objectVersion)
			throws DataException, ClassNotFoundException {

		String domainId = AuthenticationUtil.getUserWorkingDomainId();

		Class<? extends Action<?>> actionClass = getClassFromCache(domainId, objectId, actionName);
		if(actionClass != null){
			LOGGER.debug("Action class returned from cache: " + domainId
					+ ":" + objectId + ":" + actionName);
			return actionClass;
		}

		
		// A blank objectId only logs a warning and falls through to the domain-wide lookups.
		if(StringUtils.isBlank(objectId)){
			LOGGER.warn("02000004", "objectId is blank");
		} else{
			if( !("system".equals(objectType)) ){
				//objectId is not blank and not a system object
				actionClass = getClassFromCache(ActionDispatcher.ROOT_DOMAIN, objectId, actionName);
				if(actionClass != null){
					LOGGER.debug("Running action using class: " + ActionDispatcher.ROOT_DOMAIN + ":" + objectId + ":" + actionName);
					//Put it in cache so running action will be faster next time.
					putClassToCache(domainId, objectId, actionName, actionClass);
					return actionClass;
				}
			}
		}
		
		// With no working domain, the domain-specific lookup is skipped and only the root mapping
		// is tried.
		if(domainId != null){
			actionClass = getClassFromCache(domainId, StringUtils.EMPTY, actionName);
			if(actionClass != null){
				LOGGER.debug("Running action using class: " + domainId + "::" + actionName);
				//Put it in cache so running action will be faster next time.
				putClassToCache(domainId, objectId, actionName, actionClass);
				return actionClass;
			}
		}
		
		actionClass = getClassFromCache(ActionDispatcher.ROOT_DOMAIN, StringUtils.EMPTY, actionName);
		if(actionClass != null){
			LOGGER.debug("Running action using class: " + ActionDispatcher.ROOT_DOMAIN + "::" + actionName);
			//Put it in cache so running action will be faster next time.
			putClassToCache(domainId, objectId, actionName, actionClass);
			return actionClass;
		}
		//Not found in cache
		return getClassFromClassPath(actionName, objectId, objectType, domainId);
	}
	
	/**
	 * This follows the same order as getActionClass but builds class names by convention. Any hit
	 * is cached under the original key.
	 */
	private static Class<? extends Action<?>> getClassFromClassPath(String actionName, String objectId,
			String objectType, String domainId) throws DataException {
		Class<? extends Action<?>> actionClass = null;

		if( !(StringUtils.isBlank(objectId) || "system".equals(objectType)) ){
			//objectId is not blank and not a system object
			actionClass = getClassFromClassPath(domainId, objectId, actionName);
			if(actionClass != null){
				LOGGER.debug("Using class in classpath: " + domainId + ":" + objectId + ":" + actionName);
				//Put it in cache so running action will be faster next time.
				putClassToCache(domainId, objectId, actionName, actionClass);
				return actionClass;
			}
			
			actionClass = getClassFromClassPath(ActionDispatcher.ROOT_DOMAIN, objectId, actionName);
			if(actionClass != null){
				LOGGER.debug("Using class in classpath: " + ActionDispatcher.ROOT_DOMAIN + ":" + objectId + ":" + actionName);
				//Put it in cache so running action will be faster next time.
				putClassToCache(domainId, objectId, actionName, actionClass);
				return actionClass;
			}
		}
		
		if(domainId != null){
			actionClass = getClassFromClassPath(domainId, StringUtils.EMPTY, actionName);
			if(actionClass != null){
				LOGGER.debug("Using class in classpath: " + domainId + "::" + actionName);
				//Put it in cache so running action will be faster next time.
				putClassToCache(domainId, objectId, actionName, actionClass);
				return actionClass;
			}
		}

		actionClass = getClassFromClassPath(ActionDispatcher.ROOT_DOMAIN, StringUtils.EMPTY, actionName);
		if(actionClass != null){
			LOGGER.debug("Using class in classpath: " + ActionDispatcher.ROOT_DOMAIN  + "::" + actionName);
			//Put it in cache so running action will be faster next time.
			putClassToCache(domainId, objectId, actionName, actionClass);
			return actionClass;
		}
		
		// A null result here makes execute throw the "class cannot be found" ActionException.
		LOGGER.warn("WARN", "Cannot find class in classpath: " + domainId
				+ ":" + objectId + ":" + actionName);
		return null;
	}

	/**
	 * getClassFromCache
	 *
	 * @param domainId
	 *            String
	 * @param objectId
	 *            String
	 * @param actionName
	 *            String
	 * @return Class
	 * @throws DataException DataException
	 */
	private static Class<? extends Action<?>> getClassFromCache(String domainId,
			String objectId, String actionName) throws DataException {

			// The domain and objectId are lowercased for the key, but the action name is not, the
			// same as in putClassToCache; the two must build keys identically or cached entries
			// are never found.
			try {
			String domainIdLower = StringUtils.lowerCase(domainId);
			String objectIdLower = StringUtils.lowerCase(objectId);
			GenericCacheManager cacheManager = GenericCacheManager.getInstance();
			String cacheKey = cacheManager.generateCacheKey(domainIdLower, objectIdLower, actionName);
			Class<? extends Action<?>> actionClass = (Class<? extends Action<?>>) cacheManager.get("actionDispatcherCache", cacheKey);
			if (actionClass != null) {
				return actionClass;
			}
			// Outside dev mode a cache miss returns null. In dev mode the same key is also tried
			// on the classpath, so classes that no ActionMap row lists can still resolve.
			if (!isDevMode()) {
				return null;
			}
			return getClassFromClassPath(domainId, objectId, actionName);
				
			} catch (DataException e) {
				throw new DataException("070076",
						"Failed to get the class from cache");
			}
	}

	/**
	 * getClassFromClassPath
	 *
	 * @param domainId
	 *            String
	 * @param objectId
	 *            String
	 * @param actionName
	 *            String
	 * @return Class
	 * @throws DataException
	 */
	private static Class<? extends Action<?>> getClassFromClassPath(String domainId,
			String objectId, String actionName) throws DataException {
			// For example, domain "SGS", objectId "Vpo" and action "Save" give
			// com.core.sgs.vpo.action.SaveAction. The root domain with an empty objectId gives
			// com.core.cbx.action.SaveAction.
			String domainIdLower = StringUtils.lowerCase(domainId);
			String objectIdLower = StringUtils.lowerCase(objectId);
			
			String strActionClass;
			
			if (StringUtils.equals(domainIdLower, ROOT_DOMAIN)) {
				strActionClass = PKG_COM_CORE_CNT;
			} else {
				strActionClass = PKG_COM_CORE + domainIdLower + ".";
			}
			strActionClass = strActionClass
					+ (StringUtils.isEmpty(objectIdLower) ? "" : objectIdLower
							+ ".") + PKG_ACTION + actionName + SUFFIX_ACTION;

			// This runs from the dev-mode branch of getClassFromCache and also from the final
			// classpath fallback of getActionClass.
			LOGGER.info("In Dev mode (sys.mode=dev), load the action class dynamically: "
							+ strActionClass);
			return getClass(strActionClass);
	}

	/**
	 * putClassToCache
	 *
	 * @param domainId
	 *            String
	 * @param objectId
	 *            String
	 * @param actionName
	 *            String
	 * @param actionClass
	 *            Class
	 * @throws DataException DataException
	 */
	private static void putClassToCache(String domainId, String objectId,
			String actionName, Class<? extends Action<?>> actionClass) throws DataException {
		// The underlying cache exception is replaced by a DataException with code 070075.
		try {
			
			String domainIdLower = StringUtils.lowerCase(domainId);
			String objectIdLower = StringUtils.lowerCase(objectId);
			GenericCacheManager cacheManager = GenericCacheManager.getInstance();
			String cacheKey = cacheManager.generateCacheKey(domainIdLower, objectIdLower, actionName);
			LOGGER.debug("Caching Action class: " + domainIdLower + ":" + objectIdLower + ":" + actionName + "==>" + actionClass.getName());
		
			cacheManager.put("actionDispatcherCache", cacheKey, actionClass);
			
		} catch (DataException e) {
			throw new DataException("070075",
					"Failed to put the class to cache");
		}
	}

	/**
	 * getClass
	 *
	 * @param className
	 *            String
	 * @return Class
	 */
	private static Class<? extends Action<?>> getClass(String className) {
		// A blank name yields null, which callers treat as "not found".
		if (StringUtils.isBlank(className)) {
			return null;
		}
		try {
			
			/* Lower-case the package part of the class name, so that a domain id with mixed
			 	upper and lower cases still resolves to a valid package, while the simple class
			 	name keeps its case.
			 */
			int idx = StringUtils.lastIndexOf(className, ".");
			// Only the text before the last dot is lowercased. For example,
			// com.core.SGS.action.SaveAction becomes com.core.sgs.action.SaveAction.
			String modifiedClazzName = StringUtils.lowerCase(StringUtils.substring(className, 0, idx)) + StringUtils.substring(className, idx);
			
			
			return ClassUtils.getClass(modifiedClazzName);
		} catch (ClassNotFoundException e) {
			// Every load failure is logged and turned into null, so no lookup step throws because
			// one candidate class is missing.
			LOGGER.warn("WARN", "Cannot load the class: " + className, e);
			return null;
		} catch (Exception e) {
			LOGGER.warn("WARN", "Cannot load the class: " + className, e);
			return null;
		}
	}

	/**
	 * isDevMode
	 *
	 * @return boolean
	 */
	private static boolean isDevMode() {
		// "sys.mode" is compared case-insensitively with "dev". The default value "/" never
		// matches, so an unset mode means not dev.
		return StringUtils.equalsIgnoreCase(SystemConfigManager.getInstance()
				.getConfigValue("sys.mode", ROOT_DOMAIN),
				"dev");
	}
}
