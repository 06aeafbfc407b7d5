/*
 * Tracks watched calls in a concurrent map and reports the ones that run past a threshold to a
 * rolling log file. Request threads add a Token with begin and remove it with end. The first begin
 * starts a daemon thread that scans the map every 500 ms. That thread writes one full report the
 * first time a call passes the threshold, then shorter snapshots while it keeps running. The
 * Token's volatile reported flag tells end which completion line to write. The GC sample history
 * and the last-dump time are touched only from the scan thread.
 */
package nlk.resio;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Watchdog for stalled authentication calls.
 *
 * A request thread registers a call as in flight with begin() on entry to a
 * watched function and removes it with end() on exit. A single daemon scan
 * thread looks at the in-flight calls every 500 ms. When a call has run longer
 * than the threshold it writes one diagnosis block for it (stack, HINT line,
 * JVM summary, other in-flight calls) and then a short snapshot of the stalled
 * thread every 10 seconds while it keeps running. An all-thread dump is added
 * to a report at most once every 15 seconds. If a call finishes over the
 * threshold before the scan thread saw it, only a completion line is written.
 *
 * The HINT line names the most likely cause: GARBAGE COLLECTION, LOCK (with the
 * owner's state and frame), LDAP, I/O, WAITING or RUNNING.
 *
 * The scan thread is started lazily on the first begin() call. begin() and end()
 * swallow every throwable, and a failure during start-up turns the watchdog off.
 *
 * Operator controls:
 *
 *   -Dcmap.stall.enabled=false         turns the watchdog off
 *   -Dcmap.stall.thresholdMs=5000      stall threshold in milliseconds (default 5s)
 *   -Dcmap.stall.functions=a,b,c       comma separated function names to watch, or * for all
 *   -Dcmap.stall.dir=/path/to/logs     log directory (default the logger.file.path setting, else ./logs)
 */
public final class StallWatchdog {

	/**
	 * These properties are read once, in init, so changing them after the first begin has no
	 * effect.
	 */
	private static final String ENABLED_PROP = "cmap.stall.enabled";
	private static final String THRESHOLD_PROP = "cmap.stall.thresholdMs";
	private static final String FUNCTIONS_PROP = "cmap.stall.functions";
	private static final String DIR_PROP = "cmap.stall.dir";

	/**
	 * Also used when the threshold property is not a valid long, because Long.getLong falls back
	 * to its default then.
	 */
	private static final long DEFAULT_THRESHOLD_MS = 5000;
	// default watch list: the seven authentication functions
	private static final String DEFAULT_FUNCTIONS = "authenticateUser,getPrincipals,getResourceInfo,"
			+ "getRootResourceInfo,getRootFolderId,getMetaData,getResourceInfoPathToResource";

	/**
	 * Serves as both the first delay and the delay between runs; with a fixed delay, a slow report
	 * pushes the next scan later.
	 */
	private static final long SCAN_INTERVAL_MS = 500; 
	/**
	 * Example: a report at 5000 ms elapsed makes the next snapshot due 10 s later, so with 500 ms
	 * scans snapshots appear near 15 s, 25 s and so on.
	 */
	private static final long SNAPSHOT_INTERVAL_MS = 10_000; 
	// the heavy all-thread dump is written at most once per this interval
	private static final long FULL_DUMP_INTERVAL_MS = 15_000;     
	// stack frames kept per distinct stack in the all-threads group dump
	private static final int MAX_FRAMES_PER_GROUP = 14;           
	// ~2 min of 500 ms scans kept for GC time accounting
	private static final int GC_HISTORY_SAMPLES = 240;            

	/**
	 * Handle that begin returns and end takes back. The constructor records the current thread and
	 * start time, so a Token must be created on the thread that runs the watched call.
	 */
	public static final class Token {
		private final long _id;
		private final String _function;
		private final String _account;      // account parameter, when present
		private final String _requester;    // calling client as passed in by the caller
		private final Thread _thread;
		private final long _startMillis;
		/**
		 * Set by the scan thread at the first report; volatile so end on the request thread sees
		 * it and writes a plain completion line.
		 */
		private volatile boolean _reported;
		/**
		 * The time at or after which the next snapshot is due; only the scan thread reads and
		 * writes it.
		 */
		private volatile long _nextSnapshot;

		private Token(long id, String function, String account, String requester) {
			_id = id;
			_function = function;
			_account = account;
			_requester = requester;
			_thread = Thread.currentThread();
			_startMillis = System.currentTimeMillis();
		}
	}


	
	/**
	 * Guards the double-checked start-up in init.
	 */
	private static final Object INIT_LOCK = new Object();

	/**
	 * Set in a finally block, so init runs its body once whatever the outcome: started, turned off
	 * by property, or failed.
	 */
	private static volatile boolean _initialized;       

	/**
	 * Becomes true only after the log is open and the scan is scheduled; it stays false when the
	 * property turns the watchdog off.
	 */
	private static volatile boolean _active;             

	/**
	 * Written under INIT_LOCK before the volatile write of _initialized, which makes them visible
	 * to threads that pass through init.
	 */
	private static long _thresholdMs = DEFAULT_THRESHOLD_MS;
	private static boolean _watchAll;                    // functions == *
	/**
	 * Holds exact, case-sensitive names; with * it holds "*", but _watchAll is checked first.
	 */
	private static List<String> _functions = new ArrayList<String>();

	private static Logger _log;                                     

	/**
	 * incrementAndGet starts at 1 and gives each Token a distinct key in _inFlight.
	 */
	private static final AtomicLong _ids = new AtomicLong();
	/**
	 * Request threads put and remove while the scan thread iterates; the weakly consistent
	 * iteration may see or miss calls added during a pass.
	 */
	private static final Map<Long, Token> _inFlight = new ConcurrentHashMap<Long, Token>();

	/**
	 * Each entry is {sample time, cumulative GC ms}. Only the scan thread uses it (sampleGc, and
	 * gcMillisBetween via report), so it needs no lock.
	 */
	private static final ArrayDeque<long[]> _gcSamples = new ArrayDeque<long[]>();

	/**
	 * Starts at 0, so the first report always carries the all-thread dump.
	 */
	private static long _lastFullDump;                 

	private StallWatchdog() {
	}


	/**
	 * Returns null when the function is not watched, the watchdog is inactive, or anything throws;
	 * end ignores null, so callers can always pair the two. The account text comes from the
	 * "account" key via toString.
	 */
	public static Token begin(String function, Hashtable serviceParam, String requester) {
		try {
			if (function == null) {
				return null;
			}
			init();
			// _active is checked after init because a failed or disabled start leaves it false.
			if (!_active || (!_watchAll && !_functions.contains(function))) {
				return null;
			}

			Object account = (serviceParam == null) ? null : serviceParam.get("account");
			Token t = new Token(_ids.incrementAndGet(), function,
						(account == null) ? null : account.toString(), requester);
			_inFlight.put(t._id, t);
			return t;
		} catch (Throwable ignored) {
			return null;
		}
	}


	public static void end(Token t, Throwable failure) {
		if (t == null) {
			return;
		}
		try {
			// Removed first so the scan thread stops considering this call.
			_inFlight.remove(t._id);
			long elapsed = System.currentTimeMillis() - t._startMillis;

			// The STALL block for this call already holds its stack, so only the outcome is added.
			if (t._reported) {
				write("COMPLETED " + describe(t) + " elapsed=" + elapsed + "ms result="
						+ ((failure == null) ? "OK" : "FAILED " + failure) + "\n");
			} else if (elapsed >= _thresholdMs) {
				// Example: threshold 5000 ms, the call ends at 5300 ms before the next scan
				// reached it, so the line says no stack was captured. Calls under the threshold
				// write nothing.
				write("COMPLETED " + describe(t) + " elapsed=" + elapsed + "ms result="
						+ ((failure == null) ? "OK" : "FAILED " + failure)
						+ " (finished before the watchdog looked at it, no stack was captured)"
						+ "\n");
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The first caller reads the settings, opens the log and schedules the scan; later callers
	 * return at the volatile check without locking.
	 */
	private static void init() {
		if (_initialized) {
			return;
		}
		synchronized (INIT_LOCK) {
			if (_initialized) {
				return;
			}

			try {
				// Only the text false, in any case, turns it off; any other value leaves it on.
				if ("false".equalsIgnoreCase(System.getProperty(ENABLED_PROP))) {
					return;
				}

				_thresholdMs = Long.getLong(THRESHOLD_PROP, DEFAULT_THRESHOLD_MS);
				// Example: "a,,b " gives [a, b], since names are trimmed and empty entries
				// skipped.
				String fns = System.getProperty(FUNCTIONS_PROP, DEFAULT_FUNCTIONS).trim();
				// Only a lone * means all; "a,*" watches a and a function literally named *.
				_watchAll = "*".equals(fns);
				for (String f : fns.split(",")) {
					if (f.trim().length() > 0) {
						_functions.add(f.trim());
					}
				}

				// Opened before scheduling so scan output has a logger; if this throws, no thread
				// is started and _active stays false.
				openLog(System.getProperty(DIR_PROP, defaultLogDir()));

				// Daemon thread, so the scanner does not keep the JVM alive.
				ScheduledExecutorService scanner = Executors.newSingleThreadScheduledExecutor(
						new ThreadFactory() {
							public Thread newThread(Runnable r) {

								Thread th = new Thread(r, "StallWatchdog");
								th.setDaemon(true);
								return th;
							}
						});
				scanner.scheduleWithFixedDelay(new Runnable() {
					public void run() {
						try {
							scan();
						} catch (Throwable t) {		// never let an exception escape, it would cancel the scheduled scan
							write("WATCHDOG ERROR " + t + "\n");
						}
					}
				}, SCAN_INTERVAL_MS, SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);

				// Set only after the scan was scheduled, so begin starts handing out Tokens only
				// once something will look at them.
				_active = true;
				write("STARTED threshold=" + _thresholdMs + "ms functions="
						+ ((_watchAll) ? "*" : _functions) + " jvm="
						+ ManagementFactory.getRuntimeMXBean().getName() + "\n");
			} catch (Throwable t) {
				_active = false;
				System.out.println("StallWatchdog: disabled, could not start: " + t);  	// the log file may not be open, so report on System.out
			} finally {
				_initialized = true;
			}
		}
	}

	/**
	 * Falls back to logs, relative to the working directory, when the server setting is missing or
	 * blank or the lookup throws. A leading %h becomes user.home, e.g. "%h/app/logs" becomes the
	 * home path plus "/app/logs".
	 */
	private static String defaultLogDir() {
		try {
			String path = PrivServer.getPrivServer().getSetting("logger.file.path");
			if (path == null || path.trim().length() <= 0) {
				return "logs";
			}
			path = path.trim();
			if (path.startsWith("%h")) {
				path = System.getProperty("user.home") + path.substring(2);
			}
			return path;
		} catch (Throwable e) {
			return "logs";
		}
	}

	/**
	 * Appends to existing files. The formatter adds only a timestamp prefix, so every message must
	 * carry its own trailing newline, as all write callers do.
	 */
	private static void openLog(String dir) throws Exception {
		new java.io.File(dir).mkdirs();
		Logger log = Logger.getLogger("nlk.resio.StallWatchdog");
		log.setUseParentHandlers(false);				// stack dumps go to their own file only
		log.setLevel(Level.ALL);
		// %g = generation, file rolls at 20 MB, 10 files kept
		FileHandler fh = new FileHandler(dir + "/authStall%g.log", 20 * 1024 * 1024, 10, true);

		fh.setEncoding("UTF-8");
		fh.setFormatter(new Formatter() {

			public String format(LogRecord r) {
				return timestamp(r.getMillis()) + " " + formatMessage(r);
			}
		});
		log.addHandler(fh);
		_log = log;
	}

	/**
	 * Does nothing until openLog has stored the logger, e.g. when start-up failed.
	 */
	private static void write(String text) {
		Logger log = _log;
		if (log != null) {
			log.info(text);
		}
	}

	/**
	 * A new SimpleDateFormat on each call, since that class is not thread-safe and this runs on
	 * both request threads (end) and the scan thread.
	 */
	private static String timestamp(long millis) {
		return new SimpleDateFormat("[dd/MMM/yyyy:HH:mm:ss.SSS]").format(new Date(millis));
	}

	private static void scan() {
		long now = System.currentTimeMillis();
		// Sampled before the loop so GC figures in this pass include the current reading.
		sampleGc(now);
		for (Token t : _inFlight.values()) {
			long elapsed = now - t._startMillis;
			if (elapsed < _thresholdMs) {
				continue;
			}
			// First pass over the threshold gives the single full report; later passes only give
			// snapshots at least 10 s apart.
			if (!t._reported) {
				t._reported = true;
				t._nextSnapshot = now + SNAPSHOT_INTERVAL_MS;
				report(t, elapsed, now);
			} else if (now >= t._nextSnapshot) {
				t._nextSnapshot = now + SNAPSHOT_INTERVAL_MS;
				snapshot(t, elapsed);
			}
		}
	}

	/**
	 * Uses ThreadMXBean data for state and locks. It falls back to Thread.getStackTrace when that
	 * data is unavailable, e.g. when the thread has ended.
	 */
	private static void report(Token t, long elapsed, long now) {
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();

		ThreadInfo info = threadInfo(bean, t._thread);
		StackTraceElement[] stack = (info != null) ? info.getStackTrace() : t._thread.getStackTrace();

		StringBuilder sb = new StringBuilder(8192);
		sb.append("STALL ").append(describe(t)).append(" elapsed=").append(elapsed).append("ms").append('\n');
		sb.append("  HINT: ").append(hint(bean, t, info, stack, elapsed, now)).append('\n');
		sb.append("  stalled thread ").append(t._thread.getName());
		if (info != null) {
			sb.append(" state=").append(info.getThreadState());

			if (info.getLockName() != null) {
				sb.append(" lock=").append(info.getLockName());
			}
			if (info.getLockOwnerName() != null) {
				sb.append(" lockOwner=").append(info.getLockOwnerName());
			}
		}
		sb.append('\n');
		// Whole stack, no frame limit.
		appendStack(sb, stack, stack.length, "    ");

		sb.append("  jvm: ").append(jvmSummary(t._startMillis, now)).append('\n');

		sb.append("  in flight:");

		// The list includes the stalled call itself and calls still under the threshold.
		for (Token o : _inFlight.values()) {
			sb.append(' ').append(o._function).append('/').append(o._thread.getName())
					.append('=').append(now - o._startMillis).append("ms");
		}
		sb.append('\n');

		// Example: two calls that cross the threshold in the same pass each get a report; the
		// first carries the dump and the second gets the skip note.
		if (now - _lastFullDump >= FULL_DUMP_INTERVAL_MS) {
			_lastFullDump = now;
			appendAllThreads(sb, bean);
		} else {
			sb.append("  (all-thread dump skipped: one was written in the last ")
					.append(FULL_DUMP_INTERVAL_MS / 1000).append(" s, see above)").append('\n');
		}
		write(sb.toString());
	}

	/**
	 * A cheaper check: only the thread's own stack and state, capped at 16 frames. The state and
	 * stack are read at slightly different moments.
	 */
	private static void snapshot(Token t, long elapsed) {

		StackTraceElement[] stack = t._thread.getStackTrace();
		StringBuilder sb = new StringBuilder(1024);
		sb.append("STILL STALLED ").append(describe(t)).append(" elapsed=").append(elapsed)
				.append("ms state=").append(t._thread.getState()).append('\n');

		appendStack(sb, stack, 16, "    ");  			
		write(sb.toString());
	}

	private static String describe(Token t) {
		return "function=" + t._function
				+ ((t._account != null) ? " account=" + t._account : "")
				+ " requester=" + t._requester
				+ " thread=" + t._thread.getName()
				+ " started=" + timestamp(t._startMillis);
	}

	private static ThreadInfo threadInfo(ThreadMXBean bean, Thread th) {
		try {
			// Requests locked monitors and synchronizers. The single element is null if the thread
			// is no longer alive, and that null is returned.
			ThreadInfo[] infos = bean.getThreadInfo(new long[]{th.getId()}, true, true); 	
			return (infos.length > 0) ? infos[0] : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * The GC note, when present, comes before exactly one cause. Causes are tried in order:
	 * BLOCKED, LDAP with socket read, LDAP, WAITING or TIMED_WAITING, RUNNABLE with socket read,
	 * otherwise RUNNING.
	 */
	private static String hint(ThreadMXBean bean, Token t, ThreadInfo info, StackTraceElement[] stack, long elapsed, long now) {
		StringBuilder h = new StringBuilder();

		Thread.State state = (info != null) ? info.getThreadState() : t._thread.getState();
		long gcMs = gcMillisBetween(t._startMillis, now);
		// A quarter or more of the elapsed time in GC counts. Example: 2500 ms GC over 8000 ms
		// gives 10000 >= 8000. A result of -1 (no samples) is skipped.
		if (gcMs >= 0 && gcMs * 4 >= elapsed) {
			h.append("GARBAGE COLLECTION: ").append(gcMs).append(" ms of the ").append(elapsed)
					.append(" ms were spent in GC (pauses stop every thread, not just this one). ");
		}

		boolean ldap = false, socketRead = false;
		for (StackTraceElement e : stack) {
			String s = e.getClassName() + "." + e.getMethodName();
			// The last test matches any class or method name containing ldap in any case, which
			// already covers the JNDI LDAP package.
			if (s.contains("javax.naming") || s.contains("com.sun.jndi.ldap") || s.toLowerCase().contains("ldap")) {
				ldap = true;
			}
			if (s.contains("socketRead") || s.contains("SocketInputStream") || s.contains("NioSocketImpl")
					|| s.contains("SocketChannelImpl.read") || s.contains("SocketDispatcher")) {
				socketRead = true;
			}
		}

		if (state == Thread.State.BLOCKED && info != null) {
			h.append("LOCK: BLOCKED waiting for monitor ").append(info.getLockName())
					.append(" held by '").append(info.getLockOwnerName()).append("'");
			
			if (info.getLockOwnerId() >= 0) { // -1 = no known owner, nothing to add
				try {
					// Up to 30 frames of the owner; it may have moved on since the stalled thread
					// was sampled.
					ThreadInfo owner = bean.getThreadInfo(info.getLockOwnerId(), 30);
					if (owner != null) {
						h.append(" (owner is ").append(owner.getThreadState()).append(" in ")
								.append(topFrame(owner.getStackTrace())).append(")");
					}
				} catch (Throwable ignored) {
				}
			}
		} else if (ldap && socketRead) {
			h.append("LDAP: waiting on an LDAP socket read (the directory server did not answer), at ")
					.append(topFrame(stack));
		} else if (ldap) {
			h.append("LDAP: inside the LDAP/JNDI client (state ").append(state).append("), at ")
					.append(topFrame(stack));
		} else if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
			h.append("WAITING: ").append(state).append(" at ").append(topFrame(stack));
			if (info != null && info.getLockName() != null) {
				h.append(" on ").append(info.getLockName());
				if (info.getLockOwnerName() != null) {
					h.append(" owned by '").append(info.getLockOwnerName()).append("'");
				}
			}
		} else if (state == Thread.State.RUNNABLE && socketRead) {
			h.append("I/O: waiting on a socket read, at ").append(topFrame(stack));
		} else {
			h.append("RUNNING: ").append(state).append(" at ").append(topFrame(stack));
		}
		return h.toString();
	}

	private static String topFrame(StackTraceElement[] stack) {
		return (stack.length == 0) ? "(no frames)" : stack[0].toString();
	}

	/**
	 * Example: 20 frames with max 16 gives 16 "at" lines and then "... 4 more".
	 */
	private static void appendStack(StringBuilder sb, StackTraceElement[] stack, int max, String indent) {
		int n = Math.min(stack.length, max);
		for (int i = 0; i < n; i++) {
			sb.append(indent).append("at ").append(stack[i]).append('\n');
		}
		if (stack.length > n) {
			sb.append(indent).append("... ").append(stack.length - n).append(" more").append('\n');
		}
	}

	private static String jvmSummary(long fromMillis, long now) {
		StringBuilder sb = new StringBuilder();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		// Shifting by 20 turns bytes into whole MB, rounding down; an undefined max of -1 stays
		// -1.
		sb.append("heap used=").append(heap.getUsed() >> 20).append("MB")
				.append(" committed=").append(heap.getCommitted() >> 20).append("MB")
				.append(" max=").append(heap.getMax() >> 20).append("MB");
		long gcMs = gcMillisBetween(fromMillis, now);
		sb.append(" gcTimeDuringStall=").append((gcMs < 0) ? "n/a" : (gcMs + "ms"));

		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {

			sb.append(' ').append(gc.getName())
					.append("[count=").append(gc.getCollectionCount())
					.append(" totalMs=").append(gc.getCollectionTime())
					.append(']');
		}
		sb.append(" threads=").append(ManagementFactory.getThreadMXBean().getThreadCount());
		// The platform returns a negative value when the load average is unavailable.
		sb.append(" loadAvg=").append(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
		return sb.toString();
	}


	private static void sampleGc(long now) {
		long total = 0;
		// Sums the cumulative time of every collector, skipping the -1 that marks an unsupported
		// count.
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			long ms = gc.getCollectionTime();
			if (ms > 0) {
				total += ms;
			}
		}
		_gcSamples.addLast(new long[]{now, total});
		// Keeps the 240 newest samples, about 2 minutes; for calls that started earlier,
		// gcMillisBetween starts from the oldest kept sample.
		while (_gcSamples.size() > GC_HISTORY_SAMPLES) {
			_gcSamples.removeFirst();
		}
	}

	// GC milliseconds spent between the last sample at or before fromMillis and the newest sample, -1 when no sample exists yet
	private static long gcMillisBetween(long fromMillis, long toMillis) {
		// first ends as the last sample at or before fromMillis, or the oldest sample when none is
		// that early; last is always the newest. Example: samples (1000, 200), (1500, 200), (2000,
		// 450) with fromMillis 1200 give 450 - 200 = 250.
		long[] first = null, last = null;
		for (long[] s : _gcSamples) {
			if (first == null || s[0] <= fromMillis) {
				first = s;
			}
			last = s;
		}
		if (first == null || last == null) {
			return -1;
		}
		return Math.max(0, last[1] - first[1]);
	}



	private static void appendAllThreads(StringBuilder sb, ThreadMXBean bean) {
		// Locked monitors and synchronizers are not requested, so only lock name and owner show up
		// per thread.
		ThreadInfo[] all = bean.dumpAllThreads(false, false);
		// threads grouped by state plus their top frames
		Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		// the stack shown per group is the one of the first thread seen in that group
		Map<String, StackTraceElement[]> stacks = new LinkedHashMap<String, StackTraceElement[]>();
		int ldapThreads = 0, blocked = 0;

		for (ThreadInfo ti : all) {

			StackTraceElement[] st = ti.getStackTrace();
			// The group key is the state plus up to 14 top frames; threads sharing both fall into
			// one group, kept in first-seen order.
			StringBuilder key = new StringBuilder(ti.getThreadState().toString());
			boolean ldap = false;

			for (int i = 0; i < st.length; i++) {
				String s = st[i].toString();
				if (i < MAX_FRAMES_PER_GROUP) {
					key.append('\n').append(s);
				}
				// Only these two package names count here, a narrower test than the one in hint.
				if (s.contains("javax.naming") || s.contains("com.sun.jndi.ldap")) {
					ldap = true;
				}
			}
			if (ldap) {
				ldapThreads++;
			}
			if (ti.getThreadState() == Thread.State.BLOCKED) {
				blocked++;
			}

			String k = key.toString();
			List<String> names = groups.get(k);
			if (names == null) {
				names = new ArrayList<String>();
				groups.put(k, names);
				stacks.put(k, st);
			}
			names.add(ti.getThreadName() + ((ti.getLockOwnerName() != null)
					? "(waits on " + ti.getLockName() + " owned by " + ti.getLockOwnerName() + ")" : ""));
		}

		sb.append("  ALL THREADS: ").append(all.length).append(" threads, ")
				.append(blocked).append(" BLOCKED, ").append(ldapThreads)
				.append(" inside the LDAP/JNDI client, ").append(groups.size()).append(" distinct stacks").append('\n');
		for (Map.Entry<String, List<String>> g : groups.entrySet()) {
			List<String> names = g.getValue();
			// The state is the key text before its first newline; a thread with no frames has just
			// the state as its key.
			String state = g.getKey().substring(0, g.getKey().indexOf('\n') < 0 ? g.getKey().length() : g.getKey().indexOf('\n'));
			sb.append("  [").append(names.size()).append("x ").append(state).append("] ");

			// At most four names are listed; the rest are counted.
			for (int i = 0; i < Math.min(names.size(), 4); i++) {
				sb.append((i > 0) ? ", " : "").append(names.get(i));
			}
			if (names.size() > 4) {
				sb.append(", ... +").append(names.size() - 4).append(" more");
			}
			sb.append('\n');
			appendStack(sb, stacks.get(g.getKey()), MAX_FRAMES_PER_GROUP, "      ");
		}
	}
}
