/*
 * Robolectric tests of the profile screens, with Session.Place in place of Geocoder so any
 * location resolves to the place locatedIn set. Tests seed attributes on the TestServer account,
 * drive a screen, and then poll the server's attribute map until the saved value appears. pick
 * sets the wheels of the latest dialog and confirms it. Where a save is tied to leaving a screen,
 * the test finishes the screen and moves the controller on before polling.
 */
package com.welrinor.medical.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.*;

import com.welrinor.medical.R;
import com.welrinor.medical.activity.*;
import com.welrinor.medical.util.LocationUtils;
import com.wildma.pictureselector.PictureSelectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static com.welrinor.medical.Screens.*;
import static com.welrinor.medical.user.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile screens: profile, nickname, avatar and the wizard after registration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Session.Place.class)
public class ProfileTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    /** Turns the wheels of the picker just shown to these values and confirms. */
    static void pick(int... values) {
        // The latest dialog is the picker that the preceding tap opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        // The wheels are gathered depth-first in view order and get the values in that order;
        // wheels beyond the given values keep theirs.
        List<NumberPicker> wheels = all(picker.getWindow().getDecorView(), NumberPicker.class);
        for (int i = 0; i < values.length; i++) wheels.get(i).setValue(values[i]);
        // Confirms with tv_save when the picker has one; otherwise it clicks the second Button
        // found in view order.
        TextView save = picker.findViewById(R.id.tv_save);
        (save != null ? save : all(picker.getWindow().getDecorView(), Button.class).get(1)).performClick();
    }

    @Test
    public void profileShowsAndSavesPickedValuesAndProvinceOnLeaving() throws Exception {
        Map<String, String> attrs = attrs(logIn(newPhone()));
        attrs.put("nickname", "小明");
        attrs.put("gender", "男");
        ActivityController<UserInforActivity> controller = controller(UserInforActivity.class, null);
        UserInforActivity screen = controller.get();
        until(() -> text(screen, R.id.tv_name_value).equals("小明"));
        assertEquals("男", text(screen, R.id.tv_sex_value));

        tap(screen, R.id.tv_sex_value);
        // Picking 1 on the sex wheel must save gender 女 on the server.
        pick(1);
        until(() -> "女".equals(attrs.get("gender")));
        tap(screen, R.id.tv_motion_value);
        pick(3);
        until(() -> "不运动".equals(attrs.get("sport")));
        tap(screen, R.id.tv_age_value);
        // A birth date of 1 January, thirty years back, has already passed this year, so the age
        // is exactly 30 whatever today's date is.
        pick(Calendar.getInstance().get(Calendar.YEAR) - 30, 1, 1);
        until(() -> "30".equals(attrs.get("age")) && text(screen, R.id.tv_age_value).equals("30"));

        locatedIn(screen, "中国", "广东省", "深圳市"); // the province is the next-to-last part of the location text
        // The location text joins country, province and city with a comma and a space.
        assertEquals("中国, 广东省, 深圳市", LocationUtils.getInstance().getLocations(screen));
        tap(screen, R.id.im_back);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy(); // as Android follows finish(): the request outlives the screen
        // The province is saved only after the screen is gone, from the location's next-to-last
        // part.
        until(() -> "广东省".equals(attrs.get("province")));
    }

    @Test
    public void nicknameScreenSavesName() throws Exception {
        Map<String, String> attrs = attrs(logIn(newPhone()));
        attrs.put("nickname", "小明");
        UserInforActivity profile = open(UserInforActivity.class, null);
        until(() -> text(profile, R.id.tv_name_value).equals("小明"));
        tap(profile, R.id.tv_name_value);
        ActivityController<UserNameActivity> controller =
                controller(UserNameActivity.class, shadowOf(profile).getNextStartedActivity());
        UserNameActivity screen = controller.get();
        assertEquals("小明", text(screen, R.id.ed_name));
        ((EditText) screen.findViewById(R.id.ed_name)).setText(" 大明 ");
        // The name was entered with spaces around it, and the saved nickname must come out
        // trimmed.
        tap(screen, R.id.tv_finish);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        until(() -> "大明".equals(attrs.get("nickname")));
    }

    @Test
    public void anAvatarWithNoValueKeepsTheDefaultPicture() throws Exception {
        Map<String, String> attrs = attrs(logIn(newPhone()));
        attrs.put("nickname", "小明");
        attrs.put("avatar", null);
        UserInforActivity profile = open(UserInforActivity.class, null);
        until(() -> text(profile, R.id.tv_name_value).equals("小明"));
        tap(profile, R.id.layout_photo);
        String url = shadowOf(profile).getNextStartedActivity().getStringExtra("Url");
        // With a null avatar the photo screen still gets an http URL, the default picture's.
        assertTrue(url, url.startsWith("http://"));
    }

    @Test
    public void avatarIsPickedUploadedAndSaved() throws Exception {
        Map<String, String> attrs = attrs(logIn(newPhone()));
        UserInforActivity profile = open(UserInforActivity.class, null);
        tap(profile, R.id.layout_photo);
        // The storage permission is granted before the photo screen opens, so its picker can
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserPhotoActivity screen = open(UserPhotoActivity.class, shadowOf(profile).getNextStartedActivity());
        tap(screen, R.id.im_change);

        // The pick is chained: UserPhotoActivity starts PictureSelectActivity for a result, and
        // that starts its own activity for a result. The test answers the inner one with a temp
        // JPEG, then hands the picker's result code and intent back to the photo screen.
        Intent select = shadowOf(screen).getNextStartedActivityForResult().intent;
        PictureSelectActivity picker = open(PictureSelectActivity.class, select);
        File image = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 400x300 bitmap written as JPEG at quality 90 serves as the picked photo.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        shadowOf(screen).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        until(() -> attrs.containsKey("avatar"));
        // The saved avatar must be the uploaded file's URL on the test server, under
        // /files/avatar/ and ending in .jpg, on any port.
        assertTrue(attrs.get("avatar").matches("http://127\\.0\\.0\\.1:\\d+/files/avatar/.+\\.jpg"));
    }

    @Test
    public void wizardSavesChoicesThenNicknameAndProvince() throws Exception {
        Map<String, String> attrs = attrs(logIn(newPhone()));
        ActivityController<ImportInforActivity> controller = controller(ImportInforActivity.class, null);
        ImportInforActivity screen = controller.get();
        // The place is set before any choice, so the province can come from it when the wizard
        // moves on.
        locatedIn(screen, "中国", "浙江省", "杭州市");
        for (int id : new int[]{R.id.rb_other_sex_female, R.id.rb_age_2, R.id.rb_other_motion_week_one})
            tap(screen, id);
        // Each radio choice is saved on its own as soon as it is tapped.
        until(() -> "女".equals(attrs.get("gender")) && "31-45".equals(attrs.get("age")) && "每周一次".equals(attrs.get("sport")));

        ((EditText) screen.findViewById(R.id.ed_name)).setText("小红");
        tap(screen, R.id.tv_next);
        next(screen, MainActivity.class);
        // The screen is stopped but not destroyed, so tv_skip can still be tapped after the saves
        // are checked.
        controller.pause().stop();
        until(() -> "小红".equals(attrs.get("nickname")) && "浙江省".equals(attrs.get("province")));
        tap(screen, R.id.tv_skip);
        // Skip leads to MainActivity as well.
        next(screen, MainActivity.class);
    }
}
