package kd.bos.archive.task.config;

import kd.bos.archive.entity.ArchiveTaskEntity;

/**
 * Configuration of an ARCHIVESYNC task: the rule's tables and the destination database.
 */
public class WriterConfiguration extends BaseConfiguration {

    public WriterConfiguration(ArchiveTaskEntity taskEntity) {
        super(taskEntity);
        throw new UnsupportedOperationException();
    }

    public boolean isXdb() {
        throw new UnsupportedOperationException();
    }

    public long getFirstShardingIndex() throws Exception {
        throw new UnsupportedOperationException();
    }

    public void flushTaskEntity() {
        throw new UnsupportedOperationException();
    }
}
