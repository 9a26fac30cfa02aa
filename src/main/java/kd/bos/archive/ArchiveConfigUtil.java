/*
 * Builds the list of archive table configurations for one entity: a root table entry followed by
 * child entries for tracker and snapshot tables, entry tables, locale and table-group extension
 * tables and link-entry tables. toArchiveConfigs first tries to rebuild that list from stored
 * detail rows through toArchiveConfigsFromDetail. If that yields nothing, it deletes the entity's
 * detail rows and walks the ORM entity type through the two collectShardingConfig overloads, which
 * call each other recursively. When the upgrade flag is set, it then writes the fresh list back as
 * detail rows. Other methods test a config's child flags, expand cascade configs depth-first and
 * build the index config.
 */
package kd.bos.archive;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveDetailEntity;
import kd.bos.archive.entity.ArchiveDetailUpgradUtil;
import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveDetailRepository;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.util.StringUtils;
import kd.bos.xdb.mservice.SyncEntityTableContext;
import kd.bos.xdb.sharding.config.AttributeEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveConfigUtil {

	private static final Logger logger = LoggerFactory.getLogger(ArchiveConfigUtil.class);
	
	/**
	 * Platform entity types and accessors held as reflection handles. getLinkSet is static, so it
	 * is invoked with a null target; the two table getters are invoked on the link-set object it
	 * returns.
	 */
	private static Class<?> linkEntryType;
	private static Class<?> mulBasedataPropType;
	private static Method getLinkSet;
	private static Method getTrackerTable;
	private static Method getWbSnapTable;
	static {
		try {
			linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
			mulBasedataPropType = Class.forName("kd.bos.entity.property.MulBasedataProp");
			
			getLinkSet = Class.forName("kd.bos.entity.EntityMetadataCache").getMethod("getLinkSet", String.class);
			
			Class<?> ecls = Class.forName("kd.bos.entity.LinkSetElement");
			getTrackerTable = ecls.getMethod("getTrackerTable");
			getWbSnapTable = ecls.getMethod("getWbSnapTable");
		} catch (Exception ex) {
			throw ExceptionUtil.wrap(ex);
		}
	}
	
	/**
	 * EntityMetadataCache中获取连锁关联单据。
	 */
	public static List<ArchiveConfig> toArchiveConfigs(String entitynumber, String archiveRoute, String logicSuffix) {
		
		LogicArchiveRoute logicArchiveRoute = null;
		if (archiveRoute != null) {
			logicArchiveRoute = LogicArchiveRoute.of(archiveRoute);
		}
			
		// An explicit suffix wins over the route's suffix; if both archiveRoute and logicSuffix
		// are null, logicSuffix stays null and the concatenations below append the text "null" to
		// logic table names.
		if (logicSuffix == null && logicArchiveRoute != null) {
			logicSuffix = logicArchiveRoute.getLogicSuffix();
		}
		
		List<ArchiveConfig> ret = new ArrayList<ArchiveConfig>(10);
		
		// Stored details, when usable, are returned as they are, skipping the metadata walk and
		// the detail write-back at the end.
		if (toArchiveConfigsFromDetail(entitynumber, logicArchiveRoute, ret)) {
			return ret;
		}else {
			//需要根据dt生成对应的config
			ret.clear();
			// Detail rows are deleted whenever they were not used, including when they exist but
			// some row has a level below 1.
			ArchiveDetailRepository.get().deleteDetail(entitynumber);
		}
		
		IDataEntityType dt = ORM.create().getDataEntityType(entitynumber);
		// For a type alias t_x and suffix _a, the root maps table t_x to logic table t_x_a, keyed
		// on the type's primary-key alias.
		ArchiveConfig rootConfig = ArchiveConfig.table(dt.getName().toLowerCase(), //
				dt.getAlias(), dt.getAlias() + logicSuffix, //
				(logicArchiveRoute != null ? logicArchiveRoute.getRealArchiveKey() : null), //
				0, dt.getPrimaryKey().getAlias());
		ret.add(rootConfig);
		
		try {
			// The tracker and snapshot entries are added only when a link set exists and its
			// tracker table name is non-blank. Names are trimmed and lowercased. The tracker joins
			// FTBillId to the root's primary key with FID as its own key. The snapshot hangs off
			// the tracker, joining FID to FID with FEntryId as its own key.
			Object linkSet = getLinkSet.invoke(null, entitynumber);
			if (linkSet != null) {
				String tc = (String) getTrackerTable.invoke(linkSet);
				if (tc == null || tc.trim().length() <= 0) {
					// linkSet info not exists
				} else {
					tc = tc.trim().toLowerCase();
					ArchiveConfig tcConfig = ArchiveConfig.childrenTable(
							dt.getName().toLowerCase() + ".track", tc, tc + logicSuffix, "FTBillId",
							dt.getPrimaryKey().getAlias(), rootConfig, "FID");
					((ChildrenArchiveConfig) tcConfig).setTcTableConfig();

					String wb = (String) getWbSnapTable.invoke(linkSet);
					ret.add(tcConfig);
					if (wb == null || wb.trim().length() <= 0) {

					} else {
						wb = wb.trim().toLowerCase();
						ArchiveConfig wbConfig = ArchiveConfig.childrenTable(
								dt.getName().toLowerCase() + ".wb", wb, wb + logicSuffix, "FID", "FID", tcConfig,
								"FEntryId");
						((ChildrenArchiveConfig) wbConfig).setWbTableConfig();
						ret.add(wbConfig);
					}
				}
			}
		} catch (Exception ex) {
			throw ExceptionUtil.wrap(ex);
		}

		// The root level adds no entry of its own here, because rootConfig is already in the list.
		collectShardingConfig(dt, true, rootConfig, logicSuffix, ret);
		//初始化归档配置detail
		try {
			// Failures while writing detail rows are only logged, so the computed list is still
			// returned.
			if(ArchiveDetailUpgradUtil.isUpgraded()) {
				ArchiveConfigEntity archiveConfigEntity = ArchiveConfigRepository.get().loadConfig(entitynumber);
				ArchiveDetailUpgradUtil.initArchiveDeatil(archiveConfigEntity, ret, false);
			}
		}catch(Exception e) {
			logger.error("ArchiveDetailUpgradUtil.initArchiveDeatil error",e);
		}
		return ret;
	}
	
	/**
	 * Used only when the upgrade flag is set, at least one detail row exists and no
	 * SyncEntityTableContext is bound. Returns true only after adding entries to ret, so on false
	 * ret is left as it was given.
	 */
	private static boolean toArchiveConfigsFromDetail(String entitynumber, LogicArchiveRoute logicArchiveRoute,
			List<ArchiveConfig> ret) {
		//已升级，归档明细已生成，同步数据不使用明细数据
		boolean isDetailInited = ArchiveDetailUpgradUtil.isUpgraded() && ArchiveDetailRepository.get().countDetail(entitynumber) > 0;
		boolean isDeatilToConfig = false;
		if (isDetailInited && SyncEntityTableContext.get()==null) {
			List<ArchiveDetailEntity> detailEntityList = ArchiveDetailRepository.get().loadDetailList(entitynumber);
			List<ArchiveDetailEntity> levelEmptyList = detailEntityList.stream().filter(item->item.getLevel() < 1).collect(Collectors.toList());
			if (levelEmptyList.size() > 0) {
				//明细数据存在问题
			}else {
				// Only the first level-1 row becomes the root; if there is none, get(0) throws
				// IndexOutOfBoundsException.
				ArchiveDetailEntity mainEntity = detailEntityList.stream().filter(item->item.getLevel() == 1).collect(Collectors.toList()).get(0);
				ArchiveConfig rootConfig = ArchiveConfig.table(entitynumber.toLowerCase(), //
						mainEntity.getTablename(), mainEntity.getLogictablename(), //
						(logicArchiveRoute != null ? logicArchiveRoute.getRealArchiveKey() : null), //
						0, mainEntity.getPrimarykey());
				ret.add(rootConfig);
				// Children find their parent by table name among entries already built, so a
				// parent row must come earlier in load order; otherwise null is passed as the
				// parent.
				Map<String,ArchiveConfig> archiveConfigMap = new HashMap<>(8);
				archiveConfigMap.put(rootConfig.getTable(), rootConfig);
				List<ArchiveDetailEntity> childEntityList = detailEntityList.stream().filter(item->item.getLevel() > 1).collect(Collectors.toList());
				for(ArchiveDetailEntity detailEntity:childEntityList) {
					ArchiveConfig childrenConfig = ArchiveConfig.childrenTable(detailEntity.getName().toLowerCase(), //
							detailEntity.getTablename(), detailEntity.getLogictablename(), //
							detailEntity.getJoinfield(), detailEntity.getParentfield(), 
							archiveConfigMap.get(detailEntity.getParenttable()), detailEntity.getPrimarykey());
					if(StringUtils.isNotEmpty(detailEntity.getAtrribute())) {
						// valueOf throws IllegalArgumentException for text that names no
						// AttributeEnum constant; constants other than the five checked leave the
						// flags unset.
						AttributeEnum attributeEnum = AttributeEnum.valueOf(detailEntity.getAtrribute());
						if(attributeEnum==AttributeEnum.is_lang_table) {
							((ChildrenArchiveConfig) childrenConfig).setLangTableConfig();
						}else if(attributeEnum==AttributeEnum.is_group_table) {
							((ChildrenArchiveConfig) childrenConfig).setGroupTableConfig();
						}else if(attributeEnum==AttributeEnum.is_lk_table) {
							((ChildrenArchiveConfig) childrenConfig).setLkTableConfig();
						}else if(attributeEnum==AttributeEnum.is_tc_table) {
							((ChildrenArchiveConfig) childrenConfig).setTcTableConfig();
						}else if(attributeEnum==AttributeEnum.is_wb_table) {
							((ChildrenArchiveConfig) childrenConfig).setWbTableConfig();
						}
					}
					ret.add(childrenConfig);
					// Registered so that deeper rows naming this table as parent can find it.
					archiveConfigMap.put(childrenConfig.getTable(), childrenConfig);
				}
				isDeatilToConfig = true;
			}
		}
		return isDeatilToConfig;
	}


	/**
	 * For a non-root type, first adds an entry for the type's own table, named parent name + '.' +
	 * lowercased type name and joined on the parent type's primary key on both sides. That entry
	 * then becomes the parent for everything below. Each level thus lists its own table, then its
	 * extension tables, then the descendants gathered in childList.
	 */
	private static void collectShardingConfig(IDataEntityType dt, boolean rootDT, ArchiveConfig parent,
			String logicSuffix, //
			List<ArchiveConfig> list) {
		
		ArchiveConfig currentLevelShardingConfig = parent;
		if (!rootDT) {
			String pkField = dt.getParent().getPrimaryKey().getAlias();
			String childrenName = parent.getName() + '.' + dt.getName().toLowerCase();
			ArchiveConfig children = ArchiveConfig.childrenTable(
					childrenName, //
					dt.getAlias(), dt.getAlias() + logicSuffix, pkField, pkField, //
					parent, ORM.create().getDataEntityType(childrenName).getPrimaryKey().getAlias());
			list.add(children);
			currentLevelShardingConfig = children;
		}
		
		List<ArchiveConfig> childList = new ArrayList<ArchiveConfig>(10);
		// A set, so each table-group code yields one extension table even when many properties
		// share it; HashSet iteration order is not fixed.
		Set<String> tableGroupSet = new HashSet<String>();
		DataEntityPropertyCollection dps = dt.getProperties();
		int n = dps.size();
		for (int i = 0; i < n; ++i) {
			IDataEntityProperty dp = dps.get(i);
			collectShardingConfig(dp, tableGroupSet, currentLevelShardingConfig, logicSuffix, childList);
		}
		
		// Collect the sharding extend tables config...
		String pkField = dt.getPrimaryKey().getAlias();
		String name = (rootDT ? dt.getName().toLowerCase() : (parent.getName() + '.' + dt.getName().toLowerCase()));
		for (String ext : tableGroupSet) {
			// With alias t_x, group code L and suffix _a, this maps t_x_L to t_x_L_a; the key
			// comes from the ORM type looked up by the dotted name.
			ArchiveConfig extConfig = ArchiveConfig.childrenTable(
					name, //
					dt.getAlias() + '_' + ext, dt.getAlias() + '_' + ext + logicSuffix, pkField, pkField, //
					currentLevelShardingConfig, ORM.create().getDataEntityType(name).getPrimaryKey().getAlias());
			setAttr(extConfig);
			list.add(extConfig);
		}
		
		if (!childList.isEmpty()) {
			list.addAll(childList);
		}
	}
	
	/**
	 * Locale collections add the code L. Entry collections with a non-blank alias either become a
	 * link-entry child flagged as such, or are walked recursively. Multi-basedata collections with
	 * a non-blank alias are walked too. Complex properties and those for which
	 * isDbIgnoreRefBaseData is true add nothing. Any other property adds its non-empty table-group
	 * code.
	 */
	private static void collectShardingConfig(IDataEntityProperty dp, Set<String> tableGroupSet, //
			ArchiveConfig currentLevelShardingConfig, String logicSuffix, //
			List<ArchiveConfig> childList) {
		
		if (dp instanceof ICollectionProperty) {
			if (dp instanceof DynamicLocaleProperty) {
				tableGroupSet.add("L");
			} else {
				IDataEntityType itemDT = ((ICollectionProperty)dp).getItemType();
				if (IEntryType.class.isAssignableFrom(itemDT.getClass())
						&& itemDT.getAlias()!=null && itemDT.getAlias().trim().length()>0) {
					Class<?> cls = itemDT.getClass();
					if (linkEntryType.isAssignableFrom(cls)) {
						String pkField = itemDT.getParent().getPrimaryKey().getAlias();
						String childrenName = currentLevelShardingConfig.getName() + '.' + itemDT.getName().toLowerCase();
						ArchiveConfig children = ArchiveConfig.childrenTable(
								childrenName, //
								itemDT.getAlias(), itemDT.getAlias() + logicSuffix, pkField, pkField, //
								currentLevelShardingConfig, ORM.create().getDataEntityType(childrenName).getPrimaryKey().getAlias());
						((ChildrenArchiveConfig) children).setLkTableConfig();
						childList.add(children);
					} else {
						collectShardingConfig(itemDT, false, currentLevelShardingConfig, logicSuffix, childList);
					}
				}
				if (mulBasedataPropType.isAssignableFrom(dp.getClass())
						&& itemDT.getAlias() !=null && itemDT.getAlias().trim().length()>0) {
					collectShardingConfig(itemDT, false, currentLevelShardingConfig, logicSuffix, childList);
				}
			}
		} else if (dp instanceof IComplexProperty) {
			
		} else if (ORMUtil.isDbIgnoreRefBaseData(dp)) {
			
		} else {
			if (ORMUtil.isDbIgnore(dp)) {
				
			} else {
				
			}
			
			String tableGroup = dp.getTableGroup();
			if (tableGroup!=null && tableGroup.length()>0) {
				// Uppercased, so group code a and group code A yield the same table, t_x_A.
				tableGroupSet.add(tableGroup.toUpperCase());
			}
		}
	}

	private static void setAttr(ArchiveConfig sc) {
		// The match ignores case, so the locale extension t_x_L is flagged as a language table and
		// any other extension as a group table.
		if (sc.getTable().toLowerCase().endsWith("_l")) {
			((ChildrenArchiveConfig) sc).setLangTableConfig();
		} else {
			((ChildrenArchiveConfig) sc).setGroupTableConfig();
		}
	}

	/**
	 * Each predicate returns false for configs that are not ChildrenArchiveConfig.
	 */
	public static boolean isLangOrGroupTableDBConfig(ArchiveConfig sc) {
		return isLangTableDBConfig(sc) || isGroupTableDBConfig(sc);
	}
	
	public static boolean isLangTableDBConfig(ArchiveConfig sc) {
		return (sc instanceof ChildrenArchiveConfig) && ((ChildrenArchiveConfig) sc).isLangTableConfig();
	}
	
	public static boolean isGroupTableDBConfig(ArchiveConfig sc) {
		return (sc instanceof ChildrenArchiveConfig) && ((ChildrenArchiveConfig) sc).isGroupTableConfig();
	}

	public static boolean isTcTableDBConfig(ArchiveConfig sc) {
		return (sc instanceof ChildrenArchiveConfig) && ((ChildrenArchiveConfig) sc).isTcTableConfig();
	}
	
	public static boolean isWbTableDBConfig(ArchiveConfig sc) {
		return (sc instanceof ChildrenArchiveConfig) && ((ChildrenArchiveConfig) sc).isWbTableConfig();
	}
	
	public static boolean isLkTableDBConfig(ArchiveConfig sc) {
		return (sc instanceof ChildrenArchiveConfig) && ((ChildrenArchiveConfig) sc).isLkTableConfig();
	}
	
	/**
	 * Returns the given config first, then its descendants in depth-first pre-order, each linked
	 * to its parent through setParentCascadeConfig.
	 */
	public static List<ArchiveCascadeConfigEntity> toArchiveCascadeConfigs(ArchiveCascadeConfigEntity cascadeConfig) {
		List<ArchiveCascadeConfigEntity> ret = new ArrayList<ArchiveCascadeConfigEntity>();
		ret.add(cascadeConfig);
		collectCascadeConfigList(ret, cascadeConfig);
		return ret;
	}
	
	private static void collectCascadeConfigList(List<ArchiveCascadeConfigEntity> cascadeConfigList, ArchiveCascadeConfigEntity cascadeConfig) {
		List<ArchiveCascadeConfigEntity> childCascadeConfigs = ArchiveCascadeConfigRepository.get().loadCascadeChildConfig(cascadeConfig.getEntitynumber());
		for(ArchiveCascadeConfigEntity cascadeConfigEntity:childCascadeConfigs) {
			cascadeConfigEntity.setParentCascadeConfig(cascadeConfig);
			cascadeConfigList.add(cascadeConfigEntity);
			collectCascadeConfigList(cascadeConfigList,cascadeConfigEntity);
		}
	}
	
	/**
	 * Returns null when no index config exists or it lists no properties. Otherwise each property
	 * is turned into an index define on the root type, and its field is kept in the same order.
	 * The result also records whether the archive primary-key table derived from the root alias
	 * exists on the entity's DB route.
	 */
	public static ArchiveIndexConfig toArchiveIndexConfig(String entitynumber) {
		ArchiveIndexConfigEntity indexConfigEntity = ArchiveIndexConfigRepository.get().loadIndexConfig(entitynumber);
		if(indexConfigEntity!=null&&indexConfigEntity.getIndicesProperties()!=null
				&&indexConfigEntity.getIndicesProperties().length>0) {
			IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
			String tableName = rootDT.getAlias();
			ArchiveIndexDefine[] archiveIndexDefines = null;
			String[] indexFields = null;

			archiveIndexDefines = new ArchiveIndexDefine[indexConfigEntity.getIndicesProperties().length];
			indexFields = new String[indexConfigEntity.getIndicesProperties().length];
			int i = 0;
			for (String p : indexConfigEntity.getIndicesProperties()) {
				archiveIndexDefines[i] = ArchiveUtil.createIndexDefine(p, rootDT);
				indexFields[i] = archiveIndexDefines[i].getField();
				++i;
			}
			
			boolean indexTbExists = false;
			if (indexFields != null) {
				indexTbExists = DB.exitsTableForManager(DBRoute.of(rootDT.getDBRouteKey()),
						ArchiveName.of(tableName).getArchivePkTable());
			}
			ArchiveIndexConfig indexConfig = new ArchiveIndexConfig(tableName, indexFields);
			indexConfig.setIndexTbExists(indexTbExists);
			return indexConfig;
		}
		return null;
	}
}
