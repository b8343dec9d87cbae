package beldetia.util.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Extesion of the storage with preloading feature.
 * The preloading is thread safe. Normal functions of the storage are allowed during the preloading
 * but it isn't recommended because the function results could be strange or inconsistent.
 * To use preloading feature one have to override the following methods: measureWork() and getDefaultExecutor().
 * To implement tasks of execution is also one's responsibility by calling submitTask().
 * To invoke or manage the preloading use public methods:
 * startPreload(), isPreloadingStarted(), setCancelled(), isCancelled().
 *
 */
public abstract class PreloadableStorage<KEY, RECORD> extends Storage<KEY, RECORD> {
	
	private List<ProgressListener> listeners = new ArrayList<ProgressListener>();
	private volatile boolean cancelled = false;
	private ExecutorService service = null;
	private List<PreloadTask> tasks = new ArrayList<PreloadTask>();
	private int totalWorkAmount = 0, finishedWorkAmount = 0;
	private Thread watcherThread = null;
	
	/**
	 * Override this method to provide an executor-service to run worker threads in.
	 * It's needed to call once by preload. It can be considered as the constructor of 
	 * the executor-service is not needed to run before the preloadind.
	 */
	protected abstract ExecutorService getDefaultExecutor();
	/**
	 * Calculate the work what has to be done by the preloading 
	 * to give accessibility for measuring the preloading progress status. 
	 * @return Work amount to be done by the preloading
	 */
	protected abstract int measureWork();
	
	/**
	 * Runs a thread which will do the preloading job asynchronously.
	 */	
	public synchronized void startPreload() {
		// Without listeners totalWorkAmount stays 0, and progressNotify then always reports 0.
		if (hasListeners()) totalWorkAmount = measureWork();
		service = getDefaultExecutor();
		
		//Submit the already defined tasks then gives a watcher task
		//for waiting until they finish.
		startNotify();
		
		// Cancellation is checked between submissions. Tasks not yet submitted are dropped by the
		// clear below.
		for(PreloadTask task : tasks) {
			if (isCancelled()) {
				cancelNotify();
				break;
			}
			service.submit(task);
		}
		// Cleared so the tasks are never submitted twice. submitTask refuses new ones once
		// watcherThread is set.
		tasks.clear();
		// startPreload returns at once. The watcher waits for the executor on its own thread.
		watcherThread = new Thread(new Watcher());
		watcherThread.start();
	}
	
	/**
	 * Joins the preloading thread.
	 * @throws InterruptedException
	 */
	public synchronized void joinPreload() throws InterruptedException {
		assert watcherThread != null : "Cannot join until the preload is not started";
		watcherThread.join();
	}
	
	public synchronized boolean isPreloadingStarted() {
		return watcherThread != null;
	}
	
	public void setCancelled() {
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	protected boolean hasListeners() {
		return !listeners.isEmpty();
	}
	
	public void addProgressListener(ProgressListener listener) {
		if (listener == null) return;
		listeners.add(listener);
	}
	
	public void removeProgressListener(ProgressListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Using this function one should give their perceptually 
	 * implemented preload tasks which only add their processed data to the storage.
	 * Tasks can only be submitted before the preloading is started.
	 * @param task implemented preload task
	 * @return false if the preloading has already been started
	 */
	protected boolean submitTask(PreloadTask task) {
		// A non-null watcher means preloading has started, so the task is rejected.
		if (watcherThread != null) return false;
		tasks.add(task);
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Measured work amount:").append(totalWorkAmount).append("\n");
		builder.append("Finised work amount:").append(finishedWorkAmount).append("\n");
		builder.append("Preload started:").append(watcherThread != null).append("\n");
		builder.append("Service finished and terminated:").append(service != null && service.isTerminated()).append("\n");
		builder.append(super.toString());
		return builder.toString();
	}
	
	private void startNotify() {
		for(ProgressListener l : listeners) l.progressStarted();
	}
	
	private void progressNotify(int workAmount) {
		// Tasks on several executor threads report one at a time.
		synchronized (listeners) {
			finishedWorkAmount += workAmount;
			// Integer percentage, for example 50 finished of 200 gives 25.
			int progressState = 0;
			if (totalWorkAmount != 0) {
				progressState = finishedWorkAmount * 100 / totalWorkAmount;
			}
			for(ProgressListener l : listeners) l.setProgress(progressState);
		}
	}
	
	private void cancelNotify() {
		for(ProgressListener l : listeners) l.progressCancelled();
	}
	
	private void finishNotify() {
		for(ProgressListener l : listeners) l.progressFinished();
	}

	/**
	 * Class for holding manageable common data to the preloaded storage.
	 *
	 */
	public abstract class PreloadTask implements Runnable {
		
		/**
		 * Protected constructor for inner class abstraction.
		 */
		protected PreloadTask() {
		}
		
		@Override
		public final void run() {
			// A skipped task still notifies with 0 work, so listeners get an update for every
			// task.
			if (isCancelled() || Thread.currentThread().isInterrupted()) {
				progressNotify(0);
				return;
			}
			List<Entry> data = runImpl();
			if (data == null) data = new ArrayList<Entry>();
			//The implementation of the workers actually does nothing what is needed only 
			//adding the preloaded data from the raw data.
			for(Entry e : data) {
				// putRecord locks the map, so tasks on several executor threads may add records
				// concurrently.
				putRecord(e.getKey(), e.getRecord());
			}
			
			progressNotify(data.size());
		}
		
		/**
		 * Override this function to fill the prepared task.
		 * @return List of preloaded data to putin the PreloadableStorage.
		 */
		protected abstract List<Entry> runImpl();
		
	}
	
	private class Watcher implements Runnable {
		
		@Override
		public void run() {
			if (service == null) return;
			// shutdown accepts no new tasks but lets the submitted ones finish.
			service.shutdown();
			boolean finished = service.isTerminated();
			while(!finished) {
				if (!isCancelled()) {
					try {
						// Polling every 500 ms bounds how long a cancellation goes unnoticed.
						service.awaitTermination(500, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {}
				} else {
					cancelNotify();
					// shutdownNow interrupts running tasks and drops queued ones. A task that goes on
					// is waited for, so the cancellation is sent once.
					service.shutdownNow();
					try {
						service.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {}
				}
				if (Thread.currentThread().isInterrupted()) service.shutdownNow();
				finished = service.isTerminated();
			}
			// Sent also after a cancellation, so listeners may receive both cancelled and
			// finished.
			finishNotify();
		}
		
	}

	/**
	 * Returns a dummy task for testing.
	 * Package private for unittests.
	 */
	PreloadTask getATaskForTesting() {
		return new PreloadTask() {
			@Override
			protected List<Entry> runImpl() {
				try {
					//do some costly calculation/loading (for this test it's just sleep :-) )
					Thread.sleep(300);
				} catch (InterruptedException e) {
					
				} 
				if (Thread.currentThread().isInterrupted() || isCancelled()) {
					return null;
				}
				
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					
				}
				List<Entry> ret = new ArrayList<Entry>();
				//add only key, because we test the number of preloaded data
				ret.add(new Entry(null, null)); 
				return ret;
			}
		};
	}
}
