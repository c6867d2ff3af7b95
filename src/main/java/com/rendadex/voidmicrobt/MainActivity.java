/*
 * Hosts the engraving canvas, where image, text and path items are added, selected, moved and
 * edited, and drives a laser machine over BLE, with a TCP socket used for bulk job data when
 * possible. Button clicks in onClick either change the canvas or queue a SendSignalType in
 * mWaitForSendSignalTypeList and start a WriteThread, which takes one signal and writes the
 * matching commands through mBTController. Machine replies arrive as text lines in
 * onBTCharacteristicChanged (BLE) or ReceiveThread (socket); they set reply flags and resume
 * writers paused in mWaitThreadPool, so a long print job moves forward one handshake at a time.
 * Worker and BLE threads change views only by posting codes through handlerSendMessage to the
 * main-thread handler. Item edits go to PropertyActivity and settings go to SettingActivity
 * through the application object, and settings are saved in the "lock" SharedPreferences.
 */
package com.rendadex.voidmicrobt;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.forward.androids.utils.ImageUtils;

import com.rendadex.voidmicrobt.Auxiliary.DataSendingMethod;
import com.rendadex.voidmicrobt.Auxiliary.ImagePick;
import com.rendadex.voidmicrobt.Auxiliary.ImageProcess;
import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Auxiliary.TTFParser;
import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.Auxiliary.VMImageItemProperty;
import com.rendadex.voidmicrobt.Auxiliary.VMItemPropertyTransfer;
import com.rendadex.voidmicrobt.Auxiliary.VMItemPublicProperty;
import com.rendadex.voidmicrobt.Auxiliary.VMTextItemProperty;
import com.rendadex.voidmicrobt.Bluetooth.BlueToothController;
import com.rendadex.voidmicrobt.Bluetooth.SendSignalType;
import com.rendadex.voidmicrobt.GCode.GCodeCalculate;
import com.rendadex.voidmicrobt.GCode.GCodeSendBufferPool;
import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Item.VMImageItem;
import com.rendadex.voidmicrobt.Item.VMImageProcessingType;
import com.rendadex.voidmicrobt.Item.VMItemScanAttributes;
import com.rendadex.voidmicrobt.Item.VMItemScanningType;
import com.rendadex.voidmicrobt.Item.VMItemType;
import com.rendadex.voidmicrobt.Item.VMPathItem;
import com.rendadex.voidmicrobt.Item.VMTextAlignment;
import com.rendadex.voidmicrobt.Item.VMTextItem;
import com.rendadex.voidmicrobt.Uodo.UndoModel;
import com.rendadex.voidmicrobt.Uodo.VMAddUndo;
import com.rendadex.voidmicrobt.Uodo.VMCoordinateUndo;
import com.rendadex.voidmicrobt.Uodo.VMOperateList;
import com.rendadex.voidmicrobt.Uodo.VMPropertyUndo;
import com.rendadex.voidmicrobt.Util.ByteUtils;
import com.rendadex.voidmicrobt.Util.SystemUtils;
import com.rendadex.voidmicrobt.Util.Util;
import com.rendadex.voidmicrobt.View.GifView;
import com.rendadex.voidmicrobt.View.IMapView;
import com.rendadex.voidmicrobt.View.VMMapView;
import com.rendadex.voidmicrobt.View.VMMyListAdapter;
import com.rendadex.voidmicrobt.View.VMOnTouchGestureListener;
import com.rendadex.voidmicrobt.View.VMOperatingMode;
import com.rendadex.voidmicrobt.View.VMTouchDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.xml.sax.SAXException;

/**
 * MainActivity
 * 1, init the map view & UI
 * 2, add the map view into the layout
 * 3, handle all user interaction relative with drawing
 */
public class MainActivity extends AppCompatActivity {
    private static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    public static final int BLE_SEND_BOX_NUM = 6;
    /**
     * Request codes passed to startActivityForResult and requestPermissions and matched again in
     * onActivityResult and onRequestPermissionsResult.
     */
    public static final int REQ_CODE_SELECT_IMAGE = 100;
    public static final int REQ_CODE_ITEM_PROPERTY = 101;
    public static final int REQ_CODE_SETTING = 104;
    public static final int REQ_BT_SEARCH = 102;
    public static final int REQ_CODE_FLOATING_WINDOW_PERMISSION = 103;
    public static final int REQ_ACCESS_COARSE_LOCATION = 104;
    public static final int REQUEST_ENABLE_BT = 105;
    public static final int REQ_WRITE_EXTERNAL_STORAGE = 106;
    public static final int REQ_ALL_FILES_ACCESS_PERMISSION = 107;
    /**
     * Message codes for the main-thread handler. They share one switch in handleMessage with the
     * codes declared further down, so every value has to be distinct; the two groups together run
     * from 0 to 24.
     */
    private static final int START_PAINT = 0;
    private static final int STOP_PAINT = 1;
    private static final int PAUSE_PAINT = 2;
    private static final int CloseBTLoadingWindow = 3;
    private static final int CloseImagePickerBackLoadingWindow = 4;
    private static final int OpenPrintDataProcessingSendingLoadingWindow = 5;
    private static final int ClosePrintDataProcessingSendingLoadingWindow = 6;
    private static final int SetLoadingWindowPrintDataSendingMode = 7;
    private static final int OpenFailedConnectBluetoothWindow = 8;
    private static final int OpenBluetoothDisconnectedWindow = 9;
    private static final int OpenConnectErrToast = 10;

    private int mCounter = 0;
    //传递App中的数据
    private ArrayList<HashMap<String, Object>> list = null;
    //用于存放数据到list内
    private HashMap<String, Object> map = null;
    //自定义适配器实例
    private VMMyListAdapter mXMLListAdapter = null;

    /**
     * Built in onCreate with the found, discovery started, discovery finished and bond-state
     * actions. It is registered with mBluetoothReceiver each time the BT list button is pressed,
     * and the receiver unregisters itself when discovery finishes.
     */
    private IntentFilter mFoundFilter;
    private VMOnTouchGestureListener mOnTouchGestureListener;
    private FrameLayout mMapLayout;
    private VMMapView mMapView;
    /**
     * Maps a font file name to its Typeface. loadFonts fills it from assets/fonts and DCIM/TTF,
     * and it is handed to text items and property undo records so a stored font name can be turned
     * back into a Typeface.
     */
    private Map<String, Typeface> mFontList = new HashMap<String, Typeface>();
    /**
     * The same font names in load order, with asset fonts first. The add-text button takes entry 0
     * as the default font, so at least one font has to be loaded before a text item can be added.
     */
    private List<String> mFontNameList = new ArrayList<>();

    private TextView mLocationTextViewX;
    private TextView mLocationTextViewY;
    private TextView mLaserPowerTextView;
    private TextView mSpeedTextView;
    private View mMainToolBar;
    private View mPaintTimeBar;
    private TextView mPaintTimeTextView;

    /**
     * The start, stop, pause, locate and add buttons are shown or hidden as a group by paintStart,
     * paintPause and paintOver.
     */
    private View mStartPaintButton;
    private View mStopPaintButton;
    private View mPausePaintButton;
    private View mLocationButton;
    private View mAddItemButton;

    private View mMainMenu;
    private View mItemPopupWindowView;
    private View mAddItemListView;
    private View mAddItemListPathMenuView;
    private View mWifiSettingView;
    private View mMachinePropertiesMenuView;
    private View mLoadingView;
    private View mSaveView;
    private View mXMLListTitleView;
    private View mXMLListToolBar;
    private View mXMLView;

    /**
     * Each popup is built once in initView and shown again later. The OnX/closeX pairs near the
     * end dismiss a popup that is already showing before they show it again.
     */
    private PopupWindow mItemPopupWindow;
    private PopupWindow mBTPopupWindow;
    private PopupWindow mAddItemListPopupWindow;
    private PopupWindow mAddItemListPathMenuPopupWindow;
    private PopupWindow mWifiSettingPopupWindow;
    private PopupWindow mMachinePropertiesMenuPopupWindow;
    private PopupWindow mLoadingWindow;
    private PopupWindow mSaveWindow;
    private PopupWindow mXMLPopupWindow;

    private EditText mMachinePropertiesMenuLaserTextView;
    private EditText mMachinePropertiesMenuSpeedTextView;
    /**
     * The laser seek bar's progress is the power value itself. The speed seek bar's progress is
     * mSpeed as a fraction of mMaxScanSpeed, scaled to 0..10000.
     */
    private SeekBar mMachinePropertiesMenuLaserSeekBar;
    private SeekBar mMachinePropertiesMenuSpeedSeekBar;

    private TextView mLoadingTitleView;
    private GifView mLoadingGifView;
    /**
     * Enabled and disabled from the handler as the machine's replies come in during sending, and
     * shown or hidden by the loading window's modes.
     */
    private Button mPrintDataStopSendingButton;
    private EditText mSaveFileNameEditView;

    private View mBTLinkWarningView;
    private TextView mBTLinkWarningViewTitle;
    private TextView mBTLinkWarningViewDeviceName;
    private PopupWindow mBTLinkWarningWindow;

    private View mWarningView;
    private TextView mWarningViewTitle;
    private TextView mWarningViewContent;
    private PopupWindow mWarningWindow;

    private View mWarningHintView;
    private TextView mWarningHintViewTitle;
    private TextView mWarningHintViewContent;
    private PopupWindow mWarningHintWindow;

    private TextView mTitleConnectionStatusTextView;
    private TextView mTitleConnectionDeviceTextView;


    private ListView mBTListView;
    private ListView mXMLListView;

