/*
 * Exercises the ThreadUtils pools through the executors they return: thread names, groups, daemon
 * and priority settings, sizing and queue limits, and the global shutdown. Long-running work is
 * the busy callable, which parks a pool thread on the release latch. The @After step opens that
 * latch and then shuts down every pool handed out, so no test leaks threads into the next.
 */
package gov.va.med.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ThreadUtilsTest
{
	private final CountDownLatch	release	= new CountDownLatch(1);

	/**
	 * A task that keeps its thread busy until the test releases it.
	 */
	private final Callable<Boolean>	busy	= () -> release.await(5, TimeUnit.SECONDS);

	/**
	 * The latch is opened first so parked busy tasks return at once instead of holding their
	 * threads for up to five seconds.
	 */
	@After
	public void shutdownPools()
	{
		release.countDown();
		ThreadUtils.shutdown();
	}

	/**
	 * Runs one task on the pool and returns the thread that ran it.
	 */
	private static Thread threadOf(final ExecutorService pool) throws Exception
	{
		// The timed get makes a stalled pool fail the test instead of hanging it.
		return pool.submit(Thread::currentThread).get(5, TimeUnit.SECONDS);
	}

	private static void assertRejected(final ExecutorService pool)
	{
		assertThrows(RejectedExecutionException.class, () -> pool.execute(() -> {}));
	}

	@Test
	public void fixedPoolRunsTasksOnNamedThreads() throws Exception
	{
		// The barrier trips only when three tasks wait on it together, which forces three distinct
		// live threads, so the names must be exactly fixed-1 to fixed-3.
		final CyclicBarrier together = new CyclicBarrier(3);
		final Callable<Thread> task = () ->
		{
			together.await(5, TimeUnit.SECONDS);
			return Thread.currentThread();
		};
		final Set<String> names = new HashSet<>();
		for (final Future<Thread> ran : ThreadUtils.getFixedExecutorService("fixed", 3).invokeAll(Collections.nCopies(3, task)))
		{
			names.add(ran.get().getName());
			assertFalse(ran.get().isDaemon());
			assertEquals("fixed", ran.get().getThreadGroup().getName());
		}
		assertEquals(new HashSet<>(Arrays.asList("fixed-1", "fixed-2", "fixed-3")), names);
		assertThrows(IllegalArgumentException.class, () -> ThreadUtils.getFixedExecutorService("empty", 0));
	}

	@Test
	public void cachedPoolRejectsTaskBeyondMaxPoolSize()
	{
		final ExecutorService pool = ThreadUtils.getCachedExecutorService("cached", 2, false);
		// Two busy tasks occupy both threads the max size of 2 allows, so a third has nowhere to
		// go and is rejected.
		pool.submit(busy);
		pool.submit(busy);
		assertRejected(pool);
	}

	@Test
	public void queuedPoolGrowsOnlyWhenQueueIsFull() throws Exception
	{
		// With core 1, max 2 and queue capacity 1, task one starts the core thread and task two
		// waits in the queue. Task three finds the queue full and adds the second thread, and a
		// fourth is rejected.
		final ThreadPoolExecutor pool = ThreadUtils.getQueuedThreadPoolExecutor("queued", 1, 2, 5,
				new ArrayBlockingQueue<>(1));
		pool.submit(busy);
		final Future<Boolean> queued = pool.submit(busy);
		assertEquals(1, pool.getPoolSize());
		assertEquals(1, pool.getQueue().size());
		pool.submit(busy);
		assertEquals(2, pool.getPoolSize());
		assertRejected(pool);
		release.countDown();
		// The queued task runs only once release frees a thread, and it returns true because the
		// latch opened in time.
		assertTrue(queued.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void scheduledPoolRunsDelayedAndPeriodicTasks() throws Exception
	{
		final ScheduledThreadPoolExecutor pool = ThreadUtils.getScheduledThreadPoolExecutor("scheduled", 1);
		final long start = System.nanoTime();
		final Thread thread = pool.schedule(Thread::currentThread, 200, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS);
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
		assertEquals("scheduled-1", thread.getName());
		assertFalse(thread.isDaemon());
		final CountDownLatch repeats = new CountDownLatch(3);
		// Three runs at a 10 ms period fit easily in the five-second wait.
		pool.scheduleAtFixedRate(repeats::countDown, 0, 10, TimeUnit.MILLISECONDS);
		assertTrue(repeats.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void shutdownStopsEveryPoolHandedOut() throws Exception
	{
		final ExecutorService fixed = ThreadUtils.getFixedExecutorService("down", 1);
		final List<ExecutorService> pools = Arrays.asList(fixed, ThreadUtils.getCachedExecutorService("down", 1, false),
				ThreadUtils.getQueuedThreadPoolExecutor("down", 1, 1, 5, new ArrayBlockingQueue<>(1)),
				ThreadUtils.getScheduledThreadPoolExecutor("down", 1));
		// Busy holds the only thread, so this task waits in the queue across shutdown and still
		// runs afterwards on down-1.
		fixed.submit(busy);
		final Future<Thread> queued = fixed.submit(Thread::currentThread);
		ThreadUtils.shutdown();
		for (final ExecutorService pool : pools)
		{
			assertTrue(pool.isShutdown());
			assertRejected(pool);
		}
		release.countDown();
		assertEquals("down-1", queued.get(5, TimeUnit.SECONDS).getName());
		// Pools created after a shutdown are still tracked, so a second shutdown stops them too.
		final ExecutorService later = ThreadUtils.getFixedExecutorService("later", 1);
		assertEquals("later-1", threadOf(later).getName());
		ThreadUtils.shutdown();
		assertTrue(later.isShutdown());
	}

	@Test
	public void threadsShareGroupByNameAndGetFactorySettings() throws Exception
	{
		// Two pools with the same name each number their threads from 1 yet share one thread
		// group.
		final Thread first = threadOf(ThreadUtils.getFixedExecutorService("shared", 1));
		final Thread second = threadOf(ThreadUtils.getFixedExecutorService("shared", 1));
		assertEquals("shared-1", first.getName());
		assertEquals("shared-1", second.getName());
		assertSame(first.getThreadGroup(), second.getThreadGroup());

		final ExecutorService pool = ThreadUtils.getFixedExecutorService("inherit", 1);
		// The first pool thread is created from this daemon, max-priority thread, whose settings a
		// new Thread would inherit, so the asserts show the factory resets both.
		final FutureTask<Thread> started = new FutureTask<>(() -> threadOf(pool));
		final Thread starter = new Thread(started);
		starter.setDaemon(true);
		starter.setPriority(Thread.MAX_PRIORITY);
		starter.start();
		assertFalse(started.get(5, TimeUnit.SECONDS).isDaemon());
		assertEquals(Thread.NORM_PRIORITY, started.get().getPriority());
	}

	@Test
	public void daemonPoolGetsDaemonThreadFromNonDaemonThread() throws Exception
	{
		assertFalse(Thread.currentThread().isDaemon());
		// Passing true yields daemon threads even though the submitting thread is not a daemon.
		assertTrue(threadOf(ThreadUtils.getFixedExecutorService("audit", 1, true)).isDaemon());
	}
}
