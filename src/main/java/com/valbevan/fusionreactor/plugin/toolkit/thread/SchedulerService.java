/*
 * Runs periodic background tasks on one daemon thread, created at activation and stopped at
 * deactivation. Each task is wrapped so that its failures are printed instead of ending its
 * schedule. Callers get a handle whose cancel stops future runs. Since there is a single thread, a
 * slow task delays all the others.
 */
package com.valbevan.fusionreactor.plugin.toolkit.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * The {@link IScheduler} service: one daemon thread running the scheduled tasks.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IScheduler.class)
public class SchedulerService implements IScheduler {

	private ScheduledExecutorService executor;

	/**
	 * Must run before any scheduling, because executor is null until then.
	 */
	protected void activate(ComponentContext context) {
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "Console Scheduler");
				// A daemon thread, so it does not keep the JVM alive.
				t.setDaemon(true);
				return t;
			}
		});
	}

	protected void deactivate(ComponentContext context) {
		// Interrupts a running task and drops pending ones; the executor rejects any later
		// scheduling.
		executor.shutdownNow();
	}

	@Override
	public IScheduledTask scheduleWithFixedDelay(final Runnable task, long initialDelayMs, long delayMs) {
		// A throwing run would cancel the schedule, so failures are reported and the task goes on.
		final ScheduledFuture<?> future = executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}, initialDelayMs, delayMs, TimeUnit.MILLISECONDS);
		return new IScheduledTask() {
			@Override
			public void cancel() {
				// Passing false lets a run already in progress finish, as IScheduledTask promises.
				future.cancel(false);
			}
		};
	}
}
