/*
 * Stresses TaskExecutor with a single slot. In each round a task ends by calling cancel and done
 * at the same moment on two threads. The next submit can only run when the slot came back, and any
 * exception from either call is collected.
 */
package t3.utils.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The connection tree's worker pool: a loading task that is cancelled while its work ends gives
 * its slot back once, and without an error.
 */
class TaskExecutorTest {

	@Test
	void aTaskCancelledWhileItsWorkEndsGivesItsSlotBackOnce() throws Exception {
		ExecutorService threads = Executors.newCachedThreadPool();
		TaskExecutor pool = TaskExecutor.create(1, threads);
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// 5000 rounds give the race between cancel and done many chances to occur.
		for (int i = 0; i < 5000; i++) {
			// The barrier releases both ending threads at once, so cancel and done overlap.
			CyclicBarrier together = new CyclicBarrier(2);
			CountDownLatch ended = new CountDownLatch(2);
			pool.submit(task -> {
				for (Runnable end : List.<Runnable>of(task::cancel, task::done)) {
					threads.execute(() -> {
						try {
							together.await();
							end.run();
						} catch (Throwable e) {
							errors.add(e);
						} finally {
							ended.countDown();
						}
					});
				}
			});
			// With one slot, a slot that was never given back would stop the next round's task
			// from running, so the latch would time out.
			assertTrue(ended.await(5, TimeUnit.SECONDS), "the slot came back");
		}
		threads.shutdownNow();
		assertEquals(List.of(), errors);
	}
}
