/*
 * Stand-in for the LitePal ORM (org.litepal), which no registry here serves: a query on one
 * model table, built from a where clause with bound arguments and an SQL order.
 */
package org.litepal;

import java.util.List;

public class FluentQuery {
    private final String where;
    private final String[] whereArgs;
    private final String orderBy;

    /** Built by {@link LitePal#where} and {@link LitePal#order}; null parts are left out. */
    FluentQuery(String where, String[] whereArgs, String orderBy) {
        this.where = where;
        this.whereArgs = whereArgs;
        this.orderBy = orderBy;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return LitePal.query(modelClass, where, whereArgs, orderBy, null);
    }

    /** The first matching row, or null. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> rows = LitePal.query(modelClass, where, whereArgs, orderBy, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The last matching row, or null. */
    public <T> T findLast(Class<T> modelClass) {
        List<T> rows = find(modelClass);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }
}
