// Stands in for RxPermissions 0.8 (RxJava 1), com.tbruyelle.rxpermissions.RxPermissions (written from the app's
// callers: getInstance(activity).requestEach(permissions...).subscribe(...)). Permissions the system already grants
// are reported at once; the others are asked for through the activity (Activity.requestPermissions from a headless
// framework Fragment, which receives the answer) and reported when the answer comes.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import java.util.ArrayList;
import java.util.List;
import rx.Observable;
import rx.subjects.PublishSubject;

public class RxPermissions {
    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            List<Permission> known = new ArrayList<>();
            List<String> asked = new ArrayList<>();
            for (String p : permissions) {
                if (context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) {
                    known.add(new Permission(p, true));
                } else if (context instanceof Activity) {
                    asked.add(p);
                } else {
                    known.add(new Permission(p, false));
                }
            }
            if (asked.isEmpty()) return Observable.from(known);
            RequestFragment f = new RequestFragment();
            ((Activity) context).getFragmentManager().beginTransaction().add(f, null).commitNow();
            f.requestPermissions(asked.toArray(new String[0]), 1);
            return Observable.from(known).concatWith(f.results);
        });
    }

    /** Headless fragment that receives the system's answer and removes itself. */
    public static class RequestFragment extends Fragment {
        final PublishSubject<Permission> results = PublishSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                results.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED));
            }
            results.onCompleted();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
