/*
 * Lists the filter types an archive configuration can use, each pairing a key string (bill, es or
 * custom) with a localizable label; from resolves a stored key and getValue returns the label.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 过滤类型枚举
 */
@SdkPublic
@ScriptDeprecated
public enum ArchiveConfigFilterTypeEnum {

    BILL("bill", new MultiLangEnumBridge("单据", "ArchiveConfigFilterTypeEnum_0", "bos-archive")),
    ELASTICSEARCH("es", new MultiLangEnumBridge("ElasticSearch", "ArchiveConfigFilterTypeEnum_1", "bos-archive")),
    CUSTOM("custom", new MultiLangEnumBridge("自定义", "ArchiveConfigFilterTypeEnum_2", "bos-archive"));
    private String key;
    private MultiLangEnumBridge multiLangBridge;

    private ArchiveConfigFilterTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Returns null for any key that does not match exactly, including null and keys differing only
     * in case, since the comparison is String.equals.
     */
    public static ArchiveConfigFilterTypeEnum from(String key) {
        for (ArchiveConfigFilterTypeEnum type : ArchiveConfigFilterTypeEnum.values()) {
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
