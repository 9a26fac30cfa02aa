/*
 * Keeps the set of account ids with archiving enabled in step with a comma-separated configuration
 * value. For each id that appears or vanishes, it fires an enable or disable notice through
 * AccountArchiveEnableChangedNotifier. start registers the observer and then runs the ready
 * callback. stop only clears the flag, so later value changes are ignored while the observer stays
 * registered.
 */
package kd.bos.archive.config;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveLogable;
import kd.bos.util.ConfigurationUtil;

/**
 * 启用归档的账套配置：观察 archive.enable.accountids（逗号分隔），增减时通知
 */
public final class AccountArchiveConfigService implements ArchiveLogable {
    private static final AccountArchiveConfigService instance = new AccountArchiveConfigService();
    private final Set<String> enableAccountIds = ConcurrentHashMap.newKeySet();
    private volatile boolean started;

    public static AccountArchiveConfigService get() {
        return instance;
    }

    public void start(Runnable onReady) {
        started = true;
        ConfigurationUtil.observeString(ArchiveConstant.ARCHIVE_ENABLE_ACCOUNTIDS, "", value -> {
            if (started) {
                reload(value);
            }
        });
        onReady.run();
    }

    public void stop() {
        started = false;
    }

    /**
     * Returns a fresh copy of the set held by AccountEnable, not of enableAccountIds, so callers
     * may change the result without touching shared state.
     */
    public Set<String> getEnableAccountIds() {
        return new HashSet<>(AccountEnable.getEnableAccountIds());
    }

    /**
     * Synchronized so two callbacks cannot interleave their diffs. Example: held {a,b}, value " b,
     * c,," parses to {b,c}, so c is announced enabled and a disabled.
     */
    private synchronized void reload(String value) {
        Set<String> ids = new HashSet<>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add(s.trim());
                }
            }
        }
        for (String id : ids) {
            if (enableAccountIds.add(id)) {
                log.info("AccountArchiveConfigService account enabled: " + id);
                AccountArchiveEnableChangedNotifier.fire(new AccountArchiveInfo(id, true));
            }
        }
        // Loops over a snapshot so removals from enableAccountIds do not disturb the loop.
        for (String id : new HashSet<>(enableAccountIds)) {
            if (!ids.contains(id) && enableAccountIds.remove(id)) {
                log.info("AccountArchiveConfigService account disabled: " + id);
                AccountArchiveEnableChangedNotifier.fire(new AccountArchiveInfo(id, false));
            }
        }
    }
}
