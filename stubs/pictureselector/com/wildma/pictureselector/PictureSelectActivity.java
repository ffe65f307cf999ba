// Stands in for PictureSelector's own picking screen (written from the app's caller UserPhotoActivity): asks the
// system's picker for an image, copies it into the cache folder of FileUtils and returns it as a PictureBean
// (file uri and path) under PictureSelector.PICTURE_RESULT; returns no data when nothing was picked.
package com.wildma.pictureselector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureSelectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, 1);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            File dir = FileUtils.cacheFolder(this);
            dir.mkdirs();
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                PictureBean bean = new PictureBean(Uri.fromFile(file), file.getPath());
                setResult(RESULT_OK, new Intent().putExtra(PictureSelector.PICTURE_RESULT, bean));
            } catch (IOException | RuntimeException e) {
                file.delete();
            }
        }
        finish();
    }
}
