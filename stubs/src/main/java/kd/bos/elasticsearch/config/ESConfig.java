// Stand-in for the platform's Elasticsearch connection settings: hosts "h:p[,h:p]" without scheme.
package kd.bos.elasticsearch.config;

public class ESConfig {
    private final String hosts;
    private final String user;
    private final String password;

    public ESConfig(String hosts, String user, String password) {
        this.hosts = hosts;
        this.user = user;
        this.password = password;
    }

    public String getHosts() {
        return hosts;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
