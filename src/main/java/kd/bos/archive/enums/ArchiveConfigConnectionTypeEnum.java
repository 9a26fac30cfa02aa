/*
 * Lists the kinds of archive connection, each pairing a stored key string with a localizable
 * display label; from maps a stored key back to its constant and getValue returns the label in the
 * current language.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 连接类型枚举
 */
@SdkPublic
@ScriptDeprecated
public enum ArchiveConfigConnectionTypeEnum {

    BILL("bill", new MultiLangEnumBridge("单据", "ArchiveConfigFilterTypeEnum_0", "bos-archive")),
    ELASTICSEARCH("es", new MultiLangEnumBridge("ElasticSearch", "ArchiveConfigFilterTypeEnum_1", "bos-archive")),
    CUSTOM("custom", new MultiLangEnumBridge("自定义", "ArchiveConfigFilterTypeEnum_2", "bos-archive"));
    private String key;
    private MultiLangEnumBridge multiLangBridge;

    private ArchiveConfigConnectionTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Linear scan over all constants comparing keys; an unknown or null key returns null rather
     * than throwing, so callers must check the result.
     */
    public static ArchiveConfigConnectionTypeEnum from(String key) {
        for (ArchiveConfigConnectionTypeEnum type : ArchiveConfigConnectionTypeEnum.values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return multiLangBridge.loadKDString();
    }
}
