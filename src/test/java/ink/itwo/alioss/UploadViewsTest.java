/*
 * Robolectric tests of the upload views OSSFrameLayout, OSSImageView and OSSRectImageView against
 * the local server that Oss sets up. A shared listener turns each callback into a string in
 * events, so the tests check the order of calls from the end of that list. RecordingCanvas records
 * colour fills, text and bitmaps as strings instead of painting them, so drawing can be compared
 * as text. sized gives a view a 200 x 100 layout, and tap feeds it a down and up pair through its
 * parent.
 */
package ink.itwo.alioss;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import ink.itwo.alioss.upIv.OSSFrameLayout;
import ink.itwo.alioss.upIv.OSSImageView;
import ink.itwo.alioss.upIv.OSSImageViewListener;
import ink.itwo.alioss.upIv.OSSRectImageView;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadViewsTest {
    /**
     * Synchronized because listener calls and the test thread both touch this list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * onSuccess gets the file URL, onServerCallback the callback body and onProgress the
     * percentage; clear is what a tap on the delete icon triggers.
     */
    private final OSSImageViewListener listener = new OSSImageViewListener.SimpleOSSImageListener() {
        @Override
        public void onSuccess(String fileUrl) {
            events.add("success " + fileUrl);
        }

        @Override
        public void onServerCallback(String callback) {
            events.add("callback " + callback);
        }

        @Override
        public void onProgress(double pct) {
            events.add("progress " + pct);
        }

        @Override
        public void onFailure(PutObjectRequest request, Exception exception) {
            events.add("failure " + exception);
        }

        @Override
        public void clear() {
            events.add("clear");
        }
    };
    private Activity activity;
    private String url;

    /** Records what a view draws. */
    private static class RecordingCanvas extends Canvas {
        final List<String> drawn = new ArrayList<>();

        RecordingCanvas() {
            // A real 200 x 100 bitmap backs the canvas, so calls that are not overridden still
            // have something to draw on.
            super(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawColor(int color) {
            drawn.add("color " + Integer.toHexString(color));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            drawn.add("text " + text);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Records only the bitmap's width and its left edge, which is enough to check the
            // icon's size and position.
            drawn.add("icon " + bitmap.getWidth() + " at " + (int) left);
        }
    }

    @Before
    public void setUp() throws Exception {
        Oss.init();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        url = Oss.url("/" + Oss.BUCKET + "/avatar/");
    }

    private AttributeSet xml(String delEnable) {
        // Sets delIconWidth to 40 px, delEnable as given, and src to ic_del, whose BitmapDrawable
        // is what a cancel restores in the image test.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.delIconWidth, "40px").addAttribute(R.attr.delEnable, delEnable)
                .addAttribute(android.R.attr.src, "@drawable/ic_del").build();
    }

    /** Lays the view out at 200 x 100 in a plain parent, which hands it touches as a window does. */
    private static void sized(View view) {
        FrameLayout parent = new FrameLayout(view.getContext());
        parent.addView(view);
        // The EXACTLY specs fix the parent at 200 x 100, and a child added without params fills
        // it.
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 100);
    }

    private static boolean tap(View view, float x, float y) {
        View parent = (View) view.getParent();
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event lands 3 px right of and above the down event; the result of dispatching up
        // tells whether the view consumed the tap.
        return parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 3, y - 3, 0));
    }

    @Test
    public void frameLayoutUploadsAndReportsTask() throws Exception {
        OSSFrameLayout frame = new OSSFrameLayout(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(frame);
        frame.setOSSImageViewListener(listener);
        // A frame that has never uploaded already counts as completed.
        assertTrue(frame.isCompleted());
        frame.upLoad(Oss.file("frame"), "avatar");
        // Blocks until the task ends; the events are then awaited with the main looper running.
        frame.waitUntilFinished();
        Oss.await(() -> events.size() > 0 && events.get(events.size() - 1).startsWith("success"));

        assertTrue(frame.isCompleted());
        assertFalse(frame.isCanceled());
        // The 100.0 progress call must come directly before success.
        assertEquals("progress 100.0", events.get(events.size() - 2));
        assertTrue(events.get(events.size() - 1).startsWith("success " + url));
        // The second rxUpLoad starts while the first may still be running. Only the second has to
        // succeed; the first only needs to terminate.
        TestObserver<String> first = frame.rxUpLoad(Oss.file("first"), "avatar").test();
        TestObserver<String> rx = frame.rxUpLoad(Oss.file("rx"), "avatar").test();
        Oss.await(() -> first.isTerminated() && rx.isTerminated());
        rx.assertNoErrors();
        assertTrue(rx.values().get(0).startsWith(url));
    }

    @Test
    public void frameLayoutDrawsProgressAndIconOverItsChildren() {
        OSSFrameLayout frame = new OSSFrameLayout(activity, xml("true"));
        // The child records "child", so the expected string shows that the frame's overlay is
        // drawn after its children.
        frame.addView(new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                ((RecordingCanvas) canvas).drawn.add("child");
            }
        });
        sized(frame);
        frame.setProgress(42);
        RecordingCanvas canvas = new RecordingCanvas();
        frame.draw(canvas);

        // The expected string shows "42%" as text and the 40 px icon at x 150, drawn because
        // delEnable is "true" in the attributes.
        assertEquals("[child, text 42%, icon 40 at 150]", canvas.drawn.toString());
    }

    @Test
    public void frameLayoutIconTapClearsAndCancelsOnlyWhenEnabled() throws Exception {
        OSSFrameLayout frame = new OSSFrameLayout(activity);
        frame.setOSSImageViewListener(listener);
        sized(frame);
        frame.upLoad(Oss.file("frame"), "avatar");
        frame.setProgress(30);

        // A tap in the middle, away from the icon, is not consumed.
        assertFalse(tap(frame, 100, 50));
        frame.setDelEnable(false);
        // With delete disabled, even a tap on the top-right icon area is ignored and clear is not
        // called.
        assertFalse(tap(frame, 190, 10));
        assertFalse(events.contains("clear"));
        frame.setDelEnable(true);
        assertTrue(tap(frame, 190, 10));
        assertTrue(events.contains("clear"));
        // An enabled icon tap both notifies clear and cancels the running upload.
        assertTrue(frame.isCanceled());
    }

    @Test
    public void frameLayoutCancelsOnDetach() throws Exception {
        OSSFrameLayout frame = new OSSFrameLayout(activity);
        activity.setContentView(frame);
        frame.upLoad(Oss.file("frame"), "avatar");
        // Progress 30 leaves the view mid-upload, so detaching has an upload to cancel and a
        // percentage to hide.
        frame.setProgress(30);
        ((FrameLayout) frame.getParent()).removeView(frame);

        assertTrue(frame.isCanceled());
        RecordingCanvas canvas = new RecordingCanvas();
        frame.draw(canvas);
        // After the cancel on detach, no percentage text is drawn.
        assertFalse(canvas.drawn.toString().contains("text"));
    }

    @Test
    public void imageViewGivesUrlThenServerCallbackAndCancelRestoresSrc() throws Exception {
        OSSImageView image = new OSSImageView(activity, xml("true"));
        activity.setContentView(image);
        image.setOSSImageViewListener(listener);
        image.upLoad(Oss.file("image"), "avatar", Oss.callbackParam());
        // Waits for the server callback, which arrives after success.
        Oss.await(() -> events.size() > 0 && events.get(events.size() - 1).startsWith("callback"));

        assertTrue(events.get(events.size() - 2).startsWith("success " + url));
        assertTrue(events.get(events.size() - 1).startsWith("callback {\"received\":\"bucket=" + Oss.BUCKET));
        TestObserver<String> first = image.rxUpLoad(Oss.file("first"), "avatar").test();
        TestObserver<String> rx = image.rxUpLoad(Oss.file("rx"), "avatar").test();
        Oss.await(() -> first.isTerminated() && rx.isTerminated());
        rx.assertNoErrors();
        assertTrue(rx.values().get(0).startsWith(url));

        // A drawable set later is replaced on cancel by the android:src bitmap from the
        // attributes.
        image.setImageDrawable(new ColorDrawable(0xFF00FF00));
        image.cancel();
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void rectImageViewDrawsMaskAndPercentAndIconTapClears() throws Exception {
        OSSRectImageView image = new OSSRectImageView(activity, xml("false"));
        // Overrides the delEnable="false" given in the XML attributes.
        image.setDelEnable(true);
        image.setOSSImageViewListener(listener);
        sized(image);
        image.setProgress(42);
        RecordingCanvas canvas = new RecordingCanvas();
        image.draw(canvas);
        // endsWith skips whatever the image draws first; the 0x55000000 mask, meaning translucent
        // black, comes before the percentage and the icon.
        assertTrue(canvas.drawn.toString(), canvas.drawn.toString().endsWith("color 55000000, text 42%, icon 40 at 150]"));

        image.setProgress(100);
        canvas = new RecordingCanvas();
        image.draw(canvas);
        // At 100 the percentage is no longer drawn.
        assertFalse(canvas.drawn.toString().contains("text"));

        image.upLoad(Oss.file("rect"), "avatar");
        image.setDelEnable(false);
        assertFalse(tap(image, 190, 10));
        image.setDelEnable(true);
        assertTrue(tap(image, 190, 10));
        assertTrue(events.contains("clear"));
        assertTrue(image.isCanceled());
    }
}
