/*
 * Holds one cluster's connection settings as filled from JSON. The credential getters turn a
 * missing value into an empty string, so callers need no null check.
 */
package kd.bos.archive.task.service.elasticsearch.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One Elasticsearch cluster: its URIs (with scheme) and credentials ("" when none).
 */
public class ESServerUri {
    /**
     * Starts empty, so a cluster whose JSON has no uriList still yields a non-null list.
     */
    private List<String> uriList = new ArrayList<>();
    private String username;
    private String password;

    public List<String> getUriList() {
        return uriList;
    }

    public void setUriList(List<String> uriList) {
        this.uriList = uriList;
    }

    public String getUsername() {
        return username == null ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
