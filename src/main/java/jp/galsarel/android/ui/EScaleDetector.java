package jp.galsarel.android.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.LinkedList;

/**
 * ピンチ操作で倍率を変更します。
 * The platform's ScaleGestureDetector recognises the pinch; this keeps the factor between pinches
 * and holds it within the minimum and maximum.
 */
public class EScaleDetector{

    public static EScaleDetector createInstance(Context context){
        return new EScaleDetector(context);
    }

    private ScaleGestureDetector Detector;
    /**
     * With these defaults the factor is not limited: anything from 0 up.
     */
    private float MinFactor = 0.0f;
    private float MaxFactor = Float.POSITIVE_INFINITY;
    private float CurrentFactor = 1.0f;
    private float BaseFactor = 1.0f;
    private LinkedList<ScaleListener> ScaleListeners = new LinkedList<ScaleListener>();

    private EScaleDetector(Context context){
        this.Detector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener(){
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector){
                // BaseFactor is fixed only here, so listeners see where this pinch began through
                // all its steps.
                EScaleDetector.this.BaseFactor = EScaleDetector.this.CurrentFactor;
                // Begin and end report a ratio of 1, as the factor does not change at them.
                EScaleDetector.this.raiseScaled(1.0f, detector, true, false);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector){
                float previousFactor = EScaleDetector.this.CurrentFactor;
                // For example, current 2.0 and a step of 1.1 give 2.2 before the limits are
                // applied.
                float factor = previousFactor * detector.getScaleFactor();
                factor = Math.max(EScaleDetector.this.MinFactor, Math.min(EScaleDetector.this.MaxFactor, factor));
                EScaleDetector.this.CurrentFactor = factor;
                // The ratio is taken after the limits. For example, 3.8 times 1.1 is held at a max
                // of 4, so the ratio is 4 / 3.8, and at the limit it is 1.
                EScaleDetector.this.raiseScaled(factor / previousFactor, detector, false, false);
                // Returning true makes the next step's scale factor relative to this one.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector){
                EScaleDetector.this.raiseScaled(1.0f, detector, false, true);
            }
        });
    }

    public void setMinFactor(float factor){
        this.MinFactor = factor;
    }

    public void setMaxFactor(float factor){
        this.MaxFactor = factor;
    }

    /**
     * Not held within the limits here; the next onScale step applies them. BaseFactor changes only
     * at the next begin.
     */
    public void setCurrentFactor(float factor){
        this.CurrentFactor = factor;
    }

    public boolean onTouchEvent(MotionEvent event){
        return this.Detector.onTouchEvent(event);
    }

    public boolean isInProgress(){
        return this.Detector.isInProgress();
    }

    public void addScaled(ScaleListener handler){
        this.ScaleListeners.add(handler);
    }

    /**
     * Listeners are called in the order they were added, with CurrentFactor already updated.
     */
    private void raiseScaled(float raito, ScaleGestureDetector detector, boolean isStart, boolean isFinal){
        for(ScaleListener listener : this.ScaleListeners){
            listener.scaled(this, this.CurrentFactor, raito, this.BaseFactor,
                    detector.getFocusX(), detector.getFocusY(), isStart, isFinal);
        }
    }

    /**
     * 倍率が変更されたときに呼び出されます。
     */
    public interface ScaleListener{
        /**
         * @param raitoTo the whole factor, applied to base sizes
         * @param raito this step's change: the new factor over the previous one
         * @param baseFactor the factor the pinch began at
         * @param x the pinch's focus in view coordinates
         * @param y the pinch's focus in view coordinates
         */
        void scaled(Object sender,
                float raitoTo, float raito, float baseFactor, float x, float y,
                boolean isStart, boolean isFinal);
    }
}
