package com.mongodb.internal.connection;

import com.mongodb.connection.ClusterDescription;
import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.selector.ServerSelector;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract class BaseCluster {
	private volatile ClusterDescription description;

    public ServerTuple selectServer(ServerSelector serverSelector, OperationContext operationContext) {
        // The selected description is copied into a static field before selection runs, so later
        // commands on any connection can report the server list.
        DefaultServerConnection.weaveClusterDescription = description;
        return (ServerTuple) OriginMethod.call();
    }

    /**
     * Same capture as the synchronous path.
     */
    public void selectServerAsync(ServerSelector serverSelector, OperationContext operationContext, final SingleResultCallback<ServerTuple> callback) {
        DefaultServerConnection.weaveClusterDescription = description;
        OriginMethod.call();
    }
}
