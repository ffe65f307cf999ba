/*
 * Robolectric tests of the product detail screen against the local TestServer. One test opens
 * product 203 and checks its texts, banner URLs, detail image size and shop links. The other calls
 * the two Picasso-based decoders directly on a worker thread and checks decoding both the whole
 * image and a tile. Every test ends with closeAll from Screens.
 */
package com.welrinor.medical.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.welrinor.medical.Custome.PicassoDecoder;
import com.welrinor.medical.Custome.PicassoRegionDecoder;
import com.welrinor.medical.R;
import com.welrinor.medical.TestServer;
import com.welrinor.medical.activity.StoreDeviceDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.welrinor.medical.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    @Test
    public void detailShowsTheProductItsImagesAndShopLinks() throws Exception {
        // Base URL of product 203's files on the test server; the banner list is compared against
        // file names under it.
        String files = "http://127.0.0.1:" + TestServer.get().port() + "/files/products/203/";
        // The extras type storeFragment and id 203 are the same pair StoreTest sees the store list
        // send when a row is clicked.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StoreDeviceDetailActivity.class)
                .putExtra("type", "storeFragment").putExtra("id", "203");
        StoreDeviceDetailActivity detail = open(StoreDeviceDetailActivity.class, open);
        TextView name = detail.findViewById(R.id.tv_name);
        // The name fills in only after the server's answer arrives, so the test polls until it is
        // non-empty before reading any field.
        until("detail", () -> name.getText().length() > 0);
        assertEquals("医美眼部理疗仪 M3", name.getText().toString());
        assertEquals("医美理疗", text(detail, R.id.tv_fit));
        assertEquals("眼周护理，温热按摩。", text(detail, R.id.tv_value));
        // Opened with type storeFragment, the add layout is expected to be hidden; ServerDownTest
        // opens with type alldevice and taps it.
        assertEquals(View.GONE, detail.findViewById(R.id.layout_add).getVisibility());

        // Order matters here: banner1 comes before banner2.
        assertEquals(Arrays.asList(files + "banner1.png", files + "banner2.png"), detail.getMBannerData());
        Run.imagesArrived(detail); // Glide's banner pages, and the detail image's size read by PicassoRegionDecoder
        // the detail image (360x720, unlike the others) loads through the Picasso decoders as the view is drawn
        SubsamplingScaleImageView image = detail.findViewById(R.id.im_detail);
        // The canvas gives the view a size to draw into, and each poll draws it again so the image
        // load can go on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        until("detail image", () -> {
            image.draw(canvas);
            return image.isImageLoaded();
        });
        // The source size comes from the decoded image, not from the view: 360x720, even though
        // the canvas is 320x480.
        assertEquals(360, image.getSWidth());
        assertEquals(720, image.getSHeight());

        // The layout_jd link opens the product's shop URL through an ACTION_VIEW intent, while
        // layout_tian starts nothing and shows a toast instead.
        tap(detail, R.id.layout_jd);
        Intent shop = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/jd/203", shop.getDataString());
        tap(detail, R.id.layout_tian);
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(detail.getString(R.string.toast_link), toast());
    }

    @Test
    public void decodersLoadTheDetailImageWholeOrInTiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("http://127.0.0.1:" + TestServer.get().port() + "/files/products/101/detail.png");
        PicassoRegionDecoder tiles = new PicassoRegionDecoder(new OkHttpClient());
        // got[0] holds the whole bitmap or, if either call throws, the exception, which then fails
        // the Bitmap cast below.
        Object[] got = new Object[2];
        Thread worker = new Thread(() -> { // off the main thread, as SubsamplingScaleImageView calls them (Picasso insists)
            try {
                got[0] = new PicassoDecoder("test", Picasso.with(context)).decode(context, uri);
                got[1] = tiles.init(context, uri);
            } catch (Exception e) {
                got[0] = e;
            }
        });
        worker.start();
        // join waits for the worker, so its writes to got are visible to the test thread.
        worker.join();
        assertEquals(720, ((Bitmap) got[0]).getHeight());
        // init returns the full image size as a Point: width 360 and height 720.
        assertEquals(new Point(360, 720), got[1]);
        assertTrue(tiles.isReady());
        // Rect(0, 360, 180, 720) is the bottom-left quarter, 180 wide and 360 high. Sample size 1
        // keeps full resolution, so the tile height is 720 - 360 = 360.
        assertEquals(360, tiles.decodeRegion(new Rect(0, 360, 180, 720), 1).getHeight());
        tiles.recycle();
        // After recycle the decoder reports not ready, so it cannot serve tiles until init runs
        // again.
        assertFalse(tiles.isReady());
    }
}
