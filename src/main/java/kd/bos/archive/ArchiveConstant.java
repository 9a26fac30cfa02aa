/*
 * Holds the archive module's size settings and the names of its configuration keys. The int
 * constants are read from JVM system properties once, when the interface is initialized, each
 * falling back to its default. A property set to non-integer text makes Integer.parseInt throw, so
 * the interface fails to initialize. The string constants are key names and identifiers only;
 * several repeat the property names the int constants read.
 */
package kd.bos.archive;

/**
 * 
 * 归档相关常量.
 *
 */
public interface ArchiveConstant {

	/**
	 * Setting -Darchive.exceed.limit.size=500000 yields 500000; leaving it unset yields 1000000.
	 */
	public static final int EXCEED_LIMIT_SIZE = Integer.parseInt(System.getProperty("archive.exceed.limit.size", "1000000"));

	public static final int PAGE_SIZE = Integer.parseInt(System.getProperty("archive.query.pagesize", "50000"));
	public static final int INSERT_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.insert.pagesize", "2500"));
	
	public static final int BUFFER_SIZE = Integer.parseInt(System.getProperty("archive.buffer.size", "1000"));

	public static final int CHANNEL_CAPACITY = Integer.parseInt(System.getProperty("archive.channel.capacity", "10000"));

	/**
	 * The cross variants default to smaller sizes than their counterparts above: 20000 against
	 * 50000 for query, 1000 against 2500 for insert, 500 against 1000 for buffer, and 2000 against
	 * 10000 for channel.
	 */
	public static final int CROSS_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.cross.query.pagesize", "20000"));
	public static final int CROSS_INSERT_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.cross.insert.pagesize", "1000"));

	public static final int CROSS_BUFFER_SIZE = Integer.parseInt(System.getProperty("archive.cross.buffer.size", "500"));

	public static final int CROSS_CHANNEL_CAPACITY = Integer.parseInt(System.getProperty("archive.cross.channel.capacity", "2000"));

	public static final int DELETE_SPLIT_SIZE = Integer.parseInt(System.getProperty("archive.delete.split.size", "2500"));
	
	public static final int SPLIT_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.split.page.size", "100000"));
	/**
	 * Defaults to ten times SPLIT_PAGE_SIZE: 1000000 against 100000.
	 */
	public static final int SYNC_SPLIT_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.split.sync.page.size", "1000000"));
	
	public static final int ES_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.query.es.pagesize", "5000"));
	public static final int ES_CROSS_INSERT_PAGE_SIZE = Integer.parseInt(System.getProperty("archive.cross.insert.es.pagesize", "1000"));
	
	/**
	 * From here on the constants are key names, not values.
	 */
	public static final String ARCHIVE_ENABLE = "archive.enable";
	public static final String ARCHIVE_ENABLE_ACCOUNTIDS = "archive.enable.accountids";
	public static final String ARCHIVE_MOVING_ENABLE = "archive.moving.enable";
	public static final String ARCHIVE_SPLIT_DEL_ENABLE = "archive.split.del.enable";//归档分表不删除源表数据模式

	public static final String ARCHIVE_RUNNING_APPID = "archive.running.appid";
	
	/**
	 * 调度间隔，单位秒
	 */
	public static final String ARCHIVE_SCANINTERVAL = "archive.scanInterval";
	
	public static final String ARCHIVE_MOVING_THREADS = "archive.moving.threads";
	public static final String ARCHIVE_MOVING_INTERVAL = "archive.moving.interval";
	public static final String ARCHIVE_MOVING_ITEMS = "archive.moving.items";
	
	public static final String ARCHIVE_DEVMODE = "archive.devmode";
	
	/**
	 * Same text as the property read for EXCEED_LIMIT_SIZE, so both name one setting; the keys
	 * below likewise match the int constants above.
	 */
	public static final String ARCHIVE_EXCEED_LIMIT_SIZE = "archive.exceed.limit.size";
	public static final String ARCHIVE_QUERY_PAGESIZE = "archive.query.pagesize";
	public static final String ARCHIVE_INSERT_PAGESIZE = "archive.insert.pagesize";
	public static final String ARCHIVE_BUFFER_SIZE = "archive.buffer.size";
	public static final String ARCHIVE_CHANNEL_CAPACITY = "archive.channel.capacity";
	
