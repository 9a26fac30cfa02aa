/*
 * Holds the archive runtime settings as static values that are filled in when the class loads.
 * Most settings are registered with ConfigurationUtil observers, whose callbacks overwrite the
 * fields when a value changes. runningAppId, the moving thread count, the parallel switch and the
 * parallel thread count are read once from system properties. The retry limit, interval and delay
 * have no source here and keep their initial values. The moving-items setting becomes an
 * account-to-entity map that the canMoving checks filter against. The moving-enable flag also
 * serves as the monitor that waitForArchiveMovingEnable blocks on.
 */
package kd.bos.archive.service.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.config.AccountEnable;
import kd.bos.util.ConfigurationUtil;

public final class ArchiveServiceConfig {
	/**
	 * Serves both as the on/off value and as the lock object for wait/notifyAll.
	 */
	private static AtomicBoolean archiveMovingEnable = new AtomicBoolean(true);
	private static final String runningAppId = System.getProperty("archive.running.appid", "bos");
	private static long scanInterval = 30000L;
	private static int archiveMovingThreads = 4;
	private static long movingInterval = 5000L;
	/**
	 * Replaced as a whole map on each change, never edited in place; an empty map means no
	 * filtering at all.
	 */
	private static Map<String, Set<String>> movingItems = new HashMap<>();
	private static boolean enableLog = false;
	private static boolean enableParallel = true;
	private static boolean enableAllEntityClean = false;
	private static boolean enableRelay = true;
	private static boolean enableTrantbBack = true;
	private static boolean indexStandardLimit = true;
	private static boolean archiveSplitDelEnable = true;
	/**
	 * Defaults to four threads per available processor, e.g. 8 processors give 32.
	 */
	private static int parallelThreads = Runtime.getRuntime().availableProcessors() * 4;
	private static boolean devMode;
	private static boolean taskAbortRetryEnable = true;
	private static int taskRunningTimeOut = 10;
	private static long taskEmptyLoopTimes = 20;
	private static int taskRetryUpLimitTimes = 3;
	private static long taskRetryTimeInterval = 300000L;
	private static long taskRetryDelayTime = 300000L;
	private static boolean enableTbbackClean = true;
	private static int tbbackRemain = 60;
	private static int tbBackCleanInterval = 60;
	private static boolean configInitFromDetailEnable;
	
	static {
		// Entries are separated by ';', e.g. "a1=Bill, Order;a2=" gives a1 -> {bill, order} and a2
		// -> {}. A null or empty value yields an empty map, which lifts the restriction.
		ConfigurationUtil.observeString("archive.moving.items", "", (value) -> {
			Map<String, Set<String>> map = new HashMap<>();
			if (value != null && value.length() > 0) {
				String[] ss = value.split(";");
				for (String s : ss) {
					splitEntityName(s, map);
				}
			}
			movingItems = map;
		});
		ConfigurationUtil.observeBoolean("archive.moving.enable", archiveMovingEnable.get(), (value) -> {
			archiveMovingEnable.set(value);
			// The new value is set before notifyAll, so woken waiters see it on their recheck.
			// Turning the flag off also wakes them, but they find it false and wait again.
			synchronized(archiveMovingEnable) {
				archiveMovingEnable.notifyAll();
			}
		});
		ConfigurationUtil.observeLong("archive.scanInterval", scanInterval, (value) -> {
			scanInterval = value;
		});
		ConfigurationUtil.observeBoolean("archive.log", false, (value) -> {
			enableLog = value;
		});
		ConfigurationUtil.observeBoolean("archive.split.del.enable", true, (value) -> {
			archiveSplitDelEnable = value;
		});
		ConfigurationUtil.observeLong("archive.moving.interval", movingInterval, (value) -> {
			movingInterval = value;
		});
		ConfigurationUtil.observeBoolean("archive.devmode", false, (value) -> {
			devMode = value;
		});
		
		// Parsed once at class load; a non-numeric property makes class initialization fail with
		// NumberFormatException.
		archiveMovingThreads = Integer.parseInt(System.getProperty("archive.moving.threads", String.valueOf(archiveMovingThreads)));
		enableParallel = Boolean.parseBoolean(System.getProperty("archive.parallel.enable", String.valueOf(true)));
		parallelThreads = Integer.parseInt(System.getProperty("archive.parallel.threads", String.valueOf(parallelThreads)));
		ConfigurationUtil.observeBoolean("archive.task.abort.retry.enable", true, (value) -> {
			taskAbortRetryEnable = value;
		});
		ConfigurationUtil.observeBoolean("archive.allEntity.clean.enable", true, (value) -> {
			enableAllEntityClean = value;
		});
		ConfigurationUtil.observeBoolean("archive.relay.enable", true, (value) -> {
			enableRelay = value;
		});
		ConfigurationUtil.observeBoolean("archive.tran.back.enable", true, (value) -> {
			enableTrantbBack = value;
		});
		ConfigurationUtil.observeInteger("archive.task.running.time.out", taskRunningTimeOut, (value) -> {
			taskRunningTimeOut = value;
		});
		ConfigurationUtil.observeLong("archive.task.empty.loop.times", taskEmptyLoopTimes, (value) -> {
			taskEmptyLoopTimes = value;
		});
		ConfigurationUtil.observeBoolean("archive.index.standard.limit", false, (value) -> {
			indexStandardLimit = value;
		});
		ConfigurationUtil.observeBoolean("archive.tbback.clean.enable", enableTbbackClean, (value) -> {
			enableTbbackClean = value;
		});
		ConfigurationUtil.observeInteger("archive.tbback.clean.remain", tbbackRemain, (value) -> {
			tbbackRemain = value;
		});
		ConfigurationUtil.observeInteger("archive.tbback.clean.interval", tbBackCleanInterval, (value) -> {
			tbBackCleanInterval = value;
		});
		ConfigurationUtil.observeBoolean("archive.configinit.fromdetail.enable", true, (value) -> {
			configInitFromDetailEnable = value;
		});
	}

