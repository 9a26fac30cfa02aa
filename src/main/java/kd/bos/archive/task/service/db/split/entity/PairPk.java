/*
 * Holds the first and last key of one page as plain objects, set and read by whatever builds or
 * consumes a split's key range.
 */
package kd.bos.archive.task.service.db.split.entity;

/**
 * First and last key of one page.
 */
public class PairPk {

    private Object headPk;
    private Object tailPk;

    public Object getHeadPk() {
        return headPk;
    }

    public void setHeadPk(Object headPk) {
        this.headPk = headPk;
    }

    public Object getTailPk() {
        return tailPk;
    }

    public void setTailPk(Object tailPk) {
        this.tailPk = tailPk;
    }
}
