package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

/**
 * Stand-in for the agent's SQL step recorder: prints one line per step to standard output.
 */
public class TxSql {
	public static void sql(TraceContext ctx, String address, String sql, String param, int elapsed, Throwable error) {
		System.out.println("step " + address + " | " + sql + " | " + param + " | " + elapsed + " ms");
	}
}
