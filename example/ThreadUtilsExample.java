/*
 * Submits one task count times to each of four pools and waits on a latch that every run counts
 * down, so shutdown follows all the runs.
 */
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import gov.va.med.utils.ThreadUtils;

/**
 * Runs COUNT tasks on each of a fixed, a cached, a queued and a scheduled pool named NAME, then shuts them all
 * down. Usage: java -cp target/classes example/ThreadUtilsExample.java NAME COUNT
 */
public class ThreadUtilsExample
{
	public static void main(final String[] args) throws InterruptedException
	{
		final String name = args[0];
		final int count = Integer.parseInt(args[1]);
		// Each loop pass submits four times, three to the array and one to the scheduled pool, so
		// count 3 gives 12 countdowns and count 0 lets await return at once.
		final CountDownLatch done = new CountDownLatch(4 * count);
		final Runnable task = () ->
		{
			System.out.println("task ran on " + Thread.currentThread().getName());
			done.countDown();
		};
		final ExecutorService[] pools = { ThreadUtils.getFixedExecutorService(name, 2),
				ThreadUtils.getCachedExecutorService(name, count, false),
				ThreadUtils.getQueuedThreadPoolExecutor(name, 1, 2, 5, new ArrayBlockingQueue<>(count)) };
		final ScheduledThreadPoolExecutor scheduled = ThreadUtils.getScheduledThreadPoolExecutor(name, 1);
		for (int i = 0; i < count; i++)
		{
			for (final ExecutorService pool : pools)
				pool.execute(task);
			scheduled.schedule(task, 100, TimeUnit.MILLISECONDS);
		}
		done.await();
		// Without this the non-daemon pool threads would keep the JVM running.
		ThreadUtils.shutdown();
	}
}
