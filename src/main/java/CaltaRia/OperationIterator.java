package CaltaRia;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Producer/consumer bridge. A daemon Caller thread runs the query, file or exec call, and rows
 * reach fetch and are queued. Consumers drain the queue. The queue holds ItemNode rows and
 * FeedException markers, and every access goes through lock.
 */
public class OperationIterator implements ResponseHandler {

	private static final int DEFAULT_QUEUE_SIZE = 5000;
	private static final int DEFAULT_TIMEOUT_MS = 2 * 60 * 1000; // 2 minutes
	
	private static final int POLL_INTERVAL_MS = 2 * 1000; // 2 seconds
	
	public static final int OVERFLOW_DROP = 0;
	public static final int OVERFLOW_BLOCK = 1;
	
	public static final int STATE_NEW = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_STOPPED = 2;
	public static final int STATE_FINISHED = 3;
	
	private static final int CALL_TYPE_SQL = 0;
	private static final int CALL_TYPE_FILE = 1;
	private static final int CALL_TYPE_EXEC = 2;
	
	public static final int NO_LIMIT = -1;
	public static final int NO_WAIT = 0;

	private LinkedList queue = new LinkedList();
	private Thread worker = null;
	private final Object lock = new Object();
	private int state = STATE_NEW;
	private FeedException pendingError = null;
	private long lastReadTime = 0;
	
	private ScriptContext context = null;
	private String query = null;
	private FileOperation file = null;
	private ExecOperation exec = null;
	private InvokeParams callParams = null;
	private int callType = CALL_TYPE_SQL;
	private int queueSize = DEFAULT_QUEUE_SIZE;
	private int overflowPolicy = OVERFLOW_BLOCK;
	private int timeoutMillis = DEFAULT_TIMEOUT_MS;
	
	private ResponseHandler parent = null;
	private StateListener stateListener = null;
	private Trace trace = null;

	/**
	 * Construct a new operation iterator.
	 * 
	 * @param impl the impl to get the session context
	 * @param query the query to execute
	 * @param callParams the input parameters to execute
	 * 
	 * @throws FeedException on any error
	 */
	private OperationIterator(ScriptOperations impl, String query, InvokeParams callParams) throws FeedException {
		// The derived context uses this iterator as handler, so rows from the call arrive in
		// fetch.
		this.context = OperationIterator.cloneContext(impl.getSession(), this);
		this.callType = CALL_TYPE_SQL;
		this.query = query;								// set query
		this.callParams = callParams;
	}

	/**
	 * Construct a new operation iterator.
	 * 
	 * @param impl the impl to get the session context
	 * @param file the file to execute
	 * @param callParams the input parameters to execute
	 * 
	 * @throws FeedException on any error
	 */
	private OperationIterator(ScriptOperations impl, FileOperation file, InvokeParams callParams) throws FeedException {
		this.context = OperationIterator.cloneContext(impl.getSession(), this);
		this.callType = CALL_TYPE_FILE;
		this.file = file;
		this.callParams = callParams;
	}

	/**
	 * Construct a new operation iterator.
	 * 
	 * @param impl the impl to get the session context
	 * @param exec the operation to execute
	 * @param callParams the input parameters to execute
	 * 
	 * @throws FeedException on any error
	 */
	private OperationIterator(ScriptOperations impl, ExecOperation exec, InvokeParams callParams) throws FeedException {
		this.context = OperationIterator.cloneContext(impl.getSession(), this);
		this.callType = CALL_TYPE_EXEC;
		this.exec = exec;
		this.callParams = callParams;
	}

	private void applyProperties(Hashtable params) throws FeedException {
		if (params!=null)
			Session.fillInputMap(context, params);
	}
	
	private void setParent(ResponseHandler handler) {
		this.parent = handler;
	}
	
	/**
	 * Get the size of the queue
	 * 
	 * @return the size of queue
	 */
	public int getQueueSize() {
		synchronized (lock) {
			return queueSize;
		}
	}
	
