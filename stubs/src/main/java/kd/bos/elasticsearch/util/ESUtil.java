// Stand-in for the platform's Elasticsearch helper: asks the first host for its main version.
package kd.bos.elasticsearch.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

import kd.bos.elasticsearch.config.ESConfig;

public class ESUtil {

    public static int getESMainVersion(ESConfig config) throws Exception {
        String host = config.getHosts().split(",")[0];
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + "/").openConnection();
        if (!config.getUser().isEmpty()) {
            String auth = config.getUser() + ":" + config.getPassword();
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        try (InputStream in = conn.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String number = JSON.parseObject(body).getJSONObject("version").getString("number");
            return Integer.parseInt(number.substring(0, number.indexOf('.')));
        } finally {
            conn.disconnect();
        }
    }
}
