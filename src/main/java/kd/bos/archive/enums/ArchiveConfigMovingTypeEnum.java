/*
 * Lists how archived data is moved, keyed by the digit strings 0, 1 and 2, each with a localizable
 * label; from turns a stored key into its constant and getValue yields the label.
 */
package kd.bos.archive.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 迁移方式
 */
@SdkPublic
@ScriptDeprecated
public enum ArchiveConfigMovingTypeEnum {

    ARCHIVE("0", new MultiLangEnumBridge("归档", "ArchiveConfigMovingTypeEnum_0", "bos-archive")),
    CLEAR("1", new MultiLangEnumBridge("清理", "ArchiveConfigMovingTypeEnum_1", "bos-archive")),
    SYNC("2", new MultiLangEnumBridge("同步", "ArchiveConfigMovingTypeEnum_2", "bos-archive"));
    private String key;
    private MultiLangEnumBridge multiLangBridge;

    ArchiveConfigMovingTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Keys are compared as strings, so the value zero must be passed as "0"; any unmatched key,
     * null included, returns null.
     */
    public static ArchiveConfigMovingTypeEnum from(String key) {
        for (ArchiveConfigMovingTypeEnum type : ArchiveConfigMovingTypeEnum.values()) {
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
