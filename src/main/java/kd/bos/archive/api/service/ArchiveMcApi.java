/*
 * Contract for reading the databases mc provides and keeping only those not yet taken, selected by
 * a key.
 */
package kd.bos.archive.api.service;

import java.util.List;

import kd.bos.archive.api.dto.McDatabase;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@ScriptDeprecated
public interface ArchiveMcApi {

    /**
     * 读取 mc 提供的数据库，过滤出没有被占用的数据库
     * @return mc 数据库列表
     */
    List<McDatabase> findDatabase(String key);
}
