/*
 * Checks that a QFilter has a form the log-entity filter step accepts: conditions only on opdate
 * with Date values, either a single equality or a range.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class LogEntityQFilterUtil {
    private static final String OPDATE = "opdate";

    public static boolean verify(QFilter qfilter) {
        String headCp = qfilter.getCP();
        List<QFilter.QFilterNest> nestList = qfilter.getNests(true);

        //开始进行表达式验证
        //第一级判断的属性与过滤类型，这两个元素要先校验
        if (!verifyFieldAndType(qfilter)) {
            return false;
        }

        // Accepted shapes are a bare equality; a lower bound with exactly one AND-joined upper
        // bound; or an upper bound alone or with one AND-joined lower bound. For example, opdate
        // >= d1 and opdate < d2 passes, while opdate > d1 alone fails.
        if (headCp.equals("=")) {//当顶层为等于分别条件时
            //始终不能含有子条件
            if (nestList.size() > 0) {
                return false;
            }
        } else if (headCp.equals(">") || headCp.equals(">=")) {
            //仅能含有一个条件
            if (nestList.size() != 1) {
                return false;
            }
            if (!nestList.get(0).isAnd()) {
                return false;
            }

            if (!verifyFieldAndType(nestList.get(0).getFilter())) {
                return false;
            }

            //第二级的条件
            String nestCp = nestList.get(0).getFilter().getCP();
            if (!nestCp.equals("<") && !nestCp.equals("<=")) {
                return false;
            }
        } else if (headCp.equals("<") || headCp.equals("<=")) {
            //最多含有一个条件，只能是大于等关系
            if (nestList.size() > 1) {
                return false;
            }
            if (nestList.size() == 1) {
                if (!nestList.get(0).isAnd()) {
                    return false;
                }
                if (!verifyFieldAndType(nestList.get(0).getFilter())) {
                    return false;
                }
                String nestCp = nestList.get(0).getFilter().getCP();
                if (!nestCp.equals(">") && !nestCp.equals(">=")) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Requires the property to be exactly opdate and the value a java.util.Date; it is applied
     * both to the head filter and to its nested filter.
     */
    static boolean verifyFieldAndType(QFilter qfilter) {
        String property = qfilter.getProperty();
        Object value = qfilter.getValue();

        if (!property.equals(OPDATE)) {
            return false;
        }
        if (!(value instanceof Date)) {
            return false;
        }
        return true;
    }
}
