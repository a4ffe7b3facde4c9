/*
 * Checks RockerBtn as inflated from activity_main: touch points around its centre map to eight
 * direction sectors and a release maps to NOR, drawing leaves the canvas save count unchanged, and
 * countRealVaule scales an offset into 0 to 128.
 */
package com.privavio.bletank.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.privavio.bletank.R;
import com.privavio.bletank.views.RockerBtn.FORWORD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RockerBtnTest {

    /**
     * Inflated from the app's layout so it has the app's size and attributes; measure(0, 0) passes
     * UNSPECIFIED specs and yields its natural width.
     */
    private final RockerBtn rocker = (RockerBtn) LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.activity_main, null).findViewById(R.id.m_rockerbutton1);

    @Test
    public void touchPointsAroundTheCentreFallInTheirSectors() {
        rocker.measure(0, 0);
        int centre = rocker.getMeasuredWidth() / 2;
        // Offsets of 80 on one axis or 60 on both point into each sector, clockwise from straight
        // up, with screen y growing downward.
        int[][] offsets = {{0, -80}, {60, -60}, {80, 0}, {60, 60}, {0, 80}, {-60, 60}, {-80, 0}, {-60, -60}};
        FORWORD[] expected = {FORWORD.UP, FORWORD.UPRGIHT, FORWORD.RIGHT, FORWORD.DOWNRIGHT, FORWORD.DOWN,
                FORWORD.DOWNLEFT, FORWORD.LEFT, FORWORD.UPLEFT};
        for (int i = 0; i < offsets.length; i++) {
            long now = SystemClock.uptimeMillis();
            rocker.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                    centre + offsets[i][0], centre + offsets[i][1], 0));
            assertEquals("offset " + offsets[i][0] + "," + offsets[i][1], expected[i], rocker.getfoword());
        }
        // Lifting the finger resets the direction to NOR whatever sector it was in.
        rocker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, centre, centre - 80, 0));
        assertEquals(FORWORD.NOR, rocker.getfoword());
    }

    @Test
    public void drawingLeavesTheCanvasAsItFoundIt() {
        rocker.measure(0, 0);
        rocker.layout(0, 0, rocker.getMeasuredWidth(), rocker.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(rocker.getWidth(), rocker.getHeight(), Bitmap.Config.ARGB_8888));
        canvas.save();
        int saves = canvas.getSaveCount();
        rocker.draw(canvas);
        // A draw that saves without restoring, or restores too often, changes the count.
        assertEquals(saves, canvas.getSaveCount());
    }

    @Test
    public void offsetsScaleToZeroTo128AcrossTheRank() {
        // The four points lie on (offset + 50) * 128 / 100 for rank 50, e.g. offset 25 gives 75 *
        // 128 / 100 = 96.
        assertEquals(0, rocker.countRealVaule(-50, 50));
        assertEquals(64, rocker.countRealVaule(0, 50));
        assertEquals(96, rocker.countRealVaule(25, 50));
        assertEquals(128, rocker.countRealVaule(50, 50));
    }
}
