/*
 * Plain holder describing one split: its shard index, page number, page size and key range as a
 * PairPk. Nothing here checks or links the fields, and pairPk stays null until set.
 */
package kd.bos.archive.task.service.db.split.entity;

/**
 * One split of a task: shard index, page number and size, and key range (null for ES splits).
 */
public class SplitInfo {

    private long index;
    private int pageNum;
    private long pageSize;
    private PairPk pairPk;

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public PairPk getPairPk() {
        return pairPk;
    }

    public void setPairPk(PairPk pairPk) {
        this.pairPk = pairPk;
    }
}
