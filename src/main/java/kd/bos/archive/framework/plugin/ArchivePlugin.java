package kd.bos.archive.framework.plugin;

import java.util.Iterator;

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
     * 需要归档的主键，null表示没有数据；元素为主键值或Row（取第一列），AutoCloseable的迭代器读完后关闭
     */
    Iterator<?> queryPks();
}
