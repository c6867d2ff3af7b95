/*
 * Edits the machine settings held by the application object. Values are read from it in onCreate,
 * shown in edit boxes and switches, checked as each box loses focus, and written back in onPause.
 * Speeds are kept internally as the shown value times 0.8. When the shared Bluetooth controller
 * has a GATT connection, some changes are sent to the machine at once, and reset and self-test
 * both require that connection. Any touch first clears edit-box focus, which runs that box's focus
 * listener, then hides the keyboard if the tap falls outside the focused box.
 */
package com.rendadex.voidmicrobt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.Auxiliary.VMItemPropertyTransfer;
import com.rendadex.voidmicrobt.Bluetooth.BlueToothController;
import com.rendadex.voidmicrobt.Util.Util;

public class SettingActivity extends Activity{

    private EditText mLaserPowerEditBox, mLaserPowerAtIdleEditBox, mSpeedEditBox, mSpeedDuringPositioningEditBox,mPrintAreaWidthEditBox,
    mPrintAreaHeightEditBox;
    private Switch mAuxiliaryLaserSwitch, isSendGzipSwitch, isUseExternalMotorSwitch;

    private Button mResetBtn, mSelfTestBtn;
    private TextWatcher mLaserPowerEditBoxWatcher, mLaserPowerAtIdleEditBoxWatcher, mSpeedEditBoxWatcher,
            mSpeedDuringPositioningEditBoxWatcher,mPrintAreaWidthEditBoxWatcher, mPrintAreaHeightEditBoxWatcher;
    /**
     * Current values, loaded from the application in onCreate and copied back in onPause. mSpeed
     * and mSpeedDuringPositioning hold the shown value times 0.8.
     */
    private float mLaserPower = 0, mLaserPowerAtIdle = 0, mSpeed = 0, mSpeedDuringPositioning = 0, mPrintAreaWidth = 0, mPrintAreaHeight = 0;

    private boolean mAuxiliaryLaser = true, isSendGzip = true, mUseExternalMotor = false;
    /**
     * Upper bound for both speed boxes, in shown units; getSettingPropertyTransfer replaces this
     * default with the application's value.
     */
    private double mMaxSpeed = 150.0;
    /**
     * Replaced by the application's shared controller when settings are loaded. A non-null
     * bluetoothGatt is the connection check used throughout.
     */
    private BlueToothController mBTController = new BlueToothController();

    /**
     * Runs on every pause, not only on exit, so values already committed by the focus-loss
     * listeners are pushed to the application each time.
     */
    @Override
    protected void onPause() {

        ((VMItemPropertyTransfer) getApplication()).setSettingActivityTransfer(
                mLaserPower, mLaserPowerAtIdle, mSpeed, mSpeedDuringPositioning, mPrintAreaWidth, mPrintAreaHeight, mAuxiliaryLaser,
                isSendGzip, mMaxSpeed, mUseExternalMotor);

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        // Order matters here. Fields must be loaded before initView fills the widgets. Listeners
        // are attached only afterwards, so the setText and setChecked calls in initView neither
        // fire them nor send commands.
        getSettingPropertyTransfer();
        initView();
        setTextEditWatcher();
        setSwitchCheckedWatcher();
        setButtonListener();

        Log.v("SettingActivity", "onCreate");
    }

