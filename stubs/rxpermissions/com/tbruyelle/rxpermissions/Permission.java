// Stands in for RxPermissions' com.tbruyelle.rxpermissions.Permission (written from the app's callers, which read
// `granted` from each result of RxPermissions.requestEach).
package com.tbruyelle.rxpermissions;

public class Permission {
    public final String name;
    public final boolean granted;

    public Permission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }
}
