/*
 * Plain holder for one cascade archive node as ArchiveCascadeConfigRepositoryImpl reads it: its
 * entity number, its parent's entity number and a join field. It may also hold a link to the
 * parent node object, which callers set.
 */
package kd.bos.archive.entity;

import kd.bos.util.StringUtils;

/**
 * One node of a cascade archive tree (bos_cbs_archi_cascade); the root has no parent number.
 */
public class ArchiveCascadeConfigEntity {

    private String entitynumber;
    private String parentnumber;
    /**
     * Read from the fjoinfield column of the node's own row.
     */
    private String joinfield;
    private ArchiveCascadeConfigEntity parentCascadeConfig;

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getParentnumber() {
        return parentnumber;
    }

    public void setParentnumber(String parentnumber) {
        this.parentnumber = parentnumber;
    }

    public String getJoinfield() {
        return joinfield;
    }

    public void setJoinfield(String joinfield) {
        this.joinfield = joinfield;
    }

    public void setParentCascadeConfig(ArchiveCascadeConfigEntity parentCascadeConfig) {
        this.parentCascadeConfig = parentCascadeConfig;
    }

    /**
     * The repository's left join leaves the parent number null for a node without a parent row,
     * and StringUtils.isEmpty then makes this true.
     */
    public boolean isRoot() {
        return StringUtils.isEmpty(parentnumber);
    }

}
