/*
 * Holds the property names to index in an entity's archive; the array is stored and returned as
 * given, not copied.
 */
package kd.bos.archive.entity;

/**
 * Index properties of an entity's archive (t_cbs_archi_index_config).
 */
public class ArchiveIndexConfigEntity {

    private String[] indicesProperties;

    public String[] getIndicesProperties() {
        return indicesProperties;
    }

    public void setIndicesProperties(String[] indicesProperties) {
        this.indicesProperties = indicesProperties;
    }
}
