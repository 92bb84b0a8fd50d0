// Stand-in for the Google Maps Android API (a renderer that cannot be had here): a view that holds
// a GoogleMap, passes taps to it and draws its markers and polygons; it draws no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * These do nothing here; the real view needs each one forwarded from its activity.
     */
    public void onCreate(Bundle savedInstanceState) { }
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.onTap((int) event.getX(), (int) event.getY());
        }
        return true;
    }
}
