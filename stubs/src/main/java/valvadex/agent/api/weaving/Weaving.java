package valvadex.agent.api.weaving;

/**
 * Stand-in for the agent's API: marks a plug-in class that the weaver merges into the class of the same name.
 */
public @interface Weaving {
}
