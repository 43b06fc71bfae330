/*
 * Records each MongoDB command sent through a connection as a trace SQL entry with its elapsed
 * milliseconds. The sync and async command methods wrap the original call. When a trace context
 * exists, they turn the database name and command document into a statement and parameter string
 * via sqlAndParamBuild and toString, and label it with the server list from getMongoAddress. That
 * list comes from the static map keyed by cluster id, which BaseCluster fills before server
 * selection. weaveDatabaseAddress or the literal mongodb is used when no entry is found.
 */
package com.mongodb.internal.connection;

import com.mongodb.ReadPreference;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ServerDescription;
import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.internal.binding.BindingContext;
import com.mongodb.lang.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.FieldNameValidator;
import org.bson.codecs.Decoder;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.mongodb5_0.WeaveConf;

@Weaving
public class DefaultServerConnection {

	/**
	 * Underlying connection. Its description supplies the cluster id for the address lookup, and
	 * async calls use it as the key for fetching the trace context.
	 */
	private InternalConnection wrapped;
	/**
	 * Fallback address label, used only when no cluster description is stored for this
	 * connection's cluster.
	 */
	public static String weaveDatabaseAddress;
	/**
	 * Written by BaseCluster before each server selection, per cluster.
	 */
	public static Map<Object, ClusterDescription> weaveClusterDescriptions = Collections.synchronizedMap(new WeakHashMap<>());

	public <T> T command(String database, BsonDocument command, FieldNameValidator commandFieldNameValidator, @Nullable ReadPreference readPreference, Decoder<T> commandResultDecoder, BindingContext context, boolean responseExpected, @Nullable final SplittablePayload payload, final @Nullable FieldNameValidator payloadFieldNameValidator) {
		// Sync calls take the thread's local context. When it is null the command still runs but
		// nothing is recorded.
		TraceContext ctx = TraceContextManager.getLocalContext();
		long stime = System.nanoTime()/1_000_000L;
		try {
			return (T) OriginMethod.call();
		} finally {
			// Recording runs in finally, so commands that throw are traced too. Elapsed is whole
			// milliseconds, truncated to int.
			if(ctx != null) {
				long etime = System.nanoTime()/1_000_000L;
				int elapsed = (int)(etime - stime);
				try {
					String[] sqlParam = sqlAndParamBuild(database, command);
					TxSql.sql(ctx, getMongoAddress(), sqlParam[0], sqlParam[1], elapsed, null);
					ctx.rs_async_sql = null;
				} catch (Throwable t) {
					Logger.println("mongodb-5.0", t.getMessage());
				}
			}
		}
	}

	public <T> void commandAsync(String database, BsonDocument command, FieldNameValidator commandFieldNameValidator, @Nullable final ReadPreference readPreference, final Decoder<T> commandResultDecoder, final BindingContext context, final boolean responseExpected, @Nullable final SplittablePayload payload, final @Nullable FieldNameValidator payloadFieldNameValidator, final SingleResultCallback<T> callback) {
		// The context is looked up by the wrapped connection rather than taken from the current
		// thread.
		TraceContext ctx = DefaultConnectionPool.getContext(wrapped);
		long stime = System.nanoTime()/1_000_000L;
		try {
			OriginMethod.call();
		} finally {
			// only record commands whose callback comes from the driver's operation helpers
			if((callback.getClass().getSimpleName().startsWith("AsyncOperationHelper") || callback.getClass().getSimpleName().startsWith("MixedBulkWriteOperation") || callback.getClass().getSimpleName().startsWith("CommandOperationHelper")) && ctx != null) {
				// Elapsed time covers the span until OriginMethod.call returns, not until the
				// callback fires.
				long etime = System.nanoTime()/1_000_000L;
				int elapsed = (int)(etime - stime);
				try {
					String[] sqlParam = sqlAndParamBuild(database, command);
					TxSql.sql(ctx, getMongoAddress(), sqlParam[0], sqlParam[1], elapsed, null);
					ctx.rs_async_sql = null;
				} catch (Throwable t) {
					Logger.println("mongodb-5.0", t.getMessage());
				}
			}
		}
	}

