package com.mongodb.internal.connection;

import valvadex.agent.api.weaving.SkipLoad;

/**
 * Only used as the type of the wrapped connection field.
 */
@SkipLoad
public interface InternalConnection {
}
