/*
 * Base for command executors, giving subclasses their injected helpers, a way to choose a
 * connection and a bean copy.
 */
package org.cyreto.habitat.command;

import java.sql.Connection;

import javax.inject.Inject;

import org.cyreto.common.helper.CloneHelper;
import org.cyreto.common.helper.ReflectionHelper;
import org.cyreto.habitat.dao.ConnectionProvider;
import org.cyreto.habitat.dao.ExceptionFactory;
import org.cyreto.habitat.dao.GenericDao;
import org.cyreto.habitat.helper.RecordHelper;

/**
 * Helpers shared by the command executors.
 */
public abstract class AbstractExecutor {

	@Inject
	protected CommandBuilder commandBuilder;

	@Inject
	protected CommandHelper commandHelper;

	@Inject
	protected ReflectionHelper reflectionHelper;

	@Inject
	protected ExceptionFactory exceptionFactory;

	@Inject
	protected RecordHelper recordHelper;

	@Inject
	protected CloneHelper cloneHelper;

	/**
	 * The given provider's connection, or the DAO's own when the provider is null.
	 */
	protected Connection getConnection(ConnectionProvider connectionProvider, GenericDao dao) {
		// A given provider wins over the DAO, so the caller chooses the connection; only with null
		// does the DAO supply its own.
		if (connectionProvider != null) {
			return connectionProvider.get();
		}
		return dao.getConnection();
	}

	/**
	 * Delegates to CloneHelper, which CloneHelperTest shows copies a whole bean graph.
	 */
	protected <T> T cloneBean(T obj) {
		return cloneHelper.cloneBean(obj);
	}

}
