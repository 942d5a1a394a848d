package t3.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A daemon thread: background work never keeps the program alive.
 */
public class Daemon3TThread extends Thread {

	public Daemon3TThread(Runnable target, String name) {
		super(target, name);
		setDaemon(true);
	}

	/**
	 * A factory of daemon threads named name-1, name-2, ...
	 */
	public static ThreadFactory getFactory(String name) {
		// Each factory has its own counter starting at 1, so two factories with the same name
		// repeat the same thread names.
		AtomicInteger count = new AtomicInteger();
		return target -> new Daemon3TThread(target, name + "-" + count.incrementAndGet());
	}
}
