package com.mongodb.internal.connection;

import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterId;
import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.selector.ServerSelector;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract class BaseCluster {
	private volatile ClusterDescription description;
	private ClusterId clusterId;

    public ServerTuple selectServer(ServerSelector serverSelector, OperationContext operationContext) {
        // The selected description is copied per cluster before selection runs, so later
        // commands on its connections can report the server list.
        DefaultServerConnection.weaveClusterDescriptions.put(clusterId, description);
        return (ServerTuple) OriginMethod.call();
    }

    /**
     * Same capture as the synchronous path.
     */
    public void selectServerAsync(ServerSelector serverSelector, OperationContext operationContext, final SingleResultCallback<ServerTuple> callback) {
        DefaultServerConnection.weaveClusterDescriptions.put(clusterId, description);
        OriginMethod.call();
    }
}
