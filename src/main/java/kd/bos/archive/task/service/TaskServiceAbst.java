/*
 * Runs one node of an archive task as a link in a chain of handlers, each bound to one
 * ArchiveTaskNodeEnum value and pointing to the next link. archive() reloads the task and its
 * progress record, and it runs the subclass's doArchive() only when the task's stored node equals
 * this link's node. A false result moves the task on to the next link's node; on the last link it
 * ends the task and schedules change-task submissions instead. If moving on throws, the node is
 * set back and the task is marked failed. Unless archiveInit() or doArchive() throws, control then
 * passes to the next link's archive(), so one call can run several consecutive nodes.
 */
package kd.bos.archive.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.threads.ThreadPools;

public abstract class TaskServiceAbst implements IArchiveTask, ArchiveLogable {
    protected ArchiveTaskEntity taskEntity;
    protected ArchiveTaskNodeEnum taskNodeEnum;
    /**
     * Progress record for the current task, rebuilt on every flushTaskEntity() call and used by
     * the advance step.
     */
    public MainTaskProgress mp;
    /**
     * Following link in the chain; null makes this link the last node.
     */
    private TaskServiceAbst next;

    public TaskServiceAbst getNext() {
        return next;
    }

    public void setNext(TaskServiceAbst next) {
        this.next = next;
    }

    public TaskServiceAbst(ArchiveTaskEntity taskEntity,ArchiveTaskNodeEnum taskNodeEnum){
        this.taskEntity = taskEntity;
        this.taskNodeEnum = taskNodeEnum;
    }

    @Override
    public void archive() throws Exception {
        if(log.isInfoEnabled()|| ArchiveServiceConfig.isEnableLog()){
            log.info(MessageFormat.format("ArchiveTaskHandler TaskServiceAbst archive begin,entitynumber:{0}, taskId:{1}, taskNode:{2}",taskEntity.getEntitynumber(),taskEntity.getId(),taskEntity.getTasknode()));
        }
        //加载最新的任务归档信息数据，可能是断点恢复
        flushTaskEntity();

        // Compared by enum identity; after a resume the stored node may already differ from this
        // link's, in which case this link only hands on to the next one.
        if(taskEntity.getTasknode() == taskNodeEnum){
            archiveInit();
            // A false result means this node has finished; true leaves the task at this node.
            if(!doArchive()) {
                try {
                    if (getNext() != null) {
                        ArchiveUtil.newThreadAndCall(true, () -> {
                            // The node switch, the parent barrier decrement and the progress reset
                            // commit together in their own new transaction.
                            try (TXHandle ignored = TX.requiresNew("setNextTaskNode")) {
                                //设置下一环节
                                ArchiveTaskRepository.get().setNextTaskNode(taskEntity.getId(), taskEntity.getTasknode(), getNext().taskNodeEnum);
                                // 设置子任务完成
                                if (taskEntity.getParentid() != 0 && getNext().taskNodeEnum == ArchiveTaskNodeEnum.CASCADEBARRIER) {
                                    // A child task whose next node is the cascade barrier lowers
                                    // its parent's barrier count by one.
                                    ArchiveTaskRepository.get().decrBarriercount(taskEntity.getParentid());
                                }
                                // Clearing the executed flag and setting the sharding index to -1
                                // resets the progress for the next node before it is stored.
                                mp.setCurStepExecuted(false);
                                mp.setMovingShardingIndex(-1);
                                mp.store(false);
                            }
                            return null;
                        });
                    } else {
                        // On the last link a cascade-barrier node is closed through updateCascade;
                        // any other node is moved to TASKEND and marked successful in one new
                        // transaction.
                        if(ArchiveTaskNodeEnum.CASCADEBARRIER == taskNodeEnum){
                            ArchiveTaskRepository.get().updateCascade(taskEntity.getId());
                        }else{
                            try(TXHandle ignored = TX.requiresNew("updateSuccess")) {
                                ArchiveTaskRepository.get().setNextTaskNode(taskEntity.getId(), taskEntity.getTasknode(), ArchiveTaskNodeEnum.TASKEND);
                                ArchiveTaskRepository.get().updateSuccess(taskEntity.getId());
                            }
                        }
                        // 归档任务完成后提交变更任务，最多三次
                        ThreadPools.executeOnce("submitChangeTask", () -> {
                            // Submits at most three times, sleeping 21 seconds after each; an
                            // interrupt during a sleep ends the loop after the submission already
                            // made.
                            int i = 0;
                            while (i < 3) {
                                ArchiveService.get().submitChangeTask(taskEntity.getEntitynumber());
                                try {
                                    Thread.sleep(1000 * 21);
                                    i++;
                                    continue;
                                } catch (InterruptedException e) {
                                    // ignore
                                }
                                break;
                            }
                        });
                    }

                    // taskEntity is not reloaded here, so getTasknode() still names the node just
                    // completed; the start node publishes no completion log.
                    if(ArchiveTaskNodeEnum.TASKSTART != taskNodeEnum){
                        ArchiveLogPublish.get().publishLog(taskEntity.getId(),taskEntity.getId(),taskEntity.getEntitynumber(),
                                taskEntity.getTasknode()+ BosRes.get("bos-archive", "ArchiveService_0","Task Node Execution Completed"),
                                getProgressType());
                    }
                }catch (Throwable e){
                    if(getNext() != null) {
                        // Arguments are reversed against the forward call, so the stored node
                        // moves from the next link's node back to this one; the last link has
                        // nothing to undo.
                        ArchiveTaskRepository.get().setNextTaskNode(taskEntity.getId(),getNext().taskNodeEnum, taskEntity.getTasknode());
                    }
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("TaskServiceAbst Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}", getNext() != null ? getNext().taskNodeEnum : null,taskEntity.getId(), taskEntity.getEntitynumber(),sw.toString());
                    log.error(error,e);
                    // Status moves from EXECUTING to FAILED, and the message with its stack trace
                    // is published under the TASKSWITCHERROR type.
                    ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(),ArchiveTaskStatusEnum.EXECUTING,ArchiveTaskStatusEnum.FAILED);
                    ArchiveLogPublish.get().publishLog(taskEntity.getId(),taskEntity.getId(),taskEntity.getEntitynumber(),error,"TASKSWITCHERROR");
                }

            }
        }

        // The next link reloads the task and acts only if the task now sits at its node, so a task
        // left at this node goes no further.
        if(getNext() != null){
            getNext().archive();
        }
        if(log.isInfoEnabled()|| ArchiveServiceConfig.isEnableLog()) {
            log.info(MessageFormat.format("ArchiveTaskHandler TaskServiceAbst archive end,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode()));
        }
    }

    /**
     * Replaces taskEntity with the stored copy, so a resumed task sees its saved node, and builds
     * a fresh progress record keyed by task id, entity number and progress sign, with this task as
     * root.
     */
    protected void flushTaskEntity(){
        taskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getId());
        mp = MainTaskProgress.of(taskEntity.getId(),taskEntity.getEntitynumber(),taskEntity.getProgresssign());
        mp.setProgressType(getProgressType());
        mp.setRootId(taskEntity.getId());
    }

    protected abstract boolean doArchive() throws Exception;

    /**
     * Hook run before doArchive(), only when the task sits at this node; empty by default.
     */
    protected void archiveInit() throws SQLException {
        //不操作
    }

    /**
     * Joins task type and current node with '#', so type A at node B gives A#B; the value follows
     * taskEntity and changes after a reload at another node.
     */
    public String getProgressType(){
        return taskEntity.getTasktype()+"#"+taskEntity.getTasknode();
    }
}