	public static final String ARCHIVE_CROSS_QUERY_PAGESIZE = "archive.cross.query.pagesize";
	public static final String ARCHIVE_CROSS_INSERT_PAGESIZE = "archive.cross.insert.pagesize";
	public static final String ARCHIVE_CROSS_BUFFER_SIZE = "archive.cross.buffer.size";
	public static final String ARCHIVE_CROSS_CHANNEL_CAPACITY = "archive.cross.channel.capacity";
	
	public static final String ARCHIVE_QUERY_ES_PAGESIZE = "archive.query.es.pagesize";
	public static final String ARCHIVE_CROSS_INSERT_ES_PAGESIZE = "archive.cross.insert.es.pagesize";
	
	public static final String ARCHIVE_DELETE_SPLIT_SIZE = "archive.delete.split.size";
	
	public static final String ARCHIVE_SPLIT_PAGE_SIZE = "archive.split.page.size";
	public static final String ARCHIVE_SPLIT_SYNC_PAGE_SIZE = "archive.split.sync.page.size";
	
	/**
	 * Unlike its neighbours, this key has no int constant read in this interface.
	 */
	public static final String ARCHIVE_SPLIT_PAGE_COUNT = "archive.split.page.count";
	
	/**
	 * 归档日志
	 */
	public static final String ARCHIVE_LOG = "archive.log";
	
	/**
	 * 是否开启并行分库归档同步
	 */
	public static final String ARCHIVE_PARALLEL_ENABLE = "archive.parallel.enable";
	
	public static final String ARCHIVE_PARALLEL_THREADS = "archive.parallel.threads";
	
	/**
	 * Identifiers of the forms and the field names used with them.
	 */
	public static final String ARCHI_DATABASE_FORM = "bos_cbs_archi_database";
	public static final String ARCHI_DATABASE_DATABASE = "database";
	
	public static final String ARCHIVE_CASCADE_ENTITY_NAME = "bos_cbs_archi_cascade";
	public static final String ARCHIVE_CASCADE_PARENT = "parent";
	public static final String ARCHIVE_CASCADE_NUMBER = "number";
	public static final String ARCHIVE_CASCADE_LONG_NUMBER = "longnumber";
	
	public static final String ARCHIVE_TASK_ABORT_RETRY_ENABLE = "archive.task.abort.retry.enable";
	
	public static final String ARCHIVE_ALLENTITY_CLEAN_ENABLE = "archive.allEntity.clean.enable";
	
	public static final String ARCHIVE_RELAY_ENABLE = "archive.relay.enable";
	
	/**
	 * 任务运行超时时间，单位分钟
	 */
	public static final String ARCHIVE_TASK_RUNNING_TIME_OUT = "archive.task.running.time.out";
	
	public static final String ARCHIVE_SYNC_DESTINATION = "archive.sync.destination";
	
	/**
	 * Property names for a connection entry.
	 */
	public static final String JDBC_URL = "jdbcUrl";
	
	public static final String USERNAME = "username";
	
	public static final String PPWORD = "ppword";
	
	/**
	 * 任务的空循环次数
	 */
	public static final String ARCHIVE_TASK_EMPTY_LOOP_TIMES = "archive.task.empty.loop.times";
	
	/**
	 * 是否开启回流
	 */
	public static final String ARCHIVE_TRAN_BACK_ENABLE = "archive.tran.back.enable";
	
	/**
	 * 索引超出默认值之后，新增节点
	 */
	public static final String ARCHIVE_INDEX_STANDARD_LIMIT = "archive.index.standard.limit";
	
	/**
	 * 回流备份数据清理
	 */
	public static final String ARCHIVE_TBBACK_CLEAN_ENABLE = "archive.tbback.clean.enable";
	
	/**
	 * 回流备份保留天数，单位天
	 */
	public static final String ARCHIVE_TBBACK_CLEAN_REMAIN = "archive.tbback.clean.remain";
	
	/**
	 * 回流清理运行间隔，单位分钟
	 */
	public static final String ARCHIVE_TBBACK_CLEAN_INTERVAL = "archive.tbback.clean.interval";
	
	/**
	 * 归档配置初始化是否从detail表读
	 */
	public static final String ARCHIVE_CONFIGINIT_FROMDETAIL_ENABLE = "archive.configinit.fromdetail.enable";
}
