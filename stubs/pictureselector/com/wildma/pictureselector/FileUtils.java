// Stands in for PictureSelector's com.wildma.pictureselector.FileUtils (written from the app's caller
// UserPhotoActivity, which calls deleteAllCacheImage after the upload): the cache folder picked pictures are copied to.
package com.wildma.pictureselector;

import android.content.Context;
import java.io.File;

public class FileUtils {

    static File cacheFolder(Context context) {
        return new File(context.getCacheDir(), "pictureselector");
    }

    public static void deleteAllCacheImage(Context context) {
        File[] files = cacheFolder(context).listFiles();
        if (files == null) return;
        for (File f : files) f.delete();
    }
}