	/**
	 * Set the size of the queue
	 * 
	 * @param size the size of queue
	 * @throws FeedException on any error
	 */
	public void setQueueSize(int size) throws FeedException {
		// Must be positive, because producers block while the queue size is at or above this.
		if (size<=0)
			throw new FeedException("rsb:iterator", "Invalid queue size.");
		
		if (queueSize!=size) {
			synchronized (lock) {
				queueSize = size;
				// Wakes a blocked producer so it re-checks against the new size.
				Threads.notifyLock(lock);
			}
		}
	}

	/**
	 * Get the Overflow policy flag
	 * 
	 * @return the queue overflow policy flag
	 */
	public int getOverflowPolicy() {
		synchronized (lock) {
			return overflowPolicy;
		}
	}

	/**
	 * Set the Overflow policy flag
	 * 
	 * @param policy the overflow policy flag
	 * @throws FeedException on any error
	 */
	public void setOverflowPolicy(int policy) throws FeedException {
		if (policy!=OVERFLOW_DROP && policy!=OVERFLOW_BLOCK)
			throw new FeedException("rsb:iterator", "Unknown overflow policy.");
		
		if (overflowPolicy!=policy) {
			// need to notify everyone (all producer and consumer) about the
			// overflow change
			synchronized (lock) {
				overflowPolicy = policy;
				Threads.notifyLock(lock);
			}
		}
	}
	
	public int getTimeout() {
		synchronized (lock) {
			// Stored in milliseconds, reported in seconds, e.g. the default 120000 gives 120.
			return timeoutMillis / 1000;
		}
	}
	
	/**
	 * Set the timeout value
	 * 
	 * @param timeoutSeconds the timeout in seconds
	 */
	public void setTimeout(int timeoutSeconds) {
		if (timeoutMillis != timeoutSeconds) {
			synchronized (lock) {
				timeoutMillis = timeoutSeconds * 1000;
			}
		}
	}

	/**
	 * Is everything finished
	 * 
	 * @return true when everything is read, false otherwise
	 */
	public boolean isFinished() {
		// Finished only after the worker is done and every queued item, including errors, has been
		// taken.
		return state==STATE_FINISHED && queue.size()<=0;
	}
	
	/**
	 * Set the state listener to get notification whenever
	 * a state is changed.
	 * 
	 * @param listener the listener to notify
	 */
	public void setStateListener(StateListener listener) {
		this.stateListener = listener;
	}

	public InvokeParams describe() throws FeedException {
		ItemNode out = context.createItem();
		out.setProperty("state", state+"");
		out.setProperty("isrunning", (state==STATE_RUNNING?"True":"False"));
		out.setProperty("isfinished", (isFinished()?"True":"False"));
		out.setProperty("timeout", timeoutMillis+"");
		out.setProperty("overflowpolicy", overflowPolicy+"");
		out.setProperty("sizeofqueue", queueSize+"");
		out.setProperty("lastreadtime", lastReadTime+"");
		out.setProperty("countofqueue", queue.size()+"");
		if (callType==CALL_TYPE_SQL)
			out.setProperty("operation", query);
		else if (callType==CALL_TYPE_FILE)
			out.setProperty("operation", file.toString());
		else if (callType==CALL_TYPE_EXEC)
			out.setProperty("operation", "RSBFileExec");
		else
			out.setProperty("operation", "Unknown type: " + callType);
		
		return new LogRequestCallback(out);
	}
	
	public boolean waitForItem(int timeoutSeconds) throws FeedException {
		checkTimeout(false);
		ensureWorker(timeoutSeconds);					// create worker if not created
		return queue.size()>0;
	}
	
