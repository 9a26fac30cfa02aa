package kd.bos.archive.sync;

import kd.bos.archive.task.config.WriterConfiguration;

/**
 * Checks, before a sync task's chain is linked, that its rule and destination can be written to.
 */
public class DestinationVerify {

    public static void verify(WriterConfiguration configuration) throws Exception {
        throw new UnsupportedOperationException();
    }
}
