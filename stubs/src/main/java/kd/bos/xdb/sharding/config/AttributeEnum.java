// Stand-in for the platform enum kd.bos.xdb.sharding.config.AttributeEnum: the kinds of child table.
package kd.bos.xdb.sharding.config;

public enum AttributeEnum {
    is_lang_table, is_group_table, is_lk_table, is_tc_table, is_wb_table
}
