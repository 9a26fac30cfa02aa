/*
 * Holds a process-wide listener list and hands each account enable change to every listener in
 * registration order. A listener that throws is logged with the account id and does not stop the
 * rest.
 */
package kd.bos.archive.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.archive.ArchiveLogable;

/**
 * 账套归档启用变更通知
 */
public final class AccountArchiveEnableChangedNotifier implements ArchiveLogable {
    /**
     * Copy-on-write, so a listener can be registered while a fire is looping without breaking it.
     */
    private static final List<Consumer<AccountArchiveInfo>> listeners = new CopyOnWriteArrayList<>();

    public static void registerReloadArchiveAccountEnableListener(Consumer<AccountArchiveInfo> listener) {
        listeners.add(listener);
    }

    static void fire(AccountArchiveInfo info) {
        for (Consumer<AccountArchiveInfo> listener : listeners) {
            try {
                listener.accept(info);
            } catch (Throwable e) {
                log.error("AccountArchiveEnableChangedNotifier fire error, accountId:" + info.getAccountId(), e);
            }
        }
    }
}
