/*
 * Defers entity saving to a background daemon thread that flushes every 60 seconds. Callers add
 * single entities or lists as batches to a shared synchronized list. Each flush takes a snapshot,
 * clears the list and saves each non-empty batch in its own transaction. A failure rolls back only
 * that batch, which is logged and dropped. Saving runs as a temporary system login when no user is
 * set.
 */
package com.core.cbx.command.listener;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.transaction.UserTransaction;

import org.apache.commons.collections.CollectionUtils;

public final class AsyncSaveSystemEntityHelper {
	private static final CNTLogger LOGGER = LogFactory.getLogger(AsyncSaveSystemEntityHelper.class);
	private static final List<List<DynamicEntity>> systemEntities = Collections.synchronizedList(new ArrayList<List<DynamicEntity>>());
	static {
		startRunThreadToSystemEntities();
	}

	/**
	 * A single entity is wrapped in its own one-item batch, so it commits or fails alone.
	 */
	public static void addEntity(DynamicEntity e) {
		List<DynamicEntity> list = new ArrayList<>();
		list.add(e);
		systemEntities.add(list);
	}

	public static void addEntities(List<DynamicEntity> entities) {
		// The caller's list is stored as given and becomes one transactional batch, so adding to
		// it before the flush changes what is saved.
		systemEntities.add(entities);
	}

	private static void saveSystemEntities() {
		LOGGER.info("Asyn save system entities " + systemEntities.size());
		if (CollectionUtils.isNotEmpty(systemEntities)) {
			List<List<DynamicEntity>> tempEntityList = new ArrayList<List<DynamicEntity>>();
			// Copy and clear happen under the list's lock so batches added concurrently go to this
			// flush or the next one.
			synchronized (systemEntities) {
				tempEntityList.addAll(systemEntities);
				systemEntities.clear();
			}
			// Saving runs under a user; the temporary system login is made only when none is set.
			if (AuthenticationUtil.getUser() == null) {
				AuthenticationUtil.systemTempLogin();
			}
			for (List<DynamicEntity> tempEntities : tempEntityList) {
				if (CollectionUtils.isNotEmpty(tempEntities)) {
					UserTransaction utx = null;
					try {
						utx = TransactionManager.getUserTransaction();
						TransactionManager.begin(utx);
						for (DynamicEntity e : tempEntities) {
							DynamicEntityModel.saveEntity(e);
						}
						TransactionManager.commit(utx);
					} catch (Exception e) {
						// The rollback is wrapped separately so its own failure does not hide the
						// original save error, which is still logged with the batch contents.
						try {
							TransactionManager.rollback(utx);
						} catch (Exception ex) {
							LOGGER.error("ERROR", "Error in rollback", ex);
						}
						LOGGER.error("ERROR", "Failed to save system entity\n" + tempEntities, e);
					}

				}
			}

		}
	}

	private static void startRunThreadToSystemEntities() {
		Thread thread = new Thread() {
			public void run() {
				// The loop starts logged out; saveSystemEntities then makes the system login when
				// it finds no user.
				AuthenticationUtil.logout();
				while (true) {
					try {
						saveSystemEntities();
						// Flushes every 60 seconds; an error is logged and the loop keeps going, an
						// interrupt ends it.
						sleep(60000);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						LOGGER.warn("WARN", "There is an Exception occured when processing save audit messages", e);
					}

				}
			};
		};
		thread.setDaemon(true);
		thread.start();
	}

}
