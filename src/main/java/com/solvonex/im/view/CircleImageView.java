/*
 * Draws the view's drawable as a circle whose diameter is the shorter side of the padded content
 * area, centred in that area. onDraw turns the drawable into a bitmap once per drawable object and
 * caches it. It then scales the bitmap so its shorter side matches the diameter, and paints the
 * circle through a BitmapShader that uses that scale and offset as its local matrix.
 */
package com.solvonex.im.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cropped to a circle: the image is scaled to cover the
 * largest circle that fits inside the padding, and centred on it.
 */
public class CircleImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    /**
     * The drawable last converted. mBitmap is rebuilt only when getDrawable returns a different
     * object or no bitmap is cached.
     */
    private Drawable mDrawable;
    private Bitmap mBitmap;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Drawable drawable = getDrawable();
        // An empty content area returns here, before toBitmap could ask createBitmap for a
        // zero-sized bitmap, which createBitmap rejects.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        if (drawable != mDrawable || mBitmap == null) {
            mDrawable = drawable;
            mBitmap = toBitmap(drawable, width, height);
        }
        float radius = Math.min(width, height) / 2f;
        // The scale comes from the shorter bitmap side, so the image always covers the circle. A
        // 200 by 100 area and a 400 by 300 bitmap give radius 50 and scale 100/300, about 0.33, so
        // the bitmap becomes about 133 by 100.
        float scale = 2 * radius / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.setScale(scale, scale);
        // Centres the scaled bitmap on the area. In that example x moves by the left padding plus
        // (200 - 133) / 2, about 33, and y by the top padding plus 0.
        mMatrix.postTranslate(getPaddingLeft() + (width - mBitmap.getWidth() * scale) / 2f,
                getPaddingTop() + (height - mBitmap.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, mPaint);
    }

    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no size of its own (a colour) fills the view.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The drawable's bounds are saved here and restored after drawing, so the bounds the
        // ImageView gave it stay unchanged.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }
}
