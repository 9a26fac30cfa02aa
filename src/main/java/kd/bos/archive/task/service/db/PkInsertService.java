/*
 * Collects the primary keys of the rows one archive task will move into a pk table named from the
 * main table and the config suffix, then cuts those keys into pages that are saved as split tasks.
 * archiveInit makes sure that table exists and, for data-sync tasks, records the latest modify
 * time already present on the target route. doArchive picks a reader and writer by plugin, parent
 * task and task type, runs them through a TaskGroupExecutor, fills the shard index, pages each
 * findex with split, and may insert cascade child tasks. The mp progress record carries toPk, so
 * an interrupted run can resume, and curStepExecuted, which guards steps meant to run once.
 */
package kd.bos.archive.task.service.db;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveReflectUtilHandle;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.archive.task.service.elasticsearch.LogEntityQFilterUtil;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.pk.PkCascadeReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardDbReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardOrmReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardPluginReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardWriter;
import kd.bos.archive.task.taskgroup.pk.PkReverseDbReader;
import kd.bos.archive.task.taskgroup.pk.PkReverseWriter;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * pk插入的实现类
 *
 */
public class PkInsertService extends TaskServiceAbst {

	/**
	 * Supplies the routes, main table, suffix, plugin and cascade configs for every step; it is
	 * set only in the constructor.
	 */
	private DBConfiguration configuration;

	/**
	 * 构造函数
	 * 
	 * @param taskEntity task对象
	 * @param configuration dbconfig对象
	 */
	public PkInsertService(ArchiveTaskEntity taskEntity, DBConfiguration configuration) {
		// Marks this service as the PKINSERT node; its key is later handed to the task group
		// executor.
		super(taskEntity, ArchiveTaskNodeEnum.PKINSERT);
		this.configuration = configuration;
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();

		// The pk table lives on the source route and is created only when absent, so a rerun
		// reuses the existing table.
		boolean isExist = TableManager.get().existTable(this.configuration.getFromRoute(),
				ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
		if (!isExist) {
			TableManager.get().createTranMvTable(this.configuration.getFromRoute(), configuration.getMainTable(),
					true, configuration.getConfigEntity().getSuffix(),
					ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber()));
		}
		// 如果任务类型为数据同步，获取最大修改时间
		if (ArchiveTaskTypeEnum.DATASYNC == this.taskEntity.getTasktype()) {
			// 最大修改时间为空时，判断表中是否存在修改时间字段
			if (this.mp.getMaxModifytime() == null) {
				// Columns are read from the target route because the cutoff must reflect data
				// already synced there.
				Imeta meta = MetaFactory.getMeta(this.configuration.getToRoute());
				List<Column> columnList = meta.queryColumns(this.configuration.getToRoute(),
						this.configuration.getMainTable());
				// The column comes from the configured time attribute, falling back to
				// fmodifytime.
				String modifyTimeField = getModifyTimeField(this.taskEntity.getConfigid(),this.taskEntity.getEntitynumber());
				boolean isFieldExist = false;
				for (Column column : columnList) {
					if (column.getColumnName().equalsIgnoreCase(modifyTimeField)) {
						isFieldExist = true;
						break;
					}
				}

				// Without the column the query is skipped and the max time stays null, so this
				// check runs again on every init.
				if (isFieldExist) {
					// On an empty table max() yields one row with a null value, so null is stored.
					// The value goes into both mp and configuration, keeping the progress record
					// and the configuration in step.
					Date maxModifytime = DB.query(this.configuration.getToRoute(),
                            ArchiveUtil.wrapSQL("select max(" + modifyTimeField + ") from "
                                    + this.configuration.getMainTable(),true,true), rs -> {
						if (rs.next()) {
							return rs.getTimestamp(1);
						}
						return null;
					});
					mp.setMaxModifytime(maxModifytime);
					configuration.setMaxModifytime(maxModifytime);
					mp.store(false);
				}

			}
		}
	}

