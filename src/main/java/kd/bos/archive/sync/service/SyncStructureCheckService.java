package kd.bos.archive.sync.service;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;

public class SyncStructureCheckService extends TaskServiceAbst {

    private final WriterConfiguration configuration;

    public SyncStructureCheckService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {
        throw new UnsupportedOperationException();
    }
}
