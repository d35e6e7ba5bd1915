/*
 * Drives MapView inside the example activity under Robolectric with built-up multi-touch events,
 * then checks scroll, scale, child layout and listener calls. setUp builds and resumes a fresh
 * activity and records every scale callback. showMap then gives the window its first focus, which
 * the tests call before their gestures. touch builds and sends one event and is the base of drag,
 * spread and pinch. After each event the main looper is idled, so work posted by the view, such as
 * a new layout, is done before anything is asserted.
 */
package jp.galsarel.android.external.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.galsarel.android.example.MapExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives each feature of MapView through the example, as a person's fingers would.
 * The view is 320 x 414 px; the example's map is 800 x 600 px, shown at 1.5 scrolled to (300, 200).
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest{

    /**
     * The focus is the view's centre: 160 is half of 320 and 207 is half of 414.
     */
    private static final float FOCUS_X = 160;
    private static final float FOCUS_Y = 207;

    private ActivityController<MapExampleActivity> controller;
    private MapView mapView;
    private ImageView mapImage;
    private long downTime;
    /**
     * Each entry is {raitoTo, 1 if isStart, 1 if isFinal}, one per scale callback.
     */
    private final List<float[]> scaleCalls = new ArrayList<float[]>();

    @Before
    public void setUp(){
        // setup() takes the activity through create, start and resume, so the views are built and
        // laid out but the window has not had focus yet.
        this.controller = Robolectric.buildActivity(MapExampleActivity.class).setup();
        this.mapView = this.controller.get().findViewById(MapExampleActivity.MAP_VIEW_ID);
        this.mapImage = this.controller.get().findViewById(MapExampleActivity.MAP_IMAGE_ID);
        // This listener is added after the example's own listener, and it records every callback
        // from here on.
        this.mapView.addScaleChangedListener((sender, raitoTo, raito, baseFactor, x, y, isStart, isFinal) ->
                this.scaleCalls.add(new float[]{raitoTo, isStart ? 1 : 0, isFinal ? 1 : 0}));
    }

    private void showMap(){
        // The first window focus is what the initialize test expects to apply the initial scale
        // and point.
        this.controller.windowFocusChanged(true);
        this.idle(16);
    }

    private void idle(long milliseconds){
        ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends one event; fingers are given as (pointer id, x, y) triples.
     */
    private void touch(int action, float... fingers){
        // Fingers come as flat (id, x, y) triples, so 6 values make 2 pointers; any values left
        // over are ignored.
        int count = fingers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for(int index = 0; index < count; index++){
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = (int)fingers[index * 3];
            properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[index] = new MotionEvent.PointerCoords();
            coords[index].x = fingers[index * 3 + 1];
            coords[index].y = fingers[index * 3 + 2];
            coords[index].pressure = 1;
            coords[index].size = 1;
        }
        // Only a down resets downTime, so every later event of the same gesture carries the same
        // down time, as real gestures do.
        if(action == MotionEvent.ACTION_DOWN){
            this.downTime = SystemClock.uptimeMillis();
        }
        // The trailing arguments are meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags, all left at zero.
        MotionEvent event = MotionEvent.obtain(this.downTime, SystemClock.uptimeMillis(),
                action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // dispatchTouchEvent sends the event through the view's whole dispatch, not just its
        // onTouchEvent.
        this.mapView.dispatchTouchEvent(event);
        // The event is recycled here, so anything kept by a listener must be a copy.
        event.recycle();
        this.idle(16);
    }

    private void drag(float fromX, float fromY, float toX, float toY){
        this.touch(MotionEvent.ACTION_DOWN, 0, fromX, fromY);
        // Five equal steps: for 200 to 150 each move is 10 px, so the total movement is exact.
        for(int step = 1; step <= 5; step++){
            this.touch(MotionEvent.ACTION_MOVE, 0,
                    fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5);
        }
        this.touch(MotionEvent.ACTION_UP, 0, toX, toY);
        // The pause after lifting lets any time-delayed gesture handling finish before the next
        // gesture.
        this.idle(300);
    }

    /**
     * Two fingers about the focus, span apart, the second with its pointer index shifted in.
     */
    private float[] fingers(float span){
        // The offsets 0.3 and 0.4 times span form a 3-4-5 triangle, so the fingers are exactly
        // span apart; for span 200 they are 120 and 160 px apart on each axis, and their midpoint
        // stays at the focus.
        return new float[]{0, FOCUS_X - span * 0.3f, FOCUS_Y - span * 0.4f,
                1, FOCUS_X + span * 0.3f, FOCUS_Y + span * 0.4f};
    }

    /**
     * Puts two fingers down and moves them from one span to another, leaving both down.
     */
    private void spread(float fromSpan, float toSpan){
        float[] start = this.fingers(fromSpan);
        this.touch(MotionEvent.ACTION_DOWN, start[0], start[1], start[2]);
        // The pointer index 1 is shifted into the action, so this second down is for the second
        // finger in the array.
        this.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), start);
        for(int step = 1; step <= 10; step++){
            this.touch(MotionEvent.ACTION_MOVE, this.fingers(fromSpan + (toSpan - fromSpan) * step / 10));
        }
    }

    private void pinch(float fromSpan, float toSpan){
        this.spread(fromSpan, toSpan);
        float[] end = this.fingers(toSpan);
        // The second finger (index 1) lifts first, and then the first finger ends the gesture.
        this.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), end);
        this.touch(MotionEvent.ACTION_UP, end[0], end[1], end[2]);
        this.idle(300);
    }

    private void assertScroll(int x, int y){
        assertEquals(x, this.mapView.getScrollX());
        assertEquals(y, this.mapView.getScrollY());
    }

    @Test
    public void dragScrollsByTheFingersMovementWithinTheEdges(){
        this.showMap();
        this.drag(200, 300, 150, 260);
        // The finger moved by (-50, -40), so the scroll grows by (50, 40) from (300, 200).
        this.assertScroll(350, 240);
        this.drag(300, 400, -2000, -2000);
        // Content at 1.5 is 1200 x 900, so the furthest scroll is the content size less the view
        // size: (880, 486).
        this.assertScroll(1200 - 320, 900 - 414);
        this.drag(0, 0, 3000, 3000);
        this.assertScroll(0, 0);
    }

    @Test
    public void dragGoesOnWithNoJumpWhenAFingerLifts(){
        this.showMap();
        // Two fingers too close for a pinch: the drag follows the first, then the one left down.
        this.touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        this.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 100, 1, 150, 120);
        this.touch(MotionEvent.ACTION_MOVE, 0, 90, 100, 1, 140, 120);
        this.assertScroll(310, 200);
        // With no index shifted in, the lifted pointer is index 0, the first finger, so only
        // finger 1 is left.
        this.touch(MotionEvent.ACTION_POINTER_UP, 0, 90, 100, 1, 140, 120);
        this.touch(MotionEvent.ACTION_MOVE, 1, 120, 110);
        // Finger 1 moved (-20, -10) from (140, 120), so the scroll grows by (20, 10) with no jump.
        this.assertScroll(330, 210);
        this.touch(MotionEvent.ACTION_UP, 1, 120, 110);
        this.idle(300);

        // After a pinch the finger left down drags on from where it is.
        this.spread(200, 300);
        float[] end = this.fingers(300);
        this.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), end);
        int scrollX = this.mapView.getScrollX();
        int scrollY = this.mapView.getScrollY();
        this.touch(MotionEvent.ACTION_MOVE, 0, end[1] - 5, end[2] - 5);
        // The first 5 px move after the pinch is expected not to scroll; it only sets where the
        // drag starts.
        this.assertScroll(scrollX, scrollY);
        this.touch(MotionEvent.ACTION_MOVE, 0, end[1] - 35, end[2] - 25);
        // The second move is 30 and 20 px past the first, so the scroll grows by exactly that.
        this.assertScroll(scrollX + 30, scrollY + 20);
    }

    @Test
    public void spreadZoomsTheMapAroundTheFingers(){
        this.showMap();
        float scale = this.mapView.getContentScale();
        // Map coordinates, at scale 1, of the point under the focus: (300 + 160) / 1.5 and (200 +
        // 207) / 1.5.
        float contentX = (this.mapView.getScrollX() + FOCUS_X) / scale;
        float contentY = (this.mapView.getScrollY() + FOCUS_Y) / scale;
        this.scaleCalls.clear();
        this.pinch(200, 400);

        int calls = this.scaleCalls.size();
        // The first callback must be the start and the last must be the final one, and none of the
        // calls between may be either.
        assertEquals(1f, this.scaleCalls.get(0)[1], 0f);
        assertEquals(1f, this.scaleCalls.get(calls - 1)[2], 0f);
        for(int index = 1; index < calls - 1; index++){
            assertEquals(0f, this.scaleCalls.get(index)[1] + this.scaleCalls.get(index)[2], 0f);
        }
        scale = this.mapView.getContentScale();
        assertEquals(this.scaleCalls.get(calls - 1)[0], scale, 0f);
        // The span doubles from 200 to 400, so 1.5 is expected to grow well past 2.
        assertTrue(scale > 2.0f);
        assertEquals(Math.round(800 * scale), this.mapImage.getWidth());
        assertEquals(Math.round(600 * scale), this.mapImage.getHeight());
        assertEquals(this.mapImage.getWidth(), this.mapView.getContentRect().width());
        float[] matrix = new float[9];
        this.mapImage.getImageMatrix().getValues(matrix);
        // The image is expected to be drawn through its matrix at the same scale as its laid-out
        // size.
        assertEquals(scale, matrix[Matrix.MSCALE_X], 0.0001f);
        // Each step may drift by a pixel, as the scroll is truncated.
        assertEquals(FOCUS_X, contentX * scale - this.mapView.getScrollX(), calls);
        assertEquals(FOCUS_Y, contentY * scale - this.mapView.getScrollY(), calls);
    }

    @Test
    public void scaleIsKeptBetweenPinchesWithinMinAndMax(){
        this.showMap();
        this.pinch(500, 180);
        float first = this.mapView.getContentScale();
        // A span ratio of 180 / 500 = 0.36 turns 1.5 into about 0.54, inside (0.25, 0.75).
        assertTrue(first < 0.75f && first > 0.25f);
        this.pinch(500, 180);
        this.pinch(500, 180);
        // A second pinch would give about 0.19, so the minimum of 0.25 holds, and the third stays
        // there.
        assertEquals(0.25f, this.mapView.getContentScale(), 0f);
        // The layout holds the scroll within the shrunken content.
        this.assertScroll(0, 0);
        for(int count = 0; count < 5; count++){
            // Each pinch multiplies by about 2.78; five times from 0.25 passes 4, so the maximum
            // holds.
            this.pinch(180, 500);
        }
        assertEquals(4.0f, this.mapView.getContentScale(), 0f);
    }

    @Test
    public void initialScaleAndPointApplyOnFirstWindowFocus(){
        final List<Float> scalesBefore = new ArrayList<Float>();
        this.mapView.addBeforeInitializeListener(sender -> scalesBefore.add(this.mapView.getContentScale()));
        // Before it, the map is measured at its own size, not limited to the view's.
        assertEquals(800, this.mapImage.getWidth());
        this.showMap();
        assertEquals(1, scalesBefore.size());
        // The listener runs once, before any scale has been set, when the content scale still
        // reads 0.
        assertEquals(0f, scalesBefore.get(0), 0f);
        assertEquals(1.5f, this.mapView.getContentScale(), 0f);
        this.assertScroll(300, 200);
        // Larger content than the view starts at its left and top edges.
        assertEquals(new Rect(0, 0, 1200, 900), this.mapView.getContentRect());
        assertEquals(0, this.mapImage.getLeft());
        assertEquals(0, this.mapImage.getTop());
        assertEquals(1200, this.mapImage.getWidth());
    }

    @Test
    public void resetBringsBackTheInitialScaleAndPoint(){
        final int[] calls = new int[1];
        this.mapView.addBeforeInitializeListener(sender -> calls[0]++);
        this.showMap();
        this.pinch(200, 400);
        this.drag(100, 100, 150, 50);
        assertTrue(this.mapView.getContentScale() > 2.0f);

        this.mapView.reset();
        this.idle(16);
        // One call comes from the first focus and one from reset.
        assertEquals(2, calls[0]);
        assertEquals(1.5f, this.mapView.getContentScale(), 0f);
        this.assertScroll(300, 200);
        assertEquals(1200, this.mapImage.getWidth());

        // Without a drawable the base size comes from the layout, which the zoom has scaled.
        this.mapImage.setImageDrawable(null);
        this.idle(300);
        this.pinch(200, 400);
        this.mapView.reset();
        this.idle(16);
        // Even with no drawable, reset is expected to give back 800 x 600 times 1.5.
        assertEquals(1200, this.mapImage.getWidth());
        assertEquals(900, this.mapImage.getHeight());
    }

    @Test
    public void smallContentIsCentredWhereGetContentRectSays(){
        this.mapView.setInitialScale(0.25f);
        this.showMap();
        // At 0.25 the map is 200 x 150; centred in 320 x 414 it starts at ((320-200)/2,
        // (414-150)/2) = (60, 132).
        assertEquals(new Rect(60, 132, 260, 282), this.mapView.getContentRect());
        assertEquals(60, this.mapImage.getLeft());
        assertEquals(132, this.mapImage.getTop());
        assertEquals(200, this.mapImage.getWidth());
    }

    @Test
    public void withoutKeepCenterSmallContentStaysAtTheTopLeft(){
        this.mapView.setKeepCenter(false);
        this.mapView.setInitialScale(0.25f);
        this.showMap();
        assertEquals(new Rect(0, 0, 200, 150), this.mapView.getContentRect());
        assertEquals(0, this.mapImage.getLeft());
        assertEquals(0, this.mapImage.getTop());
    }

    @Test
    public void tapCallsTheListenerAndAPinchDoesNot(){
        final List<MotionEvent> taps = new ArrayList<MotionEvent>();
        // A copy is kept because touch recycles the event it sends.
        this.mapView.addSingleTapListener((sender, event) -> taps.add(MotionEvent.obtain(event)));
        this.showMap();
        this.touch(MotionEvent.ACTION_DOWN, 0, 100, 120);
        this.touch(MotionEvent.ACTION_UP, 0, 100, 120);
        this.idle(300);
        assertEquals(1, taps.size());
        assertEquals(100f, taps.get(0).getX(), 0f);
        assertEquals(120f, taps.get(0).getY(), 0f);

        this.pinch(200, 300);
        // A two-finger pinch over the same place must add no tap.
        assertEquals(1, taps.size());
    }
}
