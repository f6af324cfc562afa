package com.torletra.maqamat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/**
 * A VideoView that fills its space by cropping rather than by stretching,
 * like `object-fit: cover`.
 */
public class CoverVideo extends VideoView {

    private int videoWidth;
    private int videoHeight;

    public CoverVideo(Context ctx, AttributeSet attrs) { super(ctx, attrs); }

    /** Called when the player reports how big the picture actually is. */
    void size(int w, int h) { videoWidth = w; videoHeight = h; requestLayout(); }

    @Override protected void onMeasure(int spec, int specH) {
        int w = View.MeasureSpec.getSize(spec);
        int h = View.MeasureSpec.getSize(specH);
        // Until size() reports, the view simply takes the sizes it was offered.
        if (videoWidth > 0 && videoHeight > 0) {
            // Scale so the picture covers both sides; the overflow is cropped.
            float scale = Math.max((float) w / videoWidth, (float) h / videoHeight);
            w = Math.round(videoWidth * scale);
            h = Math.round(videoHeight * scale);
        }
        setMeasuredDimension(w, h);
    }
}
