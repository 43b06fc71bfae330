package com.mongodb.internal.connection;

import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.internal.time.TimePoint;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
final class DefaultConnectionPool {
	/**
	 * The asking thread's context per asynchronous operation, and per connection checked out for one.
	 */
	private static final Map<Object, TraceContext> weaveOperationContexts = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<Object, TraceContext> weaveConnectionContexts = Collections.synchronizedMap(new WeakHashMap<>());

	public void getAsync(OperationContext operationContext, SingleResultCallback<InternalConnection> callback) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if(ctx != null) {
			weaveOperationContexts.put(operationContext, ctx);
		}
		OriginMethod.call();
	}

	/**
	 * May run on the pool's own thread; a connection checked out with no context loses its old one.
	 */
	private void connectionCheckedOut(OperationContext operationContext, PooledConnection connection, TimePoint checkoutStart) {
		TraceContext ctx = weaveOperationContexts.get(operationContext);
		if(ctx != null) {
			weaveConnectionContexts.put(connection, ctx);
		} else {
			weaveConnectionContexts.remove(connection);
		}
		OriginMethod.call();
	}

	public static TraceContext getContext(InternalConnection connection) {
		return weaveConnectionContexts.get(connection);
	}

	/**
	 * Only used as the type in the check-out's descriptor.
	 */
	@SkipLoad
	static class PooledConnection {
	}
}
