// Stands in for Realm Java's io.realm.annotations.Ignore (written from the app's models): a field marked with it
// is not stored by the io.realm replacement in stubs/realm.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