	/**
	 * Take one element.  Throw FeedException when there's no available item or an error.
	 * 
	 * @return InvokeParams that contain the element
	 * @throws FeedException on no element or error
	 */
	public InvokeParams take() throws FeedException {
		// take one element (detached)
		ItemNode[] rows = new ItemNode[1];
		drain(rows, 0, 1);
		LogRequestCallback payload = new LogRequestCallback(rows[0]);
		payload.setDetached(true);
		return payload;
	}

	/**
	 * Peek at the next element without removing it.  Throw FeedException when there's no available item or an error.
	 * 
	 * @return InvokeParams that contain the element
	 * @throws FeedException on no element or error
	 */
	public InvokeParams takeOne() throws FeedException {
		// take one element (detached)
		LogRequestCallback payload = new LogRequestCallback(takeNextRow());
		// The element stays in the queue, so repeated calls return the same row until a take or
		// drain removes it.
		payload.setDetached(true);
		return payload;
	}

	/**
	 * Copy all available rows into the stream.
	 * 
	 * @param rsbContext the platform to access stream
	 * @throws FeedException on any error or no rows available
	 */
	public void fetchAll(ProcessContext rsbContext) throws FeedException {
		fetchInto(rsbContext, NO_LIMIT);
	}
	
	/**
	 * Try to copy all available rows into the stream.
	 * 
	 * @param rsbContext the platform to access stream
	 * @param maxRecords the maximum number of rows to fetch at a time
	 * 
	 * @return number of rows fetched
	 * @throws FeedException on any error
	 */
	public int fetchInto(ProcessContext rsbContext, int maxRecords) throws FeedException {
		// Zero requests nothing and does not start the worker.
		if (maxRecords==0)
			return 0;
			
		if (rsbContext==null)
			throw new FeedException("rsb:iterator", "The rsbContext must be set.");
		
		// ensure that other thread is initialized
		ensureWorker(NO_LIMIT);							// force async query
		
		// get the runtime context
		ScriptContext ctx = ((ScriptOperations)rsbContext).getSession();
		
		// Negative means everything queued right now. With an empty queue the one-slot buffer
		// makes drain throw "No available item."
		if (maxRecords<0)								// adjust the max records
			maxRecords = queue.size();

		int defaultSize = 1;							// at least 1 row lot
		ItemNode[] rows = new ItemNode[maxRecords>0?maxRecords:defaultSize];
		// count may be less than rows.length.
		int count = drain(rows, 0, rows.length);
		
		if(SessionState.isFeatureEnabled(41)) {
			ItemNode doc = ctx.createOutput();
			for (int i=0; i<count; i++) {
				doc.appendItem(rows[i], false);
				ctx.writeOutput(doc);
			}
		} else {
			for (int i=0; i<count; i++) {
				ctx.writeOutput(rows[i]);
			}
		}
			
		return count;
	}

	/**
	 * Copy the available elements into the given rows.
	 * 
	 * @param rows the array to store the item
	 * 
	 * @return number of rows available
	 * @throws FeedException on any error
	 */
	public int takeRows(ItemNode[] rows, int start, int end) throws FeedException {
		return drain(rows, start, end);					// copy all row to given ItemNode
	}

	/**
	 * Stop the iterator.  When called from another thread, the stop call will be blocked
	 * until the worker is finished or 2 seconds have passed.
	 * 
	 * @param error the error to record
	 */
	public void stopWithError(FeedException error) {
		// Only a running iterator can be stopped, so a second call does nothing.
		if (this.state != STATE_RUNNING)
			return;

		// record the error
		recordError(error);
		
		// make sure that state is changed to STATE_STOPPED
		setState(STATE_STOPPED);

		// the worker itself cannot wait for its own end
		if (Thread.currentThread() == worker)
			return;
		
		// wait (for 2 seconds) if the worker was not yet terminated properly.
		synchronized (lock) {
			long start = System.currentTimeMillis();
			// Polls every 20 ms. After 2 seconds the worker is interrupted and the state is forced
			// to finished.
			while (state != STATE_FINISHED) {
				Threads.pause(lock, 20);
				if (System.currentTimeMillis() - start > 2 * 1000) {
					worker.interrupt();
					worker = null;
					setState(STATE_FINISHED);
					return;
				}
			}
		}
	}

