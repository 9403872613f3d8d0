/*
 * Scratch-style view that shows a color image overlaid with a copy in which strongly colored
 * pixels are turned gray. Finger strokes are painted into a mask, and a Porter-Duff blend of that
 * mask decides where the gray layer remains. init builds every bitmap and must run before the view
 * draws: the bitmap constructor calls it, while the attribute constructor leaves it to the caller.
 * While a finger is down, a handler polls every 250 ms and reports to the listener how much of the
 * initially grayed area now matches the original. recycle stops the polling and frees the bitmaps.
 */
package it.alretec.insulinfood.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint({"NewApi", "ViewConstructor"})
public class PaintView extends View {

    // The mode chooses the blend used in onDraw. MODE_CANCEL keeps the gray layer only where the
    // mask is painted (DST_IN), and MODE_ADD removes it where the mask is painted (DST_OUT).
    public static final int MODE_CANCEL = 0;
    public static final int MODE_ADD = 1;
    // Minimum pointer travel in pixels, on either axis, before touch_move extends the path;
    // smaller jitter is ignored.
    private static final float TOUCH_TOLERANCE = 4;
    public Bitmap mDrawnBitmap;
    private Bitmap mBitmap;
    private Bitmap mBWBitmap;
    private Bitmap mMaskBitmap;
    private Canvas mMaskBitmapCanvas;
    private Path mPath;
    private Paint mPaint;
    private float mX, mY;
    private int mWidth;
    private int mHeight;
    private int mPaintMode = MODE_CANCEL;
    private boolean mIsTouching = false;
    // Number of pixels grayed at the start, measured on the first onDraw; -1 means it has not been
    // measured yet. It is the denominator of the progress percentage.
    private int mPixelsDiff = -1;
    private Handler mHandler;
    private OnPaintViewListener mListener;