	/**
	 * 获取对应实体修改时间字段的数据库映射名称
	 * @param configId 归档配置ID
	 * @param entityNumber 实体编码
	 * @return 修改时间字段的数据库映射名称
	 */
	private String getModifyTimeField(long configId,String entityNumber) {
		// Used when no time attribute is configured or no entity property matches it.
		String defaultModifyTimeField = "fmodifytime";
		// timeAttr is an entity property name; the loop below maps it to its column alias, e.g. a
		// property whose name equals timeAttr returns that property's alias.
		String timeAttr = ArchiveConfigRefbdRepository.get().getTimeAttr(configId,entityNumber);
		if (StringUtils.isBlank(timeAttr)) {
			return defaultModifyTimeField;
		}
		IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
		DataEntityPropertyCollection ps = dt.getProperties();
		for (IDataEntityProperty dp : ps) {
			if (dp.getName().equals(timeAttr)) {
				return dp.getAlias();
			}
		}
		return defaultModifyTimeField;
	}

	@Override
	public boolean doArchive() throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler PkInsertService doArchive begin,entitynumber:{0}, taskId:{1}",
				this.taskEntity.getEntitynumber(), taskEntity.getId()));
		// null makes the reader start from the beginning; on resume the last stored toPk is passed
		// so reading continues from the interruption point.
		Object prePk = null;
		if (mp.isContinueSharding()) {
			prePk = mp.getToPk();
			mp.setProgressDesc_1(BosRes.get(
					"bos-archive", "ArchivePkInsertService_0",
					"Continue data filtering, interrupt location pk:{0}", new Object[] { prePk }));
		} else {
			mp.setProgressDesc_1(
					BosRes.get("bos-archive", "ArchivePkInsertService_1",
							"Start to data filter, first time execute..."));
		}
		// Stored before the reader runs so the start or resume message is visible while filtering
		// is in progress.
		mp.store();
		Reader pkReader;
		Writer pkWriter;

		//是否有自定义数据过滤方式
		if(this.configuration.getArchivePlugin() == null) {
			// A cascade child task polls every 51 s, with no timeout, until its parent has moved
			// past TASKSTART, TBSTRUCTCHK and PKINSERT. Only then can its keys be read from the
			// parent's results.
			if (this.taskEntity.getParentid() != 0) {
				while (!isParentComplete()) {
					Thread.sleep(51000);//51s
				}
				pkReader = new PkCascadeReader(this.configuration, prePk);
				pkWriter = new PkForwardWriter(this.configuration, this.mp);
			} else {
				// ARCHIVE and DATACLEAN read through the ORM; for DATACLEAN of log entities the
				// matching shard tables may also be truncated first.
				if (ArchiveTaskTypeEnum.ARCHIVE == this.taskEntity.getTasktype()
						|| ArchiveTaskTypeEnum.DATACLEAN == this.taskEntity.getTasktype()) {
					pkReader = new PkForwardOrmReader(this.configuration, prePk);
					pkWriter = new PkForwardWriter(this.configuration, this.mp);
					cleanByTruncateShardingTable();
				} else if (ArchiveTaskTypeEnum.UNARCHIVE == this.taskEntity.getTasktype()) {
					// UNARCHIVE uses the reverse reader and writer pair.
					pkReader = new PkReverseDbReader(this.configuration, prePk);
					pkWriter = new PkReverseWriter(this.configuration, this.mp);
				} else {
					// All other task types, such as DATASYNC, use the DB reader, which is given
					// the modify time column.
					pkReader = new PkForwardDbReader(this.configuration, prePk,
							getModifyTimeField(this.taskEntity.getConfigid(), this.taskEntity.getEntitynumber()));
					pkWriter = new PkForwardWriter(this.configuration, this.mp);
				}

			}
		}else {
			// The plugin path empties the pk table on every run and gets no prePk, so it always
			// starts over rather than resuming.
			SqlBuilder delSqlBuilder = new SqlBuilder();
			delSqlBuilder.append("/*dialect*/");
			delSqlBuilder.append("/*XDB:NO_SHARDING*/");
			delSqlBuilder.append("truncate table ");
			delSqlBuilder.append(ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
			ArchiveUtil.wrapSqlBuilderExecute(this.configuration.getFromRoute(),delSqlBuilder);

			pkReader = new PkForwardPluginReader(this.configuration);
			pkWriter = new PkForwardWriter(this.configuration, this.mp);
		}

		// The Communication collects the reader and writer outcome; its state is checked as soon
		// as doStart returns.
		Communication runnerCommunication = new Communication();
		TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, this.configuration,
				runnerCommunication, this.taskNodeEnum.getKey());
		pkGroupExecutor.doStart();
		// 处理失败
		if (runnerCommunication.getState() == State.FAILED) {
			// On failure the full stack trace is logged and published to the task log, then
			// rethrown, so no paging or cascade step runs.
			StringWriter sw = new StringWriter();
			runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
			String error = MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive stateReturnFailed,"
					+ "entitynumber:{0}, taskId:{1}, errorinfo:{2}", this.taskEntity.getEntitynumber(),
					this.taskEntity.getId(), sw.toString());
			ArchiveUtil.logError(error, runnerCommunication.getThrowable());
			ArchiveLogPublish.get().publishLog(this.taskEntity.getId(), this.taskEntity.getId(),
					this.taskEntity.getEntitynumber(), error,getProgressType());
			throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
		}

		ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
		String mainMvTable = mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());

		// On sharded (XDB) routes each pk row copies findex from the sharding pk table where fpk
		// equals fid, so paging later groups keys by shard. Rows without a match get a null
		// findex. UNARCHIVE skips this.
		if (configuration.isXdb() && ArchiveTaskTypeEnum.UNARCHIVE != this.taskEntity.getTasktype()) {
			// 从分片主键表更新分片索引
			StringBuilder sql = new StringBuilder();
			String pkTable = TableName.of(configuration.getMainTable()).getPKTable();
			sql.append("update ").append(mainMvTable).append(" t1 set findex = (select t2.findex from ").append(pkTable)
					.append(" t2 where t1.fid = t2.fpk)");

			DB.execute(this.configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(),false,true));
		}

		// 切割page
		List<Long> indexList = getPkIndexs(mainMvTable);
		List<SplitInfo> splitAllList = new ArrayList<>(10);
		for (Long index : indexList) {
			List<SplitInfo> splitList = split(mainMvTable, index);
			splitAllList.addAll(splitList);
		}
		// Existing split tasks for this task are replaced only when at least one page exists; with
		// no pages the old rows are left as they are.
		if (splitAllList.size() > 0) {
			ArchiveSplitTaskRepository.get().deleteSplitTask(this.taskEntity.getId());
			ArchiveSplitTaskRepository.get().insertSplitTask(this.taskEntity.getId(), this.taskEntity.getEntitynumber(),
					ArchiveTaskNodeEnum.PKINSERT, splitAllList);
		}

		// Child cascade tasks are inserted at most once, guarded by curStepExecuted, and only for
		// ARCHIVE and UNARCHIVE. They hang off this task's id when its config is the cascade root,
		// otherwise off its rootid. The returned count is stored as this task's barrier count.
		if (!mp.isCurStepExecuted() && this.configuration.getChildCascadeConfigs() != null
				&& (ArchiveTaskTypeEnum.ARCHIVE == this.taskEntity.getTasktype()
						|| ArchiveTaskTypeEnum.UNARCHIVE == this.taskEntity.getTasktype())) {
			// 有分页数据时才启动下级任务
			if (splitAllList.size() > 0 && this.configuration.getChildCascadeConfigs().size() > 0) {
				int barrierCount = ArchiveTaskRepository.get().insertCascadeTask(
						this.configuration.isCascadeConfigRoot() ? this.taskEntity.getId() : this.taskEntity.getRootid(),
						this.taskEntity, this.configuration);
				ArchiveTaskRepository.get().updateBarriercount(this.taskEntity.getId(), barrierCount);
			}
			mp.setCurStepExecuted(true);
		}
		mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_3",
				"Data filter complete"));
		// Clearing toPk makes the next run start fresh instead of resuming.
		mp.setToPk(null);
		mp.store();
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler PkInsertService doArchive  end,entitynumber:{0}, taskId:{1}",
				this.taskEntity.getEntitynumber(), taskEntity.getId()));
		return false;
	}

	/**
	 * rs.getLong reads a null findex as 0, so rows without an index are grouped under 0.
	 */
	private List<Long> getPkIndexs(String mainMvTable) {
		StringBuilder pkQuerySql = new StringBuilder(256).append("SELECT DISTINCT(findex) FINDEX FROM ")
				.append(mainMvTable);
		return DB.query(this.configuration.getFromRoute(), pkQuerySql.toString(), rs -> {
			List<Long> ret = new ArrayList<>(8);
			while (rs.next()) {
				ret.add(rs.getLong(1));
			}
			return ret;
		});

	}

	/**
	 * Splits the keys of one findex into pages ordered by fid, each holding a head pk, a tail pk
	 * and a row count.
	 */
	private List<SplitInfo> split(String mainMvTable, Long index) {
		StringBuilder sql = new StringBuilder("select count(*) from ").append(mainMvTable)
				.append(" where findex =?");
		@SuppressWarnings("resource")
		long pkCount = DB.query(this.configuration.getFromRoute(), sql.toString(), new Object[] { index },
				rs -> {
					if (rs.next()) {
						return rs.getLong(1);
					}
					return 0L;
				});

		int splitPageSize = ArchiveConstant.SPLIT_PAGE_SIZE;
		long pageSize = 0;
		long lastPageSize = 0;
		int count = 0;
		// The page count is pkCount divided by the page size, rounded up. With a page size of
		// 1000, 2500 rows give 2 + 1 = 3 pages and 2000 rows give 2. At or below the page size
		// there is one page of pkCount, and zero rows give no pages.
		if (pkCount > splitPageSize) {
			pageSize = splitPageSize;
			count = (int) (pkCount / pageSize) + (pkCount % pageSize > 0 ? 1 : 0);
		} else {
			if (pkCount > 0) {
				pageSize = pkCount;
				count = 1;
			} else {
				count = 0;
			}
		}
		List<SplitInfo> splitList = new ArrayList<>(count);
		if (count > 0) {
			// The last page holds the remainder, or a full page when the division is exact: 2500
			// rows give a last page of 500, 2000 rows give 1000.
			lastPageSize = pkCount % pageSize > 0 ? pkCount % pageSize : pageSize;
			sql.setLength(0);
			sql.append("select top 1 ").append(" fid from ").append(mainMvTable).append(" where findex =?")
					.append(" order by fid asc ");
			// firstPk and endPk are the smallest and largest fid of this index; they become the
			// first page's head and the last page's tail.
			Object firstPk = DB.query(this.configuration.getFromRoute(), sql.toString(), new Object[] { index },
					rs -> {
						if (rs.next()) {
							return rs.getObject(1);
						}
						return 0L;
					});

			sql.setLength(0);
			sql.append("select top 1 ").append(" fid from ").append(mainMvTable).append(" where findex =?")
					.append(" order by fid desc ");
			Object endPk = DB.query(this.configuration.getFromRoute(), sql.toString(), new Object[] { index },
					rs -> {
						if (rs.next()) {
							return rs.getObject(1);
						}
						return 0L;
					});

			SplitInfo splitInfo;
			// All pages are created first so that, while filling page i, the head of page i + 1
			// can already be set.
			for (int i = 0; i < count; i++) {
				splitInfo = new SplitInfo();
				splitList.add(splitInfo);
				splitInfo.setIndex(index);
				splitInfo.setPageNum(i + 1);
				PairPk pairPk = new PairPk();
				splitInfo.setPairPk(pairPk);
			}

			// lastPk holds the current page's head and moves forward one page per pass.
			Object lastPk = firstPk;
			for (int i = 0; i < count; i++) {
				SplitInfo curInfo = splitList.get(i);
				if (i == 0) {
					curInfo.getPairPk().setHeadPk(firstPk);
				}
				if (i == count - 1) {
					curInfo.setPageSize(lastPageSize);
					curInfo.getPairPk().setTailPk(endPk);
				} else {
					curInfo.setPageSize(pageSize);
					SplitInfo nextInfo = splitList.get(i + 1);
					sql.setLength(0);
					// Reads from the current head with fid >= lastPk. The first row returned
					// becomes this page's tail and any later row becomes the next page's head,
					// which is also returned as the new lastPk; if only one row comes back, lastPk
					// becomes 0.
					sql.append("select top 2,").append(pageSize - 1).append(" fid from ").append(mainMvTable)
							.append(" where findex = ? ").append(" and fid >= ? ").append(" order by fid asc ");
					lastPk = DB.query(this.configuration.getFromRoute(), sql.toString(),
							new Object[] { index, lastPk }, rs -> {
								int size = 0;
								Object nextHeadPk = 0;
								while (rs.next()) {
									Object value = rs.getObject(1);
									if (size == 0) {
										curInfo.getPairPk().setTailPk(value);
									} else {
										nextInfo.getPairPk().setHeadPk(value);
										nextHeadPk = value;
									}
									size++;
								}
								return nextHeadPk;
							});
				}
			}
		}
		return splitList;
	}

	/**
	 * Truncation is done only for DATACLEAN of log entities. The configured filter must pass
	 * LogEntityQFilterUtil.verify, or the error is logged, published and thrown.
	 */
	void cleanByTruncateShardingTable() {
		if (ArchiveTaskTypeEnum.DATACLEAN != this.taskEntity.getTasktype()
				|| !ArchiveReflectUtilHandle.isLogEntity(this.taskEntity.getEntitynumber())) {
			return;
		}
		QFilter conditionQFilter = ArchiveUtil.parse2QFilter(this.configuration.getConfigEntity());
		if (!LogEntityQFilterUtil.verify(conditionQFilter)) {
			String error = MessageFormat.format("ArchiveTaskHandler PkInsertService dataclean by truncate Failed,"
					+ "entitynumber:{0}, taskId:{1}, errorinfo:{2}", this.taskEntity.getEntitynumber(),
					this.taskEntity.getId(), "qfilter config error");
			ArchiveUtil.logInfo(error);
			ArchiveLogPublish.get().publishLog(this.taskEntity.getId(), this.taskEntity.getId(),
					this.taskEntity.getEntitynumber(), error,getProgressType());
			throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
		}
		// Runs once and only on XDB routes; the flag is set even when no table was truncated.
		if (!mp.isCurStepExecuted() && this.configuration.isXdb()) {
			List<String> truncateIndexList = DataCleanByTruncate.get().cleanByTruncateShardingTable(
					this.configuration.getFromRoute(), this.taskEntity.getEntitynumber(), conditionQFilter);

			if (truncateIndexList.size() > 0) {
				mp.setProgressDesc_1(BosRes.get(
						"bos-archive", "ArchivePkInsertService_6",
						"Truncate Table complete, indexs:{0}", new Object[] { String.join(",", truncateIndexList) }));
			}
			mp.setCurStepExecuted(true);
			mp.store();
		}
	}

	/**
	 * The parent counts as complete once its node is past TASKSTART, TBSTRUCTCHK and PKINSERT.
	 */
	private boolean isParentComplete() {
		ArchiveTaskEntity archiveTaskEntity = ArchiveTaskRepository.get().loadTask(this.taskEntity.getParentid());
		if (archiveTaskEntity.getTasknode() != ArchiveTaskNodeEnum.TASKSTART
				&& archiveTaskEntity.getTasknode() != ArchiveTaskNodeEnum.TBSTRUCTCHK
				&& archiveTaskEntity.getTasknode() != ArchiveTaskNodeEnum.PKINSERT) {
			return true;
		}

		return false;
	}

}
