/*
 * An AppCompatImageView that runs the same upload, progress and delete-tap logic as the frame
 * layout but draws no overlay itself. maskPaint and delBitmap are never set here, so until a
 * subclass fills delBitmap the icon hit test always fails. init records the android:src resource,
 * and cancel() restores that image and resets progress. upLoad can pass extra callback parameters
 * to the helper, and on success it also forwards the server callback body after the URL. rxUpLoad
 * turns either the URL or that body into an Observable value.
 */
package ink.itwo.alioss.upIv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.support.annotation.CallSuper;
import android.support.annotation.IntRange;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import ink.itwo.alioss.AliOSSCallBack;
import ink.itwo.alioss.AliOSSHelper;
import ink.itwo.common.util.ILog;

import io.reactivex.Observable;

import java.util.Map;

public class OSSImageView extends AppCompatImageView implements View.OnTouchListener {
    protected boolean isDelEnable = false;
    protected int progress;
    protected Paint maskPaint;
    protected int width;
    protected int height;
    protected int delWidth = 32;
    protected Bitmap delBitmap;
    protected float touchX;
    protected float touchY;
    protected OSSImageViewListener l;
    /**
     * Resource id from android:src, or 0 when there is none. cancel() shows it again.
     */
    protected int resId;

    protected OSSAsyncTask request;

    public OSSImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public OSSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public OSSImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Subclasses overriding this must call super so resId is recorded. It runs from this class's
     * constructor, before any subclass constructor body.
     */
    @CallSuper
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // getAttributeResourceValue returns the 0 default when src is absent or not a resource
            // reference.
            resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        }
    }

    /**
     * Unlike cancel(), this neither restores the src image nor resets progress. It only stops an
     * unfinished task.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (request != null && !request.isCompleted()) {
            request.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getWidth();
        height = getHeight();
    }

    @CallSuper
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // As in OSSFrameLayout, the hit box spans from 20 px left of the icon to the right edge,
        // and from the top down to the icon width plus 20.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            touchX = event.getX();
            touchY = event.getY();
            // A press on the delete icon is consumed, so that its up event comes back here even on a
            // view that isn't clickable. Any other press is left to the view's own handling.
            return isDelEnable && delBitmap != null &&
                    touchX <= width && touchX >= width - delBitmap.getWidth() - 20 &&
                    touchY >= 0 && touchY < delBitmap.getWidth() + 20 && l != null;
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            float x = event.getX();
            float y = event.getY();
            // Tap tolerance is 5 px on each axis between down and up.
            if (Math.abs(touchX - x) <= 5 && Math.abs(touchY - y) <= 5) {
                //删除按钮的判断
                if (isDelEnable && delBitmap != null &&
                        x <= width && x >= width - delBitmap.getWidth() - 20 &&
                        y >= 0 && y < delBitmap.getWidth() + 20 && l != null) {
                    // clear() runs before cancel(), which then may reset the image to src and
                    // zeroes progress.
                    l.clear();
                    cancel();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This class never draws the icon. Off, taps on the icon are ignored and subclasses don't draw it.
     */
    public OSSImageView setDelEnable(boolean delEnable) {
        isDelEnable = delEnable;
        invalidate();
        return this;
    }

    /**
     * Stored as given. How it is shown is left to subclasses' drawing.
     */
    public OSSImageView setProgress(@IntRange(from = 0, to = 100) int progress) {
        this.progress = progress;
        invalidate();
        return this;
    }

    protected Bitmap resizeImage(Bitmap source, int dstWidth, int dstHeight) {
        if (source == null) return null;
        return Bitmap.createScaledBitmap(source, dstWidth, dstHeight, true);
    }


    public OSSImageView setOSSImageViewListener(OSSImageViewListener l) {
        this.l = l;
        return this;
    }

    /**
     * True when no upload has started.
     */
    public boolean isCompleted() {
        return request == null || request.isCompleted();
    }

    public void waitUntilFinished() {
        if (request != null) {
            request.waitUntilFinished();
        }
    }

    /**
     * False when no upload has started.
     */
    public boolean isCanceled() {
        return request != null && request.isCanceled();
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
        // Any image the caller set, such as a preview of the file, is replaced by the src image.
        // With resId 0 the current image stays.
        if (resId != 0) {
            setImageResource(resId);
        }
        setProgress(0);
    }

    public void upLoad(String filePath, String catalog, Map<String, String> ossCallParam) {
        // The two-argument form passes null for ossCallParam.
        // An unfinished earlier upload is canceled, and each upload reports to the listener set
        // when it started, so that a new call gets no results of the earlier one.
        if (request != null && !request.isCompleted()) request.cancel();
        final OSSImageViewListener l = this.l;
        // ossCallParam goes to the helper along with catalog and path. The two-argument form sends
        // null.
        request = AliOSSHelper.getInstance().request(catalog, filePath, ossCallParam, new AliOSSCallBack() {
            @Override
            public void onSuccess(final String fileUrl, PutObjectRequest request, PutObjectResult result) {
                ILog.d("AliOSS", fileUrl);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (l != null) {
                            l.onSuccess(fileUrl);
                        }
                    }
                });

                // Read after the success runnable is posted. Posted runnables run in order, so the
                // listener gets onSuccess before onServerCallback, and the second only when the
                // result carries a body.
                final String serverCallbackReturnJson = result.getServerCallbackReturnBody();

                if (serverCallbackReturnJson != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (l != null) {
                                l.onServerCallback(serverCallbackReturnJson);
                            }
                        }
                    });
                }
            }

            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize, final double pct) {
                ILog.d("AliOSS", String.valueOf(pct));
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (l != null) {
                            l.onProgress(pct);
                        }
                        // Truncated to int. For example, 42.9 shows "42%" in a subclass that draws
                        // it.
                        setProgress((int) pct);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Not posted, so onFailure may run off the UI thread. Both exceptions present
                // means two onFailure calls.
                if (clientException != null) {
                    clientException.printStackTrace();
                    if (l != null) {
                        l.onFailure(request, clientException);
                    }
                }
                if (serviceException != null) {
                    ILog.d("AliOSS", serviceException.getErrorCode());
                    ILog.d("AliOSS", serviceException.getRequestId());
                    ILog.d("AliOSS", serviceException.getHostId());
                    ILog.d("AliOSS", serviceException.getRawMessage());

                    if (l != null) {
                        l.onFailure(request, serviceException);
                    }
                }
            }
        });
    }

    public void upLoad(String filePath, String catalog) {
        upLoad(filePath, catalog, null);
    }

    public Observable<String> rxUpLoad(String filePath, String catalog) {
        // Each subscription replaces the view's listener and starts a new upload. onSuccess
        // completes the stream, so a server callback body posted after it is dropped by the
        // emitter. Disposing does not cancel the upload.
        return Observable.create(emitter -> {
            OSSImageViewListener listener = new OSSImageViewListener.SimpleOSSImageListener() {
                @Override
                public void onSuccess(String fileUrl) {
                    emitter.onNext(fileUrl);
                    emitter.onComplete();
                }

                @Override
                public void onServerCallback(String callback) {
                    emitter.onNext(callback);
                    emitter.onComplete();
                }

                @Override
                public void onFailure(PutObjectRequest request, Exception exception) {
                    emitter.onError(exception);
                    emitter.onComplete();
                }
            };
            setOSSImageViewListener(listener);
            upLoad(filePath, catalog);
        });
    }

}
