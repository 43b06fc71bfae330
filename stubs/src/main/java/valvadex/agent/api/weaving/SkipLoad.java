package valvadex.agent.api.weaving;

/**
 * Stand-in for the agent's API: marks a plug-in class that is declared only for its name and never woven.
 */
public @interface SkipLoad {
}
