/*
 * Shows a draggable overlay window with pause, paint, stop and back controls while a client is
 * bound. Each control's command goes through the application's shared Bluetooth controller.
 * onCreate swaps in that shared controller, onBind builds the window and wires its listeners, and
 * onDestroy removes the window again. The window parameters and the drag coordinates live in
 * fields shared by every touch listener instance, so every control moves the same window. Pause
 * and paint toggle which buttons are visible, and back only broadcasts ACTION_BACKGROUND.
 */
package com.rendadex.voidmicrobt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import com.rendadex.voidmicrobt.Auxiliary.VMItemPropertyTransfer;
import com.rendadex.voidmicrobt.Bluetooth.BlueToothController;

public class FloatingWindowServices extends Service {

    private WindowManager winManager;
    private WindowManager.LayoutParams wmParams;
    /**
     * Views of the inflated floating_window layout; each stays null until initWindow runs from
     * onBind.
     */
    private View mFloatingLayout,mTitleView, mPauseButton, mPaintButton, mStopButton, mBackButton;
    private LayoutInflater inflater;
    public final static String ACTION_BACKGROUND = "action_background";
    private Chronometer chronometer;//计时器
    private long rangeTime;
    /**
     * Replaced in onCreate by the application's controller, so commands go over the same
     * connection the rest of the app uses.
     */
    private BlueToothController mBTController = new BlueToothController();


    public class MyBinder extends Binder {
        public FloatingWindowServices getService() {
            return FloatingWindowServices.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // initWindow must run first because initFloating looks up line1 inside the layout that
        // initWindow inflates.
        initWindow();
        initFloating();
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Requires the Application object to be a VMItemPropertyTransfer, or the cast throws.
        mBTController = ((VMItemPropertyTransfer)this.getApplication()).getBlueToothController();
    }

    private LinearLayout linearLayout;

    private void initFloating() {
        // The line1 container also gets a drag listener, so the window can be moved from space
        // that is not a button.
        linearLayout = mFloatingLayout.findViewById(R.id.line1);
        linearLayout.setOnTouchListener(new FloatingListener());
    }

    private void initWindow() {
        winManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        wmParams = getWindowParams();
        wmParams.gravity = Gravity.TOP | Gravity.LEFT;

        // With TOP|LEFT gravity, x and y are offsets from the top-left corner. x starts at the
        // display width and y at 210 pixels, and later drags add to these same values.
        wmParams.x = winManager.getDefaultDisplay().getWidth();
        wmParams.y = 210;

        wmParams.format = PixelFormat.RGBA_8888;// 设置图片格式，效果为背景透明

        // 获取悬浮布局
        inflater = LayoutInflater.from(getApplicationContext());
        mFloatingLayout = inflater.inflate(R.layout.floating_window, null);

        winManager.addView(mFloatingLayout, wmParams);

        mTitleView = mFloatingLayout.findViewById(R.id.vm_floating_window_title);
        mPaintButton = mFloatingLayout.findViewById(R.id.vm_floating_window_paint);
        mPauseButton = mFloatingLayout.findViewById(R.id.vm_floating_window_pause);
        mStopButton = mFloatingLayout.findViewById(R.id.vm_floating_window_stop);
        mBackButton = mFloatingLayout.findViewById(R.id.vm_floating_window_back);

        // Pause sends "!" and shows paint and stop in its place. Paint sends "~" and brings back
        // pause alone, so the two button states alternate.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("onClick", "mPauseButton.onClick");
                mPauseButton.setVisibility(View.GONE);
                mPaintButton.setVisibility(View.VISIBLE);
                mStopButton.setVisibility(View.VISIBLE);
                mBTController.sendData("!");
            }
        });

        mPaintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("onClick", "mPaintButton.onClick");
                mPauseButton.setVisibility(View.VISIBLE);
                mPaintButton.setVisibility(View.GONE);
                mStopButton.setVisibility(View.GONE);
                mBTController.sendData("~");
            }
        });

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("onClick", "mStopButton.onClick");
                mBTController.sendData(new byte[]{24});    //0x18：停止
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("onClick", "mBackButton.onClick");
                // Only broadcasts; the service itself neither hides nor stops the window here.
                Intent intent = new Intent(ACTION_BACKGROUND);
                sendBroadcast(intent);

            }
        });

        // Each control gets its own listener instance, but they all update the shared fields and
        // wmParams, so dragging from any control moves the whole window.
        mTitleView.setOnTouchListener(new FloatingListener());
        mPauseButton.setOnTouchListener(new FloatingListener());
        mPaintButton.setOnTouchListener(new FloatingListener());
        mStopButton.setOnTouchListener(new FloatingListener());
        mBackButton.setOnTouchListener(new FloatingListener());

        // Initial state shows pause without paint or stop, the same state that pressing paint
        // produces.
        mPaintButton.setVisibility(View.GONE);
        mStopButton.setVisibility(View.GONE);
    }

    private int mStartX;
    private int mStartY;
    private int mStopX;
    private int mStopY;
    private boolean isMove;
    private int mTouchStartX, mTouchStartY, mTouchCurrentX, mTouchCurrentY;
    /**
     * Moves the window with the finger and, through its return value, tells the view whether to
     * treat the gesture as a drag instead of a tap.
     */
    private class FloatingListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                // Raw coordinates are screen-based: they drive the drag and decide on UP whether
                // the touch moved. View coordinates barely change, as the window follows the finger.
                case MotionEvent.ACTION_DOWN:
                    Log.e("FloatingListener", "onTouch");
                    // Reset for each gesture, so DOWN and MOVE return false and the view still
                    // receives them for its own press handling.
                    isMove = false;
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    mStopX = (int) event.getRawX();
                    mStopY = (int) event.getRawY();
                    // Any movement of one raw pixel or more counts as a drag. For example, DOWN at
                    // (100,200) and UP at (100,201) returns true, which consumes UP so the
                    // button's click does not fire.
                    if(Math.abs(mStartX - mStopX) >= 1 || Math.abs(mStartY - mStopY) >= 1) {
                        isMove = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    // Adds only the change since the previous event, and the start point is then
                    // rebased. For example, a previous raw x of 300 and a current one of 310 move
                    // the window 10 pixels right.
                    wmParams.x += mTouchCurrentX - mTouchStartX;
                    wmParams.y += mTouchCurrentY - mTouchStartY;
                    winManager.updateViewLayout(mFloatingLayout, wmParams);

                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;

            }
            return isMove;
        }
    }
    //获取LayoutParams
    private WindowManager.LayoutParams getWindowParams() {
        // Also assigns the field, so the value initWindow stores from the return is this same
        // object.
        wmParams = new WindowManager.LayoutParams();
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older releases
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the window to the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        wmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;// 设置悬浮窗口长宽数据
        wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return wmParams;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the view added in onBind, which must have run for winManager and mFloatingLayout
        // to be set.
        winManager.removeView(mFloatingLayout);
    }
}
