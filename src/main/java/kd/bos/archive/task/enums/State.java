/*
 * Names the three states a task group can be in.
 */
package kd.bos.archive.task.enums;

/**
 * State of a task group.
 */
public enum State {
    RUNNING, SUCCEEDED, FAILED
}
