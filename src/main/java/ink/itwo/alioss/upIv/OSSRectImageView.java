/*
 * Supplies the drawing that OSSImageView leaves out. init reads the delete-icon size and switch
 * from the OSSImageView styleable, builds the paint and the scaled icon, and registers the touch
 * listener, which makes icon taps possible. While progress is 1 to 99, onDraw covers the image
 * with a tint and the percent text, and it draws the icon in the top-right corner whenever it is
 * enabled.
 */
package ink.itwo.alioss.upIv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import ink.itwo.alioss.R;

public class OSSRectImageView extends OSSImageView implements View.OnTouchListener {
    public OSSRectImageView(Context context) {
        super(context);
    }

    public OSSRectImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OSSRectImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        // super records the src resource first. This override is called from OSSImageView's
        // constructor.
        super.init(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OSSImageView, defStyle, 0);
            if (a != null) {
                delWidth = a.getDimensionPixelSize(R.styleable.OSSImageView_delIconWidth, 32);
                // From XML the icon defaults to on. Built in code with no attributes, it stays off
                // until setDelEnable(true).
                isDelEnable = a.getBoolean(R.styleable.OSSImageView_delEnable, true);
                a.recycle();
            }
        }
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);

        // Decoded even while off, so that a later setDelEnable(true) has the icon to draw.
        delBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_del);

        if (delBitmap != null) {
            delBitmap = resizeImage(delBitmap, delWidth, delWidth);
        }
        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress > 0 && progress <= 99) {
            // The tint fills the whole canvas over the image, before the text, so the text stays
            // readable on top.
            canvas.drawColor(Color.parseColor("#55000000"));
            maskPaint.setColor(Color.WHITE);
            maskPaint.setTextSize(24);

            if (progress < 100 && progress > 0) {
                canvas.drawText(String.valueOf(progress) + "%", width / 2 - 20, height / 2, maskPaint);
            }
        } else {
            maskPaint.setColor(Color.TRANSPARENT);
            canvas.drawColor(Color.TRANSPARENT);
        }

        if (isDelEnable && delBitmap != null) {
            maskPaint.setColor(Color.BLACK);
            // The icon goes on top of both the image and the tint, 10 px from the top and right
            // edges.
            canvas.drawBitmap(delBitmap, width - delBitmap.getWidth() - 10, 10, maskPaint);
        }
    }

}
