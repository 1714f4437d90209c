// A small replacement for LitePal written for this project.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the stored entities: each class gets a table named after it, with an autoincrement id
 * and a column for each field of a simple type (String, numbers, Boolean), its superclasses'
 * up to this one included; other fields are not stored. Conditions are a where clause with ?
 * placeholders followed by their values.
 */
public class DataSupport {

    private static final Set<String> CREATED = new HashSet<>();

    private transient long baseObjId;

    public DataSupport() {
    }

    public synchronized boolean save() {
        try {
            SQLiteDatabase db = database(getClass());
            ContentValues values = new ContentValues();
            for (Field field : columns(getClass())) put(values, field.getName(), field.get(this));
            if (baseObjId > 0) {
                return db.update(table(getClass()), values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
            }
            baseObjId = db.insert(table(getClass()), null, values);
            return baseObjId > 0;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static boolean isExist(Class<?> modelClass, String... conditions) {
        try (Cursor cursor = database(modelClass).query(table(modelClass), new String[]{"id"},
                whereClause(conditions), whereArgs(conditions), null, null, null, "1")) {
            return cursor.moveToFirst();
        }
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return database(modelClass).delete(table(modelClass), whereClause(conditions), whereArgs(conditions));
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return database(modelClass).update(table(modelClass), values, whereClause(conditions), whereArgs(conditions));
    }

    static <T> List<T> find(Class<T> modelClass, String[] conditions, String orderBy) {
        List<T> result = new ArrayList<>();
        List<Field> columns = columns(modelClass);
        try (Cursor cursor = database(modelClass).query(table(modelClass), null,
                whereClause(conditions), whereArgs(conditions), null, null, orderBy)) {
            java.lang.reflect.Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T item = constructor.newInstance();
                ((DataSupport) item).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (Field field : columns) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) field.set(item, read(cursor, index, field.getType()));
                }
                result.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + modelClass.getName(), e);
        }
        return result;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    private static String whereClause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] whereArgs(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** The database, with the class's table made on first use. */
    private static SQLiteDatabase database(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        synchronized (CREATED) {
            // LitePal makes the tables of the classes listed in litepal.xml and adds columns when
            // the version there rises; this stub makes a class's table on its first use in each
            // database and never alters a table that already exists.
            if (CREATED.add(db.getPath() + " " + modelClass.getName())) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                        .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : columns(modelClass)) {
                    Class<?> type = field.getType();
                    String sqlType = type == String.class ? "TEXT"
                            : type == double.class || type == Double.class || type == float.class || type == Float.class ? "REAL" : "INTEGER";
                    sql.append(", ").append(field.getName()).append(' ').append(sqlType);
                }
                db.execSQL(sql.append(')').toString());
            }
        }
        return db;
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || !isSimple(field.getType())) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * LitePal also stores char, Character and Date fields; here those and every other type outside
     * this list get no column, so they are neither saved nor read back.
     */
    private static boolean isSimple(Class<?> type) {
        return type == String.class || type.isPrimitive() && type != char.class && type != void.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class
                || type == Double.class || type == Float.class || type == Boolean.class;
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) values.putNull(key);
        else if (value instanceof String) values.put(key, (String) value);
        else if (value instanceof Boolean) values.put(key, (Boolean) value ? 1 : 0);
        else if (value instanceof Double || value instanceof Float) values.put(key, ((Number) value).doubleValue());
        else values.put(key, ((Number) value).longValue());
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == String.class) return cursor.getString(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == short.class || type == Short.class) return cursor.getShort(index);
        if (type == byte.class || type == Byte.class) return (byte) cursor.getInt(index);
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        return cursor.getDouble(index);
    }
}