	@Override
	public void fetch(ScriptContext ctx, ItemNode row) throws FeedException {
		// The parent handler sees each row before it is queued.
		if (parent!=null)
			parent.fetch(ctx, row);

		ItemNode out = null;
		if(ctx.settings != null && ctx.settings.debug) {
			if(SessionState.isFeatureEnabled(40)) {
				out = ItemNode.copyOf(row, false);		// incoming row is shared with caller.  Need to copy it
				row.setProperty("*");
			} else {
				out = row;								// use what the provider pass
			}
		} else {
			out = ItemNode.wrap(row, false);		// incoming row is shared with caller.  Need to copy it
		}

		enqueue(out);

		// get out now when we need not to continue.
		if (state == STATE_STOPPED) {
			// stop by throwing the break exception
			if (pendingError==null)
				pendingError = new BreakException(null);
			// Throwing here unwinds the running call. The Caller does not queue this exception
			// again because it equals pendingError.
			throw pendingError;
		}
	}

	private void touchReadTime() {
		synchronized (lock) {
			// A timeout of zero stores 0, which makes checkTimeout skip the check.
			lastReadTime = (timeoutMillis>0)?System.currentTimeMillis():0;
		}
	}
	
	private void checkTimeout(boolean fastEnqueue) throws FeedException {
		// Measured from the last consumer read or worker start. E.g. with 120000 ms and a last
		// read 130 s ago, this throws.
		if (lastReadTime>0 && timeoutMillis>0 && (System.currentTimeMillis() - lastReadTime) > timeoutMillis) {
			// The consumer side prefers a queued error over the timeout, so the real cause is
			// reported.
			if (!fastEnqueue) {
				// check the queue for any FeedException, if any, throw the FeedException first
				synchronized (lock) {
					Iterator iter = queue.iterator();
					while (iter.hasNext()) {
						Object o = iter.next();
						if (o instanceof FeedException)
							throw (FeedException)o;
					}
				}
			}
			// nothing in the queue is the FeedException, throw the timeout mark
			throw new FeedException("rsb:iterator", "Timeout.");
		}
	}
	
	private int drain(ItemNode[] rows, int start, int end) throws FeedException {
		// A null or empty buffer, or a non-positive count, returns 0 without checking the timeout
		// or starting the worker.
		if (rows == null || rows.length<=0 || end<=0)
			return 0;
		
		// need to adjust the buffer size
		// since a caller thread can supply smaller/higher buffer size
		if ((start + end) > rows.length)
			end = rows.length - start;
		
		// end is a count from start. E.g. length 10, start 4 and end 8 is cut to 6.
		if (end<=0)
			return 0;									// surely have nothing
		
		checkTimeout(false);

		// ensure that other thread is initialized
		ensureWorker(NO_LIMIT);							// force async query

		// take row(s) from the queue
		int i=0;							// counter
		FeedException error = null;									// pending exception, if any
		
		synchronized (lock) {
			// don't try to wait since it blocks...
			if (queue.size()<=0)
				throw new FeedException("rsb:iterator", "No available item.");
			
			Object o = null;
			// Stops at the count, at an empty queue, or after taking one error. An error behind
			// rows stays queued, so this call returns the rows and the next call throws.
			while (queue.size()>0 && end>i && error==null) {
				o = queue.peek();
				// a non-row element is only taken when it comes first
				if (!(o instanceof ItemNode) && i!=0)
					break;
				if (o instanceof ItemNode) {
					rows[start + i++] = (ItemNode)o;				// copy to return value
				}
				else if ((o instanceof FeedException)) {
					error = (FeedException)o;
				}
				else {
					error = new FeedException("rsb:iterator", "Unknown object.  Should not happen. "+o);
				}
				// Removes exactly the element peeked above.
				queue.poll();						// remove only when we drain it.
			}
			
			touchReadTime();
					
			// notify any watcher that we drain some element.
			Threads.notifyLock(lock);
		}
		
		// Thrown outside the lock. An error is only taken as the first element, so no copied rows
		// are lost.
		if (error != null)
			throw error;
		return i;
	}
	
