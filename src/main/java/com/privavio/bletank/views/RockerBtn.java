/*
 * Joystick view that draws a thumb drawable over a centred track drawable and turns a
 * single-finger touch into a direction plus two axis values. onTouchEvent stores the finger's
 * offset from the view centre, clamps it to a circle of radius half the track width minus half the
 * thumb width, and sorts its angle into eight sectors, or NOR at the centre. onDraw paints the
 * thumb at that offset and converts the offsets into 0..128 values through countRealVaule, which
 * getmOffsetx and getmOffsety later return. Because onDraw ends with invalidate(), the view
 * redraws continuously and keeps those values current. Sizes come from the drawables' intrinsic
 * sizes times MainActivity.scale in onMeasure.
 */
package com.privavio.bletank.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.privavio.bletank.R;
import com.privavio.bletank.activitys.MainActivity;

// 摇杆Btn
public class RockerBtn extends View {
    /**
     * Full scale of countRealVaule: an offset at -range maps to 0, the centre to 64 and +range to
     * 128.
     */
    static final int MAXVALUE = 128;
    int MINRANK = 0;
    int addsoce;
    private Drawable mTrackDrawable;
    private Drawable mThumbDrawable;
    private Context mContext;
    private int mThumbHeight, mThumbWidth;
    private int mTrackWidth, mTrackHeigh;
    /**
     * mTrackLeft..mTrackBottom hold the thumb's bounds centred on (0,0), and the mRocker bounds
     * hold the track's; both are set in onMeasure and used after onDraw moves the canvas origin to
     * the view centre.
     */
    private int mTrackTop, mTrackBottom, mTrackLeft, mTrackRight;
    private int mRockerTop, mRockerBottom, mRockerLeft, mRockerRight;
    private int mRockerWidth, mRockerHeigh;
    /**
     * Finger offset from the view centre in pixels after clamping; y grows downward as in screen
     * coordinates.
     */
    private int mOffsetx = 0;
    private int mOffsety = 0;
    /**
     * Offsets mapped to 0..128 by onDraw, with y negated so pushing up gives values above 64.
     */
    private int mOffsetrealx = 0;
    private int mOffsetrealy = 0;
    boolean istouch = false;
    private int lasroffsety = 0;
    /**
     * Current direction, set by onTouchEvent and cleared to NOR on release, on an out-of-range
     * touch or by setforword.
     */
    public FORWORD mnowfrowd = FORWORD.NOR;
    /**
     * mLightWidth is never assigned in this class, so it stays 0 and onDraw's mapping range
     * becomes half the track width.
     */
    private int mLightHeight, mLightWidth;
    private int mLightTop, mLightBottom, mLightLeft, mLightRight;

    // 8 个方向
    public enum FORWORD {
        // 上 下 左 右
        UP, UPLEFT, UPRGIHT, RIGHT, LEFT, DOWN, DOWNLEFT, DOWNRIGHT, NOR
    }

    public RockerBtn(Context context) {
        this(context, null);
    }

    public RockerBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // 构造函数
    public RockerBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setWillNotDraw(false);
        setSoundEffectsEnabled(true);
        // Both drawables come from the rockerThumb and rockerTrack attributes of the
        // MyRockerButton styleable; setCallback lets either drawable ask this view to redraw.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyRockerButton);
        mThumbDrawable = a.getDrawable(R.styleable.MyRockerButton_rockerThumb);
        mTrackDrawable = a.getDrawable(R.styleable.MyRockerButton_rockerTrack);
        if (mThumbDrawable != null) {
            mThumbDrawable.setCallback(this);
        }
        if (mTrackDrawable != null) {
            mTrackDrawable.setCallback(this);
        }
        invalidate();
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without either drawable nothing is painted and the mapped axis values are not updated.
        if (mTrackDrawable == null || mThumbDrawable == null) {
            return;
        }

        canvas.save();  // 保存画布

