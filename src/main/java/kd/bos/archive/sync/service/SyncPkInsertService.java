package kd.bos.archive.sync.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;

public class SyncPkInsertService extends TaskServiceAbst {

    private final WriterConfiguration configuration;

    public SyncPkInsertService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.PKINSERT);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        throw new UnsupportedOperationException();
    }
}
