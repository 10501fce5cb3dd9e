/*
 * Stand-in for the LitePal ORM (org.litepal), which no registry here serves: the entry point
 * that opens the app's SQLite database and runs queries and deletes on model tables.
 */
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.litepal.crud.LitePalSupport;

public class LitePal {
    private static final String DATABASE_NAME = "litepal.db";

    private static Context context;
    private static SQLiteDatabase database;
    private static final Set<String> createdTables = new HashSet<>();

    /**
     * Binds the database to the given application. A database opened for an earlier
     * application is closed, so the next access opens this one's file.
     */
    public static synchronized void initialize(Context appContext) {
        context = appContext.getApplicationContext();
        if (database != null) {
            database.close();
            database = null;
        }
        createdTables.clear();
    }

    /** Starts a query filtered by a where clause ("url=?") followed by its bound arguments. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions[0], whereArgs(conditions), null);
    }

    /** Starts a query sorted by the given SQL order, e.g. "createdat desc". */
    public static FluentQuery order(String column) {
        return new FluentQuery(null, null, column);
    }

    /** All rows of the model's table, by id. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null, null);
    }

    /** The row with the given id, or null when there is none. */
    public static <T> T find(Class<T> modelClass, long id) {
        return where("id=?", String.valueOf(id)).findFirst(modelClass);
    }

    /** Deletes the row with the given id and returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        return deleteAll(modelClass, "id=?", String.valueOf(id));
    }

    /**
     * Deletes the rows matching a where clause followed by its bound arguments, or every row
     * when no condition is given. Returns the number of rows deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        return getDatabase(modelClass).delete(tableName(modelClass), where, whereArgs(conditions));
    }

    /** The values bound to the where clause's "?" marks: the conditions after the first, or null. */
    private static String[] whereArgs(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /**
     * Backs {@link LitePalSupport#save()}: writes every stored field of the row that is not null
     * to its table (as LitePal does, so saving a row again keeps the columns it holds no value
     * for, e.g. a history row's icon stored meanwhile through another instance). A row with an
     * id above 0 updates the row with that id, or is inserted under that id when
     * there is none; a row without an id is inserted and gets the new id in its "id" field.
     * Returns true when a row was written.
     */
    public static boolean save(LitePalSupport row) {
        Class<?> modelClass = row.getClass();
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field field : columnFields(modelClass)) {
                if (columnName(field).equals("id")) {
                    idField = field;
                } else {
                    putColumn(values, field, row);
                }
            }
            long id = ((Number) idField.get(row)).longValue();
            String table = tableName(modelClass);
            if (id > 0) {
                if (values.size() > 0 && getDatabase(modelClass).update(table, values, "id=?", new String[]{String.valueOf(id)}) > 0) {
                    return true;
                }
                values.put("id", id);
            }
            id = getDatabase(modelClass).insert(table, "id", values);
            if (id == -1) {
                return false;
            }
            if (idField.getType() == int.class) {
                idField.setInt(row, (int) id);
            } else {
                idField.setLong(row, id);
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot save " + modelClass.getName(), e);
        }
    }

    static <T> List<T> query(Class<T> modelClass, String where, String[] args, String orderBy, String limit) {
        List<T> rows = new ArrayList<>();
        List<Field> fields = columnFields(modelClass);
        String[] columns = new String[fields.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = columnName(fields.get(i));
        }
        // Without an order this stub sorts by id; LitePal passes no order then and leaves the row
        // order to SQLite.
        try (Cursor cursor = getDatabase(modelClass).query(tableName(modelClass), columns, where, args,
                null, null, orderBy != null ? orderBy : "id", limit)) {
            while (cursor.moveToNext()) {
                T row = modelClass.getDeclaredConstructor().newInstance();
                for (int i = 0; i < columns.length; i++) {
                    readColumn(cursor, i, fields.get(i), row);
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        }
        return rows;
    }

    /** The open database, with the model's table created on first use. */
    private static synchronized SQLiteDatabase getDatabase(Class<?> modelClass) {
        if (database == null) {
            database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        String table = tableName(modelClass);
        // Tables are built from the model class on first use; LitePal builds them from the
        // mappings in litepal.xml and alters them when its version rises.
        if (createdTables.add(table)) {
            StringBuilder sql = new StringBuilder("create table if not exists " + table
                    + " (id integer primary key autoincrement");
            for (Field field : columnFields(modelClass)) {
                String column = columnName(field);
                if (!column.equals("id")) {
                    sql.append(", ").append(column).append(' ').append(columnType(field.getType()));
                }
            }
            database.execSQL(sql.append(')').toString());
        }
        return database;
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    private static String columnName(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * The model's stored fields: instance fields, not transient, of a stored type (String, int,
     * long, short, boolean, double, float, byte[], Date), from its own class up to LitePalSupport.
     */
    private static List<Field> columnFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class;
                c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Association and collection fields are skipped, whereas LitePal stores them
                // through foreign keys or extra tables.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && columnType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String columnType(Class<?> type) {
        if (type == String.class) {
            return "text";
        } else if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class
                || type == Boolean.class || type == Date.class) {
            return "integer";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "real";
        } else if (type == byte[].class) {
            return "blob";
        }
        return null;
    }

    /** Puts the field's value of the row into the values under its column name. */
    private static void putColumn(ContentValues values, Field field, Object row) throws IllegalAccessException {
        String column = columnName(field);
        Object value = field.get(row);
        if (value == null) {
            return;
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, (byte[]) value);
        }
    }

    private static void readColumn(Cursor cursor, int index, Field field, Object row) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index) && !type.isPrimitive()) {
            field.set(row, null);
        } else if (type == String.class) {
            field.set(row, cursor.getString(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(row, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(row, cursor.getLong(index));
        } else if (type == short.class || type == Short.class) {
            field.set(row, cursor.getShort(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(row, cursor.getInt(index) != 0);
        } else if (type == double.class || type == Double.class) {
            field.set(row, cursor.getDouble(index));
        } else if (type == float.class || type == Float.class) {
            field.set(row, cursor.getFloat(index));
        } else if (type == Date.class) {
            field.set(row, new Date(cursor.getLong(index)));
        } else {
            field.set(row, cursor.getBlob(index));
        }
    }
}
