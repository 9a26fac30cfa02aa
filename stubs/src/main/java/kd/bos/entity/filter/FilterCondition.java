// Stand-in for the platform class kd.bos.entity.filter.FilterCondition: a flat list of rows,
// {"rows":[{"property":"billdate","cp":"<","value":"2024-01-01"},{"or":true,"property":"billno","cp":"like","value":"A%"}]}.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<FilterRow> rows = new ArrayList<>();

    public List<FilterRow> getRows() {
        return rows;
    }

    public void setRows(List<FilterRow> rows) {
        this.rows = rows;
    }

    public static class FilterRow {

        private boolean or;
        private String property;
        private String cp;
        private Object value;

        public boolean isOr() {
            return or;
        }

        public void setOr(boolean or) {
            this.or = or;
        }

        public String getProperty() {
            return property;
        }

        public void setProperty(String property) {
            this.property = property;
        }

        public String getCp() {
            return cp;
        }

        public void setCp(String cp) {
            this.cp = cp;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