	public static boolean isEnable() {
		return AccountEnable.isEnable();
	}
	
	public static Map<String, Set<String>> getMovingItems() {
		return movingItems;
	}
	
	public static boolean canMovingAccountId(String accountId) {
		// An account listed with an empty entity set still passes this check.
		return movingItems.isEmpty() || movingItems.containsKey(accountId);
	}
	
	public static boolean canMovingEntityName(String accountId, String entityName) {
		if (movingItems.isEmpty())
			return true;
		
		Set<String> set = movingItems.get(accountId);
		// Stored names are lowercased, so a mixed-case entityName never matches unless "*" is
		// present. An account mapped to an empty set allows no entity.
		return set != null && (set.contains("*") || set.contains(entityName));
	}

	public static String getRunningAppId() {
		return runningAppId;
	}

	public static long getScanInterval() {
		return scanInterval;
	}

	public static int getArchiveMovingThreads() {
		return archiveMovingThreads;
	}

	public static long getMovingInterval() {
		return movingInterval;
	}

	public static boolean isEnableLog() {
		return enableLog;
	}

	public static boolean isEnableParallel() {
		return enableParallel;
	}
	
	public static boolean isArchiveSplitDelEnable() {
		return archiveSplitDelEnable;
	}
	
	public static int getParallelThreads() {
		return parallelThreads;
	}
	
	/**
	 * Reads the flag before locking so the common enabled case avoids synchronization. The
	 * 60-second timed wait makes the flag be rechecked even if a notify is missed. On interruption
	 * the interrupt status is restored and the method returns, possibly while moving is still
	 * disabled.
	 */
	public static void waitForArchiveMovingEnable() {
		if (!archiveMovingEnable.get()) {
			synchronized (archiveMovingEnable) {
				while (!archiveMovingEnable.get()) {
					try {
						archiveMovingEnable.wait(60000L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
	}
	
	// Parses "accountId=entity1,entity2" into the map; "accountId=" maps to an empty set
	static void splitEntityName(String s, Map<String, Set<String>> map) {
		s = s.trim();
		int i = s.indexOf('=');
		// Entries without '=' or with a blank account id before it are silently dropped.
		if (i != -1) {
			String accountId = s.substring(0, i).trim();
			if (accountId.length() > 0) {
				// s is already trimmed, so "a1= " also counts as ending with '=' and gets an empty
				// set.
				if (s.endsWith("=")) {
					map.put(accountId, new HashSet<>());
				} else {
					String[] entityNames = s.substring(i + 1).split(",");
					Set<String> set = new HashSet<>(entityNames.length);
					for (String name : entityNames) {
						// Names are trimmed and lowercased here, which is why canMovingEntityName
						// compares against lowercase names.
						set.add(name.trim().toLowerCase());
					}
					map.put(accountId, set);
				}
			}
		}
	}
	
	public static boolean isDevMode() {
		return devMode;
	}

	public static boolean isTaskAbortRetryEnable() {
		return taskAbortRetryEnable;
	}

	public static int getTaskRunningTimeOut() {
		return taskRunningTimeOut;
	}
	
	public static boolean isEnableAllEntityClean() {
		return enableAllEntityClean;
	}
	
	public static boolean isEnableRelay() {
		return enableRelay;
	}
	
	public static boolean isEnableTrantbBack() {
		return enableTrantbBack;
	}
	
	public static boolean isIndexStandardLimit() {
		return indexStandardLimit;
	}

	public static long getTaskEmptyLoopTimes() {
		return taskEmptyLoopTimes;
	}
	
	public static int getTaskRetryUpLimitTimes() {
		return taskRetryUpLimitTimes;
	}
	
	public static long getTaskRetryTimeInterval() {
		return taskRetryTimeInterval;
	}
	
	public static long getTaskRetryDelayTime() {
		return taskRetryDelayTime;
	}
	
	public static boolean isEnableTbbackClean() {
		return enableTbbackClean;
	}

	public static int getTbbackRemain() {
		return tbbackRemain;
	}
	
	public static int getTbBackCleanInterval() {
		return tbBackCleanInterval;
	}
	
	public static boolean isConfigInitFromDetailEnable() {
		return configInitFromDetailEnable;
	}
}
