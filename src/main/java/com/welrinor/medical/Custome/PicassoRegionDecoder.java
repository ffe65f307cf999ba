/*
 * Fetches the image once in init through the given OkHttpClient, builds a BitmapRegionDecoder from
 * the response body and returns the image's full size; decodeRegion then cuts scaled tiles from
 * that one decoder. init must run before decodeRegion or recycle, since both use the decoder field
 * that only init sets.
 */
package com.welrinor.medical.Custome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.InputStream;

/**
 * SubsamplingScaleImageView's tile decoder for web images: downloads the uri with OkHttp and
 * decodes tiles of it with a BitmapRegionDecoder.
 */
public class PicassoRegionDecoder implements ImageRegionDecoder {

    private final OkHttpClient client;
    /**
     * Null until init succeeds, which is what isReady checks.
     */
    private BitmapRegionDecoder decoder;

    public PicassoRegionDecoder(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Point init(Context context, Uri uri) throws Exception {
        Request request = new Request.Builder().url(uri.toString()).build();
        // The decoder reads the encoded data out of the stream while it is built, so closing the
        // body stream at the end of this block leaves it usable.
        try (InputStream in = client.newCall(request).execute().body().byteStream()) {
            decoder = BitmapRegionDecoder.newInstance(in, false);
        }
        return new Point(decoder.getWidth(), decoder.getHeight());
    }

    @Override
    public synchronized Bitmap decodeRegion(Rect rect, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 returns the tile at half width and height, e.g. a 512x512 rect becomes a
        // 256x256 bitmap.
        options.inSampleSize = sampleSize;
        return decoder.decodeRegion(rect, options);
    }

    @Override
    public synchronized boolean isReady() {
        return decoder != null && !decoder.isRecycled();
    }

    @Override
    public synchronized void recycle() {
        decoder.recycle();
    }
}
