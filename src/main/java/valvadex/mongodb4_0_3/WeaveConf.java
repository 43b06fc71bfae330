/*
 * Loads two MongoDB tracing flags from the Configure singleton when the class initializes, then
 * registers a callback with ConfObserver under the plugin title that reloads them.
 */
package valvadex.mongodb4_0_3;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

	public static String weaving_plugin_title = "weaving@mongodb-4.0.3";

	public static boolean trace_mongodb_param_enabled = false;

	public static boolean _deprecated_trace_mongodb_sql_enabled = false;

	static {
		// Reading once here sets the flags before any change callback could fire.
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();
		// Each missing key falls back to false.
		trace_mongodb_param_enabled = conf.getBoolean("trace_mongodb_param_enabled", false);
		_deprecated_trace_mongodb_sql_enabled = conf.getBoolean("_deprecated_trace_mongodb_sql_enabled", false);
	}
}
