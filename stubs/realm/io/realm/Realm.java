// Stands in for Realm Java's io.realm.Realm, whose Android-only native library and Gradle bytecode transformer
// cannot run on a desktop JVM or under Robolectric. Written from the app's callers (MyApplication, RealmUtils and
// the models in model/dto): a small local object store. All instances share one store, kept in memory as the model
// objects themselves (queries return these "managed" objects, so setters on them are kept) and written as JSON to
// files/default.realm.json at the end of every transaction; init reads it back. Stored are the model's own fields
// of type String, numbers and booleans, except static, transient and @Ignore ones. Changes made outside a
// transaction (which real Realm refuses) stay in memory and are written with the next transaction.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    static final Object LOCK = new Object();
    private static final Map<Class<?>, List<RealmObject>> TABLES = new LinkedHashMap<>();
    private static File file;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /** Opens the store of this app: files/default.realm.json, replacing whatever was in memory. */
    public static void init(Context context) {
        synchronized (LOCK) {
            file = new File(context.getFilesDir(), "default.realm.json");
            load();
        }
    }

    public static Realm getDefaultInstance() {
        if (file == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm.");
        }
        return new Realm();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Runs the transaction and saves the store. If it throws, the store goes back to the last saved state. */
    public void executeTransaction(Transaction transaction) {
        synchronized (LOCK) {
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                load();
                throw e;
            }
            save();
        }
    }

    /** Runs the transaction at once on the calling thread (not in the background), then calls onSuccess or onError;
     *  the app's callers do nothing in these callbacks, so waiting for the write does not matter to them. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        try {
            executeTransaction(transaction);
        } catch (Throwable e) {
            if (onError != null) {
                onError.onError(e);
            }
            return;
        }
        if (onSuccess != null) {
            onSuccess.onSuccess();
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E o = newInstance(clazz);
        synchronized (LOCK) {
            table(clazz).add(o);
        }
        return o;
    }

    /** Stores a copy of a detached object and returns the stored one; a stored object is returned as it is. */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (LOCK) {
            List<RealmObject> table = table(object.getClass());
            for (RealmObject o : table) {
                if (o == object) {
                    return object;
                }
            }
            E copy = copy(object);
            table.add(copy);
            return copy;
        }
    }

    /** Detached copies: changing them does not change the store. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> list = new ArrayList<>();
        synchronized (LOCK) {
            for (E o : objects) {
                list.add(copy(o));
            }
        }
        return list;
    }

    static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = TABLES.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            TABLES.put(clazz, table);
        }
        return table;
    }

    static void remove(RealmObject object) {
        synchronized (LOCK) {
            Iterator<RealmObject> it = table(object.getClass()).iterator();
            while (it.hasNext()) {
                if (it.next() == object) {
                    it.remove();
                }
            }
        }
    }

    /** The stored fields of a model class: its own and its superclasses' up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isAnnotationPresent(Ignore.class)) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        E copy = (E) newInstance(object.getClass());
        try {
            for (Field f : fields(object.getClass())) {
                f.set(copy, f.get(object));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a public no-arg constructor", e);
        }
    }

    private static void save() {
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<Class<?>, List<RealmObject>> e : TABLES.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject o : e.getValue()) {
                    JSONObject row = new JSONObject();
                    for (Field f : fields(e.getKey())) {
                        Object v = f.get(o);
                        row.put(f.getName(), v == null ? JSONObject.NULL : v);
                    }
                    rows.put(row);
                }
                root.put(e.getKey().getName(), rows);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    private static void load() {
        TABLES.clear();
        if (!file.exists()) {
            return;
        }
        try {
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (Iterator<String> names = root.keys(); names.hasNext(); ) {
                String name = names.next();
                Class<?> clazz = Class.forName(name, true, Realm.class.getClassLoader());
                JSONArray rows = root.getJSONArray(name);
                List<RealmObject> table = table(clazz);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    RealmObject o = (RealmObject) newInstance(clazz);
                    for (Field f : fields(clazz)) {
                        if (row.has(f.getName())) {
                            f.set(o, value(row.get(f.getName()), f.getType()));
                        }
                    }
                    table.add(o);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read " + file, e);
        }
    }

    private static Object value(Object v, Class<?> type) {
        if (v == JSONObject.NULL) {
            return null;
        }
        if (!(v instanceof Number)) {
            return v;
        }
        Number n = (Number) v;
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        if (type == short.class || type == Short.class) return n.shortValue();
        if (type == byte.class || type == Byte.class) return n.byteValue();
        return n.doubleValue();
    }
}
