package kd.bos.archive.api.service;

import java.util.Date;
import java.util.List;

import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * findScheduleResultInfo accepts many schedule ids in one call; each returned ScheduleResultInfo
 * carries its scheduleId and a TaskResultInfo list. reverse takes archive database record ids and
 * returns how many were restored.
 */
@SdkPublic
@ScriptDeprecated
public interface ArchiveResultApi {

    /**
     * 获取指定日期之前的数量
     * @param entityName 实体名称
     * @param rootEntityName 分录实体名称
     * @param date 日期
     * @return 数量
     */
    long count(String entityName, String rootEntityName, Date date);


    /**
     * 获取归档计划任务执行结果信息
     *
     * @param scheduleIds 归档计划任务 id
     * @return 归档任务，包含单据id 和 执行结果
     */
    List<ScheduleResultInfo> findScheduleResultInfo(List<Long> scheduleIds);

    /**
     * 按照指定主键id回补业务单据
     * @param entityName 单据标识
     * @param subEntityName 分录标识
     * @param archiveIds 归档库单据id
     * @return 回补成功的数量
     */
    long reverse(String entityName, String subEntityName, List<Object> archiveIds);
}
