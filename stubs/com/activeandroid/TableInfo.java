/*
 * Part of the ActiveAndroid stand-in (see ActiveAndroid.java): the table and columns of one Model
 * class, read from its annotations; the table is created when the class is first used.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();

    private final String name;
    private final Map<String, Field> columns = new HashMap<String, Field>();

    private TableInfo(Class<? extends Model> type) {
        name = type.getAnnotation(Table.class).name();
        List<String> definitions = new ArrayList<String>();
        List<String> indexes = new ArrayList<String>();
        definitions.add(ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                field.setAccessible(true);
                String columnName = column.name().isEmpty() ? field.getName() : column.name();
                columns.put(columnName, field);
                String definition = columnName + " " + sqlType(field.getType());
                if (column.unique()) {
                    definition += " UNIQUE ON CONFLICT " + column.onUniqueConflict().name();
                }
                definitions.add(definition);
                if (column.index()) {
                    indexes.add("CREATE INDEX IF NOT EXISTS index_" + name + "_" + columnName
                            + " ON " + name + " (" + columnName + ")");
                }
            }
        }
        ActiveAndroid.getDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + name + " ("
                + String.join(", ", definitions) + ")");
        for (String index : indexes) {
            ActiveAndroid.getDatabase().execSQL(index);
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = TABLES.get(type);
        if (info == null) {
            info = new TableInfo(type);
            TABLES.put(type, info);
        }
        return info;
    }

    static synchronized void clear() {
        TABLES.clear();
    }

    public String getName() {
        return name;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                Object value = column.getValue().get(model);
                String key = column.getKey();
                if (value == null) {
                    values.putNull(key);
                } else if (value instanceof Boolean) {
                    values.put(key, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(key, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(key, ((Number) value).longValue());
                } else {
                    // Any other value, a Model reference included, is stored as its toString()
                    // text in this stub, unlike ActiveAndroid, which stores a referenced Model as
                    // its id and converts other types through its type serializers.
                    values.put(key, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public void load(Model model, Cursor cursor) {
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                int index = cursor.getColumnIndex(column.getKey());
                if (index < 0) {
                    continue;
                }
                Field field = column.getValue();
                // A field of any type not matched below, such as an enum or a Model reference, is
                // left unchanged in this stub, unlike ActiveAndroid, which loads those too.
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (type == float.class || type == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                }
            }
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
