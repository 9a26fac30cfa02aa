// Stand-in for the platform class kd.bos.bundle.util.MultiLangEnumBridge.
package kd.bos.bundle.util;

import kd.bos.bundle.BosRes;

public class MultiLangEnumBridge {

    private final String text;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return BosRes.get(project, key, text);
    }
}