	private ItemNode takeNextRow() throws FeedException {
		checkTimeout(false);
		
		// ensure that other thread is initialized
		ensureWorker(NO_LIMIT);						// force async query

		// take row(s) from the queue
		Object row = null;
		
		synchronized (lock) {
			// don't try to wait since it blocks...
			if (queue.size()<=0)
				throw new FeedException("rsb:iterator", "No available item.");
			
			// peek only; the element stays in the queue
			row = queue.peek();
			
			touchReadTime();

			Threads.notifyLock(lock);
		}
		
		if (row==null)
			throw new FeedException("rsb:iterator", "Null item.  Should not happen.");
		else if (row instanceof FeedException)
			throw (FeedException)row;

		return (ItemNode)row;
	}
	

	private void enqueue(Object o) {
		try {
			checkTimeout(true);
			
			synchronized (lock) {
				// Error markers bypass the size limit so a failure always reaches the consumer.
				if (queue.size() >= queueSize && !(o instanceof FeedException)) {
					switch (overflowPolicy) {
						// The row is discarded, not queued.
						case OVERFLOW_DROP:				// do nothing
							break;
							
						case OVERFLOW_BLOCK:
							// Waits for space or a stop. After a stop the row is added even over
							// the limit.
							while (queue.size() >= queueSize && state != STATE_STOPPED) {
								Threads.pause(lock, 20);
								// Throws once the consumer stops reading, ending the producer's
								// wait.
								checkTimeout(true);
							}
							queue.add(o);
							Threads.notifyLock(lock);		// notify may be only one producer waiting for a lock for this.  That is the normal assumption
							break;
	
						default:						// error, should not happen
							throw new FeedException("rsb:iterator", "Unknown overflow policy.");
					}
				}
				else {
					queue.add(o);
					Threads.notifyLock(lock);			// notify may be only one consumer waiting for a lock for this.  that the normal assumption
				}
			}
		}
		catch (FeedException e) {
			// timeout, need to cache to queue so that the consumer can use it
			if (o instanceof FeedException) {
				// A timeout still lets a pending error marker through. A row being queued is
				// discarded.
				try { 
					synchronized (lock) {
						queue.add(o);
						Threads.notifyLock(lock);	// notify may be only one consumer waiting for a lock for this.  that the normal assumption
					} 
				}
				catch (Exception e2) { }
			}
			stopWithError(e);
		}
	}

	private void ensureWorker(int timeoutSeconds) throws FeedException {
		// Queued items mean the worker was already started, so return without waiting.
		if (queue.size()>0)
			return;
		
		synchronized (lock) {
			// start the thread now if necessary
			if (worker==null) {
				worker = new Caller();
				worker.setDaemon(true);
				// The state is RUNNING before the thread starts, so stopWithError accepts a stop
				// from then on.
				setState(STATE_RUNNING);						// readying...
				touchReadTime();								// start the timeout
				worker.start();									// worker instance is actually another thread.
			}
			
			// NO_WAIT only starts the worker. Other values wait for an item or for the worker to
			// finish.
			if (timeoutSeconds==0) 
				return;
			
			// wait for available item only when we're not
			// waiting for everything
			long timeout = timeoutSeconds>0?System.currentTimeMillis() + timeoutSeconds * 1000L:0;
			while (queue.size()<=0 && state!=STATE_FINISHED && (timeout==0||timeout>System.currentTimeMillis())) {
				checkTimeout(false);						// check for timeout
				// Polls every 20 ms. The read timeout can end the wait with an exception.
				Threads.pause(lock, 20);
			}
		}
	}

