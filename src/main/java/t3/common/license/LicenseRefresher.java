package t3.common.license;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.PermissionChecker;
import t3.utils.swt.SwtUtils;

/**
 * Singleton that runs the periodic license check on one daemon thread; start() schedules it and
 * stop() cancels it.
 */
public class LicenseRefresher {
	
	private final static LicenseRefresher instance = new LicenseRefresher();
	/**
	 * Static flag guarding start(), so a second call while running schedules nothing.
	 */
	private final static AtomicBoolean refreshing = new AtomicBoolean(false);	
	
	private final ScheduledExecutorService executor;
	private ScheduledFuture refreshTask;
	
	private final LicenseStorage licenseStore = LicenseStorage.getInstance();
	
	private LicenseRefresher() {			
		executor = Executors.newSingleThreadScheduledExecutor((r)->{
			Thread t = new Thread(r);
			// Daemon thread, so a pending refresh never keeps the JVM alive on exit.
			t.setDaemon(true);
			t.setName("3T::License refresh (triggered by timer)");
			return t;
		});		
		
		// shut down the refresher on exit
		PermissionChecker.addShutdownHook(()->{
			try {
				executor.shutdown();
				// Waits up to 5 seconds for a running refresh to finish before interrupting it.
				if( !executor.awaitTermination(5, TimeUnit.SECONDS) ) {
					executor.shutdownNow();
				}
			}
			catch( InterruptedException ex2) {}
		});		
	}
	
	public static LicenseRefresher getInstance() {
		return instance;
	}
	
	public void start(Duration period) {
		// make sure to start refreshing once only
		if (refreshing.compareAndSet(false, true)) {
			// trigger refresh with a fixed delay;
			// the refresh will check if the stored license has expired
			refreshTask = executor.scheduleWithFixedDelay(this::refreshIfDue,
					period.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);					
		}
	}
	
	public void stop() {
		if (refreshTask != null) {
			// Interrupts a refresh in progress; refreshIfDue checks the interrupt flag before
			// touching the UI.
			refreshTask.cancel(true);
		}
		// Cleared after cancelling so start() may schedule a new task.
		refreshing.set(false);
	}
	
	private void refreshIfDue() {
		Logger.debug("Periodic license refresh - checking if refresh is due"); //$NON-NLS-1$
			
		// Returns null when nothing is stored or the stored certificates fail validation; both end
		// the check.
		final StoredLicense sl = licenseStore.loadLicense();
		if (sl==null) {
			// nothing to refresh
			return;
		}
		
		final Instant expiry = sl.getExpiry();
		// A license still within its expiry is left alone; only a past expiry triggers a refresh.
		if (expiry.isBefore(Instant.now())) {
			// need to refresh
			Logger.debug("Periodic license refresh - refreshing license"); //$NON-NLS-1$
			
			TabKind.getInstance().refresh();		
			
			if (Thread.currentThread().isInterrupted()) {
				// CASE: we were interrupted
				return;
			}
			
			// Update the UI to reflect the refreshed license
			SwtUtils.runOnUiThread(()->{
				PermissionChecker.refreshPermissions();										
				AppWindow win = AppWindow.getInstance();
				if (win != null) {
					win.clearMenus();
				}
			});		
		}
		
		
	}

}
