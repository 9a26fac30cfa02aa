/*
 * Runs one reader and one writer on two named threads connected by an in-memory channel, and
 * blocks the caller until the shared communication reports that it has finished. The constructor
 * wraps the reader and the writer in runners. Each runner gets its own buffered exchanger over the
 * same channel: the reader's acts as the sender and the writer's as the receiver. Both runners
 * also get the shared communication and the task id. doStart starts the writer, then the reader,
 * then polls until finished, and interrupts any thread still alive if the run failed.
 */
package kd.bos.archive.task.taskgroup;

import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.runner.ReaderRunner;
import kd.bos.archive.task.taskgroup.runner.WriterRunner;
import kd.bos.archive.transport.channel.Channel;
import kd.bos.archive.transport.channel.memory.MemoryChannel;
import kd.bos.archive.transport.exchanger.BufferdRecordExchanger;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.xdb.util.Threads;

public class TaskGroupExecutor {

    private BaseConfiguration taskConfig;
    private String taskGroupMark;
    /**
     * The only link between the two threads. The isCross flag given to the constructor is passed
     * on to both the channel and the exchangers.
     */
    private Channel channel;

    private Thread threadWriter;
    private Thread threadReader;

    private WriterRunner writerRunner;
    private ReaderRunner readerRunner;

    // 监控线程的通信器
    private Communication taskCommunication;

    public static TaskGroupExecutor taskGroup(Writer writer, Reader reader
            , BaseConfiguration configuration, Communication communication, String taskGroupMark) {
        // This overload always builds a non-cross group.
        return new TaskGroupExecutor(writer, reader, configuration, communication, taskGroupMark, false);
    }

    public static TaskGroupExecutor taskGroup(Writer writer, Reader reader
            , BaseConfiguration configuration, Communication communication, String taskGroupMark, boolean isCross) {
        return new TaskGroupExecutor(writer, reader, configuration, communication, taskGroupMark, isCross);
    }

    public TaskGroupExecutor(Writer writer, Reader reader, BaseConfiguration configuration, Communication communication,String taskGroupMark, boolean isCross) {
        this.writerRunner = new WriterRunner(writer);
        this.readerRunner = new ReaderRunner(reader);
        this.taskConfig = configuration;
        this.taskCommunication = communication;
        this.taskGroupMark = taskGroupMark;
        this.channel = new MemoryChannel(isCross);

        RecordSender recordSender = new BufferdRecordExchanger(channel, isCross);
        this.readerRunner.setRecordSender(recordSender);
        this.readerRunner.setRunnerCommunication(this.taskCommunication);
        this.readerRunner.setTaskId(this.taskConfig.getTaskEntity().getId());

        RecordReceiver recordReceiver = new BufferdRecordExchanger(channel, isCross);
        this.writerRunner.setRecordReceiver(recordReceiver);
        this.writerRunner.setRunnerCommunication(this.taskCommunication);
        this.writerRunner.setTaskId(this.taskConfig.getTaskEntity().getId());

        //配置线程名称
        this.threadWriter = new Thread(Threads.wrapRunnable(this.writerRunner), String.format("archive-writer-%s-%d", this.taskGroupMark, this.writerRunner.getTaskId()));
        // Thread names join the group mark and the task id. Both runners were given the same id
        // from the task entity.
        this.threadReader = new Thread(Threads.wrapRunnable(this.readerRunner), String.format("archive-reader-%s-%d", this.taskGroupMark, this.readerRunner.getTaskId()));
    }
    //启动所有 task
    public void doStart() throws InterruptedException {
        // The writer starts first. If it has already died or a failure has been reported, the
        // reader is never started and the stored throwable is rethrown.
        this.threadWriter.start();
        if (!this.threadWriter.isAlive() || this.taskCommunication.getState() == State.FAILED) {
            throw new RuntimeException(this.taskCommunication.getThrowable());
        }
        this.threadReader.start();
        // A short read may already have ended well here, so only a reported failure counts; the
        // started writer is then interrupted.
        if (this.taskCommunication.getState() == State.FAILED) {
            this.threadWriter.interrupt();
            throw new RuntimeException(this.taskCommunication.getThrowable());
        }

        // Polls every two seconds. An interrupt during sleep ends doStart with
        // InterruptedException.
        while (!this.taskCommunication.isFinished()) {
            Thread.sleep(2000);
        }
        // Both runner loops check the interrupt flag, so interrupting stops them. doStart still
        // returns normally after a failure, so callers must check the communication themselves.
        if (this.taskCommunication.isFailed()) {
            if (threadReader.isAlive()){
                threadReader.interrupt();
            }
            if (threadWriter.isAlive()){
                threadWriter.interrupt();
            }
        }
    }

}
