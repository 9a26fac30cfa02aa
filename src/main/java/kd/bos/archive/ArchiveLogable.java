/*
 * Gives every class that implements it one shared module log, named after ArchiveLogable.
 */
package kd.bos.archive;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Supplies the module's log.
 */
public interface ArchiveLogable {

    Log log = LogFactory.getLog(ArchiveLogable.class);
}
