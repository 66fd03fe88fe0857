package com.dalvinia.net.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Stand-in for the proxy library's I/O runner: runs connection work on a cached pool of daemon
 * threads named after the server.
 */

public class IOChannelRunner {
	public IOChannelRunner(String name) {
		_executor = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, name + " worker " + _count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
	}

	public void run(Runnable work) {
		_executor.execute(work);
	}

	private final AtomicInteger _count = new AtomicInteger();
	private final ExecutorService _executor;
}
