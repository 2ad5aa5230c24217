/*
 * Gives pooled connections statement-listener registration methods that do nothing, so listeners
 * are never stored; the remaining PooledConnection methods fall to subclasses.
 */
package com.privalio.libs.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public abstract class JDBC4PooledConnection implements PooledConnection {

	public void addStatementEventListener(StatementEventListener listener) {
	}

	public void removeStatementEventListener(StatementEventListener listener) {
	}
}
