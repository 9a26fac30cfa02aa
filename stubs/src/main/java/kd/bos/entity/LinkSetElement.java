// Stand-in for the platform class kd.bos.entity.LinkSetElement: an entity's tracker and wb snapshot tables.
package kd.bos.entity;

public class LinkSetElement {

    private final String trackerTable;
    private final String wbSnapTable;

    public LinkSetElement(String trackerTable, String wbSnapTable) {
        this.trackerTable = trackerTable;
        this.wbSnapTable = wbSnapTable;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public String getWbSnapTable() {
        return wbSnapTable;
    }
}
