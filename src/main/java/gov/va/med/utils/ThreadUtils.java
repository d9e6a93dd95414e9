package gov.va.med.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils
{
	/**
	 * Only read or changed inside the class's synchronized static methods.
	 */
	private static final List<ExecutorService>	executorServices	 = new ArrayList<>();

	private static final Map<String, ThreadGroup>	threadGroupsByName	= new HashMap<>();

	private ThreadUtils()
	{
		// hide public constructor
	}

	private synchronized static ThreadGroup getThreadGroup(String name)
	{
		// Factories created with the same name share one group but have separate counters, so
		// their thread names can repeat.
		return threadGroupsByName.computeIfAbsent(name, k -> new ThreadGroup(name));
	}

	public synchronized static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor(String name, final int poolSize)
	{
		// These threads are non-daemon, so they keep the JVM running until shutdown() is called.
		final ScheduledThreadPoolExecutor taskExecutor = new ScheduledThreadPoolExecutor(poolSize,
		new NamedThreadFactory(name, false));
		executorServices.add(taskExecutor);
		return taskExecutor;
	}

	/**
	 * Create a new ExecutorService that has a cached thread pool, using the specified NamedThreadFactory.
	 * @param name the prefix to use on the thread name
	 * @param maxPoolSize the maximum pool size
	 * @param isDaemon true allows the JVM to exit if the ExecutorService does not shutdown, false prevents JVM
	 *        from exiting if the ExecutorService does not shutdown
	 * @return the ExecutorService
	 */
	public synchronized static ExecutorService getCachedExecutorService(String name, int maxPoolSize, boolean isDaemon)
	{
		// With no core threads and a SynchronousQueue, each task needs a free or new thread. Once
		// maxPoolSize threads are busy, further submissions are rejected. Idle threads end after
		// 60 seconds.
		final ExecutorService executorService =
				new ThreadPoolExecutor(0, maxPoolSize, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
						new NamedThreadFactory(name, isDaemon));
		executorServices.add(executorService);
		return executorService;
	}

	public synchronized static ThreadPoolExecutor getQueuedThreadPoolExecutor(final String name, final int initialPoolSize,
	                                                                          final int maxPoolSize,
	                                                                          final int keepAliveTimeSeconds,
	                                                                          final BlockingQueue<Runnable> queue)
	{
		// Threads beyond initialPoolSize are only started once the queue refuses a task.
		final ThreadPoolExecutor executorService = new ThreadPoolExecutor(initialPoolSize, maxPoolSize, keepAliveTimeSeconds,
		TimeUnit.SECONDS, queue,
		new NamedThreadFactory(name, true));
		executorServices.add(executorService);
		return executorService;
	}

	public synchronized static ExecutorService getFixedExecutorService(final String name, final int threadCount)
	{
		return getFixedExecutorService(name, threadCount, false);
	}

	public synchronized static ExecutorService getFixedExecutorService(final String name, final int threadCount,
	                                                                   final boolean isDaemon)
	{
		final ExecutorService executorService = Executors.newFixedThreadPool(threadCount, new NamedThreadFactory(name, isDaemon));
		executorServices.add(executorService);
		return executorService;
	}

	/**
	 * Shuts down all of the ExecutionServices and scheduled task executors which were created with this class.
	 */
	public synchronized static void shutdown()
	{
		// This does not wait for running or queued tasks to finish.
		for (final ExecutorService executorService : executorServices)
			executorService.shutdown();
		executorServices.clear();
	}

	private static class NamedThreadFactory implements ThreadFactory
	{
		private final ThreadGroup	 group;
		private final AtomicInteger	threadNumber = new AtomicInteger(1);
		private final String		 namePrefix;
		private final boolean		 isDaemon;

		public NamedThreadFactory(final String name)
		{
			this(name, false);
		}

		public NamedThreadFactory(final String name, final boolean isDaemon)
		{
			this.group = ThreadUtils.getThreadGroup(name);
			this.namePrefix = name + '-';
			this.isDaemon = isDaemon;
		}

		@Override
		public Thread newThread(final Runnable r)
		{
			// Threads are numbered per factory from 1, e.g. "poll-1", "poll-2". A stack size of 0
			// is the same as leaving it unset.
			final Thread t = new Thread(this.group, r, namePrefix + threadNumber.getAndIncrement(), 0);
			// A new thread takes its daemon flag from the thread that creates it, so it is set to
			// the factory's isDaemon whichever thread creates it.
			if (t.isDaemon() != isDaemon)
				t.setDaemon(isDaemon);
			// Priority is also inherited from the creating thread, so it is reset to keep pool
			// threads at normal priority.
			if (t.getPriority() != Thread.NORM_PRIORITY)
				t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	}
}
