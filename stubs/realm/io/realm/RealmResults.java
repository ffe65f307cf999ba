// Stands in for Realm Java's io.realm.RealmResults (written from the app's callers): the stored objects a query
// found, as a snapshot list (not a live view).
package io.realm;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults() {
    }

    /** Removes every object in these results from the store; true if there were any. */
    public boolean deleteAllFromRealm() {
        for (E o : this) {
            Realm.remove(o);
        }
        boolean any = !isEmpty();
        clear();
        return any;
    }
}
