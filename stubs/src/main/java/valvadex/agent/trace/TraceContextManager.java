package valvadex.agent.trace;

/**
 * Stand-in for the agent's context manager: a context per thread, opened and closed by the host.
 */
public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static void start() {
		local.set(new TraceContext());
	}

	public static void end() {
		local.remove();
	}
}
