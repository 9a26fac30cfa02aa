/*
 * Row holder for the running count of an entity's rows archived under one archive route.
 * ArchiveEntityRepository loads it by id or by entity and route.
 */
package kd.bos.archive.entity;

/**
 * Count of an entity's rows archived to one archive key (t_cbs_archi_entity).
 */
public class ArchiveEntityEntity {

    private long id;
    private String entitynumber;
    private String archiveRoute;
    /**
     * Changed through incArchiveCount by the amount given, which may be negative.
     */
    private long archivecount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getArchiveRoute() {
        return archiveRoute;
    }

    public void setArchiveRoute(String archiveRoute) {
        this.archiveRoute = archiveRoute;
    }

    public long getArchivecount() {
        return archivecount;
    }

    public void setArchivecount(long archivecount) {
        this.archivecount = archivecount;
    }
}