    /**
     * Helper for callers; reset and back both report result code 101 to the caller's
     * onActivityResult.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private void getSettingPropertyTransfer() {
        mLaserPower = ((VMItemPropertyTransfer) getApplication()).getmLaserPower();
        mLaserPowerAtIdle = ((VMItemPropertyTransfer) getApplication()).getmLaserPowerAtIdle();
        mSpeed = ((VMItemPropertyTransfer) getApplication()).getmSpeed();
        mSpeedDuringPositioning = ((VMItemPropertyTransfer) getApplication()).getmSpeedDuringPositioning();
        mPrintAreaWidth = ((VMItemPropertyTransfer) getApplication()).getmPrintAreaWidth();
        mPrintAreaHeight = ((VMItemPropertyTransfer) getApplication()).getmPrintAreaHeight();
        mAuxiliaryLaser = ((VMItemPropertyTransfer) getApplication()).ismAuxiliaryLaserSwitch();
        isSendGzip = ((VMItemPropertyTransfer) getApplication()).isSendGZip();
        // From here on the activity uses the application's controller, and so sees that
        // controller's current connection.
        mBTController = ((VMItemPropertyTransfer) getApplication()).getBlueToothController();
        mUseExternalMotor = ((VMItemPropertyTransfer) getApplication()).isUseExternalMotor();
        mMaxSpeed = ((VMItemPropertyTransfer) getApplication()).getMaxScanSpeed();

    }

    private void initView() {

        mLaserPowerEditBox = findViewById(R.id.vm_setting_activity_laser_power_edit_box);
        mLaserPowerAtIdleEditBox = findViewById(R.id.vm_setting_activity_laser_power_at_idle_edit_box);
        mSpeedEditBox = findViewById(R.id.vm_setting_activity_speed_edit_box);
        mSpeedDuringPositioningEditBox = findViewById(R.id.vm_setting_activity_speed_during_positioning_edit_box);
        mPrintAreaWidthEditBox = findViewById(R.id.vm_setting_activity_print_area_width);
        mPrintAreaHeightEditBox = findViewById(R.id.vm_setting_activity_print_area_height);
        mAuxiliaryLaserSwitch = findViewById(R.id.vm_setting_activity_auxiliary_laser_switch);
        isSendGzipSwitch = findViewById(R.id.vm_send_with_compressed_data_switch);
        isUseExternalMotorSwitch = findViewById(R.id.vm_setting_activity_external_motor_switch);
        mResetBtn = findViewById(R.id.vm_setting_activity_reset_btn);
        mSelfTestBtn = findViewById(R.id.vm_setting_activity_self_test_btn);

        mLaserPowerEditBox.setText(Util.decimalPlaces1(mLaserPower));
        mLaserPowerAtIdleEditBox.setText(Util.decimalPlaces1(mLaserPowerAtIdle));
        // Divides by 0.8 for display, so a stored 80 shows as 100.0.
        mSpeedEditBox.setText(Util.decimalPlaces1(mSpeed / 0.8f));
        mSpeedDuringPositioningEditBox.setText(Util.decimalPlaces1(mSpeedDuringPositioning / 0.8f));
        mPrintAreaWidthEditBox.setText(Util.decimalPlaces2(mPrintAreaWidth));
        mPrintAreaHeightEditBox.setText(Util.decimalPlaces2(mPrintAreaHeight));
        mAuxiliaryLaserSwitch.setChecked(mAuxiliaryLaser);
        isSendGzipSwitch.setChecked(isSendGzip);
        isUseExternalMotorSwitch.setChecked(mUseExternalMotor);

        //判断是否和蓝牙设备连接，决定是否可以按键
        if(mBTController.bluetoothGatt != null) {
            // The external-motor switch can only be changed while connected, because its change is
            // sent to the machine. The connection state is read once here and is not refreshed.
            isUseExternalMotorSwitch.setEnabled(true);
        } else {
            isUseExternalMotorSwitch.setEnabled(false);
        }
    }

    private void setTextEditWatcher() {

        mLaserPowerEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Unlike the other boxes, this listener ignores the focus flag. The value is
                // therefore clamped between 0 and mLaserPowerMax both when the box gains focus and
                // when it loses it.
                mLaserPower = Util.maxAndMinLimit1(mLaserPowerEditBox.getText().toString(), VMDefaultParameters.mLaserPowerMax, 0f, mLaserPowerEditBox);
            }
        });

        mLaserPowerAtIdleEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    mLaserPowerAtIdle = Util.maxAndMinLimit1(mLaserPowerAtIdleEditBox.getText().toString(), VMDefaultParameters.mLaserPowerAtIdleMax, 0f, mLaserPowerAtIdleEditBox);
                    if(mBTController.bluetoothGatt == null) {
                        return;
                    }
                    // Sent only when connected. Power is scaled by 10 as a float, so 0.5 produces
                    // the line "M3 G1F100 S5.0".
                    mBTController.sendData("M3 G1F100 S" + mLaserPowerAtIdle*10 + "\n");
                }
            }
        });

        mSpeedEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    // Clamped in shown units against mMaxSpeed, then scaled, so typing 100 stores
                    // 80.
                    mSpeed = Util.maxAndMinLimit1(mSpeedEditBox.getText().toString(), (float)mMaxSpeed, 0f, mSpeedEditBox) * 0.8f;
                    Log.e("mSpeedEditBox", "mSpeed = " +mSpeed);
                }
            }
        });

        mSpeedDuringPositioningEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    // Same clamping and 0.8 scaling as the speed box.
                    mSpeedDuringPositioning = Util.maxAndMinLimit1(mSpeedDuringPositioningEditBox.getText().toString(), (float)mMaxSpeed, 0f, mSpeedDuringPositioningEditBox) * 0.8f;
                    Log.e("mSpeedDuringPositioning", "mSpeedDuringPositioning = " +mSpeedDuringPositioning);
                }
            }
        });

        mPrintAreaWidthEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    // Width and height go through the float maxAndMinLimit, not maxAndMinLimit1,
                    // with bounds 1000 and 0. They are shown with two decimals.
                    mPrintAreaWidth = Util.maxAndMinLimit(mPrintAreaWidthEditBox.getText().toString(), 1000f, 0f, mPrintAreaWidthEditBox);
                }
            }
        });

        mPrintAreaHeightEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b) {
                    mPrintAreaHeight = Util.maxAndMinLimit(mPrintAreaHeightEditBox.getText().toString(), 1000f, 0f, mPrintAreaHeightEditBox);

                }
            }
        });
    }

    private void setSwitchCheckedWatcher() {

        mAuxiliaryLaserSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mAuxiliaryLaser = isChecked;
                if(mBTController.bluetoothGatt == null) {
                    return ;
                }
                // Sends this fixed text, not the new state, whenever connected. The switch state
                // itself reaches the application only through onPause.
                mBTController.sendData("mAuxiliaryLaserSwitch changed");
            }
        });

        isSendGzipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored here; the application receives the value in onPause.
                isSendGzip = isChecked;
                Log.e("isSendGzipSwitch", "isSendGzip = " +isSendGzip);

            }
        });

        isUseExternalMotorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mUseExternalMotor = isChecked;
                // Switching on sends $@STEX=1 and switching off sends $@STEX=10, each followed by
                // a newline. Nothing is sent without a connection.
                if(mBTController.bluetoothGatt != null) {
                    if(mUseExternalMotor) {
                        mBTController.sendData("$@STEX=1\n");
                    } else {
                        mBTController.sendData("$@STEX=10\n");
                    }
                }
            }
        });
    }

    private void setButtonListener() {

        mResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection, reset only shows a toast and the activity stays open.
                if (mBTController.bluetoothGatt == null) {
                    Log.e("BTWriteThread", " bluetoothGatt == null ");
                    Toast.makeText(SettingActivity.this, SettingActivity.this.
                            getResources().getString(R.string.vm_not_connected_to_the_machine),Toast.LENGTH_SHORT ).show();
                    return;
                } else {
                    // Sends the reset line, flags the reset on the application, then closes with
                    // code 101 and empty extras. onPause still writes the current values back
                    // afterwards.
                    mBTController.sendData("$RST=*\n");
                    ((VMItemPropertyTransfer)SettingActivity.this.getApplication()).setSettingRST(true);
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    data.putExtras(bundle);
                    SettingActivity.this.setResult(101, data);
                    SettingActivity.this.finish();
                }
            }
        });

        mSelfTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBTController.bluetoothGatt == null) {
                    Log.e("BTWriteThread", " bluetoothGatt == null ");
                    Toast.makeText(SettingActivity.this, SettingActivity.this.
                            getResources().getString(R.string.vm_not_connected_to_the_machine),Toast.LENGTH_SHORT ).show();
                    return;
                } else {
                    // Self test sends the single byte 24, the same byte the floating window's stop
                    // button sends.
                    byte[] data = new byte[1];
                    data[0] = 24;
                    mBTController.sendData(data);
                }
            }
        });
    }


    /**
     * Not an override. Handles only the back button id, returning the same 101 result and empty
     * extras as reset; any other view is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vm_setting_activity_back_button:
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                data.putExtras(bundle);
                SettingActivity.this.setResult(101, data);
                SettingActivity.this.finish();
                break;
        }
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获取目前得到焦点的View
            View v = getCurrentFocus();
            // The focused view is captured before focus is cleared, since getCurrentFocus may
            // return another view afterwards. Clearing focus runs that box's listener, which
            // commits its typed value.
            cancelTextEditFocus();
            if (isShouldHideInput(v, ev)) {
                hideSoftInput(v.getWindowToken());
            }
        }
        // The event is always passed on, so the tapped view still handles it.
        return super.dispatchTouchEvent(ev);
    }



    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，
     * 因为当用户点击EditText时则不能隐藏
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Only an EditText counts; a null or any other focused view leaves the keyboard as it is.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The bounds are strict. With the box at left 40 and width 200, only an x strictly
            // between 40 and 240 keeps the keyboard, and a tap at exactly 40 or 240 hides it.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留焦点
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void cancelTextEditFocus() {
        // At most one view holds focus, so clearing the first focused box is enough.
        if(mLaserPowerEditBox.isFocused()) {
            mLaserPowerEditBox.clearFocus();
        } else if(mLaserPowerAtIdleEditBox.isFocused()) {
            mLaserPowerAtIdleEditBox.clearFocus();
        } else if(mSpeedEditBox.isFocused()) {
            mSpeedEditBox.clearFocus();
        } else if(mSpeedDuringPositioningEditBox.isFocused()) {
            mSpeedDuringPositioningEditBox.clearFocus();
        } else if(mPrintAreaWidthEditBox.isFocused()) {
            mPrintAreaWidthEditBox.clearFocus();
        } else if(mPrintAreaHeightEditBox.isFocused()) {
            mPrintAreaHeightEditBox.clearFocus();
        }
    }
    private void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves a keyboard open if it was shown forcibly; a null token skips
            // the call entirely.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
