package kd.bos.archive.api.service;

import java.util.List;

import kd.bos.archive.api.dto.ArchiveBasedata;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * Rules come in two kinds, custom and bill, each with its own add and update methods, while find,
 * enable, disable, delete and updateArchiveDatabase take only a rule id. Basedata under a rule is
 * addressed by number alone: deleteBasedata and existsBasedata take only the number, and
 * ArchiveBasedata equality ignores timeAttr, so two entries sharing a number are the same entry to
 * callers. addBasedata returns nothing, so existsBasedata is the way to learn whether a number is
 * already present.
 */
@SdkPublic
@ScriptDeprecated
public interface ArchiveRuleApi {


    /**
     * 新增自定义归档规则
     *
     * @param ruleName       归档规则名称
     * @param archiveDB      归档库
     * @param filterCondDesc 归档过滤条件, 真实过滤条件对应的文案
     * @return 归档规则
     */
    ArchiveRule addByCustom(String ruleName, ArchiveDatabase archiveDB, String filterCondDesc);


    /**
     * 增加单据归档规则
     *
     * @param entityName     单据标识
     * @param archiveDB      归档库
     * @param filterCondDesc 归档过滤条件, 真实过滤条件对应的文案
     * @return 归档规则
     */
    ArchiveRule addByBill(String entityName, ArchiveDatabase archiveDB, String filterCondDesc);

    /**
     * 查询所有归档规则包含单据和自定义
     *
     * @return 归档规则列表
     */
    List<ArchiveRule> findAll();

    /**
     * 根据 id 查询归档规则
     *
     * @param id 归档规则 id
     * @return 归档规则
     */
    ArchiveRule find(long id);

    /**
     * 按照 id 更新自定义归档规则
     *
     * @param id             归档id
     * @param archiveDB      归档库
     * @param filterCondDesc 过滤条件
     */
    void updateByCustom(long id, ArchiveDatabase archiveDB, String filterCondDesc);

    /**
     * 按照 id 更新自定义归档规则
     *
     * @param id             归档id
     * @param filterCondDesc 过滤条件
     */
    void updateByCustom(long id, String filterCondDesc);

    /**
     * 按照 id 更新单据归档规则
     *
     * @param id             归档id
     * @param archiveDB      归档库
     * @param filterCondDesc 自定义过滤条件
     */
    void updateByBill(long id, ArchiveDatabase archiveDB, String filterCondDesc);

    /**
     * 按照 id 更新单据归档规则
     *
     * @param id             归档id
     * @param filterCondDesc 过滤条件
     */
    void updateByBill(long id, String filterCondDesc);

    /**
     * 按照 id 更新归档库
     *
     * @param id             归档id
     * @param archiveDatabase 归档库
     */
    void updateArchiveDatabase(long id, ArchiveDatabase archiveDatabase);

    /**
     * 启用归档规则
     *
     * @param id 归档规则 id
     */
    void enable(long id);

    /**
     * 禁用归档规则
     *
     * @param id 归档规则id
     */
    void disable(long id);

    /**
     * 删除归档规则
     *
     * @param id 归档规则id
     */
    void delete(long id);

    /**
     * 添加基础资料
     * @param id 归档规则id
     * @param archiveBasedata 增加的基础资料
     */
    void addBasedata(long id, ArchiveBasedata archiveBasedata);

    /**
     * 删除基础资料
     * @param id 归档规则id
     * @param number 删除的基础资料number
     */
    void deleteBasedata(long id, String number);

    /**
     * 更新基础资料过滤条件description
     * @param id 归档规则id
     * @param archiveBasedata 更新的基础资料
     */
    void updateBasedata(long id, ArchiveBasedata archiveBasedata);

    /**
     * 判断基础资料是否已存在
     * @param id 归档规则id
     * @param number 基础资料number
     * @return true: 存在, false: 不存在
     */
    boolean existsBasedata(long id, String number);

    /**
     * 查询归档规则下的所有基础资料
     * @param id 归档规则
     * @return 基础资料
     */
    List<ArchiveBasedata> findAllBasedata(long id);
}
