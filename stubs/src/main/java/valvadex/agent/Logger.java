package valvadex.agent;

/**
 * Stand-in for the agent's logger: prints to standard error.
 */
public class Logger {
	public static void println(String id, String message) {
		System.err.println("[" + id + "] " + message);
	}
}
