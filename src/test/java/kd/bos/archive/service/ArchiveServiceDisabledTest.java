/*
 * Checks that when archive.enable is false, start() starts nothing: isStarted stays false, no
 * thread named with the ARCHIVE- prefix exists, and stop() may still be called.
 */
package kd.bos.archive.service;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.archive.schedule.ScheduleServiceStarter;

class ArchiveServiceDisabledTest {

    @Test
    void nothingStartsWhenArchiveIsDisabled() {
        // This is a JVM-wide property and is not cleared afterwards.
        System.setProperty("archive.enable", "false");
        ScheduleServiceStarter starter = new ScheduleServiceStarter();
        starter.start();
        assertFalse(starter.isStarted());
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("ARCHIVE-")));
        starter.stop();
    }
}
