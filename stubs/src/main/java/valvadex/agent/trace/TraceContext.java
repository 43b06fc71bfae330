package valvadex.agent.trace;

/**
 * Stand-in for the agent's trace context: one traced request.
 */
public class TraceContext {
	public Object rs_async_sql;
}
