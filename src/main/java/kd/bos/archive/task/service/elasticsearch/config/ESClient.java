/*
 * Builds and holds one JestClient: createClient configures the HTTP settings and replaces the held
 * client, getClient hands it out, and closeJestClient shuts it down. getClient returns null until
 * createClient has run.
 */
package kd.bos.archive.task.service.elasticsearch.config;

import io.searchbox.client.JestClient;
import io.searchbox.client.JestClientFactory;
import io.searchbox.client.config.HttpClientConfig;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ESClient {


    private JestClient jestClient;

    public JestClient getClient() {
        return jestClient;
    }

    /**
     * 创建ES客户端
     * @param endpoint ES服务地址
     * @param user 用户名
     * @param passwd 密码
     * @param multiThread  是否启用多线程
     * @param readTimeout 读取超时
     * @param discovery 是否启用自动发现
     */
    public void createClient(List<String> endpoint, String user, String passwd
            , boolean multiThread, int readTimeout, boolean discovery) {
        JestClientFactory factory = new JestClientFactory();
        // The connect timeout is fixed at 30000 ms and the pool at 200 total connections. With
        // discovery on, the list of cluster nodes is refreshed every 5 minutes.
        HttpClientConfig.Builder httpClientConfig =  new HttpClientConfig
                .Builder(endpoint)
                .multiThreaded(multiThread)
                .connTimeout(30000)
                .readTimeout(readTimeout)
                .maxTotalConnection(200)
                .discoveryEnabled(discovery)
                .discoveryFrequency(5L, TimeUnit.MINUTES);
        // Credentials are attached only when neither user nor password is an empty string.
        if(!"".equals(user) && !"".equals(passwd)){
            httpClientConfig.defaultCredentials(user, passwd);
        }
        factory.setHttpClientConfig(httpClientConfig.build());
        jestClient = factory.getObject();
    }

    public void closeJestClient() {
        // Guards the case where createClient was never called.
        if (getClient() != null) {
            getClient().shutdownClient();
        }
    }

}
