/*
 * Exercises building the archive configs of one bill entity whose entry, track, link, locale and
 * group tables yield six configs. The first call must derive the configs and store one detail row
 * per table. The second call must read those rows back into the same configs without rewriting
 * them. Configs and rows are flattened to pipe-joined strings and compared as sets, so order
 * matters only where it is asserted.
 */
package kd.bos.archive;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;

class ArchiveConfigUtilTest {

    @Test
    void configsOfBillWithEntryLocaleGroupAndLinkSetAreBuiltStoredAndReadBack() throws Exception {
        // the entity-layer lookups by name in the static blocks must all resolve
        for (String c : new String[]{"ArchiveUtil", "ArchiveReflectUtil", "ArchiveConfigUtil"}) {
            // Loading the classes runs their static initializers first, so a lookup that fails
            // shows up here rather than inside the later call.
            Class.forName("kd.bos.archive." + c);
        }
        // The archive route that the configs are expected to carry, as the last assertion checks.
        System.setProperty("mc.archive.routes", "sorm_arch");
        // initArchiveDeatil needs the rule, found by loadConfig(entity number)
        DB.execute(DBRoute.base, "insert into t_cbs_archi_config (fid,fnumber,fentitynumber,ffiltertype,fmovingtype)"
                + " values (?,?,?,?,?)", new Object[]{1L, "sorm_bill", "sorm_bill", "bill", "0"});

        // Each entry reads name, table, logic table, join field, parent field, parent table,
        // primary key, level and kind; a root has null join data and level 1.
        Set<String> expected = Set.of(
                "sorm_bill|t_sorm_bill|t_sorm_bill_x|null|null|null|fid|1|",
                "sorm_bill.track|t_sorm_bill_tc|t_sorm_bill_tc_x|FTBillId|fid|t_sorm_bill|FID|2|tc",
                "sorm_bill.wb|t_sorm_bill_wb|t_sorm_bill_wb_x|FID|FID|t_sorm_bill_tc|FEntryId|3|wb",
                "sorm_bill|t_sorm_bill_L|t_sorm_bill_L_x|fid|fid|t_sorm_bill|fid|2|lang",
                "sorm_bill|t_sorm_bill_A|t_sorm_bill_A_x|fid|fid|t_sorm_bill|fid|2|group",
                "sorm_bill.entry|t_sorm_entry|t_sorm_entry_x|fid|fid|t_sorm_bill|fentryid|2|");
        List<ArchiveConfig> first = ArchiveConfigUtil.toArchiveConfigs("sorm_bill", "sorm_arch_x", null);
        assertEquals(expected, describe(first));
        // The size is checked as well, because the set would hide a duplicate config.
        assertEquals(6, first.size());
        // a parent comes before its children
        assertEquals("sorm_bill", first.get(0).getName());
        // The config at index 2 is a child, and its parent must sit at index 0 or 1.
        assertTrue(first.indexOf(((ChildrenArchiveConfig) first.get(2)).getParent()) < 2);

        // fid stays in these rows for the later equality check but is stripped for the content
        // comparison, since the test does not fix its value.
        Set<String> rows = detailRows();
        assertEquals(Set.of("t_sorm_bill|null|1|", "t_sorm_bill_tc|t_sorm_bill|2|is_tc_table",
                "t_sorm_bill_wb|t_sorm_bill_tc|3|is_wb_table", "t_sorm_bill_L|t_sorm_bill|2|is_lang_table",
                "t_sorm_bill_A|t_sorm_bill|2|is_group_table", "t_sorm_entry|t_sorm_bill|2|"), strip(rows));

        // the second call builds from the stored rows and leaves them as they are
        List<ArchiveConfig> second = ArchiveConfigUtil.toArchiveConfigs("sorm_bill", "sorm_arch_x", null);
        assertEquals(expected, describe(second));
        // Comparing the rows with fid included shows the second call neither deleted nor
        // re-inserted them.
        assertEquals(rows, detailRows());
        assertEquals("sorm_arch", second.get(0).getArchiveKey());
    }

    private static Set<String> describe(List<ArchiveConfig> configs) {
        Set<String> ret = new HashSet<>();
        for (ArchiveConfig c : configs) {
            String d = c.getName() + '|' + c.getTable() + '|' + c.getLogicTable() + '|';
            if (c instanceof ChildrenArchiveConfig) {
                ChildrenArchiveConfig cc = (ChildrenArchiveConfig) c;
                d += cc.getJoinField() + '|' + cc.getParentField() + '|' + cc.getParent().getTable() + '|';
            } else {
                d += "null|null|null|";
            }
            // The first matching kind wins, in the order tc, wb, lang, group; a config matching
            // none gets an empty tail.
            ret.add(d + c.getPrimaryKey() + '|' + c.getLevel() + '|'
                    + (ArchiveConfigUtil.isTcTableDBConfig(c) ? "tc" : ArchiveConfigUtil.isWbTableDBConfig(c) ? "wb"
                    : ArchiveConfigUtil.isLangTableDBConfig(c) ? "lang"
                    : ArchiveConfigUtil.isGroupTableDBConfig(c) ? "group" : ""));
        }
        return ret;
    }

    private static Set<String> detailRows() {
        return DB.query(DBRoute.base, "select fid,ftablename,fparenttable,flevel,fatrribute from t_cbs_archi_detail"
                + " where fentitynumber = ?", new Object[]{"sorm_bill"}, rs -> {
            Set<String> ret = new HashSet<>();
            while (rs.next()) {
                // A null attribute becomes an empty string, so it matches the trailing empty field
                // of the plain rows.
                ret.add(rs.getLong(1) + "|" + rs.getString(2) + '|' + rs.getString(3) + '|' + rs.getInt(4) + '|'
                        + (rs.getString(5) == null ? "" : rs.getString(5)));
            }
            return ret;
        });
    }

    private static Set<String> strip(Set<String> rows) {
        Set<String> ret = new HashSet<>();
        // Drops everything up to the first pipe, that is, the fid.
        rows.forEach(r -> ret.add(r.substring(r.indexOf('|') + 1)));
        return ret;
    }
}
