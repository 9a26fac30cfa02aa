// Stand-in for the platform class kd.bos.db.archive.DBArchiveManager: archive routing is not cached here, so a reload notice is only logged.
package kd.bos.db.archive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DBArchiveManager {

    private static final Logger log = LoggerFactory.getLogger(DBArchiveManager.class);
    private static final DBArchiveManager INSTANCE = new DBArchiveManager();

    public static DBArchiveManager get() {
        return INSTANCE;
    }

    public void notifyReloadArchiveConfig(String entityNumber) {
        log.info("reload archive config of {}", entityNumber);
    }

    public void notifyReloadArchiveIndexConfig(String entityNumber) {
        log.info("reload archive index config of {}", entityNumber);
    }
}
