/*
 * Decodes a whole image by asking the given Picasso instance for it synchronously, with every
 * request marked by the tag passed to the constructor.
 */
package com.welrinor.medical.Custome;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;
import com.squareup.picasso.Picasso;

/**
 * SubsamplingScaleImageView's whole-image decoder for web images: loads the uri through Picasso.
 */
public class PicassoDecoder implements ImageDecoder {

    private final String tag;
    private final Picasso picasso;

    public PicassoDecoder(String tag, Picasso picasso) {
        this.tag = tag;
        this.picasso = picasso;
    }

    @Override
    public Bitmap decode(Context context, Uri uri) throws Exception {
        // get() blocks until the bitmap is loaded or throws, so decode must run off the main
        // thread; the tag groups these requests for Picasso's pause, resume and cancel by tag.
        return picasso.load(uri).tag(tag).get();
    }
}
