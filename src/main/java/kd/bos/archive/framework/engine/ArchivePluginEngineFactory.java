/*
 * Process-wide singleton that fetches the key iterator from an archive plugin and always hands
 * callers a non-null iterator.
 */
package kd.bos.archive.framework.engine;

import java.util.Collections;
import java.util.Iterator;

import kd.bos.archive.framework.plugin.ArchivePlugin;

/**
 * 自定义归档插件的执行引擎
 */
public class ArchivePluginEngineFactory {

    private static final ArchivePluginEngineFactory instance = new ArchivePluginEngineFactory();

    public static ArchivePluginEngineFactory get() {
        return instance;
    }

    /**
     * The plugin's keys; no plugin or no keys gives an empty iterator.
     */
    @SuppressWarnings("rawtypes")
    public Iterator parserIterator(ArchivePlugin plugin) {
        // A null plugin and a plugin whose queryPks returns null both end as
        // Collections.emptyIterator, so callers can loop without null checks.
        Iterator<?> iterator = plugin == null ? null : plugin.queryPks();
        return iterator == null ? Collections.emptyIterator() : iterator;
    }
}
