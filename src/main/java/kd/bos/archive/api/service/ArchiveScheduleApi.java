package kd.bos.archive.api.service;

import java.util.List;

import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.dto.ArchiveSchedule;
import kd.bos.dataentity.entity.LocaleString;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;

/**
 * The update overloads differ only by parameter type, so update(id, null) matches String,
 * LocaleString, ArchivePlan and List alike and does not compile; cast the null. add(null, plan,
 * rules) is ambiguous the same way. The LocaleString forms are SdkInternal. An ArchivePlan's
 * period has effect only when its repeat mode is not NONE. retry takes an execution record id, not
 * a schedule id.
 */
@ScriptDeprecated
public interface ArchiveScheduleApi {

    /**
     * 创建归档计划
     * 不会进行归档规则的校验, 例如: 重复的计划
     * 校验层请调用方实现
     *
     * @param name            计划名称
     * @param archivePlan     计划安排, 开始结束时间等
     * @param archiveRuleList 包含的归档规则
     * @return 归档计划
     */
    ArchiveSchedule add(String name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleList);

    /**
     * 创建归档计划, 国际化接口
     * 不会进行归档规则的校验, 例如: 重复的计划
     * 校验层请调用方实现
     *
     * @param name            计划名称
     * @param archivePlan     计划安排, 开始结束时间等
     * @param archiveRuleList 包含的归档规则
     * @return 归档计划
     */
    @SdkInternal
    ArchiveSchedule add(LocaleString name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleList);

    /**
     * 查询归档计划, 全部
     * @return 归档计划列表
     */
    List<ArchiveSchedule> findAll();

    /**
     * 获取指定id的归档计划
     * @param scheduleId 归档计划id
     * @return 归档计划
     */
    ArchiveSchedule find(long scheduleId);

    /**
     * 删除指定id的归档计划
     * @param scheduleId 归档计划id
     */
    void delete(long scheduleId);

    /**
     * 启用指定id的归档计划
     * @param scheduleId 归档计划id
     */
    void enable(long scheduleId);

    /**
     * 停用指定id的归档计划
     * @param scheduleId 归档计划id
     */
    void disable(long scheduleId);

    /**
     * 更新计划名称
     * @param scheduleId 修改的id
     * @param newName 新的名称
     */
    void update(long scheduleId, String newName);

    /**
     * 更新计划名称, 国际化接口
     * @param scheduleId 修改的id
     * @param newName 新的名称
     */
    @SdkInternal
    void update(long scheduleId, LocaleString newName);

    /**
     * 更新归档计划的安排
     * @param scheduleId 修改的计划id
     * @param archivePlan 新的计划安排
     */
    void update(long scheduleId, ArchivePlan archivePlan);

    /**
     * 更新归档计划中的归档规则列表
     * @param scheduleId 修改的计划id
     * @param archiveRuleList 新的归档规则列表
     */
    void update(long scheduleId, List<ArchiveRule> archiveRuleList);

    /**
     * 更新归档计划的名称, 计划安排以及规则列表
     * @param scheduleId 修改的计划id
     * @param newName 新名字
     * @param archivePlan 新的计划安排
     * @param archiveRuleList 新的归档规则列表
     */
    void update(long scheduleId, String newName, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleList);

    /**
     * 更新归档计划的名称, 计划安排以及规则列表, 国际化接口
     * @param scheduleId 修改的计划id
     * @param newName 新名字
     * @param archivePlan 新的计划安排
     * @param archiveRuleList 新的归档规则列表
     */
    @SdkInternal
    void update(long scheduleId, LocaleString newName, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleList);


    /**
     * 按照指定id重试归档记录
     * @param scheduleRecordId 重试的归档计划执行记录id
     */
    void retry(long scheduleRecordId);
}