        // Moves the origin to the view centre so the centred bounds from onMeasure can be used
        // directly.
        canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);

        // draw the track
        mTrackDrawable.setBounds(mRockerLeft, mRockerTop, mRockerRight, mRockerBottom);
        mTrackDrawable.draw(canvas);

        // draw the thumb at the current offset
        mThumbDrawable.setBounds(mTrackLeft + mOffsetx, mTrackTop + mOffsety, mTrackRight + mOffsetx, mTrackBottom + mOffsety);
        mThumbDrawable.draw(canvas);

        canvas.restore();
        canvas.save();
        canvas.translate(canvas.getWidth() / 2 + mOffsetx, canvas.getHeight() / 2 + mOffsety);

        canvas.restore();

        // map the offsets to 0..128 values
        mOffsetrealx = countRealVaule(mOffsetx, mTrackWidth / 2 - mLightWidth / 4);
        mOffsetrealy = countRealVaule(-mOffsety, mTrackWidth / 2 - mLightWidth / 4);

        // Requests another frame at once, so the mapped values follow the latest offsets even
        // without new touches.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: the view is exactly the track's intrinsic size times
        // MainActivity.scale. Both drawables are used here with no null check, so both attributes
        // must be set.
        int trackHeight = (int) (mTrackDrawable.getIntrinsicHeight() * MainActivity.scale);
        int trackWidth = (int) (mTrackDrawable.getIntrinsicWidth() * MainActivity.scale);

        int thumbHeight = (int) (mThumbDrawable.getIntrinsicHeight() * MainActivity.scale);
        int thumbWidth = (int) (mThumbDrawable.getIntrinsicWidth() * MainActivity.scale);

        mRockerWidth = trackWidth;
        mRockerHeigh = trackHeight;

        // Bounds are centred on (0,0); for an odd width such as 61, left is -30 and right is 31.
        mTrackLeft = -thumbWidth / 2;
        mTrackRight = mTrackLeft + thumbWidth;
        mTrackTop = -thumbHeight / 2;
        mTrackBottom = mTrackTop + thumbHeight;

        mRockerLeft = -trackWidth / 2;
        mRockerRight = mRockerLeft + trackWidth;
        mRockerTop = -trackHeight / 2;
        mRockerBottom = mRockerTop + trackHeight;

        mThumbWidth = thumbWidth;
        mThumbHeight = thumbHeight;

        mTrackWidth = trackWidth;
        mTrackHeigh = trackHeight;

        MINRANK = mRockerWidth / 8;

        setMeasuredDimension(mRockerWidth, mRockerHeigh);
    }

    // get OFFSETX
    public int getmOffsetx(int type) {
        // Type 0 returns the raw 0..128 value.
        if (type == 0) {
            return mOffsetrealx;
        } else {
            // Any other type returns the value shifted down by 64, so the centre reads 0; the
            // result is captured before the stored field is adjusted, and the next onDraw
            // overwrites that field anyway.
            int value = mOffsetrealx - 64;
            if (mOffsetrealx > 64) {
                mOffsetrealx = 64;
            }
            if (mOffsetrealx < -64) {
                mOffsetrealx = 64;
            }
            return value;
        }
    }

    // get OFFSETY
    public int getmOffsety(int type) {
        if (type == 0) {
            // Type 0 returns the raw value; a negative stored value is set to 0 only after it has
            // been captured.
            int value = mOffsetrealy;
            if (mOffsetrealy < 0) {
                mOffsetrealy = 0;
            }
            return value;
        } else {
            int value = mOffsetrealy - 64;
            if (mOffsetrealy > 64) {
                mOffsetrealy = 64;
            }
            if (mOffsetrealy < -64) {
                mOffsetrealy = 64;
            }
            return value;
        }
    }

    // override for onTouch
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view reports the event as unhandled; with two or more fingers the event is
        // consumed but nothing changes.
        boolean handled = true;
        if (!isEnabled()) {
            handled = false;
        } else {
            if (event.getPointerCount() == 1) {  // 只响应一指触摸
                // Clamp radius in integer pixels, so the thumb stays inside the track; e.g. a 200
                // px track and a 60 px thumb give 70.
                double rank = mTrackWidth / 2 - mThumbWidth / 2;
                // The +0.5 rounds positive offsets to the nearest pixel before the int cast.
                mOffsetx = (int) (event.getX(0) - (mRockerWidth / 2) + 0.5f);
                mOffsety = (int) (event.getY(0) - (mRockerHeigh / 2) + 0.5f);
                // The angle is taken from the unclamped offset; at the exact centre getangle
                // yields NaN, which the int cast turns into 0, and the centre check below replaces
                // the resulting UP with NOR.
                int myangle = (int) (getangle(0, 0, mOffsetx, mOffsety));

                // Only positive overshoot beyond a full view width or height counts as out of
                // range; it recentres the thumb and clears the direction whatever the action.
                if (mOffsetx > mRockerWidth || mOffsety > mRockerHeigh) {
                    mOffsetx = 0;
                    mOffsety = 0;
                    mnowfrowd = FORWORD.NOR;
                    return true;
                }

                // Sectors run clockwise from straight up: UP covers 330..30 degrees, each diagonal
                // 45 degrees, RIGHT and LEFT 30 each and DOWN 60. An angle of exactly 330 matches
                // no sector, so the previous direction stays.
                if (myangle > 330 || myangle < 30) {
                    mnowfrowd = FORWORD.UP;
                }
                if (myangle >= 30 && myangle < 75) {
                    mnowfrowd = FORWORD.UPRGIHT;
                }
                if (myangle >= 75 && myangle < 105) {
                    mnowfrowd = FORWORD.RIGHT;
                }
                if (myangle >= 105 && myangle < 150) {
                    mnowfrowd = FORWORD.DOWNRIGHT;
                }
                if (myangle >= 150 && myangle < 210) {
                    mnowfrowd = FORWORD.DOWN;
                }
                if (myangle >= 210 && myangle < 255) {
                    mnowfrowd = FORWORD.DOWNLEFT;
                }
                if (myangle >= 255 && myangle < 285) {
                    mnowfrowd = FORWORD.LEFT;
                }
                if (myangle >= 285 && myangle < 330) {
                    mnowfrowd = FORWORD.UPLEFT;
                }
                // 中心: 无方向
                if (mOffsetx == 0 && mOffsety == 0) {
                    mnowfrowd = FORWORD.NOR;
                }
                // Clamping happens only on down and move; up recentres, and other actions keep the
                // offset computed above.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        istouch = true;
                        // Scales an outside point back onto the circle: rank 70 and a touch at
                        // (100, 0) give value 100.5, rox about 0.995 and x = (int)(69.65) = 69.
                        // The extra 0.5 also keeps the divisor above zero at the centre.
                        double value = Math.sqrt(mOffsetx * mOffsetx + mOffsety * mOffsety) + 0.5;
                        double rox = Math.abs(mOffsetx) / value;
                        double roy = Math.abs(mOffsety) / value;
                        // Down clamps at value >= rank and move only above it; each axis keeps its
                        // sign after scaling.
                        if (value >= rank) {
                            if (mOffsetx > 0) {
                                mOffsetx = Math.abs((int) (rank * rox));
                            } else {
                                mOffsetx = -Math.abs((int) (rank * rox));
                            }
                            if (mOffsety > 0) {
                                mOffsety = Math.abs((int) (rank * roy));
                            } else {
                                mOffsety = -Math.abs((int) (rank * roy));
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        istouch = true;

                        double result = Math.sqrt(mOffsetx * mOffsetx + mOffsety * mOffsety) + 0.5;
                        double rox2 = Math.abs(mOffsetx) / result;
                        double roy2 = Math.abs(mOffsety) / result;
                        if (result > rank) {
                            if (mOffsetx > 0) {
                                mOffsetx = Math.abs((int) (rank * rox2));
                            } else {
                                mOffsetx = -Math.abs((int) (rank * rox2));
                            }
                            if (mOffsety > 0) {
                                mOffsety = Math.abs((int) (rank * roy2));
                            } else {
                                mOffsety = -Math.abs((int) (rank * roy2));
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Release recentres the thumb, so onDraw maps both axes back to 64.
                        mOffsetx = 0;
                        mOffsety = 0;
                        mnowfrowd = FORWORD.NOR;
                        break;
                    default:
                        break;
                }
            }
        }
        return handled;
    }

    // count value
    public int countRealVaule(int x, double rank) {
        // Maps x in [-rank, rank] linearly to [0, 128] as (int)(128 * (x + rank) / (2 * rank)).
        // Results outside 0..127 are only logged, not clamped, so full positive deflection can
        // return 128.
        double scoe = (2 * rank);
        double x2 = x + rank;  // x2 add
        int result = (int) (MAXVALUE * x2 / scoe);
        if (result > 127 || result < 0) {
            Log.d("myvaluex", "value" + x);
            Log.d("myvalueresult", "result" + result);
        }
        return result;
    }

    // get foword
    public FORWORD getfoword() {
        return mnowfrowd;
    }

    // set foward
    public void setforword() {
        // Recentres the thumb and clears the direction outside a touch; the next onDraw turns both
        // axes back into 64.
        mOffsetx = 0;
        mOffsety = 0;
        mnowfrowd = FORWORD.NOR;
    }

    // getangle
    private double getangle(int x1, int y1, int x2, int y2) {
        // Returns degrees clockwise from straight up in screen coordinates: acos of |dy| /
        // distance gives the angle from the vertical axis, and the quadrant branches fold it into
        // 0..360. Right gives 90, down 180, left 270 and straight up 360; up-right points match no
        // branch and keep the raw angle, e.g. 45.
        int x = Math.abs(x1 - x2);
        int y = Math.abs(y1 - y2);
        double z = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        double cos = y / z;
        double radina = Math.acos(cos);// 用反三角函数求弧度
        double angle = 180 / (Math.PI / radina);// 将弧度转换成角度
        if (x2 >= 0 && y2 >= 0)
        {
            angle = 180 - angle;
        }
        else if (x2 <= 0 && y2 >= 0)
        {
            angle = 180 + angle;
        }
        else if (x2 <= 0 && y2 <= 0)
        {
            angle = 360 - angle;
        }
        // Logs every computed angle, once per handled touch event.
        Log.d("myvalueresult", "result" + angle);
        return angle;
    }
}