    private ImageView mBTSearchButton;
    /**
     * Tells the REQ_CODE_ITEM_PROPERTY result which undo record to make. Add means the item was
     * just created, so a VMAddUndo is recorded. Property means an existing item was edited, so a
     * VMPropertyUndo holding its old values is recorded.
     */
    private UndoModel mUndoModel = UndoModel.Property;
    /**
     * Undo history. Property edits, the start of a drag (as a VMCoordinateUndo) and shapes drawn
     * in Rect/Circle/Doodle mode all append to it.
     */
    private VMOperateList mOperateList = new VMOperateList();
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Set by onTrimMemory when the UI is hidden or the app is in the background, and cleared in
     * onResume; it is read only to choose log messages.
     */
    private boolean inBackGround = false;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (inBackGround) {
            inBackGround = false;
            Log.e("onResume", "后台返回");
        } else {
            Log.e("onResume", "onResume");
        }
    }

    /**
     * Disconnects the BLE link before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        Log.i("onDestroy", "onDestroy");
        mBTController.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.i("onStop", "onStop");
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_UI_HIDDEN
                || level == TRIM_MEMORY_BACKGROUND) {
            inBackGround = true;
        } else if (level == TRIM_MEMORY_COMPLETE) {
            // 根据应用是否在前台判断
            inBackGround = !SystemUtils.isCurAppTop(this);
        }
        if (inBackGround) {
            Log.e("onTrimMemory", "background true");
        } else {
            Log.e("onTrimMemory", "background false");
        }
    }

    //======================================================控制面板============================================================//
    //缩放比例
    float mScale;
    /**
     * Laser power as the user sees and sets it. GCode generation and the idle laser commands
     * receive ten times this value.
     */
    private float mLaserPower = 0;
    private float mLaserPowerAtIdle = 0;
    /**
     * Stored speed. The UI always shows mSpeed / 0.8, and typed values are multiplied by 0.8
     * before they are stored. Example: an mSpeed of 200 is displayed as 250.
     */
    private float mSpeed = 0;
    private float mSpeedDuringPositioning = 0;
    /**
     * Print area in mm. Defaults come from preferences and are overwritten by the machine's
     * $130/$131 replies or by the settings screen; the map view's bounds follow it through
     * setMaxMapSize.
     */
    private float mPrintAreaWidth = 0;
    private float mPrintAreaHeight = 0;
    private boolean mAuxiliaryLaserSwitch = true;
    /**
     * When false, PrintData goes over BLE even when a socket and an SD card are available.
     */
    private boolean isSendGZip = true;
    /**
     * Reset to false on every BLE connect attempt and on disconnect; otherwise it is only copied
     * to and from the settings screen.
     */
    private boolean mUseExternalMotor = false;
    /**
     * Upper bound for the speed controls. It is set from the machine's $110 reply divided by 100
     * and can only be raised by $111. Example: "$110=12000.000" gives 120.0, so the speed seek
     * bar's 0..10000 covers 0..120.
     */
    private double mMaxScanSpeed = 120.0F;

    //=====================================================自定义XML==============================================================//
    private List<String> mXMLFileNameList = new ArrayList<>();

    //===========================================APP自身电机的传输协议======================================================//
    private DataSendingMethod mDataSendingMethod = DataSendingMethod.BT;
    /**
     * Writers paused in onPause waiting for a machine reply, in the order they paused. Reply
     * handlers poll one and resume it. The stop paths poll one and drop it without resuming it.
     */
    private Queue<WriteThread> mWaitThreadPool = new LinkedList<>();
    private int mSendNum = 0;
    private int wifiSendBufferSize = 2048;
    /**
     * The signal most recently taken by a WriteThread. It is shared by all writers, so a writer
     * started while the queue is empty sends this previous signal again.
     */
    private SendSignalType mSendSignalType = SendSignalType.Test;

    //APP自身电机, 向下位机发送的GCODE暂存区
    private Queue<SendSignalType> mWaitForSendSignalTypeList = new LinkedList<>();
    private Queue<String> mWaitForSendSignalStringList = new LinkedList<>();
    private GCodeSendBufferPool mGCodeSendBufferPool = new GCodeSendBufferPool(1024 * 4 );

    /**
     * Volatile because the stop button sets it on the UI thread while a WriteThread checks it
     * between slices and parts.
     */
    private volatile boolean isStopSending = false;
    /**
     * Holds an incomplete trailing line from BLE notifications until its newline arrives.
     */
    private String mBTCommand = "";
    private IVMItem mSelectedItem;

    private boolean isBTInit = true;
    private boolean hasTheDataBeenSent = false;
    private boolean isPrintingFinished = false;
    private boolean isItInWifiConnection = false;
    /**
     * Set from the machine's "msg@sd size" reply (a non-zero size means a card is present) and
     * cleared on "msg@sd error". It selects sd_card or psram storage, and it decides whether part
     * headers are exchanged before or during sending.
     */
    private boolean hasSDCard = false;
    private boolean isAskNumToSend = false;
    /**
     * Set once the BLE path has written every part. After that, the next "msg@printing receive
     * package" reply closes the loading window and sends the file-done marker.
     */
    private boolean isDataSendingCompleted = false;
    private boolean isStop = false;

    /**
     * One flag per machine reply a WriteThread can wait for. A reply handler sets its flag before
     * resuming a writer, and onPause checks the flag first, so a reply that arrives before the
     * writer pauses is not lost. The writer clears the flag after use.
     */
    private boolean ismMsgSdSizeResumeThread = false;
    private boolean ismMsgAskPackInfoResumeThread = false;
    private boolean ismMsgReceivePackNumberResumeThread = false;
    private boolean ismMsgReceivePackInfoResumeThread = false;
    private boolean ismMsgReceiveStorageModeResumeThread = false;

    /**
     * True from PrintData until paintOver. While it is true, the start button sends PAINTCONTINUE
     * instead of a new job.
     */
    private boolean isPainting = false;
    private boolean isPositioning = false;
    /**
     * True from a successful BLE connect until the $131 or "msg@system busy" reply arrives. The 30
     * s timeout handler acts only while it is still true.
     */
    private boolean isConnecting = false;
    /**
     * Set when a stop is sent and cleared by the machine's "msg@stop finish" reply.
     */
    private boolean isStopping = false;

    //下位机连接的wifi名
    private String mWifiNameConnectedToLowerComputer = "";
    /**
     * SSID of the phone's own Wi-Fi, read once in onCreate. The socket is attempted only when it
     * equals the SSID the machine reported.
     */
    private String mNameOfLocalWifiConnection = "";


    /**
     * Used both for the TCP connection to the machine and for the UDP socket in initWifiUDP.
     */
    private static final int PORT = 3333;
    private Socket mClientSocket = null;
    /**
     * Connect timeout for the socket. A machine that does not accept within one second leaves
     * isWifiLinked false, and the job then goes over BLE.
     */
    private int mConnectionServerTimeoutTimeInMilliseconds = 1000;

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    DatagramSocket mUDPSocket = null;
    byte mReceiveData[] = new byte[9];
    DatagramPacket mUDPReceivePacket = null;

    /**
     * Machine address parsed from its WIFI reply; ClientThread connects to it.
     */
    private InetAddress mServerIP;
    /**
     * True while the socket is open. ReceiveThread loops on it, and closeSocket clears it.
     */
    private boolean isWifiLinked = false;
    private boolean isSendingBombSignalAllowed = true;
    /**
     * Set by a running ReceiveThread so that ClientThread does not start a second one.
     */
    private boolean isReceiverThreadEnabled = false;
    /**
     * Set when a BLE link comes up, so that the first $131 or busy reply shows the connected toast
     * and device name once.
     */
    private boolean isLowerComputerInitializing = false;


    private boolean whetherToReceiveUDP = false;
    /**
     * Set by ConnectionTimeoutTimer after 30 s. Once it is true, connectionEndCallback gives up
     * instead of retrying.
     */
    private boolean isConnectionTimeout = false;
    /**
     * Location permission state, read by the REQ_BT_SEARCH result to decide whether discovery
     * starts.
     */
    private boolean isPermissionGranted = false;
    /**
     * Counts failed BLE attempts; retries continue while the count is below 4. Example: the first
     * attempt and three retries fail, the count reaches 4, and the failure toast is shown.
     */
    private int mConnections = 0;
    /**
     * An ArrayAdapter over mBluetoothDeviceNameList that fills the BT list popup; it is not the
     * platform BluetoothAdapter.
     */
    public ArrayAdapter mBluetoothAdapter;
    public ArrayList<String> mBluetoothRequestList = new ArrayList<>();
    /**
     * Discovered device names and addresses, kept in parallel; the rows are de-duplicated by name.
     */
    private List<String> mBluetoothDeviceNameList = new ArrayList<>();
    private List<String> mBluetoothArrayList = new ArrayList<>();

    /**
     * Routes BLE events back into the activity: notifications go to onBTCharacteristicChanged, and
     * connection results go to the retry and initialisation logic below.
     */
    public BlueToothController mBTController = new BlueToothController() {
        @Override
        public void onBTControllerCharacteristicChanged(String string) {
            MainActivity.this.onBTCharacteristicChanged(string);
        }

        @Override
        public void connectionEndCallback() {

            if (mBTController.isActiveConnection) {
                if (mBTController.bluetoothGatt == null) {
                    // Once the 30 s timer has flagged a timeout, give up without further retries
                    // and close the connecting window.
                    if (isConnectionTimeout) {
                        Log.e("connectionEndCallback", "超时！");
                        mBTController.isActiveConnection = false;
                        mConnections = 0;
                        handlerSendMessage(CloseBTLoadingWindow);
                        handlerSendMessage(OpenBTConnectFailToast);
                        return;
                    }
                    mConnections++;
                    if (mConnections < 4) {
                        Log.e("connectionEndCallback", "重新连接！");
                        connectBlueTooth();
                    } else {
                        mBTController.isActiveConnection = false;
                        mConnections = 0;
                        handlerSendMessage(CloseBTLoadingWindow);
                        handlerSendMessage(OpenBTConnectFailToast);
                        Log.e("connectionEndCallback", "连接失败！");
                    }
                } else {
                    // Connected: clear the attempt state, mark the link as initialising and queue
                    // Init so a writer sends the link announcement. The timer reports a timeout if
                    // the machine's setup replies have not ended isConnecting within 30 s.
                    mBTController.isActiveConnection = false;
                    mConnections = 0;
                    isLowerComputerInitializing = true;
                    mWaitForSendSignalTypeList.offer(SendSignalType.Init);
                    isConnecting = true;
                    new WriteThread().start();
                    new ConnectionTimeoutTimer().start();
                    Log.e("connectionEndCallback", "连接成功！");
                }
            } else if (mBTController.bluetoothGatt == null) {
                handlerSendMessage(OpenBTDisconnectedToast);
                isBTInit = true;
                Log.e("connectionEndCallback", "断开连接！");
            }
        }

        @Override
        public void dataSendingFailedCallback() {
            super.dataSendingFailedCallback();
        }

        @Override
        public void enableBT() {
            // Asks the user to turn Bluetooth on. In onActivityResult, any result other than
            // RESULT_OK cancels the search and closes the device list.
            Intent enableBTIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            MainActivity.this.startActivityForResult(enableBTIntent,
                    REQUEST_ENABLE_BT);
        }
    };

    //=====================================================Socket相关函数==============================================================//
    //发送wifi数据
    private void sendDataWifi(byte[] str) {
        try {
            mOutputStream.write(str);
            Log.e("sendDataWifi", "str.size = " + str.length);
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //=====================================================蓝牙配对相关函数==============================================================//
    // 广播接收器
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取广播信息的动作
            String action = intent.getAction();
            Log.i("mBluetoothReceiver", "onReceive");
            //找到设备的动作
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //从intent中获取设备
                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i("mBluetoothReceiver", "设备名：" + Util.getBluetoothName(foundDevice) + " 设备地址：" + foundDevice.getAddress());
                Log.i("mBluetoothReceiver", "设备type：" + foundDevice.getType());
                //如果名字是地址，那么说明它不会正确返回。
                if (Util.getBluetoothName(foundDevice) != foundDevice.getAddress()) {
                    // All three bond states record the device in the controller's name map the
                    // same way, so a later tap on the name can find it with getDevice.
                    String name;
                    if (foundDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        name = Util.getBluetoothName(foundDevice);
                        mBTController.deviceMapAppend(name, foundDevice);
                    } else if (foundDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        name = Util.getBluetoothName(foundDevice);
                        mBTController.deviceMapAppend(name, foundDevice);
                    } else {
                        name = Util.getBluetoothName(foundDevice);
                        mBTController.deviceMapAppend(name, foundDevice);
                    }
                    // Only the first device seen with a given name becomes a list row; its address
                    // is stored at the same index.
                    if (mBluetoothDeviceNameList.contains(name) == false) {
                        Log.i("mBluetoothReceiver", "Add device");
                        mBluetoothDeviceNameList.add(name);
                        mBluetoothArrayList.add(foundDevice.getAddress());
                        mBluetoothAdapter.notifyDataSetChanged();
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i("mBluetoothReceiver", "搜索结束");
                // Discovery has finished: this receiver stops listening until the button registers
                // it again.
                unregisterReceiver(this);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.i("mBluetoothReceiver", "开始搜索");
            }
        }
    };
    //=====================================================蓝牙连接相关函数==============================================================//
    //连接蓝牙
    private void connectBlueTooth() {
        mBTController.cancelSearch();
        mBTController.isActiveConnection = true;
        mUseExternalMotor = false;
        mBTController.bluetoothGatt = mBTController.mConnectedBluetoothDevice.connectGatt(this, false, mBTController.bluetoothGattCallback);
        ((VMItemPropertyTransfer) getApplication()).setBlueToothController(mBTController);


    }

    //特征值改变时，读取修改过的信息。
    public synchronized void onBTCharacteristicChanged(String string) {
        mBTCommand += string;
        // Example: the buffer "ok\nmsg@sd" splits into "ok" and "msg@sd". The last piece has no
        // newline yet, so it stays in mBTCommand and is blanked in the array before the loop. A
        // buffer ending in a newline leaves no partial piece, because split drops the trailing
        // empty string.
        if (mBTCommand.contains("\n")) {
            String[] command_new = mBTCommand.split("\n");
            if (mBTCommand.endsWith("\n")) {
                mBTCommand = "";
            } else {
                mBTCommand = command_new[command_new.length - 1];
                command_new[command_new.length - 1] = "";
            }
            for (String command : command_new) {
                Log.e("BTCharacteristicChanged", "command " + command);
                // The machine accepted the link announcement. Queue Init2, which unlocks, homes,
                // requests the settings listing and sets idle laser power.
                if (command.contains("msg@connect ok")) {
                    mWaitForSendSignalTypeList.offer(SendSignalType.Init2);
                    new WriteThread().start();
                } else if (command.contains("msg@printing receive done")) {
                    handlerSendMessage(CloseBTLoadingWindow);
                } else if (command.contains("msg@printing receive package")) {
                    if (!hasSDCard) {
                        handlerSendMessage(ShowLoadingWindowPrintDataSendingModeStopBtn);
                    }
                    if (isDataSendingCompleted) {
                        handlerSendMessage(CloseBTLoadingWindow);
                        mWaitForSendSignalTypeList.offer(SendSignalType.DataSendingCompleted);
                        new WriteThread().start();
                    }
                } else if (command.contains("$110")) {
                    // Only a number with a decimal point matches, so the "110" in the key is
                    // skipped. Example: "$110=12000.000" gives 12000.0 / 100 = 120.0.
                    Pattern pattern = Pattern.compile("\\d+\\.\\d+");
                    Matcher matcher = pattern.matcher(command);
                    if (matcher.find()) {
                        mMaxScanSpeed = Double.parseDouble(matcher.group()) / 100.0;
                    }
                } else if (command.contains("$111")) {
                    // Takes the larger of the parsed value divided by 100 and the current
                    // mMaxScanSpeed. Example: with mMaxScanSpeed at 120.0, "$111=10000.000" gives
                    // max(100, 120) = 120.0.
                    Pattern pattern = Pattern.compile("\\d+\\.\\d+");
                    Matcher matcher = pattern.matcher(command);
                    if (matcher.find()) {
                        mMaxScanSpeed = Math.max(Double.parseDouble(matcher.group()) / 100.0, mMaxScanSpeed);
                    }
                } else if (command.contains("$130")) {
                    // Width is stored here but applied to the map only when $131 arrives.
                    Log.e("command.contains($130)", command);
                    Pattern pattern = Pattern.compile("\\d+\\.\\d+");
                    Matcher matcher = pattern.matcher(command);
                    if (matcher.find()) {
                        mPrintAreaWidth = Float.parseFloat(matcher.group());
                    }
                } else if (command.contains("$131")) {
                    // Height is the last setting used. It ends the connecting phase, publishes
                    // both sizes to VMDefaultParameters, resizes the map on the UI thread and
                    // closes the loading window. Without a decimal number, the previous height is
                    // kept.
                    isConnecting = false;
                    Log.e("command.contains($131)", command);
                    Pattern pattern = Pattern.compile("\\d+\\.\\d+");
                    Matcher matcher = pattern.matcher(command);
                    if (matcher.find()) {
                        mPrintAreaHeight = Float.parseFloat(matcher.group());
                    }
                    VMDefaultParameters.mPrintAreaWidth = mPrintAreaWidth;
                    VMDefaultParameters.mPrintAreaHeight = mPrintAreaHeight;
                    handlerSendMessage(SetMapViewPrintArea);
                    handlerSendMessage(CloseBTLoadingWindow);
                    if(isLowerComputerInitializing){
                        handlerSendMessage(OpenBTConnectSuccessToast);
                        isLowerComputerInitializing = false;
                    }
                } else if (command.contains("WIFI")) {
                    // The text between "ssid=" and " password=" is the machine's SSID, and the
                    // first dotted quad is its address. ClientThread needs both. If the address
                    // fails the ByteUtils check or the lookup, mServerIP keeps its previous value.
                    String wifiName = "";
                    String wifiIP = "";
                    // 定义正则表达式
                    Pattern pattern = Pattern.compile("ssid=(.*?) password=");
                    // 使用正则表达式的Matcher类进行匹配
                    Matcher matcher = pattern.matcher(command);
                    // 匹配成功返回true，否则返回false
                    if (matcher.find()) {
                        // 获取第一个括号中的内容
                        wifiName = matcher.group(1);
                        mWifiNameConnectedToLowerComputer = wifiName;
                        Log.e("command.contains(WIFI)", "name = " + wifiName);
                    } else {
                        Log.e("command.contains(WIFI)", "name = err");
                    }
                    pattern = Pattern.compile("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b");
                    matcher = pattern.matcher(command);
                    // 匹配成功返回true，否则返回false
                    if (matcher.find()) {
                        // 获取匹配到的IP
                        wifiIP = matcher.group();
                        if (ByteUtils.stringIsIP(wifiIP)) {
                            try {
                                mServerIP = InetAddress.getByName(wifiIP);
                                Log.e("command.contains(WIFI)", "IP = " + mServerIP);
                            } catch (UnknownHostException e) {
                                Log.e("command.contains(WIFI)", "解析ip错误");
                            }
                        }
                    }
                } else if (command.contains("msg@sd size")) {
                    // A size of 0 means no card. Whatever the value, the flag is then set and the
                    // oldest paused writer, which waits in sendDataTitle, is resumed.
                    Pattern pattern = Pattern.compile("size=([\\w-]+)");
                    // 使用正则表达式的Matcher类进行匹配
                    Matcher matcher = pattern.matcher(command);
                    // 匹配成功返回true，否则返回false
                    if (matcher.find()) {
                        // 获取第一个括号中的内容
                        String sizeSD = matcher.group(1);
                        if (Integer.parseInt(sizeSD) != 0) {
                            hasSDCard = true;
                        } else {
                            hasSDCard = false;
                        }
                    }
                    ismMsgSdSizeResumeThread = true;
                    if (!mWaitThreadPool.isEmpty()) {
                        WriteThread writeThread = mWaitThreadPool.poll();
                        writeThread.resumeThread();
                    }
                } else if (command.contains("msg@printing ask pack_info")) {
                    // The flag is set here, but the writer is woken from a short-lived thread
                    // after a 1 ms sleep, and that thread takes the activity lock itself. Without
                    // a card, the stop button is disabled while the next part's header is
                    // exchanged.
                    ismMsgAskPackInfoResumeThread = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1);
                                synchronized (MainActivity.this) {
                                    if (!mWaitThreadPool.isEmpty()) {
                                        WriteThread writeThread = mWaitThreadPool.poll();
                                        writeThread.resumeThread();
                                    } else {
                                        Log.e("解开阻塞", "msg@printing ask pack_info   mWaitThreadPool.isEmpty()");
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    if (!hasSDCard) {
                        handlerSendMessage(HiddenLoadingWindowPrintDataSendingModeStopBtn);
                    }
                } else if (command.contains("msg@printing receive pack_number")) {
                    // This reply and the next two each set their own flag and wake the oldest
                    // paused writer; sendDataTitle and the BLE send loop wait for them in turn.
                    ismMsgReceivePackNumberResumeThread = true;
                    if (!mWaitThreadPool.isEmpty()) {
                        WriteThread writeThread = mWaitThreadPool.poll();
                        writeThread.resumeThread();
                    }
                } else if (command.contains("msg@printing ask package")) {
                    ismMsgReceivePackInfoResumeThread = true;
                    if (!mWaitThreadPool.isEmpty()) {
                        WriteThread writeThread = mWaitThreadPool.poll();
                        writeThread.resumeThread();
                    }
                } else if (command.contains("msg@printing receive storage_mode")) {
                    ismMsgReceiveStorageModeResumeThread = true;
                    if (!mWaitThreadPool.isEmpty()) {
                        WriteThread writeThread = mWaitThreadPool.poll();
                        writeThread.resumeThread();
                    }
                } else if (command.contains("[MSG:Pgm End]")) {
                    // The machine reports that the job ended, so the idle toolbar is restored.
                    handlerSendMessage(PaintOver);
                } else if (command.contains("msg@stop finish")) {
                    isStopping = false;
                } else if (command.contains("msg@system busy")) {
                    Log.e("msg@system busy", "msg@system busy");
                    isConnecting = false;
                    handlerSendMessage(CloseBTLoadingWindow);
                    handlerSendMessage(SystemBusy);
                    if(isLowerComputerInitializing){
                        handlerSendMessage(OpenBTConnectSuccessToast);
                        isLowerComputerInitializing = false;
                    }
                } else if (command.contains("msg@sd error")) {
                    // Handled on the UI thread: the job is stopped, one paused writer is dropped
                    // and PaintStop is sent.
                    handlerSendMessage(SDCardErr);
                    hasSDCard = false;
                } else if (command.contains("[MSG:Restoring defaults]")) {
                    // Closes the loading window that the settings result opened for a machine
                    // reset.
                    handlerSendMessage(RCTEnd);
                } else if (command.contains("error:9") || command.contains("error:8")) {
                    // These two error replies are answered by sending $X through a new writer.
                    mWaitForSendSignalTypeList.offer(SendSignalType.SENDX);
                    new WriteThread().start();
                }else if (command.contains("msg@printing receive out_time")) {
                    // Ends a send that was stopped with a card present: the toolbar is restored
                    // and the waiting window closes.
                    handlerSendMessage(ClosePrintDataProcessingSendingLoadingWindow);
                }
            }
        }
    }


    //连接超时计时，30秒后通知超时
    class ConnectionTimeoutTimer extends Thread {
        @Override
        public void run() {
            isConnectionTimeout = false;
            try {
                sleep(1000 * 30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isConnectionTimeout = true;
            handlerSendMessage(ConnectionTimeout);
        }
    }

    //通过wifi连接下位机
    class ClientThread extends Thread {
        @Override
        public void run() {
                // 比较本机WiFi名称是否和下位机连接的WiFi名称相同
                if (mNameOfLocalWifiConnection.equals(mWifiNameConnectedToLowerComputer)) {
                    try {
                        isItInWifiConnection = true;
                        mClientSocket = new Socket();
                        Log.e("ClientThread", "本机连接wifi");
                        mClientSocket.connect(new InetSocketAddress(mServerIP, PORT), mConnectionServerTimeoutTimeInMilliseconds);
                        // Turns Nagle's algorithm off, so each part write goes out without waiting
                        // to be batched with later data.
                        mClientSocket.setTcpNoDelay(true);
                        mInputStream = mClientSocket.getInputStream();
                        mOutputStream = mClientSocket.getOutputStream();
                        isWifiLinked = true;
                        Log.e("ClientThread", "isWifiLinked");
                        // Only one ReceiveThread runs at a time; the thread sets the flag itself
                        // once it starts looping.
                        if (!isReceiverThreadEnabled) {
                            Log.e("ClientThread", "打开接收");
                            new ReceiveThread().start();
                        }
                        // Cleared before the writer is resumed, so the writer's wait condition
                        // (!isItInWifiConnection) already holds when it checks it under the same
                        // lock.
                        isItInWifiConnection = false;
                        synchronized (MainActivity.this) {
                            if (!mWaitThreadPool.isEmpty()) {
                                WriteThread writeThread = mWaitThreadPool.poll();
                                writeThread.resumeThread();
                                Log.e("ClientThread", "打开阻塞的发送线程");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ClientThread", "打开阻塞的发送线程");
                        isWifiLinked = false;
                        isItInWifiConnection = false;
                        synchronized (MainActivity.this) {
                            if (!mWaitThreadPool.isEmpty()) {
                                WriteThread writeThread = mWaitThreadPool.poll();
                                writeThread.resumeThread();
                            }
                        }
                        e.printStackTrace();
                    }
                } else {
                    Log.e("ClientThread", "本机连接wifi与下位机不同 不予wifi连接");

                }
        }
    }


    //向下位机发送数据的线程，可阻塞等待下位机回复
    class WriteThread extends Thread {
        private final Object lock = new Object();
        private boolean isResumed = false;

        /**
         * The thread is queued before it blocks, so reply handlers wake paused writers in the
         * order they paused. The reply's flag is checked and the thread queued under the lock that
         * the reply handlers hold, so a reply that came early is not waited for and none slips in
         * between; a resume that comes before the wait is kept.
         */
        void onPause(BooleanSupplier replied) {
            synchronized (MainActivity.this) {
                if (replied.getAsBoolean()) {
                    return;
                }
                mWaitThreadPool.offer(this);
            }
            synchronized (lock) {
                while (!isResumed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isResumed = false;
            }
        }

        /**
         * Sets isResumed under the lock, so a resume that arrives before the wait is remembered;
         * notify wakes the single waiter on this thread's lock.
         */
        public void resumeThread() {
            synchronized (lock) {
                isResumed = true;
                lock.notify();
            }
        }

        private void sendDataTitle(List<byte[]> gzipList, List<Integer> sizeList) {

            mBTController.sendData("$@tf get_size\n");
            if (!ismMsgSdSizeResumeThread) {
                onPause(() -> ismMsgSdSizeResumeThread);
                Log.e("阻塞解除", "msg@sd size");
            }
            // The flag is cleared after use, so the next wait for the same reply blocks again.
            ismMsgSdSizeResumeThread = false;
            if (hasSDCard) {
                mBTController.sendData("$@print@part=" + gzipList.size() + "\n");
                if (!ismMsgReceivePackNumberResumeThread) {
                    onPause(() -> ismMsgReceivePackNumberResumeThread);
                    Log.e("阻塞解除", "msg@printing receive pack_number");
                }
                ismMsgReceivePackNumberResumeThread = false;
                int i = 0;
                for (byte[] gZip : gzipList) {
                    mBTController.sendData("$@file@name=print_part" + i + ".gzip@size=" + gZip.length + "@uncompress_size=" + sizeList.get(i) + "\n");
                    i++;
                    if (!ismMsgReceivePackInfoResumeThread) {
                        onPause(() -> ismMsgReceivePackInfoResumeThread);
                        Log.e("阻塞解除", "msg@printing receive pack_info");
                    }
                    ismMsgReceivePackInfoResumeThread = false;
                }
                mBTController.sendData("$@print@storage=sd_card\n");
            } else {
                mBTController.sendData("$@print@storage=psram\n");
            }
            if (!ismMsgReceiveStorageModeResumeThread) {
                onPause(() -> ismMsgReceiveStorageModeResumeThread);
                Log.e("阻塞解除", "msg@printing receive storage_mode");
            }
            ismMsgReceiveStorageModeResumeThread = false;
        }

        @Override
        public void run() {


            // A writer started with an empty queue keeps the previous mSendSignalType and sends it
            // again.
            if (!mWaitForSendSignalTypeList.isEmpty()) {
                mSendSignalType = mWaitForSendSignalTypeList.poll();
            }

            // Without a GATT link nothing is sent, on either the BLE or the socket path, and a
            // toast says the machine is not connected.
            if (mBTController.bluetoothGatt == null) {   // if BT == null
                Log.e("BTWriteThread", " bluetoothGatt == null ");
                handlerSendMessage(OpenConnectErrToast);
                return;
            }
            //根据信号类型发送数据
            switch (mSendSignalType) {
                //-------------------------------------------发送I-----------------------------------------------
                case SENDI:
                    mBTController.sendData("I\n");
                    break;

                case PrintData:
                    // Every reply flag is reset, so replies left over from an earlier job cannot
                    // satisfy this job's waits.
                    ismMsgSdSizeResumeThread = false;
                    ismMsgAskPackInfoResumeThread = false;
                    ismMsgReceivePackNumberResumeThread = false;
                    ismMsgReceivePackInfoResumeThread = false;
                    ismMsgReceiveStorageModeResumeThread = false;

                    isStopSending = false;    //设置为假
                    List itemList = mMapView.getItemList();
                    // An empty canvas sends nothing and opens no window.
                    if (itemList.size() <= 0) {
                        Log.e("WriteThread PrintData", "没有元素，添加元素");
                        return;
                    }
                    isPainting = true;
                    handlerSendMessage(OpenPrintDataProcessingSendingLoadingWindow);
                    StringBuilder gCode = new StringBuilder();
                    // The whole job is built in memory first. Power is scaled by ten, as in the
                    // other laser commands.
                    GCodeCalculate.itemList2GCode(gCode, itemList, mLaserPower * 10, mSpeed);
                    // If ClientThread is still connecting, wait until it finishes, so the
                    // socket-or-BLE choice below sees its result.
                    if (isItInWifiConnection) {
                        Log.e("WriteThread PrintData", "isItInWifiConnection 阻塞线程");
                        onPause(() -> !isItInWifiConnection);    //等待wifi连接结束
                    }
                    Log.e("WriteThread PrintData", "isWifiLinked && hasSDCard = " + isWifiLinked + hasSDCard);
                    // The socket path needs an open socket, a card to store the parts and gzip
                    // sending turned on; every other combination takes the BLE path.
                    if (isWifiLinked && hasSDCard && isSendGZip) {
                        Log.e("WriteThread PrintData", "使用wifi发送");
                        List<Integer> sizeList = new ArrayList<Integer>();
                        List<byte[]> gzipList = ByteUtils.gCode2gzipList(gCode, sizeList);
                        handlerSendMessage(SetLoadingWindowPrintDataSendingMode);
                        // The header handshake still goes over BLE; only the announced parts go over
                        // the socket, which is closed once all parts are written or sending stops.
                        sendDataTitle(gzipList, sizeList);
                        for (byte[] gzip : gzipList) {
                            if (isStopSending) {
                                // There is always a card on this path: as on the BLE path, the
                                // window waits for the machine's "msg@printing receive out_time".
                                handlerSendMessage(HiddenLoadingWindowPrintDataSendingModeStopBtn);
                                closeSocket();
                                return;
                            }
                            sendDataWifi(gzip);
                        }
                        closeSocket();
                    } else {
                        // isDataSendingCompleted stays false until every part is written, so
                        // "receive package" replies during sending do not end the job early.
                        isDataSendingCompleted = false;
                        List<Integer> sizeList = new ArrayList<Integer>();
                        List<byte[]> gzipList = ByteUtils.gCode2gzipList(gCode, sizeList);
                        // On this path the header handshake comes before the window switches to
                        // sending mode; the socket path switches it first.
                        sendDataTitle(gzipList, sizeList);
                        handlerSendMessage(SetLoadingWindowPrintDataSendingMode);

                        int i = 0;
                        for (byte[] gZip : gzipList) {
                            //无SD卡时，每个分包前先发送分包信息
                            if (!hasSDCard) {
                                // Without a card, the machine takes parts one at a time: wait for
                                // its "ask pack_info", send this part's header, then wait for
                                // "receive pack_info".
                                if (!ismMsgAskPackInfoResumeThread) {
                                    Log.e("阻塞", "等待msg@printing ask pack_info");
                                    onPause(() -> ismMsgAskPackInfoResumeThread);
                                    Log.e("阻塞解除", "msg@printing ask pack_info");
                                }
                                ismMsgAskPackInfoResumeThread = false;
                                try {
                                    sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mBTController.sendData("$@file@name=print_part" + i + ".gzip@size=" + gZip.length + "@uncompress_size=" + sizeList.get(i) + "\n");
                                if (!ismMsgReceivePackInfoResumeThread) {
                                    onPause(() -> ismMsgReceivePackInfoResumeThread);
                                }
                                i++;
                                ismMsgReceivePackInfoResumeThread = false;
                                Log.e("阻塞解除", "msg@printing receive pack_info");
                            }
                            // Each part goes out in 495-byte slices, and a slice is written only
                            // while the controller is not busy (mIsSending), so the loop spins
                            // until then. Example: a 1200-byte part sends 0..495 and 495..990
                            // inside the loop, leaving count at 990, and 990..1200 after it. A
                            // part shorter than 495 bytes skips the loop and goes out whole below.
                            int begin = 0;
                            int end = 495;
                            int count = 0;
                            while (end < gZip.length) {
                                // Stop requested mid-part. With a card the window stays up and
                                // only the button is disabled, because the machine's out_time
                                // reply closes the window. Without a card the window closes now.
                                if (isStopSending) {
                                    if (hasSDCard) {
                                        handlerSendMessage(HiddenLoadingWindowPrintDataSendingModeStopBtn);
                                    } else {
                                        handlerSendMessage(ClosePrintDataProcessingSendingLoadingWindow);
                                    }
                                    return;
                                }

                                if (!mBTController.mIsSending) {
                                    //发送一个字节流
                                    mBTController.sendData(Arrays.copyOfRange(gZip, begin, end));
                                    begin = end;
                                    count = begin;
                                    end += 495;
                                }
                            }
                            // Sends the tail left after the last full slice, once the controller's
                            // previous write has finished.
                            if (count < gZip.length) {
                                while (mBTController.mIsSending) {
                                    Log.e("Paint", "while (mBTController.mIsSending)");
                                }
                                if (isStopSending) {
                                    if (hasSDCard) {
                                        handlerSendMessage(HiddenLoadingWindowPrintDataSendingModeStopBtn);
                                    } else {
                                        handlerSendMessage(ClosePrintDataProcessingSendingLoadingWindow);
                                    }
                                    return;
                                }
                                mBTController.sendData(Arrays.copyOfRange(gZip, count, gZip.length));
                            }
                        }
                        // With a card the stop button is disabled once every part is out;
                        // START_PAINT then switches the toolbar to the painting layout.
                        if (hasSDCard) {
                            handlerSendMessage(HiddenLoadingWindowPrintDataSendingModeStopBtn);
                        }
                        handlerSendMessage(START_PAINT);
                        isDataSendingCompleted = true;
                    }
                    Log.e("send PaintData", "Send Over gCode.size() = " + gCode.length());
                    break;

                //-------------------------------------------发送位置信息-----------------------------------------------
                case Location:
                    //位置信息计算工具
                    String locationGCode = GCodeCalculate.locationGCodeCalculate(mSelectedItem, mMapView.getItemList(), mLaserPowerAtIdle * 10, mSpeedDuringPositioning);
                    // An empty location GCode string is not sent.
                    if (!locationGCode.isEmpty())
                        mBTController.sendData(locationGCode);
                    break;

                //-------------------------------------------发送Home-----------------------------------------------
                case SENDH:    //home指机器的原点位置
                    mBTController.sendData("$H\n");
                    break;

                //-------------------------------------------发送X-----------------------------------------------
                case SENDX:
                    mBTController.sendData("$X\n");
                    break;

                //-------------------------------------------发送CANDELAFREE-----------------------------------------------
                case CANDELAFREE:
                    // Idle-power laser on at feed 100. Example: an idle power of 5 gives "M3
                    // G1F100 S50.0".
                    mBTController.sendData("M3 G1F100 S" + mLaserPowerAtIdle * 10 + "\n");
                    break;
                case Init:
                    // First message after GATT connects; it announces the BLE link. The machine's
                    // "msg@connect ok" reply queues Init2.
                    isLowerComputerInitializing = true;
                    mBTController.sendData("\n" + "$@link=ble\n");
                    break;
                case Init2:
                    // Unlock, home and request the settings listing, then switch the laser to idle
                    // power.
                    mBTController.sendData("$I\n" + "$H" + "\n" + "$$\n");
                    mBTController.sendData("M3 G1F100 S" + mLaserPowerAtIdle * 10 + "\n");
                    break;
                //-------------------------------------------Stop and I-----------------------------------------------
                case PaintStopAndI:
                    // Sent from the busy warning's confirm button: reset the machine, then unlock
                    // and home it.
                    byte[] send = new byte[1];
                    send[0] = 24;   //此处CT字节代码：0x18  10进制是：24、表示重置和软件复位功能
                    mBTController.sendData(send);
                    mBTController.sendData("$I\n" + "$H" + "\n");
                    break;
                //-------------------------------------------Stop-----------------------------------------------
                case PaintStop:
                    // Marks a stop in progress until "msg@stop finish" arrives, then sends the
                    // single reset byte.
                    isStopping = true;
                    byte[] send1 = new byte[1];
                    send1[0] = 24;   //此处CT字节代码：0x18  10进制是：24、表示重置和软件复位功能
                    mBTController.sendData(send1);    //停止移动
                    break;
                //-------------------------------------------Paint Continue-----------------------------------------------
                case PAINTCONTINUE:
                    // The continue and pause commands are single characters sent without a
                    // newline.
                    mBTController.sendData("~");
                    break;
                //-------------------------------------------Paint Pause-----------------------------------------------
                case PaintPause:
                    mBTController.sendData("!");
                    break;
                case DataSendingCompleted:
                    // Sent without a trailing newline, after the machine has received the last BLE
                    // package.
                    mBTController.sendData("$@file done");
                    break;
            }
        }
    }

    //=========================================================Handler消息类型=================================================//
    private static final int OpenSendGzipSDCardWarningWindow = 11;     //打开发送Gzip但SDCard出错警告窗口
    private static final int CloseSendGzipSDCardWarningWindow = 12;    //关闭发送Gzip但SDCard出错警告窗口
    private static final int OpenBTConnectSuccessToast = 13;
    private static final int OpenBTConnectFailToast = 14;
    private static final int OpenBTDisconnectedToast = 15;

    private static final int SystemBusy = 16;         //打开系统繁忙警告窗口
    private static final int SDCardErr = 17;          //打开SD卡错误警告窗口
    private static final int SetMapViewPrintArea = 18;
    private static final int ConnectionTimeout = 19;
    private static final int RCTEnd = 20;
    private static final int HiddenLoadingWindowPrintDataSendingModeStopBtn = 21;
    private static final int ShowLoadingWindowPrintDataSendingModeStopBtn = 22;
    private static final int PaintOver = 23;
    /**
     * These codes continue from 11, so they do not clash with the codes declared at the top of the
     * class.
     */
    private static final int HasSDCardStopSendingWaitLowerComputerTimeout = 24;
    //Handler处理代码
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SharedPreferences sharedPreferences = getSharedPreferences("lock", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            switch (msg.what) {
                case START_PAINT:

                    paintStart();

                    break;
                case PAUSE_PAINT:
                    paintPause();
                    break;
                case STOP_PAINT:

                    // Restores the idle toolbar and queues PaintStop for a new writer.
                    paintOver();

                    Log.e("PaintStop", "STOP_PAINT");
                    mWaitForSendSignalTypeList.offer(SendSignalType.PaintStop);
                    new WriteThread().start();

                    break;
                case CloseBTLoadingWindow:
                // A reset's completion closes the same loading window as the end of a BLE step.
                case RCTEnd:
                    closeLoadingWindow();
                    break;
                case CloseImagePickerBackLoadingWindow:
                    // Runs after ProcessPicturesThread has built mLoadingPath. It centres the
                    // image on the print area, selects it and opens PropertyActivity with
                    // threshold processing as the starting type. Example: for a 150 mm area and a
                    // bitmap 200 px wide, x = 75 * CONFIG_MM_TO_PIX - 100. The image button set
                    // mUndoModel to Add, so the result records an add undo.
                    double xIn = mLoadingBitmap.getWidth();
                    double yHeight = mLoadingBitmap.getHeight();
                    PointF lastDrawPoint = new PointF((float) (mPrintAreaWidth / 2 * VMDefaultParameters.CONFIG_MM_TO_PIX - xIn / 2), (float) (mPrintAreaHeight / 2 * VMDefaultParameters.CONFIG_MM_TO_PIX - yHeight / 2));
                    VMImageItem item = new VMImageItem(mMapView, lastDrawPoint, mLoadingBitmap, mLoadingBitmapFilePath, mLoadingPath);
                    mSelectedItem = item;
                    mSelectedItem.selectThisItem();
                    mMapView.setSelectedItem(mSelectedItem);
                    mMapView.addItem(item);
                    VMItemPublicProperty itemCommonPropertyBeingEdited = new VMItemPublicProperty(VMItemType.Image, lastDrawPoint, null, null, mLoadingPath, new ArrayList<MirrorType>(), VMDefaultParameters.mXMotorMovementError, VMDefaultParameters.mYMotorMovementError);
                    VMImageItemProperty imageItemCommonPropertyBeingEdited = new VMImageItemProperty(mLoadingBitmap, mLoadingBitmapFilePath, VMImageProcessingType.Threshold);
                    itemPropertyModification(itemCommonPropertyBeingEdited, imageItemCommonPropertyBeingEdited, null);

                    // The hand-off fields are cleared so the next picked image starts fresh.
                    mLoadingBitmap = null;
                    mLoadingBitmapFilePath = "";
                    mLoadingPath = null;
                    closeLoadingWindow();
                    break;
                case OpenPrintDataProcessingSendingLoadingWindow:
                    OnLoadingWindow(getResources().getString(R.string.vm_print_data_processing));
                    break;
                case ClosePrintDataProcessingSendingLoadingWindow:
                    // Ends a send that was stopped or timed out: the toolbar is restored and the
                    // loading window closed.
                    paintOver();
                    closeLoadingWindow();
                    break;
                case SetLoadingWindowPrintDataSendingMode:
                    // Switches the loading window to its sending title, with the stop button
                    // visible and enabled.
                    mPrintDataStopSendingButton.setEnabled(true);
                    setLoadingWindow2SendMode();
                    break;
                case OpenFailedConnectBluetoothWindow:
                    OnBTWarningWindow(getResources().getString(R.string.vm_failed_to_connect_to_bluetooth), mBTController.mConnectedBluetoothDevice.getName());
                    break;
                case OpenBluetoothDisconnectedWindow:
                    mUseExternalMotor = false;
                    OnBTWarningWindow(getResources().getString(R.string.vm_bluetooth_disconnected), mBTController.mConnectedBluetoothDevice.getName());
                    break;
                case OpenConnectErrToast:
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.vm_not_connected_to_the_machine), Toast.LENGTH_SHORT).show();
                    break;
                case CloseSendGzipSDCardWarningWindow:

                    break;
                case OpenSendGzipSDCardWarningWindow:
                    OnWarningWindow(getResources().getString(R.string.vm_send_err_warning_title), getResources().getString(R.string.vm_sd_card_err_in_send_gzip_data));
                    break;
                case OpenBTConnectSuccessToast:
                    // Connected feedback: the title shows the device name taken from the live GATT
                    // link.
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.vm_bt_connect_success_toast), Toast.LENGTH_SHORT).show();
                    mTitleConnectionStatusTextView.setText(getResources().getString(R.string.vm_main_title_connected));
                    mTitleConnectionDeviceTextView.setVisibility(View.VISIBLE);
                    mTitleConnectionDeviceTextView.setText(mBTController.bluetoothGatt.getDevice().getName());
                    break;
                case OpenBTConnectFailToast:
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.vm_bt_connect_fail_toast), Toast.LENGTH_SHORT).show();
                    break;
                case OpenBTDisconnectedToast:
                    // Disconnected feedback: the external motor option is cleared and the title
                    // returns to "no device".
                    mUseExternalMotor = false;
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.vm_bt_disconnected_toast), Toast.LENGTH_SHORT).show();
                    mTitleConnectionStatusTextView.setText(getResources().getString(R.string.vm_main_title_no_device_connected));
                    mTitleConnectionDeviceTextView.setVisibility(View.GONE);
                    break;
                case SystemBusy:
                    OnWarningWindow(getResources().getString(R.string.vm_system_busy_warning_title), getResources().getString(R.string.vm_reconnect_after_the_machine_stops)
                    );
                    break;
                case SDCardErr:
                    // Stops the job, drops one paused writer without resuming it and queues
                    // PaintStop.
                    paintOver();
                    OnWarningHintWindow(getResources().getString(R.string.vm_sd_err_title), getResources().getString(R.string.vm_sd_err_replace_sd_card));
                    if (!mWaitThreadPool.isEmpty()) {
                        mWaitThreadPool.poll();
                    }
                    Log.e("PaintStop", "SDCardErr");
                    mWaitForSendSignalTypeList.offer(SendSignalType.PaintStop);
                    new WriteThread().start();
                    break;
                case SetMapViewPrintArea:
                    Log.e("SetMapViewPrintArea", "setMaxMapSize");
                    mMapView.setMaxMapSize(mPrintAreaWidth, mPrintAreaHeight);
                    break;
                case ConnectionTimeout:
                    Log.e("PaintStop", "ConnectionTimeout");
                    // Acts only if the connecting window is still up and setup has not finished:
                    // it sends PaintStop and dismisses the window.
                    if (mLoadingWindow != null && mLoadingWindow.isShowing() && isConnecting) {
                        mWaitForSendSignalTypeList.offer(SendSignalType.PaintStop);
                        new WriteThread().start();
                        mLoadingWindow.dismiss();
                    }
                    break;
                case HiddenLoadingWindowPrintDataSendingModeStopBtn:
                    mPrintDataStopSendingButton.setEnabled(false);
                    break;
                case ShowLoadingWindowPrintDataSendingModeStopBtn:
                    mPrintDataStopSendingButton.setEnabled(true);
                    break;
                case PaintOver:
                    paintOver();
                    break;
                case HasSDCardStopSendingWaitLowerComputerTimeout:
                    // After a stop with a card present, the window stays up saying it waits for
                    // the machine, until "msg@printing receive out_time" closes it.
                    setLoadingWindow2WaitLowerComputerTimeout();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Painting layout: only stop and pause are visible. It also clears the pause flag and the
     * stop-sending flag.
     */
    private void paintStart() {
        isPainting = true;
        isStop = false;
        isStopSending = false;
        mMainToolBar.setVisibility(View.GONE);
        mPaintTimeBar.setVisibility(View.VISIBLE);
        mStartPaintButton.setVisibility(View.GONE);
        mStopPaintButton.setVisibility(View.VISIBLE);
        mPausePaintButton.setVisibility(View.VISIBLE);
        mLocationButton.setVisibility(View.GONE);
        mAddItemButton.setVisibility(View.GONE);
    }

    /**
     * Paused layout: start and stop are visible. isPainting stays true, so start then sends
     * PAINTCONTINUE.
     */
    private void paintPause() {
        isStop = true;
        mMainToolBar.setVisibility(View.GONE);
        mPaintTimeBar.setVisibility(View.VISIBLE);
        mStartPaintButton.setVisibility(View.VISIBLE);
        mStopPaintButton.setVisibility(View.VISIBLE);
        mPausePaintButton.setVisibility(View.GONE);
        mLocationButton.setVisibility(View.GONE);
        mAddItemButton.setVisibility(View.GONE);
    }

    /**
     * Idle layout: the editing buttons return and isPainting ends.
     */
    private void paintOver() {
        isPainting = false;
        mMainToolBar.setVisibility(View.VISIBLE);
        mPaintTimeBar.setVisibility(View.GONE);
        mStartPaintButton.setVisibility(View.VISIBLE);
        mStopPaintButton.setVisibility(View.GONE);
        mPausePaintButton.setVisibility(View.GONE);
        mLocationButton.setVisibility(View.VISIBLE);
        mAddItemButton.setVisibility(View.VISIBLE);
    }

    //=====================================================接口点击事件==============================================================//
    public void onClick(View view) throws Exception {
        if (view.getId() == R.id.vm_start_paint_button) {
            uncheckSelectedItem();

            // A paused job is resumed. Otherwise a new job starts; if the SSIDs match, the socket
            // is opened first so that the writer can use it.
            if (isPainting) {
                paintStart();
                mWaitForSendSignalTypeList.offer(SendSignalType.PAINTCONTINUE);
                new WriteThread().start();
            } else {
                Log.e("onClick start", mNameOfLocalWifiConnection + ", " + mWifiNameConnectedToLowerComputer);
                if (mNameOfLocalWifiConnection.equals(mWifiNameConnectedToLowerComputer)) {
                    new ClientThread().start();
                }
                mWaitForSendSignalTypeList.offer(SendSignalType.PrintData);
                new WriteThread().start();
            }
            Log.v("onClick", "vm_start_paint_button");
        } else if (view.getId() == R.id.vm_location_button) {
            mWaitForSendSignalTypeList.offer(SendSignalType.Location);
            new WriteThread().start();
        }
        else if (view.getId() == R.id.vm_setting_button) {
            ((VMItemPropertyTransfer) getApplication()).setSettingActivityTransfer(mLaserPower,
                    mLaserPowerAtIdle,
                    mSpeed,
                    mSpeedDuringPositioning,
                    mPrintAreaWidth,
                    mPrintAreaHeight,
                    mAuxiliaryLaserSwitch,
                    isSendGZip,
                    mMaxScanSpeed,
                    mUseExternalMotor);
            ((VMItemPropertyTransfer) getApplication()).setBlueToothController(mBTController);
            SettingActivity.startActivityForResult(MainActivity.this, REQ_CODE_SETTING);
        } else if (view.getId() == R.id.vm_stop_paint_button) {
            // Drops one paused writer, which stays blocked and is not resumed, sends the reset
            // byte through PaintStop and restores the idle toolbar at once.
            isStopping = true;

            if (!mWaitThreadPool.isEmpty()) {
                mWaitThreadPool.poll();
            }
            Log.e("PaintStop", "vm_stop_paint_button");
            mWaitForSendSignalTypeList.offer(SendSignalType.PaintStop);
            new WriteThread().start();

            paintOver();

        } else if (view.getId() == R.id.vm_pause_paint_button) {
            paintPause();
            mWaitForSendSignalTypeList.offer(SendSignalType.PaintPause);
            new WriteThread().start();
        } else if (view.getId() == R.id.vm_loading_window_print_data_stop_sending_button) {
            // Without a card the job is abandoned immediately and PaintStop is sent. With a card
            // the machine already holds parts, so the window waits for its out_time reply instead.
            if(!hasSDCard){
                isStopSending = true;
                if (!mWaitThreadPool.isEmpty()) {
                    mWaitThreadPool.poll();
                }
                handlerSendMessage(ClosePrintDataProcessingSendingLoadingWindow);
                Log.e("PaintStop", "vm_loading_window_print_data_stop_sending_button");
                mWaitForSendSignalTypeList.offer(SendSignalType.PaintStop);
                new WriteThread().start();
            }else {
                isStopSending = true;
                if (!mWaitThreadPool.isEmpty()) {
                    mWaitThreadPool.poll();
                }
                handlerSendMessage(HasSDCardStopSendingWaitLowerComputerTimeout);
            }
        } else if (view.getId() == R.id.vm_warning_window_enter_button) {
            // Busy warning confirmed: the machine is reset, unlocked and homed.
            closeWarningWindow();
            Log.e("PaintStop", "vm_warning_window_enter_button");
            mWaitForSendSignalTypeList.offer(SendSignalType.PaintStopAndI);
            new WriteThread().start();
        } else if (view.getId() == R.id.vm_warning_window_cancel_button) {
            // Declining the busy warning drops the BLE link.
            mBTController.disconnect();
            handlerSendMessage(OpenBTDisconnectedToast);
            closeWarningWindow();
        } else if (view.getId() == R.id.vm_warning_window_hint_cancel_button) {
            closeWarningHintWindow();
        } else if (view.getId() == R.id.vm_add_item_button) {
            uncheckSelectedItem();
            addMenuShow();
        } else if (view.getId() == R.id.vm_add_list_image_button) {
            // The permission request and the picker start together; the picked file comes back
            // under REQ_CODE_SELECT_IMAGE.
            getPermissionCamera(this);
            selectImage();
            mUndoModel = UndoModel.Add;
            if (mAddItemListPopupWindow != null && mAddItemListPopupWindow.isShowing()) {
                mAddItemListPopupWindow.dismiss();
            }
        } else if (view.getId() == R.id.vm_add_list_text_button) {
            // An empty text item is added at the origin and selected before PropertyActivity
            // opens. The proposed coordinate is 625,625 (25 * 25), with spacings 4 and 5 and the
            // first loaded font. If the text comes back empty, the result handler removes the item
            // again.
            IVMItem textItem = new VMTextItem(mMapView,new PointF(0,0),"");
            mSelectedItem = textItem;
            mSelectedItem.selectThisItem();
            mMapView.addItem(textItem);
            VMItemPublicProperty itemCommonPropertyBeingEdited = new VMItemPublicProperty(VMItemType.Text, new PointF(25f * 25, 25f * 25), null, null, Util.string2Path("", false, 4, 5, VMTextAlignment.AlignCenter, null), new ArrayList<MirrorType>(), VMDefaultParameters.mXMotorMovementError, VMDefaultParameters.mYMotorMovementError);
            VMTextItemProperty textItemPropertyBeingEdited = new VMTextItemProperty("", 4, 5, false, VMTextAlignment.AlignCenter,mFontNameList.get(0));
            itemPropertyModification(itemCommonPropertyBeingEdited, null, textItemPropertyBeingEdited);
            mUndoModel = UndoModel.Add;

            if (mAddItemListPopupWindow != null && mAddItemListPopupWindow.isShowing()) {
                mAddItemListPopupWindow.dismiss();
            }
        } else if (view.getId() == R.id.vm_add_list_path_button) {
            if (mAddItemListPopupWindow != null && mAddItemListPopupWindow.isShowing()) {
                mAddItemListPopupWindow.dismiss();
            }
            addPathMenuShow();
        } else if (view.getId() == R.id.vm_add_list_path_menu_rect_button) {
            // The next drag on the canvas draws this shape, which ScrollEnd records as an add
            // undo. removeSelectItem takes any selected item off the canvas first.
            mMapView.setOperatingMode(VMOperatingMode.Rect);
            removeSelectItem();
        } else if (view.getId() == R.id.vm_add_list_path_menu_circle_button) {
            mMapView.setOperatingMode(VMOperatingMode.Circle);
            removeSelectItem();
        } else if (view.getId() == R.id.vm_add_list_path_menu_doodle_button) {
            mMapView.setOperatingMode(VMOperatingMode.Doodle);
            removeSelectItem();
        } else if (view.getId() == R.id.vm_add_list_path_menu_back_button) {
            mMapView.setOperatingMode(VMOperatingMode.Select);
            if (mAddItemListPathMenuPopupWindow != null && mAddItemListPathMenuPopupWindow.isShowing()) {
                mAddItemListPathMenuPopupWindow.dismiss();
            }
        } else if (view.getId() == R.id.vm_add_list_xml_button) {
            // The saved XML names are rescanned each time the list opens.
            mXMLFileNameList.clear();
            mXMLFileNameList.addAll(Util.getXMLFileName());
            mXMLListAdapter.updateList(mXMLFileNameList);
            closeAddMenuShow();
            OnXMLMenu();

        } else if (view.getId() == R.id.vm_xml_list_cancel_remove_btn) {
            mXMLListTitleView.setVisibility(View.VISIBLE);
            mXMLListToolBar.setVisibility(View.GONE);
            mXMLListAdapter.setDeleteModel(false);
        } else if (view.getId() == R.id.vm_xml_list_remove_btn) {
            // Leaves delete mode and asks the adapter to remove the ticked files.
            mXMLListTitleView.setVisibility(View.VISIBLE);
            mXMLListToolBar.setVisibility(View.GONE);
            mXMLListAdapter.setDeleteModel(false);
            mXMLListAdapter.removeFile();
        } else if (view.getId() == R.id.vm_item_property_button) {
            // Snapshots the selected item's current values and passes them through the application
            // object to PropertyActivity; the result handler applies the edits and records an
            // undo.
            mUndoModel = UndoModel.Property;
            if (mSelectedItem != null) {
                switch (mSelectedItem.getType()) {
                    case Image:
                        VMItemPublicProperty commonProperty = new VMItemPublicProperty(mSelectedItem.getType(),mSelectedItem.getCoordinate(),mSelectedItem.getScanAttributes(),mSelectedItem.getTransform(),((VMImageItem) mSelectedItem).getPath(),mSelectedItem.getMirrorList(),mSelectedItem.getXMotorMovementError(),mSelectedItem.getYMotorMovementError());
                        VMImageItemProperty imageProperty = new VMImageItemProperty(((VMImageItem) mSelectedItem).getBitmap(),((VMImageItem) mSelectedItem).getFilePath(),((VMImageItem) mSelectedItem).getImageProcessingType());
                        itemPropertyModification(commonProperty, imageProperty, null);
                        break;
                    case Text:
                        VMItemPublicProperty textCommonProperty = new VMItemPublicProperty(mSelectedItem.getType(),mSelectedItem.getCoordinate(),mSelectedItem.getScanAttributes(),mSelectedItem.getTransform(),((VMTextItem) mSelectedItem).getPath(),mSelectedItem.getMirrorList(),mSelectedItem.getXMotorMovementError(),mSelectedItem.getYMotorMovementError());
                        VMTextItemProperty textItemProperty = new VMTextItemProperty(((VMTextItem) mSelectedItem).getText(),((VMTextItem) mSelectedItem).getLineSpacing(),((VMTextItem) mSelectedItem).getWordSpacing(),((VMTextItem) mSelectedItem).getTextDirection(),((VMTextItem) mSelectedItem).getTextAlignment(),((VMTextItem) mSelectedItem).getFontName());
                        itemPropertyModification(textCommonProperty, null, textItemProperty);
                        break;
                    case Path:
                        VMItemPublicProperty pathCommonProperty = new VMItemPublicProperty(mSelectedItem.getType(),mSelectedItem.getCoordinate(),mSelectedItem.getScanAttributes(),mSelectedItem.getTransform(),((VMPathItem) mSelectedItem).getPath(),mSelectedItem.getMirrorList(),mSelectedItem.getXMotorMovementError(),mSelectedItem.getYMotorMovementError());
                        itemPropertyModification(pathCommonProperty, null, null);
                        break;
                }
                mUndoModel = UndoModel.Property;
            }
        } else if (view.getId() == R.id.vm_item_remove_button) {
            // Takes the selected item off the canvas; no undo record is made.
            if (mItemPopupWindow != null && mItemPopupWindow.isShowing()) {
                mItemPopupWindow.dismiss();
            }
            mSelectedItem.uncheckThisItem();
            mMapView.removeItem(mSelectedItem);
            mSelectedItem = null;
        } else if (view.getId() == R.id.vm_tool_bar_machine_properties_box) {
            OnMachinePropertyMenu();
        } else if (view.getId() == R.id.vm_bt_list_button) {
            Log.v("onClick", "vm_bt_list_button");
            // Discovery needs location services. When both providers are off, the settings dialog
            // is shown and nothing else happens.
            if (!isLocationEnabled()) {
                return;
            }
            // The permission results drive the search: when REQ_BT_SEARCH's result arrives with
            // location permission held, discovery starts.
            getBluetoothPermission();
            registerReceiver(mBluetoothReceiver, mFoundFilter);
        } else if (view.getId() == R.id.vm_bt_list_wifi_setting_button) {
            Log.e("onClick", "OnWifiSettingMenu");
            if (mBTPopupWindow != null && mBTPopupWindow.isShowing()) {
                mBTPopupWindow.dismiss();
            }
            OnWifiSettingMenu();
        } else if (view.getId() == R.id.vm_wifi_setting_cancel) {
            if (mWifiSettingPopupWindow != null && mWifiSettingPopupWindow.isShowing()) {
                mWifiSettingPopupWindow.dismiss();
            }
        } else if (view.getId() == R.id.vm_wifi_setting_enter) {

        } else if (view.getId() == R.id.vm_connection_failed_window_reconnection_button) {
            // Retries the connection to the same device after the failure window.
            closeBTWarningWindow();
            connectBlueTooth();
        } else if (view.getId() == R.id.vm_connection_failed_window_cancel_button) {
            closeBTWarningWindow();
        } else if (view.getId() == R.id.vm_save_button) {
            Log.e("onClick", "vm_save_button");
            // On Android 11 and later without all-files access, the system settings screen opens;
            // the save window opens either way.
            getAllFilePermission();
            OnSaveWindow();
        } else if (view.getId() == R.id.vm_save_window_save_button) {
            String fileName = mSaveFileNameEditView.getText().toString();
            // Blank names are ignored and the save window stays open, as it does when the file
            // cannot be written.
            if (!Util.stringIsBlank(fileName)) {
                List itemList = mMapView.getItemList();
                if (Util.writeXmlFromItemList(itemList, fileName)) {
                    closeSaveWindow();
                }
            }
        } else if (view.getId() == R.id.vm_save_window_cancel_button) {
            closeSaveWindow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            Log.e("REQUEST_ENABLE_BT", String.valueOf(resultCode));
            switch (resultCode) {
                case RESULT_OK:
                    break;
                default:
                    mBTController.cancelSearch();
                    closeBTList();
                    break;
            }
        } else if (requestCode == REQ_CODE_SELECT_IMAGE) {
            if (data != null && data.getData() != null) {
                // The picked file's path and bitmap are kept in the mLoading fields, which hand
                // the image to ProcessPicturesThread and then to the handler.
                Uri selectedImageUri = data.getData();
                try {
                    mLoadingBitmapFilePath = ImagePick.getPath(MainActivity.this, selectedImageUri);
                    mLoadingBitmap = Util.getBitmapFromFilePath(mLoadingBitmapFilePath);
                    // A file that is no picture changes nothing.
                    if (mLoadingBitmap == null) return;
                    OnLoadingWindow(getResources().getString(R.string.vm_loading_image));
                    new ProcessPicturesThread().start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQ_CODE_ITEM_PROPERTY) {
            // Applies PropertyActivity's edits to mSelectedItem. Each branch snapshots the item's
            // old values before setting the new ones, so the undo record can restore them.
            VMItemType type = ((VMItemPropertyTransfer) getApplication()).getItemType();
            PointF itemCoordinate = ((VMItemPropertyTransfer) getApplication()).getCoordinate();
            VMItemScanAttributes scanAttributes = ((VMItemPropertyTransfer) getApplication()).getScanAttributes();
            Matrix matrix = ((VMItemPropertyTransfer) getApplication()).getItemMatrix();
            Path path = ((VMItemPropertyTransfer) getApplication()).getItemPath();
            List<MirrorType> mirrorList = ((VMItemPropertyTransfer) getApplication()).getMirrorTypeList();
            double xMotorError = ((VMItemPropertyTransfer) getApplication()).getXMotorMovementError();
            double yMotorError = ((VMItemPropertyTransfer) getApplication()).getYMotorMovementError();

            reviseLocationText(itemCoordinate.x, itemCoordinate.y);
            switch (type) {
                case Image:
                    VMItemPublicProperty commonProperty = new VMItemPublicProperty(mSelectedItem.getType(), mSelectedItem.getCoordinate(), mSelectedItem.getScanAttributes(), mSelectedItem.getTransform(), ((VMImageItem) mSelectedItem).getPath(),mSelectedItem.getMirrorList(),mSelectedItem.getXMotorMovementError(),mSelectedItem.getYMotorMovementError());
                    VMImageItemProperty imageProperty = new VMImageItemProperty(((VMImageItem) mSelectedItem).getBitmap(), ((VMImageItem) mSelectedItem).getFilePath(), ((VMImageItem) mSelectedItem).getImageProcessingType());
                    Bitmap bitmap = ((VMItemPropertyTransfer) getApplication()).getItemBitmap();
                    VMImageProcessingType imageProcessingType = ((VMItemPropertyTransfer) getApplication()).getImageProcessingType();

                    mSelectedItem.setCoordinate(itemCoordinate);
                    mSelectedItem.setScanAttributes(scanAttributes);
                    mSelectedItem.setTransform(matrix);
                    mSelectedItem.setXMotorMovementError(xMotorError);
                    mSelectedItem.setYMotorMovementError(yMotorError);

                    ((VMImageItem) mSelectedItem).setBitmap(bitmap);
                    ((VMImageItem) mSelectedItem).setPath(path);
                    ((VMImageItem) mSelectedItem).setImageProcessingType(imageProcessingType);

                    mSelectedItem.setMirrorList(mirrorList);

                    switch (mUndoModel) {
                        case Add:
                            VMAddUndo addVMAddUndo = new VMAddUndo(mMapView, mSelectedItem);
                            mOperateList.append(addVMAddUndo);
                            break;
                        case Property:
                            VMPropertyUndo vmPropertyUndo = new VMPropertyUndo(mMapView, mSelectedItem, commonProperty, imageProperty, null,mFontList);
                            mOperateList.append(vmPropertyUndo);
                            break;
                    }
                    break;
                case Text:
                    // An empty text removes the item and records no undo, for example a new text
                    // item the user never typed into.
                    if (((VMItemPropertyTransfer) getApplication()).getItemTexts().isEmpty()) {
                        Log.e("REQ_CODE_ITEM_PROPERTY", "Text getItemTexts().isEmpty()");
                        removeSelectItem();
                        return;
                    }
                    VMItemPublicProperty textCommonProperty = new VMItemPublicProperty(mSelectedItem.getType(), mSelectedItem.getCoordinate(), mSelectedItem.getScanAttributes(), mSelectedItem.getTransform(), ((VMTextItem) mSelectedItem).getPath(),mSelectedItem.getMirrorList(),mSelectedItem.getXMotorMovementError(),mSelectedItem.getYMotorMovementError());
                    VMTextItemProperty textItemProperty = new VMTextItemProperty(((VMTextItem) mSelectedItem).getText(), ((VMTextItem) mSelectedItem).getLineSpacing(), ((VMTextItem) mSelectedItem).getWordSpacing(), ((VMTextItem) mSelectedItem).getTextDirection(), ((VMTextItem) mSelectedItem).getTextAlignment(), ((VMTextItem) mSelectedItem).getFontName());

                    String texts = ((VMItemPropertyTransfer) getApplication()).getItemTexts();
                    int letterSpacing = ((VMItemPropertyTransfer) getApplication()).getLineSpacing();
                    int wordSpacing = ((VMItemPropertyTransfer) getApplication()).getWordSpacing();
                    boolean textDirection = ((VMItemPropertyTransfer) getApplication()).getTextDirection();
                    VMTextAlignment textAlignment = ((VMItemPropertyTransfer) getApplication()).getTextAlignment();
                    String fontName= ((VMItemPropertyTransfer) getApplication()).getTextFont();

                    mSelectedItem.setCoordinate(itemCoordinate);
                    mSelectedItem.setScanAttributes(scanAttributes);
                    mSelectedItem.setTransform(matrix);
                    mSelectedItem.setXMotorMovementError(xMotorError);
                    mSelectedItem.setYMotorMovementError(yMotorError);

                    ((VMTextItem) mSelectedItem).setText(texts);
                    ((VMTextItem) mSelectedItem).setPath(path);
                    ((VMTextItem) mSelectedItem).setTextAlignment(textAlignment);
                    ((VMTextItem) mSelectedItem).setLineSpacing(letterSpacing);
                    ((VMTextItem) mSelectedItem).setmWordSpacing(wordSpacing);
                    ((VMTextItem) mSelectedItem).setTextDirection(textDirection);
                    ((VMTextItem) mSelectedItem).setFontName(fontName,mFontList.get(fontName));

                    mSelectedItem.setMirrorList(mirrorList);

                    switch (mUndoModel) {
                        case Add:
                            VMAddUndo addVMAddUndo = new VMAddUndo(mMapView, mSelectedItem);
                            mOperateList.append(addVMAddUndo);
                            break;
                        case Property:
                            VMPropertyUndo vmPropertyUndo = new VMPropertyUndo(mMapView, mSelectedItem, textCommonProperty, null, textItemProperty,mFontList);
                            mOperateList.append(vmPropertyUndo);
                            break;
                    }
                    break;
                case Path:
                    VMItemPublicProperty pathCommonProperty = new VMItemPublicProperty(mSelectedItem.getType(), mSelectedItem.getCoordinate(), mSelectedItem.getScanAttributes(), mSelectedItem.getTransform(), ((VMPathItem) mSelectedItem).getPath(),mSelectedItem.getMirrorList(),mSelectedItem.getXMotorMovementError(),mSelectedItem.getYMotorMovementError());

                    mSelectedItem.setCoordinate(itemCoordinate);
                    mSelectedItem.setScanAttributes(scanAttributes);
                    mSelectedItem.setTransform(matrix);
                    mSelectedItem.setXMotorMovementError(xMotorError);
                    mSelectedItem.setYMotorMovementError(yMotorError);

                    ((VMPathItem) mSelectedItem).setPath(path);
                    mSelectedItem.setMirrorList(mirrorList);

                    switch (mUndoModel) {
                        case Add:
                            VMAddUndo addVMAddUndo = new VMAddUndo(mMapView, mSelectedItem);
                            mOperateList.append(addVMAddUndo);
                            break;
                        case Property:
                            VMPropertyUndo vmPropertyUndo = new VMPropertyUndo(mMapView, mSelectedItem, pathCommonProperty, null, null,mFontList);
                            mOperateList.append(vmPropertyUndo);
                            break;
                    }
                    break;
            }

            // Reopens the item menu at the item's screen position, 90 px lower. Near the top
            // (above the menu's height) and for items under 280 px tall, the menu moves below the
            // item instead. Example: with y 50, item height 100 and menu height 120, the menu goes
            // to 140 + 180 = 320.
            RectF rect = mSelectedItem.getBound();
            PointF lastDrawPoint = Util.pointTransform(itemCoordinate, mMapView.getTransform());
            int x = (int) (lastDrawPoint.x);
            int y = 90 + (int) lastDrawPoint.y;
            if ((lastDrawPoint.y < MainActivity.this.getResources().getDimension(R.dimen.vm_item_menu_height)) && (rect.height() - 200 < 80)) {
                y = y + (int) rect.height() + 80;
            }
            OnMenu(x, y);
        } else if (requestCode == REQ_CODE_SETTING) {
            // Applies the values SettingActivity left on the application object, resizes the map
            // only if the area changed, and saves everything under "lock".
            mLaserPower = ((VMItemPropertyTransfer) getApplication()).getmLaserPower();
            mLaserPowerAtIdle = ((VMItemPropertyTransfer) getApplication()).getmLaserPowerAtIdle();
            mSpeed = ((VMItemPropertyTransfer) getApplication()).getmSpeed();
            mSpeedDuringPositioning = ((VMItemPropertyTransfer) getApplication()).getmSpeedDuringPositioning();
            Log.e("REQ_CODE_SETTING", "mSpeed = " + mSpeed);
            float printAreaWidth = ((VMItemPropertyTransfer) getApplication()).getmPrintAreaWidth();
            float printAreaHeight = ((VMItemPropertyTransfer) getApplication()).getmPrintAreaHeight();
            if (mPrintAreaWidth != printAreaWidth || printAreaHeight != mPrintAreaHeight) {
                mPrintAreaWidth = printAreaWidth;
                mPrintAreaHeight = printAreaHeight;
                mMapView.setMaxMapSize(printAreaWidth, printAreaHeight);
            }
            mAuxiliaryLaserSwitch = ((VMItemPropertyTransfer) getApplication()).ismAuxiliaryLaserSwitch();
            isSendGZip = ((VMItemPropertyTransfer) getApplication()).isSendGZip();
            mUseExternalMotor = ((VMItemPropertyTransfer) getApplication()).isUseExternalMotor();
            if (((VMItemPropertyTransfer) getApplication()).isSettingRST()) {
                // A machine reset requested in settings shows a loading window; the machine's
                // "[MSG:Restoring defaults]" reply closes it.
                OnLoadingWindow(getResources().getString(R.string.vm_machine_restoring_loading_window_title));
                ((VMItemPropertyTransfer) getApplication()).setSettingRST(false);
            }
            mLaserPowerTextView.setText(getResources().getString(R.string.vm_setting_activity_laser_power) + Util.decimalPlaces1(mLaserPower));
            mSpeedTextView.setText(getResources().getString(R.string.vm_setting_activity_speed) + Util.decimalPlaces1(mSpeed / 0.8f));
            SharedPreferences sharedPreferences = getSharedPreferences("lock", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat("LaserPower", mLaserPower);
            editor.putFloat("LaserPowerAtIdle", mLaserPowerAtIdle);
            editor.putFloat("Speed", mSpeed);
            editor.putFloat("SpeedDuringPositioning", mSpeedDuringPositioning);
            editor.putFloat("PrintAreaWidth", mPrintAreaWidth);
            editor.putFloat("PrintAreaHeight", mPrintAreaHeight);
            editor.putBoolean("AuxiliaryLaserSwitch", mAuxiliaryLaserSwitch);
            editor.putBoolean("isSendGZip", isSendGZip);
            editor.apply();
        } else if (requestCode == REQ_CODE_FLOATING_WINDOW_PERMISSION) { //判断是否通过[显示在其它应用上]的权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    //若通过上述方法判断权限开启失败，则弹出Toast提示
                    Toast.makeText(MainActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                } else {
                    //若成功开启悬浮窗权限，则绑定悬浮窗服务并退到后台
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, FloatingWindowServices.class);
                            intent.putExtra("rangeTime", 0);
                            // hasBind records whether the bind succeeded.
                            hasBind = bindService(intent, mFloatingWindowServiceConnection, Context.BIND_AUTO_CREATE);
                            MainActivity.this.moveTaskToBack(true);
                        }
                    }, 1 * 1000);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("STORAGE", "onRequestPermissionsResult");
        Log.e("REQ_ACCESS", "requestCode = " + requestCode);
        switch (requestCode) {
            case REQ_BT_SEARCH:
                // isPermissionGranted comes from getBluetoothPermission or the location result.
                // When it is true, old results are cleared, Bluetooth support is checked and
                // discovery starts with the list popup shown.
                if (isPermissionGranted) {
                    mBluetoothArrayList.clear();
                    mBluetoothDeviceNameList.clear();
                    mBluetoothAdapter.notifyDataSetChanged();
                    // 开始搜索
                    Log.e("REQ_BT_SEARCH", "开始搜索");
                    if (!mBTController.isSupportBlueTooth()) {
                        OnWarningHintWindow(getResources().getString(R.string.vm_bt_err_title), getResources().getString(R.string.vm_bt_err_dose_not_support_bt));
                        closeBTList();
                        return;
                    }
                    boolean sD = mBTController.searchDevice();
                    Log.e("sD", "sD = " + sD);
                    OnBTMenu(0, 0);
                }
                break;
            case REQ_ACCESS_COARSE_LOCATION:
                // Only the first entry, fine location, decides the result.
                Log.e("REQ_ACCESS", "grantResults[0] = " + grantResults[0]);
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    OnWarningHintWindow(getResources().getString(R.string.vm_permission_error), getResources().getString(R.string.vm_bluetooth_permission_denied));
                    isPermissionGranted = false;
                } else {
                    isPermissionGranted = true;
                }
                break;
            case REQ_WRITE_EXTERNAL_STORAGE:
                // Index 2 is WRITE_EXTERNAL_STORAGE, the third permission in getPermissionCamera's
                // request.
                Log.e("STORAGE", "存储图片 grantResults[0] = " + grantResults[2]);
                if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("STORAGE", "存储图片");
                    SharedPreferences sharedPreferences = getSharedPreferences("lock", Context.MODE_PRIVATE);
                    boolean isFirstStart = sharedPreferences.getBoolean("IsFirstStart", true);
                    // On first start, the bundled sample images are copied to DCIM/Doodle as JPEG
                    // at quality 95 and added to the gallery. The first-start flag is cleared
                    // afterwards even if copying failed.
                    if (isFirstStart) {
                        // 获取外部存储路径
                        File publicExternalStorageFile = Environment.getExternalStorageDirectory();
                        // 创建一个相册文件夹
                        File galleryFile = new File(publicExternalStorageFile, Environment.DIRECTORY_DCIM);
                        File doodleFile = new File(galleryFile, "Doodle");
                        doodleFile.mkdirs();
                        AssetManager assetManager = getAssets();
                        InputStream inputStream1 = null;
                        InputStream inputStream2 = null;
                        InputStream inputStream3 = null;
                        InputStream inputStream4 = null;
                        InputStream inputStream5 = null;
                        try {
                            inputStream1 = assetManager.open("testImage1.png");
                            inputStream2 = assetManager.open("testImage2.jpeg");
                            inputStream3 = assetManager.open("testImage3.jpeg");
                            inputStream4 = assetManager.open("testImage4.png");
                            inputStream5 = assetManager.open("testImage5.jpeg");
                        } catch (IOException e) {
                        }
                        Bitmap bitmap1 = BitmapFactory.decodeStream(inputStream1);
                        Bitmap bitmap2 = BitmapFactory.decodeStream(inputStream2);
                        Bitmap bitmap3 = BitmapFactory.decodeStream(inputStream3);
                        Bitmap bitmap4 = BitmapFactory.decodeStream(inputStream4);
                        Bitmap bitmap5 = BitmapFactory.decodeStream(inputStream5);
                        try {
                            inputStream1.close();
                            inputStream2.close();
                            inputStream3.close();
                            inputStream4.close();
                            inputStream5.close();
                        } catch (Exception e) {
                        }
                        // 创建一个文件
                        File file1 = new File(doodleFile, "testImage1.jpg");
                        File file2 = new File(doodleFile, "testImage2.jpg");
                        File file3 = new File(doodleFile, "testImage3.jpg");
                        File file4 = new File(doodleFile, "testImage4.jpg");
                        File file5 = new File(doodleFile, "testImage5.jpg");
                        try {
                            // 创建一个输出流
                            FileOutputStream outputStream1 = new FileOutputStream(file1);
                            FileOutputStream outputStream2 = new FileOutputStream(file2);
                            FileOutputStream outputStream3 = new FileOutputStream(file3);
                            FileOutputStream outputStream4 = new FileOutputStream(file4);
                            FileOutputStream outputStream5 = new FileOutputStream(file5);

                            // 将位图保存为图像文件
                            bitmap1.compress(Bitmap.CompressFormat.JPEG, 95, outputStream1);
                            bitmap2.compress(Bitmap.CompressFormat.JPEG, 95, outputStream2);
                            bitmap3.compress(Bitmap.CompressFormat.JPEG, 95, outputStream3);
                            bitmap4.compress(Bitmap.CompressFormat.JPEG, 95, outputStream4);
                            bitmap5.compress(Bitmap.CompressFormat.JPEG, 95, outputStream5);
                            outputStream1.close();
                            outputStream2.close();
                            outputStream3.close();
                            outputStream4.close();
                            outputStream5.close();

                            // 将图片添加到图库
                            ImageUtils.addImage(getContentResolver(), file1.getAbsolutePath());
                            ImageUtils.addImage(getContentResolver(), file2.getAbsolutePath());
                            ImageUtils.addImage(getContentResolver(), file3.getAbsolutePath());
                            ImageUtils.addImage(getContentResolver(), file4.getAbsolutePath());
                            ImageUtils.addImage(getContentResolver(), file5.getAbsolutePath());
                        } catch (Exception e) {
                            // 处理异常
                            e.printStackTrace();
                        }
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("IsFirstStart", false);
                        editor.apply();
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //=======================================================================Draw Image Point to Path Thread======================================================================//
    class ProcessPicturesThread extends Thread {
        @Override
        public void run() {
            mLoadingPath = ImageProcess.bitmap2Path(mLoadingBitmap);
            //关圈
            handlerSendMessage(CloseImagePickerBackLoadingWindow);
        }
    }

    private void selectImage() {
        startActivityForResult(Intent.createChooser(ImagePick.getGalleryIntent(new Intent()), "Add Image"), REQ_CODE_SELECT_IMAGE);
    }

    /**
     * Hands the properties to PropertyActivity through the application object; the edited values
     * return in onActivityResult under REQ_CODE_ITEM_PROPERTY.
     */
    private void itemPropertyModification(VMItemPublicProperty commonProperty, VMImageItemProperty imageProperty, VMTextItemProperty textProperty) {
        ((VMItemPropertyTransfer) getApplication()).setVMItemPropertyTransfer(commonProperty, imageProperty, textProperty);
        PropertyActivity.startActivityForResult(MainActivity.this, REQ_CODE_ITEM_PROPERTY);
    }

    /**
     * 去除选中的元素
     */
    private void removeSelectItem() {
        if (mSelectedItem != null) {
            Log.v("setTouchGestureListener", "mSelectedItem != null");
            if (mItemPopupWindow != null && mItemPopupWindow.isShowing()) {
                mItemPopupWindow.dismiss();
            }
            mMapView.removeItem(mSelectedItem);
            mSelectedItem = null;
            mMapView.setSelectedItem(null);
        }
    }

    /**
     * Deselects the item and closes the item menu but keeps the item on the canvas; the map view's
     * own selection is not changed here.
     */
    private void uncheckSelectedItem() {
        if (mSelectedItem != null) {
            mSelectedItem.uncheckThisItem();
            closeMenuShow();
            mSelectedItem = null;
        }
    }

    //===================================获取相机权限===================================//
    public static boolean getPermissionCamera(Activity activity) {
        int cameraPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA);
        int readPermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED
                && readPermission == PackageManager.PERMISSION_GRANTED
                && writePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQ_WRITE_EXTERNAL_STORAGE);
        return false;
    }

    public void getAllFilePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // api 30
        {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, REQ_CODE_SELECT_IMAGE);
            }
        }
    }

    //===================================获取蓝牙使用权限===================================//
    /**
     * 安卓6.0以上动态申请权限
     */
    public void getBluetoothPermission() {
        // Starts by assuming the permission is granted. If either location permission is missing,
        // the flag is cleared and both are requested. The Bluetooth request under REQ_BT_SEARCH is
        // always made afterwards, and its result starts discovery.
        isPermissionGranted = true;

        //开启蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //23
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = false;  //检查是否每开启定位
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_ACCESS_COARSE_LOCATION); //动态申请权限
            }
        }
        mBluetoothRequestList.clear();
        mBluetoothRequestList.add(Manifest.permission.BLUETOOTH);
        mBluetoothRequestList.add(Manifest.permission.BLUETOOTH_ADMIN);
        mBluetoothRequestList.add(Manifest.permission.BLUETOOTH_PRIVILEGED);
        if (mBluetoothRequestList.size() != 0) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    mBluetoothRequestList.toArray(new String[0]),
                    REQ_BT_SEARCH);
        }
    }

    //定位是否被打开
    public boolean isLocationEnabled() {
        // True if the GPS or network provider is on; otherwise the settings dialog is shown and
        // false is returned.
        Log.e("isOPen", "isOPen");
        LocationManager locationManager
                = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }

        askLocationSettings();
        return false;
    }

    void askLocationSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.vm_enable_location_services_title));
        builder.setMessage(getResources().getString(R.string.vm_enable_location_services_content));

        // 提供确定按钮及其事件
        builder.setPositiveButton(getResources().getString(R.string.vm_enter), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // 提供取消按钮及其事件
        builder.setNegativeButton(getResources().getString(R.string.vm_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.show();
    }

    //=========================================================初始化界面=====================================================//
    private void getStoringData() {
        // Loads saved settings with defaults (power 100, idle 5, speed 200, area 150 x 150 mm) and
        // the scan defaults into VMDefaultParameters, then publishes them for SettingActivity. It
        // must run before initView, which sizes the map from the print area.
        SharedPreferences sharedPreferences = getSharedPreferences("lock", Context.MODE_PRIVATE);
        getPermissionCamera(this);
        mLaserPower = sharedPreferences.getFloat("LaserPower", 100);
        mLaserPowerAtIdle = sharedPreferences.getFloat("LaserPowerAtIdle", 5);
        mSpeed = sharedPreferences.getFloat("Speed", 200);
        mSpeedDuringPositioning = sharedPreferences.getFloat("SpeedDuringPositioning", 200);
        mPrintAreaWidth = sharedPreferences.getFloat("PrintAreaWidth", 150);
        mPrintAreaHeight = sharedPreferences.getFloat("PrintAreaHeight", 150);
        mAuxiliaryLaserSwitch = sharedPreferences.getBoolean("AuxiliaryLaserSwitch", true);
        isSendGZip = sharedPreferences.getBoolean("isSendGZip", true);

        VMDefaultParameters.mScanTimes = sharedPreferences.getInt("ScanTimes", VMDefaultParameters.mScanTimes);
        VMDefaultParameters.mScanAngle = sharedPreferences.getFloat("ScanAngle", (float) VMDefaultParameters.mScanAngle);
        VMDefaultParameters.mScanBuffer = sharedPreferences.getFloat("ScanBuffer", (float) VMDefaultParameters.mScanBuffer);
        VMDefaultParameters.mScanError = sharedPreferences.getFloat("ScanError", (float) VMDefaultParameters.mScanError);
        VMDefaultParameters.mScanPower = sharedPreferences.getFloat("ScanPower", (float) VMDefaultParameters.mScanPower);
        VMDefaultParameters.mScanSpeed = sharedPreferences.getFloat("ScanSpeed", (float) VMDefaultParameters.mScanSpeed);
        VMDefaultParameters.mScanAccuracy = sharedPreferences.getFloat("ScanAccuracy", (float) VMDefaultParameters.mScanAccuracy);
        VMDefaultParameters.mXMotorMovementError = sharedPreferences.getFloat("XMotorMovementError", (float) VMDefaultParameters.mXMotorMovementError);
        VMDefaultParameters.mYMotorMovementError = sharedPreferences.getFloat("YMotorMovementError", (float) VMDefaultParameters.mYMotorMovementError);

        ((VMItemPropertyTransfer) getApplication()).setSettingActivityTransfer(mLaserPower, mLaserPowerAtIdle, mSpeed, mSpeedDuringPositioning, mPrintAreaWidth, mPrintAreaHeight, mAuxiliaryLaserSwitch, isSendGZip, mMaxScanSpeed, mUseExternalMotor);
    }

    /**
     * Finds the main views and builds every popup once; the OnX helpers later only show and
     * dismiss them.
     */
    private void initView() {

        mMapLayout = findViewById(R.id.doodle_container);
        mLocationTextViewX = this.findViewById(R.id.vm_location_text_view_x);
        mLocationTextViewY = this.findViewById(R.id.vm_location_text_view_y);
        mLocationTextViewX.setText("X: " + 0 + "mm");
        mLocationTextViewY.setText("Y: " + 0 + "mm");
        mLaserPowerTextView = this.findViewById(R.id.vm_laser_text_view);
        mSpeedTextView = this.findViewById(R.id.vm_speed_text_view);
        mLaserPowerTextView.setText(getResources().getString(R.string.vm_setting_activity_laser_power) + Util.decimalPlaces1(mLaserPower));
        mSpeedTextView.setText(getResources().getString(R.string.vm_setting_activity_speed) + Util.decimalPlaces1(mSpeed / 0.8f));
        mMainToolBar = this.findViewById(R.id.vm_main_tool_bar);
        mPaintTimeBar = this.findViewById(R.id.vm_main_paint_timer_bar);
        mPaintTimeBar.setVisibility(View.GONE);
        mPaintTimeTextView = this.findViewById(R.id.vm_main_paint_timer_text_view);
        mStartPaintButton = this.findViewById(R.id.vm_start_paint_button_view);
        mStopPaintButton = this.findViewById(R.id.vm_stop_paint_button_view);
        mStopPaintButton.setVisibility(View.GONE);
        mPausePaintButton = this.findViewById(R.id.vm_pause_paint_button_view);
        mPausePaintButton.setVisibility(View.GONE);
        mLocationButton = this.findViewById(R.id.vm_location_button_view);
        mAddItemButton = this.findViewById(R.id.vm_add_item_button_view);
        // The map is sized from the stored print area; the machine's $131 reply resizes it later.
        mMapView = new VMMapView(this, mPrintAreaWidth, mPrintAreaHeight, null);
        mMapLayout.addView(mMapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMainMenu = findViewById(R.id.main_menu);
        mTitleConnectionStatusTextView = this.findViewById(R.id.vm_main_title_connection_status);
        mTitleConnectionDeviceTextView = this.findViewById(R.id.vm_main_title_connection_device);

        mTitleConnectionStatusTextView.setText(getResources().getString(R.string.vm_main_title_no_device_connected));
        mTitleConnectionDeviceTextView.setVisibility(View.GONE);

        mItemPopupWindowView = getLayoutInflater().inflate(R.layout.vm_item_menu, null, false);
        mItemPopupWindow = new PopupWindow(mItemPopupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mItemPopupWindow.setFocusable(false);

        mBTSearchButton = findViewById(R.id.vm_bt_list_button);
        View btListContentView = LayoutInflater.from(this).inflate(R.layout.vm_bt_list, null);
        mBluetoothAdapter = new ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, mBluetoothDeviceNameList);
        mBTListView = btListContentView.findViewById(R.id.vm_bt_list);
        // Tapping a row looks the device up by its displayed name in the controller's map,
        // connects and shows the connecting window.
        mBTListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBTController.cancelSearch();
                TextView text = (TextView) view;
                String bluetoothName = text.getText().toString();
                mBTController.mConnectedBluetoothDevice = mBTController.getDevice(bluetoothName);
                closeBTList();
                connectBlueTooth();
                OnLoadingWindow(getResources().getString(R.string.vm_connecting_to_bluetooth));
            }
        });
        mBTListView.setAdapter(mBluetoothAdapter);
        mBTPopupWindow = new PopupWindow(btListContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mBTPopupWindow.setOutsideTouchable(true);
        // Dismissing the device list also cancels discovery.
        mBTPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mBTController.cancelSearch();
            }
        });
        mBTPopupWindow.setFocusable(true);
        mBTPopupWindow.setContentView(btListContentView);


        list = new ArrayList<HashMap<String, Object>>();
        mXMLView = LayoutInflater.from(this).inflate(R.layout.vm_xml_list, null);
        mXMLListView = mXMLView.findViewById(R.id.vm_xml_list);
        mXMLListAdapter = new VMMyListAdapter(this, list);
        mXMLListView.setAdapter(mXMLListAdapter);
        //点击事件
        mXMLListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mXMLListAdapter.isDelete()) {
                    mXMLListAdapter.updateItemSelect(position);
                } else {
                    String title = mXMLListAdapter.getFileName(position);
                    //读取所点击的XML文件
                    try {
                        readXmlByDocument(title);
                        closeXMLMenu();
                    } catch (DocumentException | NumberFormatException | NullPointerException e) {
                        closeXMLMenu();
                        closeLoadingWindow();
                        e.printStackTrace();
                    }
                }

            }
        });
        //长按激活多选
        mXMLListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // A long press enters delete mode, swapping the title for the delete toolbar.
                mXMLListTitleView.setVisibility(View.GONE);
                mXMLListToolBar.setVisibility(View.VISIBLE);
                mXMLListAdapter.setDeleteModel(true);
                return false;
            }
        });
        mXMLPopupWindow = new PopupWindow(mXMLView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mXMLPopupWindow.setOutsideTouchable(true);
        mXMLPopupWindow.setFocusable(true);
        mXMLPopupWindow.setContentView(mXMLView);
        mXMLListTitleView = mXMLView.findViewById(R.id.vm_xml_list_title);
        mXMLListToolBar = mXMLView.findViewById(R.id.vm_xml_list_tool_bar);
        mXMLListToolBar.setVisibility(View.GONE);

        mWifiSettingView = getLayoutInflater().inflate(R.layout.vm_wifi_setting_popu_window, null, false);
        mWifiSettingPopupWindow = new PopupWindow(mWifiSettingView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWifiSettingPopupWindow.setFocusable(false);

        mAddItemListView = getLayoutInflater().inflate(R.layout.vm_main_add_item_menu, null, false);
        mAddItemListPopupWindow = new PopupWindow(mAddItemListView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mWifiSettingPopupWindow.setFocusable(true);

        mAddItemListPathMenuView = getLayoutInflater().inflate(R.layout.vm_add_item_list_path_menu, null, false);
        mAddItemListPathMenuPopupWindow = new PopupWindow(mAddItemListPathMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mAddItemListPathMenuPopupWindow.setFocusable(false);

        mMachinePropertiesMenuView = getLayoutInflater().inflate(R.layout.vm_machine_properties_menu, null, false);
        mMachinePropertiesMenuPopupWindow = new PopupWindow(mMachinePropertiesMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mMachinePropertiesMenuLaserSeekBar = mMachinePropertiesMenuView.findViewById(R.id.machine_properties_box_laser_seek_bar);
        mMachinePropertiesMenuSpeedSeekBar = mMachinePropertiesMenuView.findViewById(R.id.machine_properties_box_speed_seek_bar);
        mMachinePropertiesMenuLaserTextView = mMachinePropertiesMenuView.findViewById(R.id.machine_properties_box_laser_text);
        mMachinePropertiesMenuSpeedTextView = mMachinePropertiesMenuView.findViewById(R.id.machine_properties_box_speed_text);
        mMachinePropertiesMenuLaserSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is written straight to mLaserPower and shown in the menu; it is saved
                // only when the drag ends.
                mLaserPower = progress;
                mMachinePropertiesMenuLaserTextView.setText(Util.decimalPlaces1(mLaserPower));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mLaserPowerTextView.setText(getResources().getString(R.string.vm_setting_activity_laser_power) + Util.decimalPlaces1(mLaserPower));
                SharedPreferences sharedPreferences = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putFloat("LaserPower", mLaserPower);
                editor.apply();
            }
        });
        mMachinePropertiesMenuSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: with mMaxScanSpeed at 120 and progress 5000, mSpeed becomes 60 and the
                // text shows 75.
                mSpeed = (float) (mMaxScanSpeed * (progress / 10000f));
                mMachinePropertiesMenuSpeedTextView.setText(Util.decimalPlaces1(mSpeed / 0.8f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSpeedTextView.setText(getResources().getString(R.string.vm_setting_activity_speed) + Util.decimalPlaces1(mSpeed / 0.8f));
                SharedPreferences sharedPreferences = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putFloat("Speed", mSpeed);
                editor.apply();
            }
        });

        mMachinePropertiesMenuLaserTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The typed value is passed through Util.maxAndMinLimit1 with 0 and mLaserPowerMax
                // as its bounds, then synced to the seek bar and saved on every focus change.
                mLaserPower = Util.maxAndMinLimit1(mMachinePropertiesMenuLaserTextView.getText().toString(), VMDefaultParameters.mLaserPowerMax, 0f, mMachinePropertiesMenuLaserTextView);
                mMachinePropertiesMenuLaserSeekBar.setProgress((int) mLaserPower);
                mLaserPowerTextView.setText(getResources().getString(R.string.vm_setting_activity_laser_power) + Util.decimalPlaces1(mLaserPower));
                SharedPreferences sharedPreferences = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putFloat("LaserPower", mLaserPower);
                editor.apply();
            }
        });
        mMachinePropertiesMenuSpeedTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The typed value is in display units. It is limited to 0..mMaxScanSpeed/0.8 and
                // multiplied by 0.8 to store. Example: with a maximum of 120, typing 200 is held
                // to 150, stored as 120, and the seek bar goes to 10000.
                mSpeed = Util.maxAndMinLimit1(mMachinePropertiesMenuSpeedTextView.getText().toString(), (float) mMaxScanSpeed / 0.8f, 0f, mMachinePropertiesMenuSpeedTextView) * 0.8f;
                mMachinePropertiesMenuSpeedSeekBar.setProgress((int) (mSpeed / mMaxScanSpeed * 10000));
                mSpeedTextView.setText(getResources().getString(R.string.vm_setting_activity_speed) + Util.decimalPlaces1(mSpeed / 0.8f));
                SharedPreferences sharedPreferences = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putFloat("Speed", mSpeed);
                editor.apply();
            }
        });

        mLoadingView = getLayoutInflater().inflate(R.layout.vm_loading_window, null, false);
        // The loading window covers the whole screen while it is shown.
        mLoadingWindow = new PopupWindow(mLoadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mLoadingWindow.setFocusable(false);
        mLoadingTitleView = mLoadingView.findViewById(R.id.vm_loading_window_title);
        mLoadingGifView = mLoadingView.findViewById(R.id.vm_loading_window_loading_gif);
        mPrintDataStopSendingButton = mLoadingView.findViewById(R.id.vm_loading_window_print_data_stop_sending_button);
        mLoadingGifView.setMovieResource(R.mipmap.loading);

        mBTLinkWarningView = getLayoutInflater().inflate(R.layout.vm_connection_failed_window, null, false);
        mBTLinkWarningWindow = new PopupWindow(mBTLinkWarningView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mLoadingWindow.setFocusable(false);
        mBTLinkWarningViewTitle = mBTLinkWarningView.findViewById(R.id.vm_connection_failed_window_title);
        mBTLinkWarningViewDeviceName = mBTLinkWarningView.findViewById(R.id.vm_connection_failed_window_bluetooth_name);

        mWarningView = getLayoutInflater().inflate(R.layout.vm_warning_window, null, false);
        mWarningWindow = new PopupWindow(mWarningView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mWarningWindow.setFocusable(false);
        mWarningViewTitle = mWarningView.findViewById(R.id.vm_warning_window_title);
        mWarningViewContent = mWarningView.findViewById(R.id.vm_warning_window_content);

        mWarningHintView = getLayoutInflater().inflate(R.layout.vm_warning_hint_window, null, false);
        mWarningHintWindow = new PopupWindow(mWarningHintView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mWarningHintWindow.setFocusable(false);
        mWarningHintViewTitle = mWarningHintView.findViewById(R.id.vm_warning_hint_window_title);
        mWarningHintViewContent = mWarningHintView.findViewById(R.id.vm_warning_hint_window_content);

        mSaveView = getLayoutInflater().inflate(R.layout.vm_save_window, null, false);
        mSaveWindow = new PopupWindow(mSaveView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mSaveWindow.setOutsideTouchable(true);
        mSaveWindow.setFocusable(true);
        mSaveWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        mSaveWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mSaveFileNameEditView = mSaveView.findViewById(R.id.vm_save_window_file_name_edit_view);
    }

    /**
     * Connects canvas gestures to selection, the item menu, the location text and the undo
     * history.
     */
    private void setTouchGestureListener() {
        mOnTouchGestureListener = new VMOnTouchGestureListener(mMapView, new VMOnTouchGestureListener.ISelectionListener() {
            @Override
            public void onSelectedItem(IMapView mapView, IVMItem selectableItem, boolean pAllowInteraction) {

                if (selectableItem != null) {
                    Log.v("setTouchGestureListener", "selectableItem != null");
                    // Tapping a different item moves the selection and the menu to it, and tapping
                    // the selected item again changes nothing. Tapping empty space clears the
                    // selection.
                    if (mSelectedItem != selectableItem) {
                        if (mSelectedItem != null) {
                            mSelectedItem.uncheckThisItem();
                        }
                        Log.v("setTouchGestureListener", "mSelectedItem != selectableItem");
                        mSelectedItem = selectableItem;
                        mSelectedItem.selectThisItem();
                        mapView.setSelectedItem(mSelectedItem);
                        reviseLocationText(mSelectedItem.getCoordinate().x, mSelectedItem.getCoordinate().y);

                        RectF rect = mSelectedItem.getBound();
                        PointF p = Util.pointTransform(mSelectedItem.getCoordinate(), mMapView.getTransform());
                        int x = (int) (p.x);
                        int y = 90 + (int) p.y;
                        if ((p.y < MainActivity.this.getResources().getDimension(R.dimen.vm_item_menu_height)) && (rect.height() - 200 < 80)) {
                            y = y + (int) rect.height() + 80;
                        }
                        OnMenu(x, y);
                    }
                } else if (mSelectedItem != null) {
                    Log.v("setTouchGestureListener", "mSelectedItem != null");
                    closeMenuShow();
                    mSelectedItem.uncheckThisItem();
                    mSelectedItem = null;
                    mapView.setSelectedItem(null);
                }
            }

            @Override
            public void ScrollBegin(IVMItem scrolledItem) {
                if (mSelectedItem != null) {
                    Log.e("ScrollBegin", "mSelectedItem != null");
                    if (mItemPopupWindow != null && mItemPopupWindow.isShowing()) {
                        mItemPopupWindow.dismiss();
                    }
                    if (mSelectedItem == scrolledItem) {
                        VMCoordinateUndo vmCoordinateUndo = new VMCoordinateUndo(mMapView, mSelectedItem, mSelectedItem.getCoordinate());
                        mOperateList.append(vmCoordinateUndo);
                    }
                } else {
                    Log.e("ScrollBegin", "mSelectedItem == null");
                    if (scrolledItem != null) {
                        Log.e("ScrollBegin", "scrollItem != null");
                        VMCoordinateUndo vmCoordinateUndo = new VMCoordinateUndo(mMapView, scrolledItem, scrolledItem.getCoordinate());
                        mOperateList.append(vmCoordinateUndo);
                    }
                }
            }

            @Override
            public void Scroll(IVMItem scrolledItem) {
                if (mSelectedItem != null) {
                    reviseLocationText(mSelectedItem.getCoordinate().x, mSelectedItem.getCoordinate().y);
                }
            }

            @Override
            public void ScrollEnd(IVMItem scrolledItem) {
                switch (mMapView.getOperatingMode()) {
                    case Select:
                        if (mSelectedItem != null) {
                            RectF rect = mSelectedItem.getBound();
                            PointF p = Util.pointTransform(mSelectedItem.getCoordinate(), mMapView.getTransform());
                            int x = (int) (p.x);
                            int y = 90 + (int) p.y;
                            if ((p.y < MainActivity.this.getResources().getDimension(R.dimen.vm_item_menu_height)) && (rect.height() - 200 < 80)) {
                                y = y + (int) rect.height() + 80;
                            }
                            OnMenu(x, y);
                        }
                        break;
                    case Rect:
                    case Circle:
                    case Doodle:
                        VMAddUndo vmAddUndo = new VMAddUndo(mMapView, mMapView.getSelectedItem());
                        mOperateList.append(vmAddUndo);
                        break;
                }
            }
            @Override
            public void ScaleBegin(IMapView  p) {

                if (mItemPopupWindow != null && mItemPopupWindow.isShowing()) {
                    mItemPopupWindow.dismiss();
                }
                if(mSelectedItem!=null){
                    mSelectedItem.uncheckThisItem();
                    mSelectedItem=null;
                }
                p.setSelectedItem(null);
            }
        });
        VMTouchDetector touchDetector = new VMTouchDetector(getApplicationContext(), mOnTouchGestureListener);
        mMapView.setDefaultTouchDetector(touchDetector);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("MainActivity", "onCreate");
        setContentView(R.layout.activity_main);
        mFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mFoundFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mFoundFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //蓝牙配对刷新GATT缓存
        mFoundFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The floating window's back button brings the app to the front through this receiver.
        // The broadcast comes from the app itself; from Android 13 the receiver says it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, new IntentFilter(FloatingWindowServices.ACTION_BACKGROUND), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, new IntentFilter(FloatingWindowServices.ACTION_BACKGROUND));
        }
        // Uses the bundled OpenCV when present; otherwise the async loader is asked. Both routes
        // report to mLoaderCallback.
        if (!OpenCVLoader.initDebug()) {
            // Handle initialization error
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.6.0", this, mLoaderCallback);
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        getStoringData();
        isLocationEnabled();
        initView();
        setTouchGestureListener();
        loadFonts();
        getWifiName();
        Log.v("MainActivity", "onCreate");
    }

    /**
     * Reads socket replies in 128-byte reads while isWifiLinked, joins them into lines as
     * onBTCharacteristicChanged does, and wakes the oldest paused writer for each line containing
     * "ok". A timeout or socket error ends the link; other exceptions are ignored and the loop
     * goes on.
     */
    class ReceiveThread extends Thread {

        private String mCommand = "";

        @Override
        public void run() {
            Log.e("ReceiveThread", "run");
            while (isWifiLinked) {
                isReceiverThreadEnabled = true;
                try {
                    byte[] buffer = new byte[128];
                    int len = mInputStream.read(buffer);
                    // The machine closed its end of the socket, which here gives len -1.
                    if (len == -1) {
                        Log.e("ReceiveThread", "读取错误 len == -1");
                        // The machine closed its side: the link ends as on a socket error.
                        isReceiverThreadEnabled = false;
                        closeSocket();
                    } else {
                        Log.e("ReceiveThread", "Command = " + mCommand);
                        mCommand += new String(buffer, 0, len);
                        if (mCommand.contains("\n")) {
                            String[] command_new = mCommand.split("\n");
                            if (mCommand.endsWith("\n")) {
                                mCommand = "";
                            } else {
                                mCommand = command_new[command_new.length - 1];
                                command_new[command_new.length - 1] = "";
                            }
                            for (String command : command_new) {
                                if (command.contains("ok")) {
                                    synchronized (MainActivity.this) {
                                        if (!mWaitThreadPool.isEmpty()) {
                                            WriteThread writeThread = mWaitThreadPool.poll();
                                            writeThread.resumeThread();
                                        }
                                    }
                                }
                            }
                        }

                    }
                } catch (SocketTimeoutException e) {
                    isWifiLinked = false;
                    isReceiverThreadEnabled = false;
                    System.out.println("Link Err!!!!");
                    try {
                        if (mOutputStream != null) {
                            mOutputStream.close();
                        }
                        if (mClientSocket != null) {
                            mClientSocket.close();
                        }
                        System.out.println("Closed!!!!!!!");
                    } catch (Exception closeException) {
                        System.out.println("can't Closed!!!!!!!");
                    }
                    System.out.println("Recv Time Out!!!!");
                } catch (SocketException e) {
                    isWifiLinked = false;
                    isReceiverThreadEnabled = false;
                    System.out.println("Link Err!!!!" + e);
                    try {
                        if (mOutputStream != null) {
                            mOutputStream.close();
                        }
                        if (mClientSocket != null) {
                            mClientSocket.close();
                        }
                        System.out.println("Closed!!!!!!!");
                    } catch (Exception closeException) {
                        System.out.println("can't Closed!!!!!!!");
                    }
                } catch (Exception e) {
                }
            }
            isReceiverThreadEnabled = false;
            Log.e("ReceiveThread", "退出接收线程");
        }
    }


    /**
     * 安卓获取WIfi名
     */
    private void getWifiName() {
        // getSSID returns the name in double quotes when it is known, and the regex takes the
        // quoted text. Example: "\"Home\"" gives Home; an SSID without quotes leaves the field
        // unchanged.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // 使用正则表达式匹配WiFi名称
        Pattern pattern = Pattern.compile("\"(.*?)\"");
        Matcher matcher = pattern.matcher(wifiInfo.getSSID());
        if (matcher.find()) {
            mNameOfLocalWifiConnection = matcher.group(1);
        }
        Log.e("getWifiName", "mNameOfLocalWifiConnection = " + mNameOfLocalWifiConnection);
    }

    /**
     * Clears isWifiLinked first so ReceiveThread's loop ends, then closes the streams and the
     * socket; an IOException on one close skips the closes after it.
     */
    private void closeSocket() {
        try {
            isWifiLinked = false;
            mInputStream.close();
            mOutputStream.close();
            mClientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds a UDP socket on PORT and prepares a receive packet backed by the 9-byte mReceiveData.
     */
    private void initWifiUDP() {
        try {
            // 创建UDP套接字
            mUDPSocket = new DatagramSocket(PORT);
            // 创建数据包
            mUDPReceivePacket = new DatagramPacket(mReceiveData, mReceiveData.length);
        } catch (SocketException e) {
            e.printStackTrace();
            Log.e("initWifiUDP", "初始化UDP失败");
        }
    }

    /**
     * 唤醒锁的获取与释放
     */

    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, this.getClass().getCanonicalName());
            if (null != wakeLock) {
                Log.i("acquireWakeLock", "call acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    //释放设备电源锁
    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            Log.i("releaseWakeLock", "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Posts a bare message code to the main-thread handler; BLE callbacks and worker threads use
     * it to request UI changes.
     */
    private void handlerSendMessage(int what) {
        Message msg = new Message();
        msg.what = what;
        handler.sendMessage(msg);
    }

    private boolean send = false;
    private Timer timer = null;
    private TimerTask task = null;

    private Timer delayTimer = null;
    private TimerTask delayTask = null;

    /**
     * send is true from startTime until a one-shot task clears it 60 s later; stopTime cancels the
     * timer.
     */
    private void startTime() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                try {
                    send = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        send = true;
        //1分钟后将send置为false
        timer.schedule(task, 60 * 1000);
    }

    private void stopTime() {
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    private String sendBuffer500Test = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

    /**
     * On the floating window's back broadcast, scans up to 20 running tasks and brings the first
     * whose base activity belongs to this app to the front, then starts the received intent as a
     * launcher intent.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FloatingWindowServices.ACTION_BACKGROUND)) {
                Log.e("BroadcastReceiver", "onReceive");
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                List<ActivityManager.RunningTaskInfo> list1 = activityManager.getRunningTasks(20);
                for (ActivityManager.RunningTaskInfo taskInfo : list1) {
                    // 找到本应用的 task，并将它切换到前台
                    Log.e("timerTask", "timerTask  pid " + taskInfo.id);
                    Log.e("timerTask", "timerTask  processName " + taskInfo.topActivity.getPackageName());
                    Log.e("timerTask", "timerTask  getPackageName " + context.getPackageName());
                    if (taskInfo.baseActivity.getPackageName().equals(context.getPackageName())) {
                        activityManager.moveTaskToFront(taskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(intent);
                        break;
                    }
                }
            }
        }

    };

    /**
     * SUCCESS only logs; every other status goes to the base class.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(MainActivity.this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case BaseLoaderCallback.SUCCESS:
                    Log.i("OpenCV", "成功加载");
                    break;
                default:
                    super.onManagerConnected(status);
                    Log.i("OpenCV", "加载失败");
                    break;
            }
        }
    };

    /**
     * Rebuilds both font collections: every asset under fonts/ first, then every file in DCIM/TTF
     * whose name ends in ttf or TTF. An IOException from TTFParser is logged and the file is still
     * added. Both collections are then shared through the application object.
     */
    private void loadFonts() {
        mFontNameList.clear();
        mFontList.clear();
        File publicExternalStorageFile = Environment.getExternalStorageDirectory();
        final File galleryFile = new File(publicExternalStorageFile, Environment.DIRECTORY_DCIM);
        final File TTFFile = new File(galleryFile, "TTF");
        File[] files = TTFFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File f, String s) {
                return s.endsWith("ttf") || s.endsWith("TTF");
            }
        });
        String[] assetsFileStr = null;
        try {
            assetsFileStr = getAssets().list("fonts");
            if (assetsFileStr != null) {
                for (int i = 0, len = assetsFileStr.length; i < len; i++) {
                    mFontList.put(assetsFileStr[i], Typeface.createFromAsset(getAssets(), "fonts/" + assetsFileStr[i]));
                    mFontNameList.add(assetsFileStr[i]);
                }
            }
        } catch (IOException e) {
        }
        Log.e("加载用户字体", "mFontList = " + mFontList);
        Log.e("加载用户字体", "mFontNameList = " + mFontNameList);
        if (files != null) {
            Log.e("加载用户字体", "files != null" + files.length);
            for (File fontFile : files) {
                TTFParser parser = new TTFParser();
                try {
                    parser.parse(fontFile.getAbsolutePath());
                } catch (IOException e) {
                    Log.e("加载用户字体", "catch");
                }
                mFontNameList.add(fontFile.getName());
                mFontList.put(fontFile.getName(), Typeface.createFromFile(fontFile.toString()));
            }
        }
        Log.e("加载用户字体", "mFontList = " + mFontList);
        Log.e("加载用户字体", "mFontNameList = " + mFontNameList);
        ((VMItemPropertyTransfer) getApplication()).setFontList(mFontList);
        ((VMItemPropertyTransfer) getApplication()).setFontNameList(mFontNameList);
    }


    private boolean hasBind = false;

    ServiceConnection mFloatingWindowServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FloatingWindowServices.MyBinder binder = (FloatingWindowServices.MyBinder) service;
            FloatingWindowServices floatingWindowService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * 打开选择元素的菜单
     */
    public void OnMenu(int x, int y) {
        if (mItemPopupWindow != null && mItemPopupWindow.isShowing()) {
            mItemPopupWindow.dismiss();
        }
        mItemPopupWindow.showAtLocation(mMapLayout, Gravity.NO_GRAVITY, x, y);
    }

    //关闭供人选择的菜单
    public void closeMenuShow() {
        if (mItemPopupWindow != null && mItemPopupWindow.isShowing()) {
            mItemPopupWindow.dismiss();
        }
    }

    /**
     * 打开BT搜索菜单
     */
    public void OnBTMenu(int measuredWidth, int measuredHeight) {
        if (mBTPopupWindow != null && mBTPopupWindow.isShowing()) {
            mBTPopupWindow.dismiss();
        }
        mBTPopupWindow.showAsDropDown(mBTSearchButton);
    }

    /**
     * 关闭BT列表窗
     */
    public void closeBTList() {
        if (mBTPopupWindow != null && mBTPopupWindow.isShowing()) {
            mBTPopupWindow.dismiss();
        }
    }


    /**
     * 添加元素菜单
     */
    public void addMenuShow() {
        if (mAddItemListPopupWindow != null && mAddItemListPopupWindow.isShowing()) {
            mAddItemListPopupWindow.dismiss();
        }
        int[] location = new int[2];
        mMainMenu.getLocationOnScreen(location);
        // Anchored at the bottom-end of the screen and raised by the main menu's height.
        mAddItemListPopupWindow.showAtLocation(mMainMenu, Gravity.BOTTOM | Gravity.END, 0, mMainMenu.getHeight());
    }

    /**
     * 关闭添加元素菜单
     */
    public void closeAddMenuShow() {
        if (mAddItemListPopupWindow != null && mAddItemListPopupWindow.isShowing()) {
            mAddItemListPopupWindow.dismiss();
        }
    }

    /**
     * 添加路径菜单
     */
    public void addPathMenuShow() {
        if (mAddItemListPathMenuPopupWindow != null && mAddItemListPathMenuPopupWindow.isShowing()) {
            mAddItemListPathMenuPopupWindow.dismiss();
        }
        mAddItemListPathMenuPopupWindow.showAtLocation((View) findViewById(R.id.vm_add_item_button), Gravity.RIGHT, 0, 0);
    }

    /**
     * 打开无线设置菜单
     */
    public void OnWifiSettingMenu() {
        if (mWifiSettingPopupWindow != null && mWifiSettingPopupWindow.isShowing()) {
            mWifiSettingPopupWindow.dismiss();
        }
        mWifiSettingPopupWindow.showAtLocation((View) findViewById(R.id.vm_main_tool_bar), Gravity.CENTER, 0, 0);
    }

    /**
     * 机器属性菜单
     */
    public void OnMachinePropertyMenu() {
        if (mMachinePropertiesMenuPopupWindow != null && mMachinePropertiesMenuPopupWindow.isShowing()) {
            mMachinePropertiesMenuPopupWindow.dismiss();
        }
        mMachinePropertiesMenuLaserTextView.setText(Util.decimalPlaces1(mLaserPower));
        mMachinePropertiesMenuSpeedTextView.setText(Util.decimalPlaces1(mSpeed / 0.8f));
        mMachinePropertiesMenuLaserSeekBar.setProgress((int) mLaserPower);
        Log.e("OnMachinePropertyMenu", "mSpeed = " + mSpeed + ", mMaxScanSpeed = " + mMaxScanSpeed);
        mMachinePropertiesMenuSpeedSeekBar.setProgress((int) (mSpeed / mMaxScanSpeed * 10000));
        mMachinePropertiesMenuPopupWindow.showAsDropDown(findViewById(R.id.vm_tool_bar_machine_properties_box));
    }


    /**
     * Replaces any loading window already showing. The stop button starts hidden, and
     * setLoadingWindow2SendMode shows it.
     */
    public void OnLoadingWindow(String string) {
        closeLoadingWindow();
        mPrintDataStopSendingButton.setVisibility(View.GONE);
        mLoadingTitleView.setText(string);
        mLoadingWindow.showAtLocation((View) findViewById(R.id.vm_main_title_bar), Gravity.CENTER, 0, 0);
    }

    public void closeLoadingWindow() {
        if (mLoadingWindow != null && mLoadingWindow.isShowing()) {
            mLoadingWindow.dismiss();
        }
    }

    public void setLoadingWindow2SendMode() {
        mLoadingTitleView.setText(getResources().getString(R.string.vm_print_data_sending));
        mPrintDataStopSendingButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shown after a stop with a card present: the stop button is hidden while the window waits for
     * the machine.
     */
    public void setLoadingWindow2WaitLowerComputerTimeout() {
        mLoadingTitleView.setText(getResources().getString(R.string.vm_wait_lower_computer_timeout));
        mPrintDataStopSendingButton.setVisibility(View.GONE);
    }

    public void OnBTWarningWindow(String str1, String str2) {
        if (mBTLinkWarningWindow != null && mBTLinkWarningWindow.isShowing()) {
            mBTLinkWarningWindow.dismiss();
        }
        mBTLinkWarningViewTitle.setText(str1);
        mBTLinkWarningViewDeviceName.setText(str2);
        mBTLinkWarningWindow.showAtLocation((View) findViewById(R.id.vm_main_tool_bar), Gravity.CENTER, 0, 0);
    }

    public void closeBTWarningWindow() {
        if (mBTLinkWarningWindow != null && mBTLinkWarningWindow.isShowing()) {
            mBTLinkWarningWindow.dismiss();
        }
    }

    public void OnWarningWindow(String str1, String str2) {
        if (mWarningWindow != null && mWarningWindow.isShowing()) {
            mWarningWindow.dismiss();
        }
        mWarningViewTitle.setText(str1);
        mWarningViewContent.setText(str2);
        mWarningWindow.showAtLocation((View) findViewById(R.id.vm_main_tool_bar), Gravity.CENTER, 0, 0);
    }

    public void closeWarningWindow() {
        if (mWarningWindow != null && mWarningWindow.isShowing()) {
            mWarningWindow.dismiss();
        }
    }

    public void OnWarningHintWindow(String str1, String str2) {
        if (mWarningHintWindow != null && mWarningHintWindow.isShowing()) {
            mWarningHintWindow.dismiss();
        }
        mWarningHintViewTitle.setText(str1);
        mWarningHintViewContent.setText(str2);
        mWarningHintWindow.showAtLocation((View) findViewById(R.id.vm_main_tool_bar), Gravity.CENTER, 0, 0);
    }

    public void closeWarningHintWindow() {
        if (mWarningHintWindow != null && mWarningHintWindow.isShowing()) {
            mWarningHintWindow.dismiss();
        }
    }


    public void OnSaveWindow() {
        if (mSaveWindow != null && mSaveWindow.isShowing()) {
            mSaveWindow.dismiss();
        }
        mSaveFileNameEditView.setText("");
        mSaveWindow.showAtLocation((View) findViewById(R.id.vm_main_tool_bar), Gravity.CENTER, 0, 0);
    }

    public void closeSaveWindow() {
        if (mSaveWindow != null && mSaveWindow.isShowing()) {
            mSaveWindow.dismiss();
        }
    }


    public void OnXMLMenu() {
        if (mXMLPopupWindow != null && mXMLPopupWindow.isShowing()) {
            mXMLPopupWindow.dismiss();
        }
        int[] location = new int[2];
        mMainMenu.getLocationOnScreen(location);
        mXMLListTitleView.setVisibility(View.VISIBLE);
        mXMLListToolBar.setVisibility(View.GONE);
        if (mXMLListAdapter.isDelete()) {
            mXMLListAdapter.setDeleteModel(false);
        }
        mXMLPopupWindow.showAtLocation(mMainMenu, Gravity.BOTTOM | Gravity.END, 0, mMainMenu.getHeight());
    }

    public void closeXMLMenu() {
        if (mXMLPopupWindow != null && mXMLPopupWindow.isShowing()) {
            mXMLPopupWindow.dismiss();
        }
    }

    /**
     * Converts canvas pixels to mm for the status bar, with two decimals.
     */
    void reviseLocationText(float x, float y) {
        mLocationTextViewX.setText("X: " + Util.decimalPlaces2(x * VMDefaultParameters.CONFIG_PIX_TO_MM) + "mm");
        mLocationTextViewY.setText("Y: " + Util.decimalPlaces2(y * VMDefaultParameters.CONFIG_PIX_TO_MM) + "mm");
    }

    /**
     * Hand-off fields between the image picker result, ProcessPicturesThread and the handler;
     * readXmlByDocument reuses them for each image item.
     */
    private Path mLoadingPath;
    private Bitmap mLoadingBitmap;
    private String mLoadingBitmapFilePath;

    /**
     * Loads a saved layout from DCIM/Doodle/XML/<title>.xml and adds one canvas item per Item
     * element to what is already there, recording no undo. A missing element throws a
     * NullPointerException and a bad number a NumberFormatException; the list click handler
     * catches both after earlier items have already been added.
     */
    public void readXmlByDocument(String title) throws DocumentException {
        OnLoadingWindow(getResources().getString(R.string.vm_loading_image));
        PointF point;

        File publicExternalStorageFile = Environment.getExternalStorageDirectory();
        // 创建XML文件夹
        File galleryFile = new File(publicExternalStorageFile, Environment.DIRECTORY_DCIM);
        File doodleFile = new File(galleryFile, "Doodle");
        File XMLFile = new File(doodleFile, "XML");
        XMLFile.mkdirs();
        File file = new File(XMLFile, title + ".xml");
        SAXReader reader = new SAXReader();
        try {
            // 禁止DOCTYPE声明，防止外部实体注入
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        Element root = reader.read(file).getRootElement();
        System.out.println(root);
        List<Element> items = root.elements("Item");
        for (Element item : items) {

            point = new PointF(Float.parseFloat(item.elementText("X")), Float.parseFloat(item.elementText("Y")));
            float width = Float.parseFloat(item.elementText("Width"));
            float height = Float.parseFloat(item.elementText("Height"));
            // Any unrecognised Type gives Image, and any ScanningType other than Edge gives
            // Filling.
            VMItemType itemType = VMItemType.Image;
            VMItemScanningType itemScanningType = VMItemScanningType.Filling;

            if (item.elementText("Type").equals("Text")) {
                itemType = VMItemType.Text;
            } else if (item.elementText("Type").equals("Path")) {
                itemType = VMItemType.Path;
            }
            if (item.elementText("ScanningType").equals("Edge")) {
                itemScanningType = VMItemScanningType.Edge;
            }

            int scanTimes = Integer.parseInt(item.elementText("ScanTimes"));
            double scanBuffer = Double.parseDouble(item.elementText("ScanBuffer"));
            double scanError = Double.parseDouble(item.elementText("ScanError"));
            double scanPower = Double.parseDouble(item.elementText("ScanPower"));
            double scanSpeed = Double.parseDouble(item.elementText("ScanSpeed"));
            double scanAccuracy = Double.parseDouble(item.elementText("ScanAccuracy"));
            // The scan angle is not read from the file; 0.0 is used.
            VMItemScanAttributes itemScanAttributes = new VMItemScanAttributes(scanTimes, 0.0, scanBuffer, scanError, scanPower, scanSpeed, scanAccuracy, itemScanningType);
            double xMotorError = Double.parseDouble(item.elementText("XMotorMovementError"));
            double yMotorError = Double.parseDouble(item.elementText("YMotorMovementError"));
            RectF rectF = new RectF(Float.parseFloat(item.elementText("Left")), Float.parseFloat(item.elementText("Top")), Float.parseFloat(item.elementText("Right")), Float.parseFloat(item.elementText("Bottom")));

            List<MirrorType> mirrorTypeList = new ArrayList<>();
            // Comma-separated mirror names. Unknown names are skipped, so an empty element yields
            // no mirrors.
            String[] mirrorList = item.elementText("MirrorList").split(",");

            for (String mirror : mirrorList) {
                if (mirror.equals("TurnLeft")) {
                    mirrorTypeList.add(MirrorType.TurnLeft);
                } else if (mirror.equals("TurnRight")) {
                    mirrorTypeList.add(MirrorType.TurnRight);
                } else if (mirror.equals("Vertical")) {
                    mirrorTypeList.add(MirrorType.Vertical);
                } else if (mirror.equals("Horizontal")) {
                    mirrorTypeList.add(MirrorType.Horizontal);
                }
            }
            // The first nine digits-dot-digits matches fill the matrix in order; slots without a
            // match stay 0.
            Pattern pattern = Pattern.compile("\\d+\\.\\d+");
            Matcher matcher = pattern.matcher(item.elementText("Matrix"));
            float[] values = new float[9];
            int matcherIndex = 0;
            while (matcher.find()) {
                if (matcherIndex < 9) {
                    values[matcherIndex] = Float.parseFloat(matcher.group());
                    matcherIndex++;
                } else break;
            }
            Matrix matrix = new Matrix();
            matrix.setValues(values);
            switch (itemType) {
                case Image:
                    // The file at ImagePath is reloaded and outlined again, and a missing file
                    // skips the item. The stored processing type then reprocesses the bitmap:
                    // threshold at 125, halftone or grey, while Negative only records the type.
                    mLoadingBitmapFilePath = item.elementText("ImagePath");
                    mLoadingBitmap = Util.getBitmapFromFilePath(mLoadingBitmapFilePath);
                    // An image whose file is gone is left out.
                    if (mLoadingBitmap == null) break;
                    Path path = ImageProcess.bitmap2Path(mLoadingBitmap);
                    VMImageItem imageItem = new VMImageItem(mMapView, point, mLoadingBitmap, mLoadingBitmapFilePath, path);
                    mMapView.addItem(imageItem);

                    imageItem.setCoordinate(point);
                    imageItem.setScanAttributes(itemScanAttributes);
                    imageItem.setTransform(matrix);
                    imageItem.setXMotorMovementError(xMotorError);
                    imageItem.setYMotorMovementError(yMotorError);

                    VMImageProcessingType imageProcessingType = VMImageProcessingType.Threshold;
                    if (item.elementText("ImageProcessingType").equals("Threshold")) {
                        imageProcessingType = VMImageProcessingType.Threshold;
                        imageItem.setBitmap(ImageProcess.convertbw(mLoadingBitmap, 125));
                    }
                    else if (item.elementText("ImageProcessingType").equals("Halftone")) {
                        imageProcessingType = VMImageProcessingType.Halftone;
                        imageItem.setBitmap(ImageProcess.Halftone(mLoadingBitmap));
                    }
                    else if (item.elementText("ImageProcessingType").equals("Negative")) {
                        imageProcessingType = VMImageProcessingType.Negative;
                    }
                    else if (item.elementText("ImageProcessingType").equals("Grey")) {
                        imageProcessingType = VMImageProcessingType.Grey;
                        imageItem.setBitmap(ImageProcess.convertGray(mLoadingBitmap));
                    }

                    imageItem.setImageProcessingType(imageProcessingType);

                    imageItem.setMirrorList(mirrorTypeList);
                    break;
                case Text:
                    String text = item.elementText("Text");
                    int lineSpacing = Integer.parseInt(item.elementText("LineSpacing"));
                    int wordSpacing = Integer.parseInt(item.elementText("WordSpacing"));
                    boolean textDirection = Boolean.parseBoolean(item.elementText("TextDirection"));
                    String fontName = item.elementText("FontName");
                    VMTextAlignment textAlignment = VMTextAlignment.AlignCenter;
                    if (item.elementText("Alignment").equals("AlignLeft")) {
                        textAlignment = VMTextAlignment.AlignLeft;
                    } else if (item.elementText("Alignment").equals("AlignRight")) {
                        textAlignment = VMTextAlignment.AlignRight;
                    }
                    // The path is built from the text, spacings, alignment and the named font's
                    // Typeface; a font that is not loaded gives string2Path a null Typeface.
                    VMTextItem textItem = new VMTextItem(mMapView,new PointF(0,0),"");
                    Path path1 = Util.string2Path(text, textDirection, wordSpacing, lineSpacing, textAlignment, mFontList.get(fontName));
                    mMapView.addItem(textItem);
                    textItem.setCoordinate(point);
                    textItem.setScanAttributes(itemScanAttributes);
                    textItem.setTransform(matrix);
                    textItem.setXMotorMovementError(xMotorError);
                    textItem.setYMotorMovementError(yMotorError);
                    textItem.setText(text);
                    textItem.setPath(path1);
                    textItem.setTextAlignment(textAlignment);
                    textItem.setLineSpacing(lineSpacing);
                    textItem.setmWordSpacing(wordSpacing);
                    textItem.setTextDirection(textDirection);
                    textItem.setFontName(fontName, mFontList.get(fontName));

                    textItem.setMirrorList(mirrorTypeList);
                    break;
                case Path:
                    // PathStr is turned back into a Path by Util.string2Path, and the item is then
                    // placed at the stored coordinate.
                    String str = item.elementText("PathStr");
                    Path path2 = Util.string2Path(str);
                    VMPathItem pathItem = new VMPathItem(mMapView,new PointF(0,0),path2);
                    mMapView.addItem(pathItem);
                    pathItem.setCoordinate(point);
                    pathItem.setScanAttributes(itemScanAttributes);
                    pathItem.setTransform(matrix);
                    pathItem.setXMotorMovementError(xMotorError);
                    pathItem.setYMotorMovementError(yMotorError);
                    pathItem.setMirrorList(mirrorTypeList);
                    break;
            }
        }
        // Closes the loading window opened at the start, once every item has been added.
        closeLoadingWindow();
    }
}
