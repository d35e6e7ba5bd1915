/*
 * A zoomable scroll view that resizes a set of child views by a pinch factor while keeping the
 * scroll position anchored under the pinch point. onAttachedToWindow creates a tap detector, an
 * EScaleDetector and a ScaleHandler registered with it. On the first window focus, or on reset,
 * the configured initial scale is applied by two direct handler passes, a start pass that records
 * each target's base size and a final pass, and then the view scrolls to the initial point. Each
 * scale pass resizes the targets, can centre them with margins, updates the content scale and
 * rectangle, and notifies scale listeners.
 */
package jp.galsarel.android.external.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.LinkedList;

import jp.galsarel.android.ui.EScaleDetector;

public class MapView extends ScrollView{

    public MapView(Context context){
        super(context);
        this.initializeView(context);
    }

    public MapView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        this.initializeView(context);
    }

    public MapView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
        this.initializeView(context);
    }

    public void initializeView(Context context){
    }

    /**
     * Read only by the first-focus initialisation and by reset, so a later change takes effect
     * only through reset.
     */
    private float InitialScale = 1.0f;
    /**
     * With these defaults the zoom is unbounded until setMinScale or setMaxScale is called.
     */
    private float MinScale = 0.0f;
    private float MaxScale = Float.POSITIVE_INFINITY;
    private boolean IsKeepCenter = true;
    /**
     * Scroll position applied after the initial scale, so it is in scaled content pixels.
     */
    private int InitialScaledX;
    private int InitialScaledY;
    /**
     * The base view drives scroll anchoring, the centring offsets and ContentRect; its layout
     * params are cast to FrameLayout.LayoutParams, so its parent must be a FrameLayout.
     */
    private int BaseViewResourceID;
    /**
     * Must be set before the view is attached, because the ScaleHandler built in
     * onAttachedToWindow sizes its base-size arrays from this array's length.
     */
    private int[] TargetViewResourceIDs;
    private GestureDetector Detector;
    private EScaleDetector ScaleDetector;
    private ScaleHandler scaleHandler;
    /**
     * Set when a scale starts and cleared by the next touch handled outside a scale.
     */
    private boolean isResetScrollRequired;

    /**
     * The first ID becomes the base view; an empty array leaves the base unchanged, and
     * setBaseView called afterwards can choose another target.
     */
    public void setScaleViews(int[] ids){
        this.TargetViewResourceIDs = ids;
        if(ids.length > 0){
            this.BaseViewResourceID = ids[0];
        }
    }

    public void setBaseView(int id){
        this.BaseViewResourceID = id;
    }

    /**
     * Marks the initial pass as needed so the first window focus applies the scale; this does not
     * rescale the views at once.
     */
    public void setInitialScale(float scale){
        this.InitialScale = scale;
        this.IsInitializeRequired = true;
    }

    public void setInitialPoint(int x, int y){
        this.InitialScaledX = x;
        this.InitialScaledY = y;
        this.IsInitializeRequired = true;
    }

    public void setInitial(float scale, int x, int y){
        this.setInitialScale(scale);
        this.setInitialPoint(x, y);
    }

    /**
     * Before attachment the detector is null, so the value is only stored and marked for the
     * first-focus pass to apply.
     */
    public void setMinScale(float scale){
        this.MinScale = scale;
        if(this.ScaleDetector != null){
            this.ScaleDetector.setMinFactor(this.MinScale);
        }
        else{
            this.IsInitializeRequired = true;
        }
    }

    public void setMaxScale(float scale){
        this.MaxScale = scale;
        if(this.ScaleDetector != null){
            this.ScaleDetector.setMaxFactor(this.MaxScale);
        }
        else{
            this.IsInitializeRequired = true;
        }
    }

    public void setKeepCenter(boolean flag){
        this.IsKeepCenter = flag;
    }

    /**
     * IsInternalInitialized makes the first-focus work run once; IsInitializeRequired decides
     * whether that run applies scale limits, the initial scale and the initial point.
     */
    private boolean IsInternalInitialized;
    private boolean IsInitializeRequired;

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        this.Detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent event){
                MapView.this.raiseSingleTap(event);
                return true;
            }
        });
        this.ScaleDetector = EScaleDetector.createInstance(this.getContext());
        this.scaleHandler = new ScaleHandler();
        this.ScaleDetector.addScaled(this.scaleHandler);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus){
        super.onWindowFocusChanged(hasWindowFocus);
        // Listeners run before the flag is checked, so a listener that calls setInitial or a
        // setter for the limits still causes the initial pass to run.
        if(hasWindowFocus && !this.IsInternalInitialized){
            this.raiseBeforeInitialize();
            if(this.IsInitializeRequired){
                this.ScaleDetector.setMinFactor(this.MinScale);
                this.ScaleDetector.setMaxFactor(this.MaxScale);
                this.ScaleDetector.setCurrentFactor(this.InitialScale);
                // Start pass: base sizes are recorded and targets become base times InitialScale;
                // with focal point 0,0 the scroll is multiplied by InitialScale, so a scroll of 0
                // stays 0.
                this.scaleHandler.scaled(this,
                        this.InitialScale, this.InitialScale, 1.0f,
                        0.0f, 0.0f, true, false);
                // Final pass with ratio 1 leaves the scroll unchanged (scroll * 1 + 0 - 0) but
                // lets listeners see isFinal.
                this.scaleHandler.scaled(this,
                        this.InitialScale, 1.0f, 1.0f,
                        0.0f, 0.0f, false, true);
                this.scrollToDirect(this.InitialScaledX, this.InitialScaledY);
                this.IsInitializeRequired = false;
            }
            this.IsInternalInitialized = true;
        }
    }

    /**
     * 再初期化です。
     */
    public void reset(){
        // Puts the zoomed layout sizes back to the base sizes, so that a base read from the layout
        // on the start pass below is not the scaled size.
        for(int index = 0; index < this.TargetViewResourceIDs.length; index++){
            ViewGroup.LayoutParams layout = this.findViewById(this.TargetViewResourceIDs[index]).getLayoutParams();
            layout.width = this.scaleHandler.BaseWidth[index];
            layout.height = this.scaleHandler.BaseHeight[index];
        }
        // Unlike the first-focus path this always runs; listeners are called before the limits and
        // initial values are read, so changes they make are applied.
        this.raiseBeforeInitialize();
        this.ScaleDetector.setMinFactor(this.MinScale);
        this.ScaleDetector.setMaxFactor(this.MaxScale);
        this.ScaleDetector.setCurrentFactor(this.InitialScale);
        Arrays.fill(this.scaleHandler.BaseWidth, 0);
        Arrays.fill(this.scaleHandler.BaseHeight, 0);
        this.scaleHandler.scaled(this,
                this.InitialScale, this.InitialScale, 1.0f,
                0.0f, 0.0f, true, false);
        this.scaleHandler.scaled(this,
                this.InitialScale, 1.0f, 1.0f,
                0.0f, 0.0f, false, true);
        this.scrollToDirect(this.InitialScaledX, this.InitialScaledY);
        this.IsInitializeRequired = false;
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // スケールイベントの処理
        this.ScaleDetector.onTouchEvent(event);

        // Tap detection and normal scrolling are skipped while a pinch is in progress, so a pinch
        // never scrolls or taps.
        if(!this.ScaleDetector.isInProgress()){
            // タップイベントの処理
            this.Detector.onTouchEvent(event);
            // The scroll state is reset once, before the ScrollView sees the first touch event
            // after a scale.
            if(this.isResetScrollRequired){
                this.isResetScrollRequired = false;
                this.resetScrolling();
            }
            super.onTouchEvent(event);
        }

        // Returning true consumes every event, including those taken by the scale detector.
        return true;
    }

    /**
     * Receives scale steps from the detector and the two direct calls made during initialisation;
     * its arrays are indexed in parallel with TargetViewResourceIDs.
     */
    private class ScaleHandler implements EScaleDetector.ScaleListener{

        /**
         * Unscaled sizes per target; zero means not yet known, so the next start pass measures it
         * again.
         */
        private int[] BaseWidth;
        private int[] BaseHeight;

        private ScaleHandler(){
            this.BaseWidth = new int[MapView.this.TargetViewResourceIDs.length];
            this.BaseHeight = new int[MapView.this.TargetViewResourceIDs.length];
        }

        @Override
        public void scaled(Object sender,
                float raitoTo, float raito,
                float baseFactor, float x, float y,
                boolean isStart, boolean isFinal){

            View contentView = MapView.this.findViewById(MapView.this.BaseViewResourceID);
            FrameLayout.LayoutParams contentLayout = (FrameLayout.LayoutParams)contentView.getLayoutParams();

            if(isStart){
                // スケール操作が始まった場合にはＵＩ特有の
                // スクロール状態をリセットします。
                MapView.this.isResetScrollRequired = true;
            }

            // 倍率が変更されたら、レイアウトを再調整
            for(int index = 0; index < MapView.this.TargetViewResourceIDs.length; index++){
                int targetResourceID = MapView.this.TargetViewResourceIDs[index];
                View view = MapView.this.findViewById(targetResourceID);

                if(isStart){
                    // A base is measured once per target: ImageView drawable bounds first, then a
                    // positive layout size (MATCH_PARENT and WRAP_CONTENT are negative), then the
                    // measured size.
                    if(this.BaseWidth[index] == 0){
                        if(view instanceof ImageView){
                            ImageView imageView = (ImageView)view;
                            if(imageView.getDrawable() != null){
                                Rect r = imageView.getDrawable().getBounds();
                                this.BaseWidth[index] = r.right - r.left;
                                this.BaseHeight[index] = r.bottom - r.top;
                            }
                        }
                        // Also covers an ImageView with no drawable or empty bounds; the height is
                        // only looked up here when no width was found.
                        if(this.BaseWidth[index] == 0){
                            ViewGroup.LayoutParams layout = view.getLayoutParams();
                            if(layout.width > 0){
                                this.BaseWidth[index] = layout.width;
                            }
                            else{
                                this.BaseWidth[index] = view.getWidth();
                            }
                            if(layout.height > 0){
                                this.BaseHeight[index] = layout.height;
                            }
                            else{
                                this.BaseHeight[index] = view.getHeight();
                            }
                        }
                    }
                }

                // Always scaled from the base, not the current size, so rounding does not pile up;
                // base 400 at 1.5 gives 600.
                int newWidth = Math.round(this.BaseWidth[index] * raitoTo);
                int newHeight = Math.round(this.BaseHeight[index] * raitoTo);

                if(MapView.this.BaseViewResourceID == MapView.this.TargetViewResourceIDs[index]){
                    // スクロールの座標を調整
                    int scrollX = MapView.this.getScrollX();
                    int scrollY = MapView.this.getScrollY();

                    // Keeps the content point under the focal point fixed: scroll 100, x 50, ratio
                    // 2 gives 200 + 100 - 50 = 250, and content point 150 moves to 300, still 50
                    // from the left edge.
                    scrollX = (int)((scrollX * raito) + (x * raito) - x);
                    scrollY = (int)((scrollY * raito) + (y * raito) - y);

                    MapView.this.scrollToDirect(scrollX, scrollY);
                }

                // The params object is changed in place; the requestLayout calls below make the
                // new size take effect.
                ViewGroup.LayoutParams layout = view.getLayoutParams();
                layout.width = newWidth;
                layout.height = newHeight;
                view.setMinimumWidth(newWidth);
                view.setMinimumHeight(newHeight);

                // The image matrix scales the drawable by the same factor so the picture fills the
                // resized view.
                if(view instanceof ImageView){
                    ImageView imageView = (ImageView)view;
                    Matrix m = imageView.getImageMatrix();
                    m.setScale(raitoTo, raitoTo);
                    imageView.setImageMatrix(m);
                    imageView.setMaxWidth(newWidth);
                    imageView.setMaxHeight(newHeight);
                }
            }

            if(MapView.this.IsKeepCenter){
                // contentLayout is the base view's params, already resized in the loop above when
                // the base view is a target; a 1080-wide view holding 800-wide content gives 140
                // on each side.
                int InnerOffSetX = (MapView.this.getWidth() - contentLayout.width) / 2;
                int InnerOffSetY = (MapView.this.getHeight() - contentLayout.height) / 2;
                for(int index = 0; index < MapView.this.TargetViewResourceIDs.length; index++){
                    int targetResourceID = MapView.this.TargetViewResourceIDs[index];
                    View view = MapView.this.findViewById(targetResourceID);
                    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)view.getLayoutParams();
                    // Negative offsets, when the content is larger than the view, are clamped to 0
                    // so a larger map is not offset.
                    layout.leftMargin = InnerOffSetX > 0 ? InnerOffSetX : 0;
                    layout.topMargin = InnerOffSetY > 0 ? InnerOffSetY : 0;
                    layout.rightMargin = InnerOffSetX > 0 ? InnerOffSetX : 0;
                    layout.bottomMargin = InnerOffSetY > 0 ? InnerOffSetY : 0;
                    layout.gravity = Gravity.CENTER;
                    view.setLayoutParams(layout);
                }
            }

            MapView.this.ContentScale = raitoTo;
            // Measured after centring, so the rectangle includes the margins applied above.
            MapView.this.ContentRect.left = contentLayout.leftMargin;
            MapView.this.ContentRect.right = contentLayout.leftMargin + contentLayout.width;
            MapView.this.ContentRect.top = contentLayout.topMargin;
            MapView.this.ContentRect.bottom = contentLayout.topMargin + contentLayout.height;

            for(int index = 0; index < MapView.this.TargetViewResourceIDs.length; index++){
                int targetResourceID = MapView.this.TargetViewResourceIDs[index];
                View view = MapView.this.findViewById(targetResourceID);
                view.requestLayout();
            }

            // Listeners are called after every target has been resized and relaid out.
            MapView.this.raiseScaleChanged(
                        raitoTo, raito, baseFactor, x, y, isStart, isFinal);
        }
    }

    /**
     * Listener lists are created on first add, called in the order added, and have no removal.
     */
    private LinkedList<BeforeInitializeListener> BeforeInitializeListeners;
    public void addBeforeInitializeListener(BeforeInitializeListener handler){
        if(this.BeforeInitializeListeners == null){
            this.BeforeInitializeListeners = new LinkedList<BeforeInitializeListener>();
        }
        this.BeforeInitializeListeners.add(handler);
    }
    private void raiseBeforeInitialize(){
        if(this.BeforeInitializeListeners != null){
            for(BeforeInitializeListener listener : this.BeforeInitializeListeners){
                listener.beforeInitialize(this);
            }
        }
    }

    /**
     * 初期化の前に呼び出されます。
     */
    public interface BeforeInitializeListener{
        void beforeInitialize(Object sender);
    }

    private LinkedList<SingleTapListener> SingleTapListeners;
    public void addSingleTapListener(SingleTapListener handler){
        if(this.SingleTapListeners == null){
            this.SingleTapListeners = new LinkedList<SingleTapListener>();
        }
        this.SingleTapListeners.add(handler);
    }
    private void raiseSingleTap(MotionEvent event){
        if(this.SingleTapListeners != null){
            for(SingleTapListener listener : this.SingleTapListeners){
                listener.singleTap(this, event);
            }
        }
    }

    public interface SingleTapListener{
        /**
         * シングルタップ時に呼び出されます。
         * @see android.view.GestureDetector
         * #onSingleTapUpとおなじイベントです。
         */
        void singleTap(Object sender, MotionEvent event);
    }

    private LinkedList<ScaleChangedListener> ScaleChangedListeners;

    public void addScaleChangedListener(ScaleChangedListener handler){
        if(this.ScaleChangedListeners == null){
            this.ScaleChangedListeners = new LinkedList<ScaleChangedListener>();
        }
        this.ScaleChangedListeners.add(handler);
    }

    private void raiseScaleChanged(
            float raitoTo, float raito, float baseFactor, float x, float y, boolean isStart, boolean isFinal){
        if(this.ScaleChangedListeners != null){
            for(ScaleChangedListener listener : this.ScaleChangedListeners){
                listener.scaleChanged(this, raitoTo, raito, baseFactor, x, y, isStart, isFinal);
            }
        }
    }

    /**
     * 倍率が変更されたときに呼び出されます。
     */
    public interface ScaleChangedListener{
        void scaleChanged(Object sender,
                    float raitoTo, float raito, float baseFactor, float x, float y, boolean isStart, boolean isFinal);
    }

    /**
     * Holds the last raitoTo passed to the handler; it is 0 until the first scale pass.
     */
    public float getContentScale(){
        return this.ContentScale;
    }
    private float ContentScale;
    private Rect ContentRect = new Rect();
    /**
     * Returns the same Rect instance that each scale pass overwrites, not a copy.
     */
    public Rect getContentRect(){
        return this.ContentRect;
    }
}