    public PaintView(Context ctx, Bitmap bm) {
        super(ctx);

        init(bm);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // onDraw and the touch handlers use every field set here, so this must run before the view is
    // drawn or touched.
    public void init(Bitmap bm) {
        mWidth = bm.getWidth();
        mHeight = bm.getHeight();

        mBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
        // Weakly colored images, with a mean channel spread below 15, get a lower threshold so
        // that more of their pixels are grayed. For example, a mean spread of 10 gives tolerance
        // 12, and a mean spread of 40 gives 25.
        int tolerance = avgDiff(bm) < 15 ? 12 : 25;
        mBWBitmap = toBWWithTolerance(mBitmap, bm.copy(Bitmap.Config.ARGB_8888, true),
                tolerance);

        // The mask starts fully transparent; strokes drawn into it in onDraw become opaque black.
        mMaskBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mMaskBitmapCanvas = new Canvas(mMaskBitmap);

        mPath = new Path();
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setDither(false);
        mPaint.setFilterBitmap(false);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Touch coordinates serve directly as bitmap coordinates, because every bitmap is drawn at
        // the view origin without scaling.
        int paintSize = 96;
        mPaint.setStrokeWidth(paintSize);

        mDrawnBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    // Mean of (max - min) channel over pixels whose spread is at least 5; 0 for an all-gray image.
    private int avgDiff(Bitmap bm) {
        int w = bm.getWidth();
        int h = bm.getHeight();

        int[] pixels = new int[w * h];
        bm.getPixels(pixels, 0, w, 0, 0, w, h);
        int l = pixels.length;
        int validPixelCounter = 0;
        long sum = 0;
        for (int i = 0; i < l; i++) {
            int r = Color.red(pixels[i]);
            int g = Color.green(pixels[i]);
            int b = Color.blue(pixels[i]);
            int minRGB = Math.min(Math.min(r, g), b);
            int maxRGB = Math.max(Math.max(r, g), b);
            // Near-gray pixels, with a spread under 5, are left out so that large neutral areas do
            // not pull the mean down.
            if (maxRGB - minRGB >= 5) {
                sum += maxRGB - minRGB;
                validPixelCounter++;
            }
        }

        return validPixelCounter == 0 ? 0 : Math.round(sum / validPixelCounter);
    }

    // Returns bm with each clearly colored pixel of source replaced by its gray average, keeping
    // its alpha; every other pixel keeps the value it already has in bm. A pixel qualifies when
    // its channel spread reaches tolerance, its minimum channel is at most 240 and its maximum is
    // at least 60, so near-white and near-black pixels are left as they are. For example,
    // (200,100,60) has a spread of 140 and becomes (120,120,120).
    private Bitmap toBWWithTolerance(Bitmap source, Bitmap bm, int tolerance) {
        int w = bm.getWidth();
        int h = bm.getHeight();

        int[] pixels = new int[w * h];
        int[] sourcePixels = new int[w * h];
        bm.getPixels(pixels, 0, w, 0, 0, w, h);
        source.getPixels(sourcePixels, 0, w, 0, 0, w, h);
        int l = pixels.length;
        for (int i = 0; i < l; i++) {
            int a = Color.alpha(sourcePixels[i]);
            int r = Color.red(sourcePixels[i]);
            int g = Color.green(sourcePixels[i]);
            int b = Color.blue(sourcePixels[i]);
            int minRGB = Math.min(Math.min(r, g), b);
            int maxRGB = Math.max(Math.max(r, g), b);
            if (maxRGB - minRGB >= tolerance && minRGB <= 240 && maxRGB >= 60) {
                int q = (r + g + b) / 3;
                pixels[i] = Color.argb(a, q, q, q);
            }
        }
        bm.setPixels(pixels, 0, w, 0, 0, w, h);

        return bm;
    }

    // Inverts the mask: each transparent pixel becomes opaque black and each other pixel becomes
    // transparent.
    private void revertMask() {

        int w = mMaskBitmap.getWidth();
        int h = mMaskBitmap.getHeight();

        int[] pixels = new int[w * h];
        mMaskBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int l = pixels.length;
        for (int i = 0; i < l; i++) {
            int a = Color.alpha(pixels[i]);
            pixels[i] = a == 0 ? Color.BLACK : Color.TRANSPARENT;
        }
        mMaskBitmap.setHasAlpha(true);
        mMaskBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas destCanvas) {

        // Strokes the live touch path into the mask. Redrawing the same path on every frame adds
        // nothing new, and earlier strokes stay in the mask after the path is reset.
        mMaskBitmapCanvas.drawPath(mPath, mPaint);
        Canvas canvas = new Canvas(mDrawnBitmap);
        // The color image goes in first and the gray copy over it; the mask is then blended in
        // with the mode's transfer mode to cut away parts of the gray layer.
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        canvas.drawBitmap(mBWBitmap, 0, 0, mPaint);
        PorterDuffXfermode xferMode;
        if (mPaintMode == MODE_CANCEL)
            xferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        else
            xferMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        mPaint.setXfermode(xferMode);
        canvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
        // The same Paint strokes the path on the next frame and draws the plain bitmaps below, so
        // its transfer mode has to be cleared here.
        mPaint.setXfermode(null);

        // The color original is drawn underneath, so its colors show wherever the drawn layer is
        // transparent.
        destCanvas.drawBitmap(mBitmap, 0, 0, mPaint);
        destCanvas.drawBitmap(mDrawnBitmap, 0, 0, mPaint);

        // Before first update
        if (mPixelsDiff == -1) {
            // Compares the original with the gray copy, so the result counts the pixels that
            // toBWWithTolerance changed.
            mPixelsDiff = pixelsDiff(mBitmap, mBWBitmap);
        }
    }

    // Counts the pixels that differ between src and dest, skipping those that are pure white in
    // src or equal to Color.TRANSPARENT in dest. dest must be at least as large as src.
    private int pixelsDiff(Bitmap src, Bitmap dest) {
        int w = src.getWidth();
        int h = src.getHeight();

        int[] pixelsSrc = new int[w * h];
        int[] pixelsDest = new int[w * h];
        src.getPixels(pixelsSrc, 0, w, 0, 0, w, h);
        dest.getPixels(pixelsDest, 0, w, 0, 0, w, h);
        int l = pixelsSrc.length;
        int diff = 0;
        for (int i = 0; i < l; i++) {
            if (pixelsSrc[i] != pixelsDest[i] && pixelsSrc[i] != Color.WHITE
                    && pixelsDest[i] != Color.TRANSPARENT) {
                diff++;
            }
        }
        return diff;
    }

    // Starts a new stroke and a progress poll that repeats every 250 ms until touch_up clears
    // mIsTouching; each touch-down creates a fresh Handler.
    private void touch_start(float x, float y) {
        mIsTouching = true;
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        mHandler = new Handler();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                int currDiff = pixelsDiff(mBitmap, mDrawnBitmap);
                // Gives the share of initially grayed pixels that now match the original. With
                // 1000 at the start and 350 still differing, (1000-350)/1000*100 = 65.
                float perc = (float) (mPixelsDiff - currDiff) / mPixelsDiff * 100;
                // Values within 2 of either end snap to 0 or 100.
                if (perc <= 2)
                    perc = 0f;
                else if (perc >= 98) perc = 100f;
                if (mListener != null)
                    mListener.onPaint(Math.round(perc));
                // A runnable already queued when the finger lifts still runs once, reporting the
                // final state, and then stops reposting itself.
                if (mIsTouching) {
                    mHandler.postDelayed(this, 250);
                }
            }
        };
        mHandler.post(r);
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Each segment curves toward the midpoint between the previous and current points,
            // using the previous point as the control point, which smooths the stroke.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        mIsTouching = false;
        mPath.lineTo(mX, mY);
        // kill this so we don't double draw
        mPath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The action is not masked, so the down and up events of secondary pointers match no case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touch_up();
                invalidate();
                break;
        }
        // Always consumes the event so that the view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    public int getPaintMode() {
        return mPaintMode;
    }

    public void setPaintMode(int mode) {
        mPaintMode = mode;
        // Inverting the mask together with the switch between DST_IN and DST_OUT leaves the
        // picture unchanged; setting the same mode again still inverts the mask.
        revertMask();
    }

    public void setListener(OnPaintViewListener l) {
        mListener = l;
    }

    // The view cannot be drawn after this; the progress poll is dropped, the bitmaps are recycled
    // and the canvas is cleared.
    public void recycle() {
        // The Handler only exists once a touch has started.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mBitmap.recycle();
        mBWBitmap.recycle();
        mMaskBitmap.recycle();
        mDrawnBitmap.recycle();
        mMaskBitmapCanvas = null;
    }
}
