package config;

/**
 * Build-wide tuning values.
 */
public class AppConfig {

	/**
	 * Priority of the remote-control render thread: one above normal, so frames keep pace with
	 * the input and network threads.
	 */
	public static final int RENDER_THREAD_PRIORITY = Thread.NORM_PRIORITY + 1;
}
