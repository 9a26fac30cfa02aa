package kd.bos.archive.framework.plugin;

/**
 * 自定义归档数据过滤插件：归档方案过滤方式为自定义时，条件文本为插件类名
 */
public interface ArchivePlugin {

    /**
     * 归档任务创建配置时通知调度信息
     */
    default void callScheduleInfo(String entitynumber, long taskId, long scheduleRcdId, String archiveRoute) {
    }

    /**
     * 需要归档的主键：Iterator、Iterable（如DataSet）、数组，或null表示没有数据；元素为主键值或Row（取第一列）
     */
    Object queryPks();
}
