/*
 * Lists the archive routes that a new or edited archive database may pick: those from
 * MCArchive.getArchiveRoutes, minus the dbKeys already stored.
 */
package kd.bos.archive.api.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.McDatabase;
import kd.bos.archive.api.service.ArchiveMcApi;
import kd.bos.db.archive.MCArchive;

public class ArchiveMcApiImpl implements ArchiveMcApi {

    private static final ArchiveMcApiImpl instance = new ArchiveMcApiImpl();

    public static ArchiveMcApiImpl get() {
        return instance;
    }

    /**
     * The archive routes of the management centre that no archive database holds yet; key, the
     * dbKey of the database being edited, stays in the list though taken.
     */
    public List<McDatabase> findDatabase(String key) {
        // Taken keys are read afresh from every archive database on each call.
        Set<String> taken = ArchiveDatabaseApiImpl.get().findAll().stream().map(ArchiveDatabase::getDbKey).collect(Collectors.toSet());
        List<McDatabase> ret = new ArrayList<>();
        for (String routeKey : MCArchive.getArchiveRoutes()) {
            // With routes a, b and c, stored keys a and b, and key b, the result is b and c. A
            // null key matches nothing, so only free routes remain.
            if (routeKey.equals(key) || !taken.contains(routeKey)) {
                ret.add(new McDatabase(routeKey, routeKey));
            }
        }
        return ret;
    }
}
