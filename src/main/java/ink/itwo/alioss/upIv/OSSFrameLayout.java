/*
 * Uploads a local file through AliOSSHelper and overlays the upload's percent and an optional
 * delete icon on a FrameLayout. upLoad stores the helper's task in request. Its callbacks post
 * onto the UI thread, where they forward success and progress to the listener captured at start
 * and update progress, which dispatchDraw reads. A tap on the icon, meaning a down and an up
 * inside its hit box, calls the listener's clear() and then cancel(), which stops the task and
 * resets progress to 0. Detaching from the window also cancels. rxUpLoad wraps upLoad by
 * installing its own listener.
 */
package ink.itwo.alioss.upIv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.CallSuper;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import ink.itwo.alioss.AliOSSCallBack;
import ink.itwo.alioss.AliOSSHelper;
import ink.itwo.alioss.R;
import ink.itwo.common.util.ILog;

import io.reactivex.Observable;

public class OSSFrameLayout extends FrameLayout implements View.OnTouchListener {
    protected boolean isDelEnable = false;
    /**
     * Upload percent. Text is drawn only for 1 to 99, so both 0 and 100 hide it.
     */
    protected int progress;
    protected Paint maskPaint;
    /**
     * width and height come from onSizeChanged, and stay 0 until the first layout.
     */
    protected int width;
    protected int height;
    /**
     * Side in pixels of the square delete icon. The 32 default is raw pixels, while an XML value
     * is converted by getDimensionPixelSize.
     */
    protected int delWidth = 32;
    protected Bitmap delBitmap;
    /**
     * Down coordinates, kept so the up event can check that the finger barely moved.
     */
    protected float touchX;
    protected float touchY;
    /**
     * Receives clear() from icon taps. upLoad copies it at start, so changing it later doesn't
     * redirect a running upload.
     */
    protected OSSImageViewListener l;

    /**
     * Task of the latest upload, and null until the first upLoad.
     */
    protected OSSAsyncTask request;

    public OSSFrameLayout(@NonNull Context context) {
        super(context);
        init(context, null, 0);
    }

    public OSSFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public OSSFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public OSSFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    /**
     * From XML the delete icon defaults to on. Built in code with no attributes, it stays off until
     * setDelEnable(true).
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            // The constructor's defStyleAttr is passed on, with no default style resource.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OSSFrameLayout, defStyle, 0);
            if (a != null) {
                delWidth = a.getDimensionPixelSize(R.styleable.OSSFrameLayout_delIconWidth, 32);
                isDelEnable = a.getBoolean(R.styleable.OSSFrameLayout_delEnable, true);
                a.recycle();
            }
        }
        // One paint serves both text and icon. Its color is reset before each use in dispatchDraw.
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);

        // Decoded even while off, so that a later setDelEnable(true) has the icon to draw.
        delBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_del);

        if (delBitmap != null) {
            // The icon is scaled to a delWidth square, so the default gives a 32x32 bitmap.
            delBitmap = resizeImage(delBitmap, delWidth, delWidth);
        }
        // A View holds one OnTouchListener, so a caller that sets its own replaces this one and
        // icon taps stop working.
        setOnTouchListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // cancel() also sets progress to 0, which clears the percent text.
        cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Worked example: on a 200x200 view with progress 45, "45%" is drawn at x=80 with its
        // baseline at y=100, in 24 px white text.
        if (progress > 0 && progress <= 99) {
            maskPaint.setColor(Color.WHITE);
            maskPaint.setTextSize(24);

            if (progress < 100 && progress > 0) {
                canvas.drawText(String.valueOf(progress) + "%", width / 2 - 20, height / 2, maskPaint);
            }
        } else {
            maskPaint.setColor(Color.TRANSPARENT);
            // Transparent, so this leaves what was drawn unchanged.
            canvas.drawColor(Color.TRANSPARENT);
        }

        if (isDelEnable && delBitmap != null) {
            maskPaint.setColor(Color.BLACK);
            // The icon's right edge sits 10 px in from the view's right and its top 10 px down.
            // With width 200 and a 32 px icon, it is drawn at x=158, y=10.
            canvas.drawBitmap(delBitmap, width - delBitmap.getWidth() - 10, 10, maskPaint);
        }
    }

    @CallSuper
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The hit box reaches 20 px left of the icon's left edge and runs from the top down to the
        // icon width plus 20. With width 200 and a 32 px icon, that is x in 148..200 and y in
        // 0..<52.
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
            // A tap must end within 5 px of where it started on each axis. A larger move falls
            // through and returns false.
            if (Math.abs(touchX - x) <= 5 && Math.abs(touchY - y) <= 5) {
                //删除按钮的判断
                if (isDelEnable && delBitmap != null &&
                        x <= width && x >= width - delBitmap.getWidth() - 20 &&
                        y >= 0 && y < delBitmap.getWidth() + 20 && l != null) {
                    // The listener hears clear() before the task is canceled and the progress text
                    // is reset.
                    l.clear();
                    cancel();
                    return true;
                }
            }
        }

        // Moves, other actions and ups that are not icon taps return false, leaving the event to
        // the view.
        return false;
    }


    /**
     * Toggles both drawing the icon and answering taps on it.
     */
    public OSSFrameLayout setDelEnable(boolean delEnable) {
        isDelEnable = delEnable;
        invalidate();
        return this;
    }

