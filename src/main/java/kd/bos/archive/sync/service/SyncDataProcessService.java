package kd.bos.archive.sync.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;

public class SyncDataProcessService extends TaskServiceAbst {

    private final WriterConfiguration configuration;

    public SyncDataProcessService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.DATAMIGRATE);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        throw new UnsupportedOperationException();
    }
}
