/*
 * Checks how DataCleanByTruncate.handleQFilter narrows an opdate range to whole monthly or yearly
 * shards. A shard counts only if the filter covers all of it, so a partly covered start or end
 * shard is dropped. bounds builds the filter, runs it through the chosen strategy and reads back
 * the lower bound under "opdate$" + cp and the upper bound under "opdate$<".
 */
package kd.bos.archive.task.service.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.date.DateYearStrategy;

class DataCleanByTruncateTest {

    /** The range [cp from, < to) as handed to the sharding service: "lower bound, upper bound". */
    private static String bounds(String cp, String from, String to, boolean byYear) {
        QFilter filter = new QFilter("opdate", cp, Timestamp.valueOf(from)).and("opdate", "<", Timestamp.valueOf(to));
        Map<String, Object> params = DataCleanByTruncate.get().handleQFilter(filter, byYear ? new DateYearStrategy() : new DateMonthSrategy());
        // Timestamp.toString adds the ".0" fraction seen in the expected strings.
        return new Timestamp(((Date) params.get("opdate$" + cp)).getTime()) + ", " + new Timestamp(((Date) params.get("opdate$<")).getTime());
    }

    /**
     * The upper bound is always cut down to the start of its shard: a range ending 2024-06-15
     * covers only part of June, so the bound is 2024-06-01 (2026-01-01 for yearly shards ending
     * 2026-02-01).
     */
    @Test
    void onlyShardsWhollyInsideTheRangeAreTruncated() {
        // a ">=" start at the first instant of its month takes that month in
        assertEquals("2024-03-01 00:00:00.0, 2024-06-01 00:00:00.0", bounds(">=", "2024-03-01 00:00:00", "2024-06-15 00:00:00", false));
        // a start later on the first day, or a strict one, keeps the rows before it: that month stays
        assertEquals("2024-04-01 00:00:00.0, 2024-06-01 00:00:00.0", bounds(">=", "2024-03-01 10:00:00", "2024-06-15 00:00:00", false));
        // A strict ">" excludes the first instant of March, so March is not covered whole.
        assertEquals("2024-04-01 00:00:00.0, 2024-06-01 00:00:00.0", bounds(">", "2024-03-01 00:00:00", "2024-06-15 00:00:00", false));
        // likewise for yearly shards
        assertEquals("2023-01-01 00:00:00.0, 2026-01-01 00:00:00.0", bounds(">=", "2023-01-01 00:00:00", "2026-02-01 00:00:00", true));
        // Starting at 08:30 on 2023-01-01 leaves the earlier hours of 2023 outside the range, so
        // truncation starts at 2024.
        assertEquals("2024-01-01 00:00:00.0, 2026-01-01 00:00:00.0", bounds(">=", "2023-01-01 08:30:00", "2026-02-01 00:00:00", true));
        assertEquals("2024-01-01 00:00:00.0, 2026-01-01 00:00:00.0", bounds(">", "2023-01-01 00:00:00", "2026-02-01 00:00:00", true));
    }
}