    public OSSFrameLayout setProgress(@IntRange(from = 0, to = 100) int progress) {
        this.progress = progress;
        invalidate();
        return this;
    }

    /**
     * Returns a new bitmap scaled with filtering, or null for a null source.
     */
    protected Bitmap resizeImage(Bitmap source, int dstWidth, int dstHeight) {
        if (source == null) return null;
        return Bitmap.createScaledBitmap(source, dstWidth, dstHeight, true);
    }


    /**
     * Takes effect for the next upLoad and for icon taps, not for an upload already running.
     */
    public OSSFrameLayout setOSSImageViewListener(OSSImageViewListener l) {
        this.l = l;
        return this;
    }

    /**
     * True when no upload has started.
     */
    public boolean isCompleted() {
        return request == null || request.isCompleted();
    }

    /**
     * With no upload started this returns at once. Otherwise it defers to the task.
     */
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

    /**
     * Progress is reset even when there is no task or it has already finished.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
        setProgress(0);
    }

    public void upLoad(String filePath, String catalog) {
        // An unfinished earlier upload is canceled, and each upload reports to the listener set
        // when it started, so that a new call gets no results of the earlier one.
        if (request != null && !request.isCompleted()) request.cancel();
        final OSSImageViewListener l = this.l;
        // The helper receives the catalog and file path and returns the task that isCompleted,
        // isCanceled and cancel query.
        request = AliOSSHelper.getInstance().request(catalog, filePath, new AliOSSCallBack() {
            @Override
            public void onSuccess(final String fileUrl, PutObjectRequest request, PutObjectResult result) {
                ILog.d("AliOSS", fileUrl);
                // View.post moves the listener call onto the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (l != null) {
                            l.onSuccess(fileUrl);
                        }
                    }
                });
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
                        // The cast truncates, so 99.7 shows "99%" and 100.0 gives 100, which hides
                        // the text.
                        setProgress((int) pct);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Failures are not posted: the listener is called on whatever thread the helper's
                // callback runs on. If both exceptions are present, onFailure fires twice, first
                // with the client exception.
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

    public Observable<String> rxUpLoad(String filePath, String catalog) {
        // Each subscription installs a fresh listener, replacing any set earlier, and starts a new
        // upload that cancels an unfinished one. Only the URL is emitted, not progress. Disposing
        // does not cancel the upload, so call cancel() for that.
        return Observable.create(emitter -> {
            OSSImageViewListener listener = new OSSImageViewListener.SimpleOSSImageListener() {
                @Override
                public void onSuccess(String fileUrl) {
                    emitter.onNext(fileUrl);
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
