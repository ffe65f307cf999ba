// Stands in for Realm Java's io.realm.RealmObject (written from the app's callers): base class of the stored models.
package io.realm;

public abstract class RealmObject {

    /** Removes this stored object; it is written out at the end of the current transaction. */
    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