	public String getMongoAddress() {
		StringBuilder mongoAddress = new StringBuilder();
		// The key is the cluster id reached through the connection's server id, the same kind of
		// key BaseCluster writes.
		ClusterDescription weaveClusterDescription = weaveClusterDescriptions.get(wrapped.getDescription().getConnectionId().getServerId().getClusterId());
		if(weaveClusterDescription != null){
			int size = weaveClusterDescription.getServerDescriptions().size();
			if(size > 0){
				// Each non-null server is written as address[type], comma-separated, so two
				// servers give A[T1],B[T2]. A stored description with no servers yields an empty
				// string.
				for(int i = 0; i < size; i++){
					final ServerDescription serverDescription = weaveClusterDescription.getServerDescriptions().get(i);
					if(serverDescription != null){
						if(i > 0){
							mongoAddress.append(",");
						}
						mongoAddress.append(serverDescription.getAddress()).append("[").append(serverDescription.getType()).append("]");
					}
				}
			}
		} else if (weaveDatabaseAddress != null){
			mongoAddress = new StringBuilder(weaveDatabaseAddress);
		} else {
			mongoAddress = new StringBuilder("mongodb");
		}

		return mongoAddress.toString();
	}

	/**
	 * Renders a BSON value for the statement text: strings unquoted, documents as JSON, arrays via
	 * the list's toString, binary as a byte list, dates as epoch millis, regexes as the pattern
	 * only. Any other type gives Unsupported type: plus the type name.
	 */
	public String toString(BsonValue bv){
		final BsonType type = bv.getBsonType();

		switch (type){
			case DOUBLE:
				return Double.toString(bv.asDouble().getValue());
			case STRING:
				return bv.asString().getValue();
			case DOCUMENT:
				return  bv.asDocument().toJson();
			case ARRAY:
				return bv.asArray().getValues().toString();
			case BINARY:
				return Arrays.toString(bv.asBinary().getData());
			case OBJECT_ID:
				return bv.asObjectId().toString();
			case BOOLEAN:
				return Boolean.toString(bv.asBoolean().getValue());
			case DATE_TIME:
				return Long.toString(bv.asDateTime().getValue());
			case REGULAR_EXPRESSION:
				return bv.asRegularExpression().getPattern();
			case JAVASCRIPT:
				return bv.asJavaScript().getCode();
			case SYMBOL:
				return bv.asSymbol().getSymbol();
			case INT32:
				return Integer.toString(bv.asInt32().getValue());
			case INT64:
				return Long.toString(bv.asInt64().getValue());
			default:
				return "Unsupported type: " + type;
		}
	}

	/**
	 * Returns {statement, params}. With parameter tracing on, every key is listed and the filter
	 * value moves to params, shown as ?. For example, database app with {find:"users",
	 * filter:{a:1}} gives app {"find":users, "filter":?} and params {"a": 1}. With tracing off,
	 * only the first key appears and params stay empty.
	 */
	public String[] sqlAndParamBuild(String database, BsonDocument command){
		Object[] keyArray = command.keySet().toArray();

		StringBuilder sqlBuilder = new StringBuilder();
		StringBuilder paramBuilder = new StringBuilder();

		sqlBuilder.append(database).append(" ");
		sqlBuilder.append("{");

		if (WeaveConf.trace_mongodb_param_enabled) {
			for (int i = 0; i < keyArray.length; i++) {
				if (i > 0) {
					sqlBuilder.append(", ");
				}

				BsonValue param = command.get(keyArray[i]);
				String p = toString(param);
				if("filter".equals(keyArray[i])){
					paramBuilder.append(p);
					sqlBuilder.append("\"").append(keyArray[i]).append("\"").append(":?");
				}else{
					sqlBuilder.append("\"").append(keyArray[i]).append("\"").append(":").append(p);
				}
			}
		}else{
			// An empty command makes this index throw, which the callers' catch then logs.
			BsonValue param = command.get(keyArray[0]);
			String p = toString(param);
			sqlBuilder.append("\"").append(keyArray[0]).append("\"").append(":").append(p);
		}

		sqlBuilder.append("}");

		String[] s = new String[2];
		s[0] = sqlBuilder.toString();
		s[1] = paramBuilder.toString();
		return s;
	}

}
