package valvadex.agent.api.weaving;

/**
 * Stand-in for the agent's API: in a woven method the weaver replaces each call with the original method.
 */
public class OriginMethod {
	public static Object call() {
		return null;
	}
}
