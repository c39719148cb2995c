// Stand-in for Minecraft's Util (host), written from qmodeling's calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Util {
	/**
	 * Two fixed threads; Minecraft sizes its pool by processor count.
	 */
	private static final ThreadPoolExecutor BACKGROUND = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
		Thread thread = new Thread(task, "Worker-Main");
		thread.setDaemon(true);
		return thread;
	});

	public static ExecutorService backgroundExecutor() {
		return BACKGROUND;
	}

	public static long getMillis() {
		return System.nanoTime() / 1_000_000L;
	}
}
