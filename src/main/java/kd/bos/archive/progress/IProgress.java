/*
 * Callers move the position with setToPk, record descriptive values and the executed SQL, and flag
 * whether rows need deleting. They then persist it all through store, whose boolean form takes an
 * isLog flag.
 */
package kd.bos.archive.progress;

/**
 * Progress of a task or split task, stored on its row.
 */
public interface IProgress {

    Object getToPk();

    void setToPk(Object toPk);

    void setProgressDesc(String key, Object value);

    void setProgressDesc_1(Object value);

    void setProgressDesc_2(Object value);

    void setProgressDesc_3(Object value);

    void setExecSql(String execSql);

    boolean isNeedDel();

    void setNeedDel(boolean needDel);

    void store(boolean isLog);

    void store();
}
