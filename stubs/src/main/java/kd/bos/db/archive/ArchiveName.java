// Stand-in for the platform class kd.bos.db.archive.ArchiveName: names of the archive work tables of a table.
package kd.bos.db.archive;

public final class ArchiveName {

    private final String table;

    private ArchiveName(String table) {
        this.table = table;
    }

    /** Takes a table name, without or within one pair of quotes (' " `). */
    public static ArchiveName of(String table) {
        char ch = table.charAt(0);
        if (ch == '\'' || ch == '"' || ch == '`') {
            if (table.charAt(table.length() - 1) != ch) {
                throw new IllegalArgumentException("Irregular name:" + table);
            }
            table = table.substring(1, table.length() - 1);
        }
        return new ArchiveName(table);
    }

    /** Key table (fid, findex) of the archive run with the given suffix. */
    public String getArchivePkmTable(int suffix) {
        return table + "_pkm" + suffix;
    }

    /** Archive index (pk) table. */
    public String getArchivePkTable() {
        return table + "_apk";
    }

    /** Map table of the backup copies (fid, ftaskid, ftable_name, fmap_name, fcleanstatus). */
    public String getArchiveMapTable() {
        return table + "_amap";
    }
}
