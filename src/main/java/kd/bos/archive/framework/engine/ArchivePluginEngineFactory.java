package kd.bos.archive.framework.engine;

import java.util.Arrays;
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
     * Turns the plugin's keys into an iterator; one over a closeable source (e.g. a DataSet) is
     * itself AutoCloseable, so the reader closes the source.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Iterator parserIterator(ArchivePlugin plugin) {
        Object data = plugin == null ? null : plugin.queryPks();
        if (data == null) {
            return Collections.emptyIterator();
        }
        if (data instanceof Object[]) {
            return Arrays.asList((Object[]) data).iterator();
        }
        Iterator iterator;
        if (data instanceof Iterator) {
            iterator = (Iterator) data;
        } else if (data instanceof Iterable) {
            iterator = ((Iterable) data).iterator();
        } else {
            throw new IllegalArgumentException("ArchivePlugin queryPks unsupported type: " + data.getClass().getName());
        }
        if (data instanceof AutoCloseable && !(iterator instanceof AutoCloseable)) {
            return new CloseableIterator(iterator, (AutoCloseable) data);
        }
        return iterator;
    }

    @SuppressWarnings("rawtypes")
    private static final class CloseableIterator implements Iterator, AutoCloseable {
        private final Iterator iterator;
        private final AutoCloseable source;

        CloseableIterator(Iterator iterator, AutoCloseable source) {
            this.iterator = iterator;
            this.source = source;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Object next() {
            return iterator.next();
        }

        @Override
        public void close() throws Exception {
            source.close();
        }
    }
}
