package kd.bos.archive.api.service;

import java.util.List;

import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.dataentity.entity.LocaleString;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;

/**
 * The String and LocaleString overloads of add and updateName take the name in the same position,
 * so passing a bare null name does not compile; cast it to pick one. The LocaleString forms are
 * marked SdkInternal. find, delete and updateName take the numeric id of a stored database, not
 * its dbKey.
 */
@ScriptDeprecated
public interface ArchiveDatabaseApi {
    /**
     * 添加 Archive Database
     * @param name 库名
     * @param dbKey 数据库key
     * @param desc 描述
     */
    ArchiveDatabase add(String name, String dbKey, String desc);

    /**
     * 添加 Archive Database
     * @param name 库名
     * @param dbKey 数据库key
     */
    ArchiveDatabase add(String name, String dbKey);

    /**
     * 添加 Archive Database 国际化
     * @param name 库名
     * @param dbKey 数据库key
     * @param desc 描述
     */
    @SdkInternal
    ArchiveDatabase add(LocaleString name, String dbKey, String desc);

    /**
     * 添加 Archive Database 国际化
     * @param name 库名
     * @param dbKey 数据库key
     */
    @SdkInternal
    ArchiveDatabase add(LocaleString name, String dbKey);

    /**
     * DAO for Archive Database
     * @return 用于归档库查询 ArchiveDatabase DTO
     */
    List<ArchiveDatabase> findAll();

    /**
     * DAO for Archive Database
     * @param id 用于归档库查询 ArchiveDatabase DTO
     */
    ArchiveDatabase find(long id);

    /**
     * DAO for Archive Database
     * @param id archive database id
     */
    void delete(long id);

    /**
     * DAO for Archive Database
     * @param id id
     * @param name name
     */
    void updateName(long id, String name);

    /**
     * DAO for Archive Database 国际化
     * @param id id
     * @param name name
     */
    @SdkInternal
    void updateName(long id, LocaleString name);
}
