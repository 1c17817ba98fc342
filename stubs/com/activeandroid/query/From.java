/*
 * Part of the ActiveAndroid stand-in (see com/activeandroid/ActiveAndroid.java): the FROM part of
 * a SELECT or DELETE, with its WHERE, ORDER BY and LIMIT clauses.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {

    private final String action;
    private final Class<T> type;
    private String where;
    private final List<Object> arguments = new ArrayList<Object>();
    private String orderBy;
    private String limit;

    From(String action, Class<T> type) {
        this.action = action;
        this.type = type;
    }

    public From<T> where(String clause) {
        where = clause;
        arguments.clear();
        return this;
    }

    public From<T> where(String clause, Object... args) {
        where(clause);
        for (Object arg : args) {
            arguments.add(arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : arg);
        }
        return this;
    }

    public From<T> orderBy(String clause) {
        orderBy = clause;
        return this;
    }

    public From<T> limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder(action).append(" FROM ").append(TableInfo.of(type).getName());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    private String[] argumentStrings() {
        String[] strings = new String[arguments.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = String.valueOf(arguments.get(i));
        }
        return strings;
    }

    /** Runs the query: the rows selected, or, for a DELETE, none after deleting. */
    public List<T> execute() {
        List<T> rows = new ArrayList<T>();
        if (!action.startsWith("SELECT")) {
            ActiveAndroid.getDatabase().execSQL(toSql(), arguments.toArray());
            // A DELETE gives an empty list in this stub, unlike ActiveAndroid, which returns null.
            return rows;
        }
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(toSql(), argumentStrings());
        try {
            while (cursor.moveToNext()) {
                // Each row is a new object in this stub, unlike ActiveAndroid, which hands back
                // the instance its cache already holds for that table and id.
                T row = type.getDeclaredConstructor().newInstance();
                TableInfo.of(type).load(row, cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    public T executeSingle() {
        if (!action.startsWith("SELECT")) {
            execute();
            return null;
        }
        limit(1);
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
