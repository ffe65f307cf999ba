// Stands in for Realm Java's io.realm.RealmQuery (written from the app's callers): equalTo conditions on fields
// named as in the model class, matched by reflection against the stored objects.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fields.add(fieldName);
        values.add(value);
        return this;
    }

    /** The stored (managed) objects that match, in insertion order. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        synchronized (Realm.LOCK) {
            for (RealmObject o : Realm.table(clazz)) {
                if (matches(o)) {
                    results.add((E) o);
                }
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private boolean matches(Object o) {
        for (int i = 0; i < fields.size(); i++) {
            Object v = Realm.get(Realm.field(clazz, fields.get(i)), o);
            if (v == null ? values.get(i) != null : !v.equals(values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
