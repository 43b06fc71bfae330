/*
 * Holds the plugin's switch for tracing MongoDB command parameters, read from the agent
 * configuration with a default of false. The static block loads it once and registers config()
 * with ConfObserver under the plugin title so it can be run again.
 */
package valvadex.mongodb5_0;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@mongodb-5.0";
	public static boolean trace_mongodb_param_enabled = false;
	static {
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() { public void run() { config(); } });
	}
	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_mongodb_param_enabled = conf.getBoolean("trace_mongodb_param_enabled", false);
	}
}
