/*
 * Immutable pair of a base-data number and a time-chain id, compared by number alone, so sets and
 * maps treat entries that share a number as one.
 */
package kd.bos.archive.api.dto;

import java.util.Objects;

public class ArchiveBasedata {
    /**
     * 基础资料number
     */
    private final String number;
    /**
     * 时间链中某个时间的id。 根据时间降序取第一个
     */
    private final String timeAttr;
    public ArchiveBasedata(String number, String timeAttr) {
        this.number = number;
        this.timeAttr = timeAttr;
    }

    public String getNumber() {
        return number;
    }
    public String getTimeAttr() {
        return timeAttr;
    }

    /**
     * Entries with the same number but different timeAttr are equal, and two null numbers also
     * match; hashCode hashes the same single field to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArchiveBasedata that = (ArchiveBasedata) o;
        return Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number);
    }
}
