package com.mongodb.internal.connection;

import com.mongodb.connection.ConnectionDescription;

import valvadex.agent.api.weaving.SkipLoad;

/**
 * Only used as the type of the wrapped connection field, and for its description.
 */
@SkipLoad
public interface InternalConnection {
	ConnectionDescription getDescription();
}
