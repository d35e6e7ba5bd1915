package jp.galsarel.android.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import jp.galsarel.android.external.ui.MapView;

/**
 * The example: a MapView holding one map picture that can be dragged, pinched and tapped.
 * Robolectric is its host here.
 */
public class MapExampleActivity extends Activity{

    /**
     * The test finds both views by these ids, so they must differ.
     */
    public static final int MAP_VIEW_ID = 1;
    public static final int MAP_IMAGE_ID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A plain placeholder for the map: one solid colour, larger than the screen.
        Bitmap map = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        map.eraseColor(Color.rgb(0x4C, 0xAF, 0x50));
        ImageView mapImage = new ImageView(this);
        mapImage.setId(MAP_IMAGE_ID);
        // MATRIX draws the picture through the image matrix; the test reads the scale back from
        // it.
        mapImage.setScaleType(ImageView.ScaleType.MATRIX);
        mapImage.setImageBitmap(map);

        MapView mapView = new MapView(this);
        mapView.setId(MAP_VIEW_ID);
        // WRAP_CONTENT lets the image measure at its bitmap size, 800 x 600, before any scale is
        // applied.
        mapView.addView(mapImage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scaled views are named before the MapView is attached to the window.
        mapView.setScaleViews(new int[]{MAP_IMAGE_ID});
        // At 1.5 the 800 x 600 map is 1200 x 900, and the tests expect a scroll of (300, 200).
        mapView.setInitial(1.5f, 300, 200);
        mapView.setMinScale(0.25f);
        mapView.setMaxScale(4.0f);
        mapView.addScaleChangedListener(new MapView.ScaleChangedListener(){
            @Override
            public void scaleChanged(Object sender,
                    float raitoTo, float raito, float baseFactor, float x, float y, boolean isStart, boolean isFinal){
                // raitoTo is the whole scale, so 1.5 shows as "150%".
                MapExampleActivity.this.setTitle(Math.round(raitoTo * 100) + "%");
            }
        });
        mapView.addSingleTapListener(new MapView.SingleTapListener(){
            @Override
            public void singleTap(Object sender, MotionEvent event){
                Toast.makeText(MapExampleActivity.this,
                        "Tapped at " + (int)event.getX() + ", " + (int)event.getY(), Toast.LENGTH_SHORT).show();
            }
        });
        this.setContentView(mapView);
    }
}