	private void recordError(FeedException error) {
		synchronized (lock) {
			pendingError = error;
		}
	}
	
	private void setState(int value) {
		synchronized(lock) {
			this.state = value;
			Threads.notifyLock(lock);
			// The listener runs while lock is held.
			if (stateListener!=null)
				stateListener.onStateChanged(state);
		}
	}

	static private ScriptContext cloneContext(ScriptContext parent, ResponseHandler iterator) throws FeedException {
		if (parent==null)
			return null;

		ItemNode in = null;
		if (!parent.hasFlag(8))
			in = parent.createInput();
		
		ScriptContext ctx = parent.derive(iterator, parent.operation, parent.flags, in);
		ctx.settings = SessionState.copyOf(parent.settings);
		ctx.active = parent.active;

		String key;
		// Only attributes named in the listener list are carried over, and null values are
		// skipped.
		for (int i=0; i<ctx.settings.listeners.size(); i++) {
			key = (String)parent.settings.listeners.get(i);
			if (parent.attributes.get(key)!=null)
				ctx.attributes.put(key, parent.attributes.get(key));
		}
		
		return ctx;
	}


	public static OperationIterator create(ScriptOperations impl, Object call,
			InvokeParams callParams, Hashtable props, ResponseHandler handler, boolean forceStart) throws FeedException
	{
		if (impl==null)
			throw new FeedException("rsb:iterator", "The context must be set.  Shouldn't happen!");
		
		OperationIterator result = null;
		// A null call is treated as a query call with a null query.
		if (call==null || (call instanceof String)) {
			result = new OperationIterator(impl, (String)call, callParams);
		}
		else if (call instanceof FileOperation) {
			result = new OperationIterator(impl, (FileOperation)call, callParams);
		}
		else if (call instanceof ExecOperation) {
			result = new OperationIterator(impl, (ExecOperation)call, callParams);
		}
		else {
			throw new FeedException("rsb:iterator", "Unknown call type.  Shouldn't happen!");
		}

		if (props!=null) {
			result.applyProperties(props);
		}
		
		if (handler!=null) {
			result.setParent(handler);
		}
		
		// Without forceStart the worker starts on the first read.
		if (forceStart)
			result.ensureWorker(NO_WAIT);

		return result;
	}
	
///////////////////////////////////////////////////////////////////////////////
// Inner classes
///////////////////////////////////////////////////////////////////////////////
	class Caller extends Thread {
		
		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			try {
				Threads.current().setName("RSSBus op iterator caller");
				// Checked before and after building the input, so a stop issued before the thread
				// runs skips the call.
				if (state == STATE_STOPPED)
					return;

				// variable creation
				LogRequestCallback params = null;
				ItemNode input = null;
				if (callParams != null) {
					params = ((LogRequestCallback)callParams);
					input = params.toItem();
				}
				
				if (state == STATE_STOPPED)
					return;

				if (callType==CALL_TYPE_SQL) {
					context.invoke(query, input, (ResponseHandler)null, (ItemNode)null, (ItemNode)null);
				}
				else if (callType==CALL_TYPE_FILE) {
					context.invokeFile(file, input, null, null, null);
				}
				else if (callType==CALL_TYPE_EXEC) {
					try {
						if (input!=null)
							context.setInput(input);
						exec.execute(context);
					}
					finally {
						// Released only when input was set on the context.
						if (input!=null)
							context.release();
					}
				}
				else {
					throw new FeedException("rsb:iterator", "Unknown call type: " + callType +".");
				}
			}
			catch (FeedException e) {
				// notify the consumer unless this is the recorded stop error
				if (!e.equals(pendingError))
					enqueue(e);
			}
			finally {
				// mark as finished
				setState(STATE_FINISHED);
			}			
		}

	}
}
