// Stands in for PictureSelector's com.wildma.pictureselector.PictureSelector (written from the app's caller
// UserPhotoActivity): starts PictureSelectActivity, whose result (a PictureBean under PICTURE_RESULT) comes back to
// the calling activity's onActivityResult with the given request code.
package com.wildma.pictureselector;

import android.app.Activity;
import android.content.Intent;

public class PictureSelector {
    public static final int SELECT_REQUEST_CODE = 0x15;
    public static final String PICTURE_RESULT = "picture_result";

    private final Activity activity;
    private final int requestCode;

    private PictureSelector(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public static PictureSelector create(Activity activity, int requestCode) {
        return new PictureSelector(activity, requestCode);
    }

    /** cut asked the original to crop the picture; the app passes false, and no cropping is done here. */
    public void selectPicture(boolean cut) {
        activity.startActivityForResult(new Intent(activity, PictureSelectActivity.class), requestCode);
    }
}
