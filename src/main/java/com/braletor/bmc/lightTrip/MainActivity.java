/*
 * Bridges a Flutter UI to a Bluetooth LE device and to a TCP server. Dart calls arrive on the
 * method channel and are dispatched by name in onCreate, while connection changes, treatment
 * start/stop and decoded status frames go back as strings on the event channel. Notified device
 * bytes are rebuilt into "a55a"-framed hex strings in onCharacteristicChanged, checked with
 * ModelCheckUtil, and kept in the shared ConcurrentHashMap map, which many channel calls read and
 * decode through Json2CodeUtil. Outgoing commands go through writeData, which rewrites the last
 * four hex digits as the check value and sends only once onServicesDiscovered has set charaWrite
 * and connectState is "2". The expected order is supportBuleTooth (via the "disabled" call) to
 * create bluetoothAdapter, then scan, connectBluetoothDevice, service discovery and the heartbeat,
 * while update, tcpCode, uploadSummary, uploadSetup and getTcpIP run their socket work on a worker
 * thread that the caller joins.
 */
package com.braletor.bmc.lightTrip;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.braletor.bmc.lightTrip.Util.Json2CodeUtil;
import com.braletor.bmc.lightTrip.Util.ModelCheckUtil;
import com.braletor.bmc.lightTrip.Util.SendMailUtil;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 主页面，充当中介者与OS交换数据
 */
public class MainActivity extends FlutterActivity {
    /**
     * Channel names must be identical to the ones the Dart side opens, otherwise calls and events
     * never reach this activity.
     */
    private static final String Method_CHANNEL = "flutter.bmc.mini/method";
    /**
     * Carries status strings such as "1" to "6", "readEnd" and decoded status JSON from the GATT
     * callbacks to Dart; the sink is kept by the stream handler at the end of onCreate.
     */
    private static final String Event_CHANNEL = "flutter.bmc.mini/event";
    private static final String TAG = "MainActivity";
    /**
     * Current GATT client: connectBluetoothDevice closes and replaces it, the disconnect callback
     * closes it, and writeData, changeMtu, initServiceAndChara and onServicesDiscovered use it
     * without a null check, so a connect has to come first.
     */
    private BluetoothGatt mBluetoothGatt;
    // gatt连接状态
    private String connectState = "";
    /**
     * Assigned only inside supportBuleTooth on API 18 and later, so that method must have run
     * before scanLeDevice, isBluetoothEnabled or connectBluetoothDevice use the adapter; the
     * "disabled" channel call is what runs it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Held only as the source of bluetoothAdapter inside supportBuleTooth.
     */
    private BluetoothManager bluetoothManager;
    // uuid
    private UUID read_UUID_service, read_UUID_chara;
    /**
     * Filled by initServiceAndChara from the last characteristic that allows writing; while still
     * null, writeData and onServicesDiscovered fall back to one fixed UUID for both service and
     * characteristic.
     */
    private UUID write_UUID_service, write_UUID_chara;
    /**
     * Last notifying characteristic found by initServiceAndChara; onServicesDiscovered subscribes
     * to it, so the device has to expose at least one such characteristic.
     */
    private UUID notify_UUID_service, notify_UUID_chara;
    private UUID indicate_UUID_service, indicate_UUID_chara;
    // 扫描结束的时间
    private static final int SCAN_PERIOD = 4000;
    // 用于存放扫描到的蓝牙设备
    List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
    // 监听类型，关闭\读取
    boolean isListen = false;
    // 蓝牙mac地址
    String bleAddress = "";
    /**
     * Heartbeat period in milliseconds: startHeartbeat posts the first frame after 1500 ms and
     * each run reposts itself with the same delay.
     */
    private final static int heart_beat = 1500;
    //Gatt的service
    BluetoothGattService service;
    //Gatt的向蓝牙发送的数据
    BluetoothGattCharacteristic charaWrite;
    /**
     * Created with the no-argument Handler constructor while the activity is built on the main
     * thread, so its tasks run on the main looper; it stops a scan after SCAN_PERIOD and
     * reconnects ten seconds after the last firmware packet.
     */
    private Handler delayedHandler = new Handler();
    // 存储收到的除心跳外的消息
    Map<String, String> map = new ConcurrentHashMap<>();
    // 治疗状态标识
    boolean treatFlag = false;
    // 存储意外掉线后是否重新链接的标识
    boolean reConnect = false;
    // 开启心跳轮询
    Handler handler = new Handler();
    // 接收字符串数据
    private String hexVale = "";
    // 截取后的16进制字符串
    String hex = "";
    // 返回给flutter的字符串
    String finStr = "";
    // 声明mEventSink
    EventChannel.EventSink eventSink;
    //解决运行一段时间心跳被杀的问题
    private PowerManager.WakeLock wakeLock = null;
    // 一天的毫秒数
    private static final long PERIOD_DAY = 24 * 60 * 60 * 1000;

    // 声明LocationManager位置服务变量
    private LocationManager lm;
    // 升级分包的全局变量
    String[] arr;
    // tcp的ip地址
    private static String tcpIp = "";
    /**
     * Fixed TCP port for every server session, combined with the static tcpIp set by "initIp" or
     * with each candidate address in getTcpIP.
     */
    private static int port = 8080;
    /**
     * Milliseconds allowed for the socket connect and, through setSoTimeout, for each blocking
     * read, so one unanswered step ends its session with an exception after about two seconds.
     */
    private static int timeOut = 2000;
    /**
     * The heartbeat task currently posted on handler; startHeartbeat replaces it, and
     * cancelHeartbeat or the "cancelHeart" call removes it.
     */
    Runnable runnable;

    /**
     * Only delegates to FlutterActivity; both channels are set up in onCreate instead.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
    }

    /**
     * Request code sent with the storage prompt in verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * 判断权限
     *
     * @param activity
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        try {
            // Only the write permission is checked; when it is not granted both read and write are
            // requested together, and the user's answer arrives later through the activity's
            // permission callback.
            int permission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 分享
    private void share(String subject) throws FileNotFoundException {
        // Builds a send intent for one fixed image path under the app's external files directory;
        // nothing here creates report.png, so whatever last wrote that file is what gets shared,
        // and a nonexistent file is only logged.
        Intent intent = new Intent();
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);

        Log.e("targetSDK", String.valueOf(getApplicationInfo().targetSdkVersion));

        File file = new File("/storage/emulated/0/Android/data/com.braletor.bmc.lightTrip/files" +
                "/report.png");
        Log.e("file", String.valueOf(file.exists()));

        Uri photoURI = Uri.fromFile(new File(file.getPath()));
        intent.putExtra(Intent.EXTRA_STREAM, photoURI);
        intent.setType("image/*");
        // The chooser lets the user pick the receiving app each time instead of a remembered
        // default.
        startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * 是否忽略电池优化
     *
     * @return
     */

    private boolean isIgnoringBatteryOptimizations() {
        // Reports false when the PowerManager service cannot be obtained, so an unknown state
        // reads as not exempt.
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;
    }


    /**
     * 请求获得加入忽略电池优化的设置
     */
    public void requestIgnoreBatteryOptimizations() {
        try {
            // Opens the system dialog asking to exempt this package from battery optimization; an
            // exception from a device without that screen is logged and ignored.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        启动一个app
        */
    private void showActivity(@NonNull String packageName) {
        // Starts a package's launcher activity; for a package that is not installed the launch
        // intent is null and starting it throws, which some brand helpers below catch to try the
        // next package.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        startActivity(intent);
    }

    /*
        启动一个app
        */
    private void showActivity(@NonNull String packageName, @NonNull String activityDir) {
        // Starts a named activity of another package as a new task; if that component does not
        // exist the platform throws ActivityNotFoundException, which the fallbacks below rely on.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, activityDir));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Tries one settings activity and falls back to a second one in the same package; if both are
     * absent the second exception propagates out to the "ignore" call.
     */
    private void goHuaweiSetting() {
        try {
            showActivity("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        } catch (Exception e) {
            showActivity("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
        }
    }

    /**
     * Single attempt with no fallback, so an absent component throws out to the "ignore" call.
     */
    private void goXiaomiSetting() {
        showActivity("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }

    /**
     * Tries four packages' launcher activities in turn, moving on whenever a start throws; only a
     * failure of the last one escapes to the caller.
     */
    private void goOPPOSetting() {
        try {
            showActivity("com.coloros.phonemanager");
        } catch (Exception e) {
            try {
                showActivity("com.oppo.safe");
            } catch (Exception e1) {
                try {
                    showActivity("com.coloros.oppoguardelf");
                } catch (Exception e2) {
                    showActivity("com.coloros.safecenter");
                }
            }
        }

    }

    /**
     * Launches one package with no fallback; the other single-package helpers below behave the
     * same way.
     */
    private void goVIVOSetting() {
        showActivity("com.iqoo.secure");
    }

    private void goMeizuSetting() {
        showActivity("com.meizu.safe");
    }

    /**
     * Tries two package names in order, using the second only when starting the first throws.
     */
    private void goSamsungSetting() {
        try {
            showActivity("com.samsung.android.sm_cn");
        } catch (Exception e) {
            showActivity("com.samsung.android.sm");
        }

    }

    private void goLetvSetting() {
        showActivity("com.letv.android.letvsafe",
                "com.letv.android.letvsafe.AutobootManageActivity");
    }

    private void goSmartisanSetting() {
        showActivity("com.smartisanos.security");
    }

    /**
     * 请求蓝牙或定位权限
     */
    private void getPermission() {
        // On API 31 and later asks for the three Bluetooth runtime permissions that govern
        // scanning, advertising and connecting; on older versions asks for coarse and fine
        // location, which LE scanning requires there. The answer comes back under request code
        // 1001.
        List<String> mPermissionList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 31) {
            mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[0]), 1001);
        }
    }

    /**
     * 复制asset文件到缓存目录
     *
     * @param assertName
     * @return
     */
    private boolean copyAssetAndWrite(String assertName) {
        // Copies an asset into the cache directory once: a new empty file, or an existing file of
        // 10 bytes or less, is filled, while a file longer than 10 bytes counts as already copied
        // and is left alone. Returns false when the file cannot be created or any IOException
        // occurs.
        try {
            File cacheDir = getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File outFile = new File(cacheDir, assertName);
            if (!outFile.exists()) {
                boolean res = outFile.createNewFile();
                if (!res) {
                    return false;
                }
            } else {
                if (outFile.length() > 10) {//表示已经写入一次
                    return true;
                }
            }
            InputStream is = getAssets().open(assertName);
            FileOutputStream fos = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            // read returns -1 at the end of the asset; each pass writes only the byteCount bytes
            // actually read, so the final short chunk is not padded.
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            is.close();
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 忽略任务杀手优化
     */
    private void ignoreBatteryOptimization() {
        // Runs only on API 23 and later, where the exemption API exists; it checks the package
        // name written out as a literal instead of getPackageName(), so the two must stay equal
        // for the check to mean anything.
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
            boolean hasIgnored = false;
            hasIgnored = powerManager.isIgnoringBatteryOptimizations("com.braletor.bmc.lightTrip");
            if (!hasIgnored) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + "com.braletor.bmc.lightTrip"));
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        FlutterEngine flutterEngine = new FlutterEngine(this);
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        //传递数据给flutter端
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                Method_CHANNEL).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            // Dispatches each Dart call by method name on the platform main thread. Cases that do
            // socket work (update, tcpCode, uploadSummary, uploadSetup, getTcpIP) and writeData's
            // 100 ms pauses between chunks hold this thread until they finish. Several cases only
            // trigger an action and never call result, and an unknown name falls to default with
            // no reply.
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result
                    result) {
                // One Gson instance per call; the JSON replies in this handler are produced with
                // it.
                Gson gson = new Gson();
                switch (call.method) {
                    // Opens this app's system details page so the user can grant permissions by
                    // hand; no reply is sent.
                    case "getPermission": {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                    break;
                    // Shows the runtime prompt from getPermission; the user's answer is not sent
                    // back on this call.
                    case "getLocationPermission":
                        getPermission();
                        break;
                    case "setSummaryCode": {
                        // The argument is unboxed to int, so a call without "code" throws here; a
                        // positive value is decremented by one before encoding while zero is sent
                        // unchanged.
                        int code = call.argument("code");
                        if (code > 0) {
                            code = code - 1;
                        }
                        // Encodes the number as a 32-bit little-endian hex field: 300 becomes 299
                        // = "12b", padded to "0000012b", then byte-reversed to "2b010000", giving
                        // "a55a08040049" + "2b010000" + "3537". The trailing "3537" is only a
                        // placeholder that writeData overwrites with the check value.
                        String hex = Integer.toHexString(code);
                        StringBuilder hexBuilder = new StringBuilder(hex);
                        while (hexBuilder.length() < 8) {
                            hexBuilder.insert(0, "0");
                        }
                        hex = hexBuilder.toString();
                        hex = hex.substring(6, 8) + hex.substring(4, 6) + hex.substring(2, 4) + hex.substring(0, 2);
                        String summaryCode = "a55a08040049" + hex + "3537";
                        try {
                            writeData(summaryCode);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "getNum": {
                        // Frames outside the a55a88 family are stored under their first 12 hex
                        // digits, so this is the latest frame with that header. Digits 12 to 16
                        // hold a 16-bit little-endian value: "3412" there is reordered to "1234"
                        // and returned as 4660; null is returned when no such frame has arrived.
                        String str1 = map.get("a55a8704004a");
                        if (str1 != null) {
                            //十六进制转十进制
                            String num = str1.substring(14, 16) + str1.substring(12, 14);
                            int finNum = Integer.parseInt(num, 16);
                            // 返回给flutter值
                            result.success(finNum);
                        } else {
                            result.success(null);
                        }
                    }
                    break;
                    case "getStr": {
                        //把计算后的值返回给flutter
                        result.success(finStr);
                    }
                    break;

                    case "cleanSecondRaw":
                        // 删除外接传感器数据
                        map.remove("a55abf400041");
                        break;
                    case "changeMtu": {
                        // Unboxed like the other int arguments, so a call without "mtu" throws;
                        // the value goes to requestMtu on the current connection and no reply is
                        // sent.
                        int mtu = call.argument("mtu");
                        changeMtu(mtu);
                    }
                    break;
                    case "getCompareData": {
                        String dataBaseCountCode = call.argument("dataBaseCountCode");
                        // 取对比hex数据
                        String compareSetUp = "a55a88480049" + dataBaseCountCode;
                        result.success(map.get(compareSetUp));
                    }
                    break;
                    case "getMaxSummary": {
                        // 取第一条以50开头的数据作为最大概要
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            if (entry.getKey().startsWith("50")) {
                                map.put("maxSummary", entry.getValue());
                                break;
                            }
                        }
                    }
                    break;
                    case "getPreTime": {//获取预估时间
                        String preEvent = call.argument("preEvent");
                        // Delegates the calculation to Json2CodeUtil.getPreTime and returns its
                        // value unchanged.
                        result.success(Json2CodeUtil.getPreTime(preEvent));
                    }
                    break;
                    case "remaveSet": {//删除设置数据
                        // Both the device setup frame and the stored factory frame end up removed,
                        // so readData "systemSetUp" then answers "empty" unless an upper-case
                        // variant of the setup key is held.
                        if (map.remove("a55a81500043") != null) {
                            map.remove("a55a81500043");
                        }
                        if (map.remove("a55a82510043") != null) {
                            map.remove("a55a82510043");
                        }
                    }
                    break;
                    case "setDefault": {//恢复默认设置数据
                        // Drops the device setup frame and stores a fixed factory frame under the
                        // a55a82510043 key, which readData "systemSetUp" falls back to when no
                        // device setup frame is held and "systemSetUp2" reads directly.
                        map.remove("a55a81500043");
                        map.put("a55a82510043", "a55a82510043080c800000000001000000001e110000000000000000000000000000000000000100010000000000000000000c0c1e0c0000000000000000000000885b035b035b035b035b030000000000000000008801d1dc");
                    }
                    break;
                    case "getEventData": {// 状态检测弹窗数据
                        String preEventDetail = call.argument("preEvent");
                        String hpyEventDetail = call.argument("hpyEvent");
                        String leaEventDetail = call.argument("leaEvent");
                        String apnEventDetail = call.argument("apnEvent");
                        String csaEventDetail = call.argument("csaEvent");
                        boolean flag = call.argument("flag");
                        List<String> eventList = new ArrayList<>();
                        // An absent or empty preEvent short-circuits with the JSON text "[]"; flag
                        // is unboxed above, so a call without "flag" throws before this check.
                        if (preEventDetail == null || preEventDetail.equals("")) {
                            result.success(gson.toJson(eventList));
                            break;
                        }
                        Map<String, String> eventMap = Json2CodeUtil.getEvent(preEventDetail,
                                hpyEventDetail, leaEventDetail, apnEventDetail, csaEventDetail, flag);
                        // The reply is positional: with flag true Dart gets a single element,
                        // "days"; otherwise thirteen values in exactly this order, so this order
                        // is the contract with the Dart reader.
                        if (flag) {
                            eventList.add(eventMap.get("days"));
                        } else {
                            eventList.add(eventMap.get("avgP"));
                            eventList.add(eventMap.get("p95"));
                            eventList.add(eventMap.get("ahi"));
                            eventList.add(eventMap.get("ai"));
                            eventList.add(eventMap.get("hi"));
                            eventList.add(eventMap.get("cai"));
                            eventList.add(eventMap.get("avgL"));
                            eventList.add(eventMap.get("bigLeakTime"));
                            eventList.add(eventMap.get("bigLeakTimeP"));
                            eventList.add(eventMap.get("l95"));
                            eventList.add(eventMap.get("treatTime"));
                            eventList.add(eventMap.get("days"));
                            eventList.add(eventMap.get("allLeak"));
                        }
                        result.success(gson.toJson(eventList));
                        break;
                    }
                    case "getGPSState":
                        // A true flag opens the location settings screen under request code 2 and
                        // sends no reply; false answers whether the GPS provider is currently
                        // enabled. The cast unboxes, so a call without "flag" throws.
                        if ((boolean) call.argument("flag")) {
                            Intent data = new
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(data, 2);
                        } else {
                            // 获取系统的位置服务
                            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            // 判断GPS是否打开
                            boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            result.success(gps);
                        }
                        break;
                    case "syncDateTime": {
                        //获取时间
                        Date currentDate = new Date();
                        Calendar cal = Calendar.getInstance();
                        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting one
                        // gives 0 to 6, later written as a single byte "00" to "06".
                        int dayForWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
                        SimpleDateFormat sdfs = new SimpleDateFormat();
                        sdfs.applyPattern("yyyy-MM-dd-HH-mm-ss");
                        String dateTime = sdfs.format(currentDate);
                        // Splitting the "yyyy-MM-dd-HH-mm-ss" text gives six fields: the year
                        // becomes four hex digits with its two bytes swapped, so 0x0abc would be
                        // written "bc0a", and every other field becomes one byte, so month 12 is
                        // "0c" and second 5 is "05".
                        String[] sds = dateTime.split("-");
                        String hex = "";
                        for (int i = 0; i < sds.length; i++) {
                            String s = sds[i];
                            if (i == 0) {
                                String y = Integer.toHexString(Integer.parseInt(s));
                                while (y.length() < 4) {
                                    y = "0" + y;
                                }
                                y = y.substring(2, 4) + y.substring(0, 2);
                                hex = hex + y;
                            } else {
                                String bb = Integer.toHexString(Integer.parseInt(s));
                                while (bb.length() < 2) {
                                    bb = "0" + bb;
                                }
                                hex = hex + bb;
                            }
                        }
                        // The frame is header, year, month, day, hour, minute, second and weekday,
                        // followed by the "3537" placeholder that writeData replaces with the
                        // check value.
                        String code = "a55a02080045" + hex + "0" + dayForWeek + "3537";
                        try {
                            writeData(code);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "setTestVal": {// 测试状态
                        boolean flag = call.argument("flag");
                        // With flag false every stored "50" frame is dropped; removing through the
                        // map while iterating its entry set is allowed because ConcurrentHashMap
                        // iterators are weakly consistent and never throw
                        // ConcurrentModificationException.
                        if (!flag) {
                            // 删除以50开头的数据
                            Iterator<Map.Entry<String, String>> iterator =
                                    map.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                if (entry.getKey().startsWith("50")) {
                                    map.remove(entry.getKey());
                                }
                            }
                        }
                    }
                    break;
                    case "testshare": {
                        SharedPreferences pref = MainActivity.this.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        String binStr = pref.getString("binStr", "aaaa");
                        StringBuilder binStrBuilder = new StringBuilder(binStr);
                        double binStrLength = binStr.length();
                        int num = (int) Math.ceil(binStrLength / 256);
                        for (int i = 0; i < num; i++) {
                            try {
                                Thread.sleep(1);
                                if (i < num - 1) {
                                    int startIndex = i * 256;
                                    int endIndex = (i + 1) * 256;
                                    StringBuilder sb = new StringBuilder(binStrBuilder.substring(startIndex, endIndex));

                                } else {
                                    int startIndex = i * 256;
                                    int endIndex = (i + 1) * 256;
                                    try {
                                        StringBuilder sb = new StringBuilder(binStrBuilder.substring(startIndex, endIndex));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                    break;
                    case "discoveredStatus": {// 发现标识
                        // Answers the connection-phase marker: "2" once onServicesDiscovered has
                        // finished, "1" after a connect, disconnect or map reset set it, and "1"
                        // as well when the key is absent.
                        String discoveredStatus = map.get("discoveredStatus");
                        if (discoveredStatus == null) {
                            discoveredStatus = "1";
                        }
                        result.success(discoveredStatus);
                        break;
                    }
                    case "openBuleTooth":// 请求打开蓝牙
                        // Shows the system prompt to turn Bluetooth on under request code 1; the
                        // outcome is not sent back on this call.
                        openBuleTooth();
                        break;

                    case "disabled": {// 判断蓝牙是否已开启
                        // supportBuleTooth also creates bluetoothAdapter, so Dart needs to make
                        // this call before scanning or connecting. The reply is "ON", "OFF", or
                        // "UNSUPPORT" when the device has no adapter.
                        if (supportBuleTooth()) {
                            boolean flag = isBluetoothEnabled();
                            if (flag) {
                                result.success("ON");
                            } else {
                                result.success("OFF");
                            }
                        } else {
                            result.success("UNSUPPORT");
                        }
                    }
                    break;
                    case "cancelHeart": {
                        // Mirrors cancelHeartbeat: the wake lock is released only while held and
                        // then cleared, and the pending heartbeat task is removed so no more
                        // heartbeat frames go out until startHeartbeat runs again.
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                        handler.removeCallbacks(runnable);
                    }
                    break;
                    case "scanBlueTooth": {// 扫描附近设备
                        // A given address is removed from deviceList so the coming scan can list
                        // it afresh; removing only the first match is enough because the scan
                        // callback never adds the same device twice.
                        String name = call.argument("address");
                        if (name != null) {
                            for (int i = 0; i < deviceList.size(); i++) {
                                if (deviceList.get(i).getAddress().equals(name)) {
                                    deviceList.remove(i);
                                    break;
                                }
                            }
                        }
                        scanLeDevice(true);
                        // scanLeDevice only starts a four-second scan and returns, so this reply
                        // is built from what deviceList already holds; devices this scan still
                        // finds show up on the next call.
                        result.success(showDevices());
                    }
                    break;
                    case "removeDevice": {// 从设备列表中删除设备
                        String devices = call.argument("deviceList");
                        if (devices != null) {
                            // Expects a JSON-style list of maps and splits it on commas; for an
                            // item such as {"address":"<mac>" the substring from two characters
                            // after the first colon up to the last character is the bare MAC, so
                            // the quotes are cut off. Every deviceList entry with that address is
                            // removed.
                            for (String item : devices.split(",")) {
                                if (item.contains("address")) {
                                    String removeAddress = item.substring(item.indexOf(":") + 2, item.length() - 1);
                                    for (int i = 0; i < deviceList.size(); i++) {
                                        if (deviceList.get(i).getAddress().equals(removeAddress)) {
                                            deviceList.remove(i);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                    case "connectBlueTooth": {
                        // 连接蓝牙
                        String connAddress = call.argument("address");
                        // 未传地址时使用缓存的蓝牙mac地址
                        if (connAddress == null) {
                            // Falls back to the last address used by connectBluetoothDevice, which
                            // is "" before any connection; getRemoteDevice throws
                            // IllegalArgumentException for such a malformed address.
                            connAddress = bleAddress;
                        }
                        // Resetting the marker to "1" first means a drop before service discovery
                        // completes is reported with event "6" by the disconnect callback.
                        map.put("discoveredStatus", "1");
                        connectBluetoothDevice(connAddress);
                    }
                    break;
                    case "disconnectBlueTooth": {
                        // 断开蓝牙连接
                        String disconnAddress = call.argument("address");
                        // The address is passed on, but disconnectBluetoothDevice acts on
                        // whichever GATT client is current.
                        disconnectBluetoothDevice(disconnAddress);
                    }
                    break;
                    case "autoConnect": {// 自动重连
                        // The reconnect target comes from the "bleIp" argument rather than
                        // "address".
                        String autoConnectAddress = call.argument("bleIp");
                        autoConnect(autoConnectAddress);
                    }
                    break;
                    case "getMap":// 取map
                        // Sends the whole frame store as one JSON object, including marker keys
                        // such as "discoveredStatus", "maxSummary" and "packetStr" whenever they
                        // are present.
                        result.success(gson.toJson(map));
                        break;
                    case "cleanMap":// 清map
                        try {
                            // 缓存已发现蓝牙状态
                            String discoveredStatus = map.get("discoveredStatus");
                            map.clear();
                            map.put("discoveredStatus", discoveredStatus);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "writeData": {// 写数据
                        String code = call.argument("context");
                        // A context ending in "a55a02580043]" is treated as setup data for
                        // Json2CodeUtil.creatSetUpCode and wrapped in a setup frame with eight
                        // zero bytes and the check placeholder; any other context must already be
                        // a complete hex frame. A call without "context" throws here.
                        if (code.endsWith("a55a02580043]")) {
                            String originCode = Json2CodeUtil.creatSetUpCode(code);
                            code = "A55A02580043" + originCode + "00000000000000003537";
                        }
                        try {
                            writeData(code);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "connectState": // 获取发现蓝牙时连接状态
                        // Answers the last newState from onConnectionStateChange as text, "2" for
                        // connected and "0" for disconnected by the BluetoothProfile constants, or
                        // "" before any callback.
                        result.success(connectState);
                        break;
                    case "compareSumaary": {
                        String index = call.argument("dataBaseCode");
                        // Same little-endian encoding as setSummaryCode but it always subtracts
                        // one: "1" sends index "00000000", and "0" gives -1, whose hex "ffffffff"
                        // already has eight digits. A non-numeric string throws
                        // NumberFormatException out of the handler.
                        int i = Integer.parseInt(index);
                        String mHex = Integer.toHexString(i - 1);
                        StringBuilder mHexBuilder = new StringBuilder(mHex);
                        while (mHexBuilder.length() < 8) {
                            mHexBuilder.insert(0, "0");
                        }
                        mHex = mHexBuilder.toString();
                        mHex = mHex.substring(6, 8) + mHex.substring(4, 6) + mHex.substring(2, 4) + mHex.substring(0, 2);
                        try {
                            String c = "a55a08040049" + mHex + "3537";
                            writeData(c);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "startTreat": // 开始诊疗
                        try {
                            // 发送开始诊疗命令
                            writeData("a55a02010046013537");
                            // treatFlag changes as soon as writeData returns without interruption;
                            // it does not wait for the device's confirmation, which arrives
                            // separately as event "1" or "2".
                            treatFlag = true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "stopTreat": // 停止诊疗
                        try {
                            // 发送停止诊疗命令
                            writeData("a55a02010046003537");
                            treatFlag = false;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "setSummary": {// 上传概要
                        String summaryData = call.argument("context");
                        // The raw JSON is kept under "summaryUploadData" before parsing; the parse
                        // needs both "summaryData" and "pressuresData" keys, since requireNonNull
                        // throws otherwise.
                        map.put("summaryUploadData", summaryData);
                        Map<String, Object> summaryMap = gson.fromJson(summaryData, Map.class);
                        List<String> summaryDataList =
                                gson.fromJson(Objects.requireNonNull(summaryMap.get("summaryData"))
                                        .toString(), List.class);
                        List<String> pressuresDataList =
                                gson.fromJson(Objects.requireNonNull(summaryMap.get("pressuresData"))
                                        .toString(), List.class);
                    }
                    break;
                    case "uploadSetup": {// 上传设置
                        String flag = call.argument("flag");
                        // This local map shadows the map field for the rest of the case; it stays
                        // null if the join was interrupted, which reaches Dart as the JSON text
                        // "null".
                        Map<String, String> map = null;
                        try {
                            map = MainActivity.this.uploadSetup(flag);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result.success(gson.toJson(map));
                    }
                    break;
                    case "uploadSummary": {// 上传概要数据
                        String count = call.argument("flag");
                        Map<String, String> map2 = null;
                        try {
                            // Blocks until the upload thread finishes; uploadSummary explains how
                            // flag values "100", "0" and others differ.
                            map2 = uploadSummary(count);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result.success(gson.toJson(map2));
                    }
                    break;
                    case "tcpCode": {// 获取Tcp端概要编号
                        Map<String, String> codeMap = null;
                        try {
                            // An empty JSON object comes back when the socket work failed or a
                            // needed frame was absent, since tcpCode then leaves its map empty.
                            codeMap = tcpCode();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result.success(gson.toJson(codeMap));
                    }
                    break;
                    case "sendEmail": {// 预留邮件
                        String context = call.argument("context");
                        String title = call.argument("title");
                        // Hands the body and title from Dart to SendMailUtil; no reply is sent.
                        SendMailUtil.send(context, title);
                    }
                    break;
                    case "test":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Needs an active Dart listener, because eventSink is null until
                                // onListen has run.
                                eventSink.success("5");
                            }
                        });
                        break;
                    case "ignore":// 跳转各品牌的自启动设置
                        // Matches the lower-cased brand; two brand strings share one helper,
                        // unknown brands do nothing, and an exception from a helper's final
                        // attempt escapes the handler without a reply.
                        if (Build.BRAND != null) {
                            switch (Build.BRAND.toLowerCase()) {
                                case "smartisan":
                                    goSmartisanSetting();
                                    break;
                                case "huawei":
                                    goHuaweiSetting();
                                    break;
                                case "xiaomi":
                                    goXiaomiSetting();
                                    break;
                                case "letv":
                                    goLetvSetting();
                                    break;
                                case "oppo":
                                    goOPPOSetting();
                                    break;
                                case "vivo":
                                    goVIVOSetting();
                                    break;
                                case "honor":
                                    goHuaweiSetting();
                                    break;
                                case "meizu":
                                    goMeizuSetting();
                                    break;
                                case "samsung":
                                    goSamsungSetting();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "getTcpIP": {// 获取Tcp
                        List<String> ipList = call.argument("tcpList");
                        try {
                            // Probes the given addresses in order and answers the first one
                            // accepted, or null when none answered; an interrupted join sends no
                            // reply.
                            Map<String, String> responseTcpIP = getTcpIP(ipList);
                            result.success(responseTcpIP.get("ip"));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "initIp": {// 设置Tcp ip
                        // Stored in a static field, so the server address outlives this activity
                        // instance and is used by every later TCP session until it is set again.
                        tcpIp = call.argument("initIp");
                    }
                    break;
                    case "sendReport": {
                        try {
                            share("My Mini");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "writeUpdateCode": {
                        String count = call.argument("count");
                        try {
                            // The packet index arrives as a string and is parsed here, so a
                            // non-numeric value throws NumberFormatException.
                            writeUpdateCode(Integer.parseInt(count));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "update": {
                        String count = call.argument("flag");
                        try {
                            Map<String, String> map1 = update(count);
                            // Answers the "result" entry, such as "success" followed by the packet
                            // count, "update", or an error tag; null when update stopped before
                            // setting it.
                            result.success(map1.get("result"));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "updateTest": {
                        int count = call.argument("count");
                        try {
                            InputStream is = getAssets().open("update1");
                            ByteArrayOutputStream bas = new ByteArrayOutputStream();
                            byte[] buffer = new byte[is.available()];
                            int len = 0;
                            while ((len = is.read(buffer)) != -1) {
                                bas.write(buffer, 0, len);
                            }
                            String str2 = bas.toString();
                            str2 = str2.replace("\n", "").replace("\r", "");
                            is.close();
                            // Line breaks are stripped first so each ';'-separated piece is
                            // exactly one packet's hex; arr is shared with "forUpdateE", which
                            // sends packets from it by index.
                            arr = str2.split(";");
                            int packetCount = arr.length;
                            StringBuilder originSumBuilder =
                                    new StringBuilder(Integer.toHexString(packetCount));
                            while (originSumBuilder.length() < 4) {
                                originSumBuilder.insert(0, "0");
                            }
                            StringBuilder sumBuilder = new StringBuilder(originSumBuilder.substring(2, 4) +
                                    originSumBuilder.substring(0, 2));
                            while (sumBuilder.length() < 8) {
                                sumBuilder.append("0");
                            }
                            String hex = "a55a07080049" + "E803000055aaaa55" + "3537";
                            writeData(hex);
                            Thread.sleep(1000);
                            for (int i = 0; i < packetCount; i++) {
                                // Each packet index is a 16-bit little-endian value padded to four
                                // bytes: index 300 is "12c", then "012c", swapped to "2c01" and
                                // padded to "2c010000", and header, index, packet and placeholder
                                // go to writeData back to back.
                                StringBuilder originIndex = new StringBuilder(Integer.toHexString(i));
                                while (originIndex.length() < 4) {
                                    originIndex.insert(0, "0");
                                }
                                StringBuilder index =
                                        new StringBuilder(originIndex.substring(2, 4) +
                                                originIndex.substring(0, 2));
                                while (index.length() < 8) {
                                    index.append("0");
                                }
                                String writeCode = "a55a0784004a" + index + arr[i] + "3537";
                                writeData(writeCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "forUpdateE": {// 写入指定序号的升级包
                        int count = call.argument("count");
                        try {
                            // Sends one packet of the arr loaded by "forUpdateS" or "updateTest"
                            // with the same index encoding; before any load, or with count outside
                            // arr, the exception is caught and logged and nothing is sent.
                            StringBuilder originIndex = new StringBuilder(Integer.toHexString(count));
                            while (originIndex.length() < 4) {
                                originIndex.insert(0, "0");
                            }
                            StringBuilder index =
                                    new StringBuilder(originIndex.substring(2, 4) +
                                            originIndex.substring(0, 2));
                            while (index.length() < 8) {
                                index.append("0");
                            }
                            String writeCode = "a55a0784004a" + index + arr[count] + "3537";
                            writeData(writeCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "forUpdateS": {// 读取升级文件并发送升级开始命令
                        // Loads the named asset into arr and announces the packet total: counts 20
                        // is "14", padded to "0014", swapped to "1400" and padded to "14000000",
                        // so the frame is "a55a07080049" + "14000000" + "55aaaa55" + placeholder;
                        // "forUpdateE" then sends the packets one at a time.
                        int counts = call.argument("counts");
                        String fileName = call.argument("fileName");
                        try {
                            InputStream is = getAssets().open(fileName);
                            ByteArrayOutputStream bas = new ByteArrayOutputStream();
                            byte[] buffer = new byte[is.available()];
                            int len = 0;
                            while ((len = is.read(buffer)) != -1) {
                                bas.write(buffer, 0, len);
                            }
                            String str2 = bas.toString();
                            str2 = str2.replace("\n", "").replace("\r", "");
                            is.close();
                            arr = str2.split(";");
                            StringBuilder originSumBuilder =
                                    new StringBuilder(Integer.toHexString(counts));
                            while (originSumBuilder.length() < 4) {
                                originSumBuilder.insert(0, "0");
                            }
                            StringBuilder sumBuilder = new StringBuilder(originSumBuilder.substring(2, 4) +
                                    originSumBuilder.substring(0, 2));
                            while (sumBuilder.length() < 8) {
                                sumBuilder.append("0");
                            }
                            writeData("a55a07080049" + sumBuilder + "55aaaa553537");
                            // Any failure, including an asset that cannot be opened, answers
                            // "startFail" instead of "startSuccess".
                            Thread.sleep(10);
                            result.success("startSuccess");
                        } catch (Exception e) {
                            result.success("startFail");
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "readData": {// 外接传感器
                        String flag = call.argument("flag");
                        // 获取发送过来的serviceType值
                        String serviceType = call.argument("type");
                        // 图表数据
                        List<String> dataList = new ArrayList<>();
                        String modelStr = "";
                        // flag "0" returns the raw device setup frame, checking both the lower-
                        // and upper-case key; any other flag switches on "type", which must be
                        // present because a switch on a null String throws.
                        if ("0".equals(flag)) {
                            modelStr = map.get("a55a81500043") == null ?
                                    map.get("A55A81500043") : map.get("a55a81500043");
                        } else {
                            switch (serviceType) {
                                case "summaryDetail": {
                                    String summaryDetail = map.get("a55a81500043") == null ?
                                            map.get("A55A81500043") : map.get("a55a81500043");
                                    // The setup frame is decoded by Json2CodeUtil.systemSummary
                                    // and its "str" JSON is encoded again by Gson, so Dart
                                    // receives a quoted JSON string rather than an object.
                                    modelStr = gson.toJson(
                                            Json2CodeUtil.systemSummary(summaryDetail).get("str"));
                                }
                                break;
                                case "summaryHistory": {
                                    // Builds the history view from every stored summary frame, the
                                    // keys starting with a55a88480049. The reply is positional:
                                    // summaries JSON, highest uRecordNo, its recordCode, its raw
                                    // frame, curve map JSON and raw frames JSON.
                                    Iterator<Map.Entry<String, String>> it =
                                            map.entrySet().iterator();
                                    List<String> summaryList = new ArrayList<>();
                                    List<String> sourceList = new ArrayList<>();
                                    String code = "";
                                    String maxSource = "";
                                    int uRecordNo = 0;
                                    List<String> curve4a = new ArrayList<>();
                                    List<String> curve4b = new ArrayList<>();
                                    List<String> curve4c = new ArrayList<>();
                                    List<String> curve4d = new ArrayList<>();
                                    List<String> curve4e = new ArrayList<>();
                                    List<String> curve4f = new ArrayList<>();
                                    Map<String, String> curveMap = new HashMap<>();
                                    // cycle map
                                    while (it.hasNext()) {
                                        Map.Entry<String, String> entry = it.next();
                                        // list
                                        if (entry.getKey().startsWith("a55a88480049")) {
                                            // curve
                                            List<String> curve4aList = new ArrayList<>();
                                            List<String> curve4bList = new ArrayList<>();
                                            List<String> curve4cList = new ArrayList<>();
                                            List<String> curve4dList = new ArrayList<>();
                                            List<String> curve4eList = new ArrayList<>();
                                            List<String> curve4fList = new ArrayList<>();
                                            // get summary
                                            String summaryData =
                                                    Json2CodeUtil.systemSummary(entry.getValue()).get("str");
                                            Map<String, String> summaryWrap =
                                                    gson.fromJson(summaryData, HashMap.class);
                                            // 记录编号最大的概要
                                            if (Integer.parseInt(summaryWrap.get("uRecordNo")) > uRecordNo) {
                                                code = summaryWrap.get("recordCode");
                                                uRecordNo = Integer.parseInt(summaryWrap.get(
                                                        "uRecordNo"));
                                                maxSource = entry.getValue();
                                            }
                                            summaryList.add(summaryData);
                                            sourceList.add(entry.getValue());
                                            // Digits 32 to 36 of a summary frame link it to its
                                            // curves: curve frames are stored under "4a" to "4f"
                                            // plus their digits 12 to 26, and any key containing
                                            // the curve letter followed by these four digits is
                                            // collected. The match uses indexOf, so it can hit
                                            // anywhere inside the key.
                                            String curveCode = entry.getValue().substring(32, 36);
                                            Iterator<Map.Entry<String, String>> iter =
                                                    MainActivity.this.map.entrySet().iterator();
                                            while (iter.hasNext()) {
                                                Map.Entry<String, String> entryFor =
                                                        iter.next();
                                                if (entryFor.getKey().indexOf("4a" + curveCode) > -1) {
                                                    curve4aList.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4b" + curveCode) > -1) {
                                                    curve4bList.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4c" + curveCode) > -1) {
                                                    curve4cList.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4d" + curveCode) > -1) {
                                                    curve4dList.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4e" + curveCode) > -1) {
                                                    curve4eList.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4f" + curveCode) > -1) {
                                                    curve4fList.add(entryFor.getValue());
                                                }
                                            }
                                            // Curves are keyed by letter plus the summary's
                                            // dateStr, so two summaries with the same dateStr keep
                                            // only the curves of the one iterated later.
                                            curveMap.put("4a" + summaryWrap.get("dateStr"),
                                                    gson.toJson(curve4aList));
                                            curveMap.put("4b" + summaryWrap.get("dateStr"),
                                                    gson.toJson(curve4bList));
                                            curveMap.put("4c" + summaryWrap.get("dateStr"),
                                                    gson.toJson(curve4cList));
                                            curveMap.put("4d" + summaryWrap.get("dateStr"),
                                                    gson.toJson(curve4dList));
                                            curveMap.put("4e" + summaryWrap.get("dateStr"),
                                                    gson.toJson(curve4eList));
                                            curveMap.put("4f" + summaryWrap.get("dateStr"),
                                                    gson.toJson(curve4fList));
                                        }
                                    }
                                    dataList.add(gson.toJson(summaryList));
                                    dataList.add(String.valueOf(uRecordNo));
                                    dataList.add(code);
                                    dataList.add(maxSource);
                                    dataList.add(gson.toJson(curveMap));
                                    dataList.add(gson.toJson(sourceList));
                                    modelStr = gson.toJson(dataList);
                                }
                                break;
                                case "systemSetUp": {
                                    // 如果sys为空，返回空
                                    if (map.get("a55a81500043") == null && map.get("A55A81500043") == null) {
                                        modelStr = "empty";
                                    }
                                    String source = map.get("a55a81500043") == null ?
                                            map.get("A55A81500043") : map.get("a55a81500043");
                                    // 厂家设置
                                    if (source == null) {
                                        source = map.get("a55a82510043");
                                    }
                                    if (source != null) {
                                        String setUpSten = Json2CodeUtil.systemSetUp(source).get("str");
                                        List<String> lS = new ArrayList<>();
                                        // Gson parses into a map that keeps JSON field order, so
                                        // the value list follows the decoded setup's fields; the
                                        // reply is the setup JSON followed by that value list as
                                        // JSON.
                                        Map<String, String> maps = gson.fromJson(setUpSten, Map.class);
                                        Iterator<Map.Entry<String, String>> it = maps.entrySet().iterator();
                                        while (it.hasNext()) {
                                            Map.Entry<String, String> entry = it.next();
                                            lS.add(entry.getValue());
                                        }
                                        dataList.add(setUpSten);
                                        dataList.add(gson.toJson(lS));
                                        modelStr = gson.toJson(dataList);
                                    }
                                }
                                break;
                                case "systemSetUp2": {// Setup
                                    // Same output shape as "systemSetUp" but reads only the
                                    // factory frame; answers "" when it is absent.
                                    String setUp = map.get("a55a82510043");
                                    if (setUp != null) {
                                        String setUpSten = Json2CodeUtil.systemSetUp(setUp).get("str");
                                        List<String> lS = new ArrayList<>();
                                        Map<String, String> maps = gson.fromJson(setUpSten, Map.class);
                                        Iterator<Map.Entry<String, String>> it = maps.entrySet().iterator();
                                        while (it.hasNext()) {
                                            Map.Entry<String, String> entry = it.next();
                                            lS.add(entry.getValue());
                                        }
                                        dataList.add(setUpSten);
                                        dataList.add(gson.toJson(lS));
                                        modelStr = gson.toJson(dataList);
                                    }
                                    break;
                                }
                                case "getSummaryCount": {// 获取历史记录个数和编号
                                    // Json2CodeUtil.systemSummaryCount runs twice on the same
                                    // frame to take "count" and "countCode"; the reply is the list
                                    // of those two.
                                    String countSource = map.get("a55a81040049");
                                    String count = Json2CodeUtil.systemSummaryCount(countSource).get("count");
                                    String countCode =
                                            Json2CodeUtil.systemSummaryCount(countSource).get("countCode");
                                    dataList.add(count);
                                    dataList.add(countCode);
                                    modelStr = gson.toJson(dataList);
                                }
                                break;
                                case "sceondRow": {
                                    // 环境传感器
                                    String sceond = "";
                                    // 如果flag为空，返回空
                                    if (map.get("a55abf400041") == null
                                            && map.get("A55Abf400041") == null) {
                                        break;
                                    } else {
                                        sceond = map.get("a55abf400041") == null ?
                                                map.get("A55Abf400041") : map.get("a55abf400041");
                                    }
                                    modelStr = Json2CodeUtil.secondRow(sceond).get("str");
                                }
                                break;
                                case "summaryList": {
                                    // 获取所有概要
                                    List<String> summary = new ArrayList<>();
                                    List<String> pressures = new ArrayList<>();
                                    // 迭代集合
                                    Iterator<Map.Entry<String, String>> it =
                                            map.entrySet().iterator();
                                    while (it.hasNext()) {
                                        Map.Entry<String, String> entry = it.next();
                                        String key = entry.getKey();
                                        // A key counts as a summary when it starts with a55a88 and
                                        // digits 10 to 12 are "49", and as a pressure curve when
                                        // it starts with "4a"; the local map declared after the
                                        // loop shadows the field only from that point on.
                                        if (key.startsWith("a55a88") && key.substring(10, 12).equals("49")) {
                                            summary.add(entry.getValue());
                                        }
                                        if (key.startsWith("4a")) {
                                            pressures.add(entry.getValue());
                                        }
                                    }
                                    Map<String, List<String>> map = new HashMap<>();
                                    map.put("summaryData", summary);
                                    map.put("pressuresData", pressures);
                                    modelStr = gson.toJson(map);
                                }
                                break;
                                case "getSysFlag": {
                                    // 如果flag为空，返回空
                                    if (map.get("a55a81900042") == null && map.get("A55A81900042") == null) {
                                        modelStr = "empty";
                                    } else {
                                        modelStr = map.get("a55a81900042") == null ?
                                                Json2CodeUtil.systemFlag(map.get("A55A81900042")).get("str") :
                                                Json2CodeUtil.systemFlag(map.get("a55a81900042")).get("str");
                                    }
                                }
                                break;
                                case "getSysStatus": {// 状态
                                    // 如果status为空，返回空
                                    if (map.get("a55a81200044") == null && map.get("A55A81200044") == null) {
                                        modelStr = "empty";
                                    } else {
                                        modelStr = map.get("a55a81200044") == null ?
                                                Json2CodeUtil.systemStatus(map.get("A55A81200044")).get("str")
                                                : Json2CodeUtil.systemStatus(map.get("a55a81200044")).get(
                                                "str");
                                    }
                                }
                                break;
                                case "getSysStatusCode": {
                                    // There is no absence check here, so a status frame must have
                                    // been received or this throws. The payload is the frame minus
                                    // its 12-digit header and 4-digit check, so a 24-digit frame
                                    // yields 8 digits.
                                    String status = map.get("a55a81200044");
                                    modelStr = status.substring(12, status.length() - 4);
                                }
                                break;
                                case "getConfig": {// 配置
                                    // 如果Config为空，返回空
                                    if (map.get("a55a81800041") == null && map.get("A55A81800041") == null) {
                                        modelStr = "empty";
                                    } else {
                                        modelStr = map.get("a55a81800041") == null ?
                                                Json2CodeUtil.systemConfig(map.get("A55A81800041")).get("str")
                                                : Json2CodeUtil.systemConfig(map.get("a55a81800041")).get(
                                                "str");
                                    }
                                }
                                break;
                                case "maskTest": {// 测试配置
                                    // 如果mask为空，返回空
                                    if (map.get("a55abf020042") == null && map.get("A55Abf020042") == null) {
                                        modelStr = "empty";
                                    } else {
                                        String hex = map.get("a55abf020042") == null ?
                                                map.get("A55Abf020042") : map.get("a55abf020042");
                                        // Same header-and-check stripping as getSysStatusCode,
                                        // applied to whichever key case is present.
                                        modelStr = hex.substring(12, hex.length() - 4);
                                    }
                                }
                                break;
                                case "remaveSetUp": {//删除厂家设置数据
                                    // Removes only the factory frame; the reply is "" like every
                                    // case that leaves modelStr unset.
                                    map.remove("a55a82510043");
                                }
                                break;
                                case "getSystemSetUp": {
                                    // 如果setup为空，返回空
                                    if (map.get("a55a81500043") == null
                                            && map.get("A55A81500043") == null) {
                                        modelStr = "empty";
                                    } else {
                                        String hex = map.get("a55a81500043") == null ?
                                                map.get("A55A81500043") : map.get("a55a81500043");
                                        modelStr = hex.substring(12, hex.length() - 4);
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                        // Every readData path that gets this far replies with a String, which may
                        // be "" or "empty".
                        result.success(modelStr);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        // 监听服务类型
        new EventChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                Event_CHANNEL).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink es) {
                // isListen gates the event pushes from the GATT callbacks and eventSink is the
                // sink they use; both are reset in onCancel so those callbacks stop pushing once
                // Dart stops listening.
                isListen = true;
                eventSink = es;
            }

            @Override
            public void onCancel(Object arguments) {
                isListen = false;
                eventSink = null;
            }
        });
    }

    // 重连
    public void autoConnect(String ble) {
        // Reconnects through the full connect path, which also refreshes and closes any previous
        // GATT client.
        connectBluetoothDevice(ble);
    }

    /**
     * 写升级内容
     *
     * @param count
     */
    public void writeUpdateCode(int count) throws InterruptedException {
        // Sends packet count of the firmware image cached under "packetStr" by update("true"), cut
        // into 256-digit (128-byte) slices with the last one padded with "ff": a 600-digit image
        // gives ceil(600/256) = 3 packets, and packet 2 takes digits 512 to 600 plus 84 "ff"
        // bytes. The caller joins, waiting for the write, about 0.7 s for a 140-byte frame split
        // into seven 20-byte chunks.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // 截取的数据
                String writeStr = map.get("packetStr");
                // 总包数
                int packetCount = (int) Math.ceil(writeStr.length() / 256.0);
                // The index is a 16-bit little-endian value padded to eight digits: 300 gives
                // "012c", swapped to "2c01", padded to "2c010000". Without a cached "packetStr"
                // the thread has already thrown above and sends nothing.
                String hexCount = Integer.toHexString(count);
                StringBuilder hexCountBuilder = new StringBuilder(hexCount);
                while (hexCountBuilder.length() < 4) {
                    hexCountBuilder.insert(0, "0");
                }
                hexCount = hexCountBuilder.substring(2, 4) + hexCountBuilder.substring(0, 2);
                StringBuilder hexBuilder = new StringBuilder(hexCount);
                while (hexBuilder.length() < 8) {
                    hexBuilder.append("0");
                }
                String hex = hexBuilder.toString(); // 截的数据
                // The last index takes the shorter tail and pads it; a count past the last packet
                // throws in substring and nothing is sent.
                String originCode = count == packetCount - 1 ? writeStr.substring(count * 256) :
                        writeStr.substring(count * 256, (count + 1) * 256);
                StringBuilder originCodeBuilder = new StringBuilder(originCode);
                while (originCodeBuilder.length() < 256) {
                    originCodeBuilder.append("ff");
                }
                originCode = originCodeBuilder.toString();
                String writeUpdateCode = "a55a0784004a" + hex + originCode + "3537";
                try {
                    writeData(writeUpdateCode);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // 更新完成10秒后在主线程进行重连
                if (count == packetCount - 1) {
                    // connect
                    delayedHandler.postDelayed(new Runnable() {
                        // Ten seconds after the last packet the device is reconnected to the
                        // remembered bleAddress on the main looper and the cached image is
                        // dropped, so it cannot be resent after that.
                        @Override
                        public void run() {
                            connectBluetoothDevice(bleAddress);
                            // 弹出缓存数据
                            map.remove("packetStr");
                        }
                    }, 10000);
                }
            }
        };
        thread.start();
        thread.join();
    }


    /**
     * Talks to the server at tcpIp:port on a worker thread the caller joins. flag "true" downloads
     * the firmware image and announces it to the device, "false" only asks whether an upgrade is
     * allowed, and "false2" sends the same query with a different tail and records nothing; any
     * other flag closes the socket after the handshake. The outcome is the "result" entry, absent
     * when a step returns early or throws.
     */
    public Map<String, String> update(String flag) throws InterruptedException {
        Map<String, String> resultMap = new HashMap<>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // A 200 ms pause before connecting; an interrupt is only logged and the
                    // session goes ahead.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // try-with-resources closes the socket on every exit path, including the early
                // returns inside the branches.
                try (Socket socket = new Socket()) {
                    // 获取设备标识
                    String source = map.get("a55a81900042");
                    // Without the device flag frame nothing is sent and the result map stays
                    // empty.
                    if (source == null) {
                        return;
                    }
                    Map<String, String> systemFlagCode =
                            new Gson().fromJson(Json2CodeUtil.systemFlag(source).get(
                                    "str"), Map.class);
                    String chVer = systemFlagCode.get("chVer");
                    String chID = systemFlagCode.get("chID");
                    // The version loses its last character and the ID is cut to its first 11
                    // characters, so a shorter ID throws into the outer catch; base is encode's
                    // hex of a fixed prefix joined with that version.
                    String wlVer = chVer.substring(0, chVer.length() - 1);
                    String chIDLen = chID.substring(0, 11);
                    String base = encode("M1-" + wlVer);
                    String config = map.get("a55a81800041");
                    // Connect and every read share the two-second timeOut; a timeout surfaces as
                    // an exception that the outer catch logs, leaving no result.
                    socket.connect(new InetSocketAddress(tcpIp, port), timeOut);
                    socket.setSoTimeout(timeOut);
                    OutputStream os = socket.getOutputStream();
                    // Every session opens with the frame from VerificationEquipment; each exchange
                    // then does a single read of up to 1024 bytes and hex-encodes exactly the len
                    // bytes received.
                    String eq = VerificationEquipment(source);
                    // 发送校验设备协议
                    os.write(hexStringToByteArray(eq));
                    os.flush();
                    // 获取输入流
                    InputStream is = socket.getInputStream();
                    DataInputStream dis = new DataInputStream(is);
                    byte[] buf = new byte[1024];
                    int len = -1;
                    len = dis.read(buf);
                    String result = null;
                    if (len != -1) {
                        result = bytesToHex(buf, len);
                        Log.e("result:", result);
                    }
                    // eq
                    boolean eqFlag = true;
                    // Hex digit 19 is the low nibble of the reply's tenth byte; "2" there skips
                    // the configuration exchange and lowers every later serial number by one, so
                    // the file-count request carries serial 1 instead of 2.
                    if ("2".equals(result.substring(19, 20))) {
                        eqFlag = false;
                    }
                    if (eqFlag) {
                        // The configuration frame carries the device config frame minus its
                        // 12-digit header and 4-digit check; that frame must be held, otherwise
                        // substring throws and the session ends.
                        String updateConfig = "01000012000000000001000100000001";
                        String updateConfigJoin =
                                config.substring(12, config.length() - 4);
                        String crcEquipmentStr = updateConfig + updateConfigJoin;
                        String crcEquipmentCode =
                                ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(crcEquipmentStr));
                        StringBuilder crcEquipmentCodeBuilder = new StringBuilder(crcEquipmentCode);
                        while (crcEquipmentCodeBuilder.length() < 4) {
                            crcEquipmentCodeBuilder.insert(0, "0");
                        }
                        crcEquipmentCode = crcEquipmentCodeBuilder.toString();
                        // Server frames start "0200" followed by a 16-bit byte count of the rest:
                        // "02000012" with no payload is a 16-byte command plus 2 check bytes = 18
                        // = 0x12. Here the count is fixed at 0x92, so the config payload must
                        // always be 128 bytes.
                        String eqCode = "0200009201000012000000000001000100000001" +
                                updateConfigJoin + crcEquipmentCode;
                        os.write(hexStringToByteArray(eqCode));
                        os.flush();
                        buf = new byte[1024];
                        len = -1;
                        len = dis.read(buf);
                        if (len != -1) {
                            result = bytesToHex(buf, len);
                        }
                    }
                    if (flag.equals("true")) {
                        String fileCount = "01000056000000010001000100000001";
                        if (eqFlag) {
                            fileCount =
                                    "01000056000000010001000100000002";
                        }
                        // The file-count request appends base and the encoded ID between fixed
                        // separators and then a fixed tail, all covered by the check value
                        // computed next.
                        String fileCountJoin = "0009" + base + "010a" + encode(chIDLen);
                        fileCountJoin =
                                fileCountJoin + "0206312E31302E30320505574C2D313030080301000000";
                        String crcFileCount = fileCount + fileCountJoin;
                        String crcCodeCount =
                                ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(crcFileCount));
                        StringBuilder crcCodeCountBuilder = new StringBuilder(crcCodeCount);
                        while (crcCodeCountBuilder.length() < 4) {
                            crcCodeCountBuilder.insert(0, "0");
                        }
                        crcCodeCount = crcCodeCountBuilder.toString();
                        String fileCountStr = "02000042" + crcFileCount + crcCodeCount;
                        os.write(hexStringToByteArray(fileCountStr));
                        os.flush();
                        is = socket.getInputStream();
                        dis = new DataInputStream(is);
                        buf = new byte[1024];
                        len = -1;
                        len = dis.read(buf);
                        if (len != -1) {
                            result = bytesToHex(buf, len);
                        }
                        // Reply digits 16 to 20 must be "0001" to continue; "0001" at digits 40 to
                        // 44 instead ends the session with "fileCountErr".
                        String fileCountBack = result.substring(16, 20);
                        String maxCount = result.substring(40, 44);
                        //文件数响应值为1则执行下一步
                        if (!fileCountBack.equals("0001")) {
                            resultMap.put("result", "getFileCountErr");
                            return;
                        }
                        if (maxCount.equals("0001")) {
                            resultMap.put("result", "fileCountErr");
                            return;
                        }
                        // 获取升级文件信息
                        String fileInfoCmd = "01000058000000000001000100000002";
                        if (eqFlag) {
                            fileInfoCmd = "01000058000000000001000100000003";
                        }
                        String fileInfoCrc =
                                ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(fileInfoCmd));
                        StringBuilder fileInfoCrcBuilder = new StringBuilder(fileInfoCrc);
                        while (fileInfoCrcBuilder.length() < 4) {
                            fileInfoCrcBuilder.insert(0, "0");
                        }
                        os.write(hexStringToByteArray("02000012" + fileInfoCmd + fileInfoCrcBuilder));
                        os.flush();
                        is = socket.getInputStream();
                        dis = new DataInputStream(is);
                        buf = new byte[1024];
                        len = dis.read(buf);
                        if (len == -1) {
                            return;
                        }
                        String fileInfo = bytesToHex(buf, len);
                        String fileInfoBack = fileInfo.substring(16, 20);
                        String fileInfoData = fileInfo.substring(40, fileInfo.length() - 4);
                        if (!"0001".equals(fileInfoBack)) {
                            resultMap.put("result", "getFileDataErr");
                            return;
                        }
                        // 文件信息格式: xx:文件编号:文件大小
                        String[] fileInfoArr = decode(fileInfoData).split(":");
                        // The reply payload, digits 40 up to the last four, is decoded to text and
                        // split on ':'; fields 1 and 2 must parse as an integer and a number,
                        // otherwise the session ends in the outer catch.
                        String fileNo = fileInfoArr[1];
                        double fileSize = Double.parseDouble(fileInfoArr[2]);
                        // 按512字节分包下载
                        int packetNum = (int) Math.ceil(fileSize / 512);
                        // A 1300-byte file needs ceil(1300/512) = 3 requests; serial continues
                        // from 3, or 2 without the configuration exchange, and is bumped before
                        // each request.
                        int serial = eqFlag ? 3 : 2;
                        StringBuilder packetBuilder = new StringBuilder();
                        for (int i = 0; i < packetNum; i++) {
                            serial++;
                            // The offset 512 × i is sent as 32-bit little-endian: 512 is
                            // "00000200", reordered to "00020000", and 1024 becomes "00040000".
                            StringBuilder offsetBuilder = new StringBuilder(Integer.toHexString(512 * i));
                            while (offsetBuilder.length() < 8) {
                                offsetBuilder.insert(0, "0");
                            }
                            String offset = offsetBuilder.substring(6, 8) + offsetBuilder.substring(4, 6)
                                    + offsetBuilder.substring(2, 4) + offsetBuilder.substring(0, 2);
                            StringBuilder serialBuilder = new StringBuilder(Integer.toHexString(serial));
                            while (serialBuilder.length() < 8) {
                                serialBuilder.insert(0, "0");
                            }
                            StringBuilder fileNoBuilder =
                                    new StringBuilder(Integer.toHexString(Integer.parseInt(fileNo)));
                            while (fileNoBuilder.length() < 4) {
                                fileNoBuilder.insert(0, "0");
                            }
                            // The request header is command, file number as four hex digits, fixed
                            // fields and an eight-digit serial; with the offset and the fixed
                            // length field the body is 16 + 4 + 4 = 24 bytes, plus 2 check bytes
                            // gives the 0x1a count.
                            String packetHead = "0100005a" + fileNoBuilder + "000000010001" + serialBuilder;
                            String packetCrc = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(packetHead
                                    + offset + "00020000"));
                            StringBuilder packetCrcBuilder = new StringBuilder(packetCrc);
                            while (packetCrcBuilder.length() < 4) {
                                packetCrcBuilder.insert(0, "0");
                            }
                            os.write(hexStringToByteArray("0200001a" + packetHead + offset + "00020000"
                                    + packetCrcBuilder));
                            os.flush();
                            is = socket.getInputStream();
                            dis = new DataInputStream(is);
                            buf = new byte[1024];
                            len = dis.read(buf);
                            if (len != -1) {
                                String packet = bytesToHex(buf, len);
                                // Each reply's data starts at hex digit 48 and excludes the last
                                // four digits; a read returning -1 adds nothing, so the
                                // completeness check below then fails.
                                packetBuilder.append(packet.substring(48, packet.length() - 4));
                            }
                        }
                        // 下载完整后缓存升级包并通知设备开始升级
                        if (packetBuilder.toString().length() == fileSize * 2.0) {
                            String packetStr = packetBuilder.toString();
                            map.put("packetStr", packetStr);
                            int packetCount = (int) Math.ceil(packetStr.length() / 256.0);
                            StringBuilder originSumBuilder =
                                    new StringBuilder(Integer.toHexString(packetCount));
                            while (originSumBuilder.length() < 4) {
                                originSumBuilder.insert(0, "0");
                            }
                            StringBuilder sumBuilder = new StringBuilder(originSumBuilder.substring(2, 4) +
                                    originSumBuilder.substring(0, 2));
                            while (sumBuilder.length() < 8) {
                                sumBuilder.append("0");
                            }
                            writeData("a55a07080049" + sumBuilder + "55aaaa553537");
                            socket.shutdownOutput();
                            is.close();
                            os.close();
                            socket.close();
                            resultMap.put("result", "success" + packetCount);
                        }
                    } else if (flag.equals("false")) {
                        String fileCount = "01000056000000010001000100000001";
                        if (eqFlag) {
                            fileCount =
                                    "01000056000000010001000100000002";
                        }
                        String fileCountJoin = "0009" + base + "010a" + encode(chIDLen);
                        fileCountJoin =
                                fileCountJoin + "0206312E31302E30320505574C2D313030080301000000";
                        String crcFileCount = fileCount + fileCountJoin;
                        String crcCodeCount =
                                ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(crcFileCount));
                        StringBuilder crcCodeCountBuilder = new StringBuilder(crcCodeCount);
                        while (crcCodeCountBuilder.length() < 4) {
                            crcCodeCountBuilder.insert(0, "0");
                        }
                        crcCodeCount = crcCodeCountBuilder.toString();
                        String fileCountStr = "02000042" + crcFileCount + crcCodeCount;
                        os.write(hexStringToByteArray(fileCountStr));
                        os.flush();
                        is = socket.getInputStream();
                        dis = new DataInputStream(is);
                        buf = new byte[1024];
                        len = -1;
                        len = dis.read(buf);
                        if (len != -1) {
                            result = bytesToHex(buf, len);
                        }
                        String fileCountBack = result.substring(16, 20);
                        //文件数响应值为1则执行下一步,其他则继续判断.
                        String maxCount = result.substring(40, 44);
                        if (fileCountBack.equals("0001")) {
                            // An upgrade is reported allowed only when digits 16 to 20 are "0001"
                            // and digits 40 to 44 are "0100"; with any other value at 16 to 20 no
                            // result is set.
                            if (maxCount.equals("0100")) {//允许升级
                                resultMap.put("result", "update");
                            } else {
                                resultMap.put("result", "fileCountErr");
                            }
                        }
                        socket.shutdownOutput();
                        is.close();
                        os.close();
                        socket.close();
                    } else if (flag.equals("false2")) {
                        String fileCount = "01000056000000010001000100000001";
                        if (eqFlag) {
                            fileCount =
                                    "01000056000000010001000100000002";
                        }
                        String fileCountJoin = "0009" + base + "010a" + encode(chIDLen);
                        // Same request as the "false" branch except for the fixed tail; afterwards
                        // the socket is closed with no result recorded.
                        fileCountJoin =
                                fileCountJoin + "0206312E31302E30320505574C2D313030080300000000";
                        String crcFileCount = fileCount + fileCountJoin;
                        String crcCodeCount =
                                ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(crcFileCount));
                        StringBuilder crcCodeCountBuilder = new StringBuilder(crcCodeCount);
                        while (crcCodeCountBuilder.length() < 4) {
                            crcCodeCountBuilder.insert(0, "0");
                        }
                        crcCodeCount = crcCodeCountBuilder.toString();
                        String fileCountStr = "02000042" + crcFileCount + crcCodeCount;
                        os.write(hexStringToByteArray(fileCountStr));
                        os.flush();
                        is = socket.getInputStream();
                        dis = new DataInputStream(is);
                        buf = new byte[1024];
                        len = -1;
                        len = dis.read(buf);
                        if (len != -1) {
                            result = bytesToHex(buf, len);
                        }
                        socket.shutdownOutput();
                        is.close();
                        os.close();
                        socket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return resultMap;
    }

    /**
     * Runs the same verification and optional configuration exchange as update, then sends the
     * code query with serial 1, or 2 after configuration. Digits 40 to 48 of the reply are the
     * server's 32-bit count: "0000002a" gives tcpCount "42" and hexCount "0000002a". An absent
     * flag or config frame, or any exception, returns an empty map.
     */
    public Map<String, String> tcpCode() throws InterruptedException {
        Map<String, String> tcpCode = new HashMap<>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                // 获取设备标识
                String code = map.get("a55a81900042");
                String config = map.get("a55a81800041");
                if (code == null || config == null) {
                    return;
                }
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(tcpIp, port), timeOut);
                    socket.setSoTimeout(timeOut);
                    OutputStream os = socket.getOutputStream();
                    String eq = VerificationEquipment(code);
                    // 发送校验设备协议
                    os.write(hexStringToByteArray(eq));
                    os.flush();
                    // 获取输入流
                    InputStream is = socket.getInputStream();
                    DataInputStream dis = new DataInputStream(is);
                    byte[] buf = new byte[1024];
                    int len = -1;
                    len = dis.read(buf);
                    String result = null;
                    if (len != -1) {
                        result = bytesToHex(buf, len);
                    }
                    // eq
                    boolean eqFlag = true;
                    if ("2".equals(result.substring(19, 20))) {
                        eqFlag = false;
                    }
                    if (eqFlag) {
                        String updateConfig = "01000012000000000001000100000001";
                        String updateConfigJoin =
                                config.substring(12, config.length() - 4);
                        String crcEquipmentStr = updateConfig + updateConfigJoin;
                        String crcEquipmentCode =
                                ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(crcEquipmentStr));
                        StringBuilder crcEquipmentCodeBuilder = new StringBuilder(crcEquipmentCode);
                        while (crcEquipmentCodeBuilder.length() < 4) {
                            crcEquipmentCodeBuilder.insert(0, "0");
                        }
                        crcEquipmentCode = crcEquipmentCodeBuilder.toString();
                        String eqCode = "0200009201000012000000000001000100000001" +
                                updateConfigJoin + crcEquipmentCode;
                        os.write(hexStringToByteArray(eqCode));
                        os.flush();
                        buf = new byte[1024];
                        len = -1;
                        len = dis.read(buf);
                        if (len != -1) {
                            result = bytesToHex(buf, len);
                        }
                    }
                    String getCodeCmd = "01000048000000000001000100000001";
                    if (eqFlag) {
                        getCodeCmd =
                                "01000048000000000001000100000002";
                    }
                    String getCodeCmdCrc =
                            ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(getCodeCmd));
                    StringBuilder getCodeCmdCrcBuilder = new StringBuilder(getCodeCmdCrc);
                    while (getCodeCmdCrcBuilder.length() < 4) {
                        getCodeCmdCrcBuilder.insert(0, "0");
                    }
                    getCodeCmdCrc = getCodeCmdCrcBuilder.toString();
                    String hex = "02000012" + getCodeCmd + getCodeCmdCrc;
                    os.write(hexStringToByteArray(hex));
                    os.flush();
                    is = socket.getInputStream();
                    dis = new DataInputStream(is);
                    buf = new byte[1024];
                    len = -1;
                    len = dis.read(buf);
                    if (len != -1) {
                        result = bytesToHex(buf, len);
                    }
                    String tcpCodeHex = result.substring(40, 48);
                    int tcpCodeDec = Integer.parseInt(tcpCodeHex, 16);
                    tcpCode.put("tcpCount", String.valueOf(tcpCodeDec));
                    tcpCode.put("hexCount", tcpCodeHex);
                } catch (Exception e) {
                    // 连接失败时返回空结果
                }
            }
        };
        thread.start();
        thread.join();
        return tcpCode;
    }

    /**
     * Handshakes like tcpCode and reads the server's summary count. flag "100" only returns that
     * count as "tcpCode"; otherwise, when the server's count is below the device's count from the
     * a55a81040049 frame, flag "0" asks the device over BLE for the summary at the server's index
     * and any other flag streams every held summary with its curves to the server. Nothing more
     * happens when the server is not behind.
     */
    public Map<String, String> uploadSummary(String flag) throws InterruptedException {
        Map<String, String> resultMap = new HashMap<>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try (Socket socket = new Socket()) {
                    String code = map.get("a55a81900042");
                    String config = map.get("a55a81800041");
                    String summary = map.get("a55a81040049");
                    // All three frames are required; with any of them absent the thread returns
                    // before connecting and the map stays empty.
                    if (code == null || config == null || summary == null) {
                        return;
                    }
                    Log.e("tcpIp:", tcpIp);
                    socket.connect(new InetSocketAddress(tcpIp, port), timeOut);
                    socket.setSoTimeout(timeOut);
                    OutputStream os = socket.getOutputStream();
                    String eq = VerificationEquipment(code);
                    // 发送校验设备协议
                    os.write(hexStringToByteArray(eq));
                    os.flush();
                    // 获取输入流
                    InputStream is = socket.getInputStream();
                    DataInputStream dis = new DataInputStream(is);
                    byte[] buf = new byte[1024];
                    int len = -1;
                    len = dis.read(buf);
                    String result = null;
                    if (len != -1) {
                        result = bytesToHex(buf, len);
                    }
                    // eq
                    boolean eqFlag = true;
                    if ("2".equals(result.substring(19, 20))) {
                        eqFlag = false;
                    }
                    if (eqFlag) {
                        String updateConfig = "01000012000000000001000100000001";
                        String updateConfigJoin =
                                config.substring(12, config.length() - 4);
                        String crcEquipmentStr = updateConfig + updateConfigJoin;
                        String crcEquipmentCode =
                                ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(crcEquipmentStr));
                        StringBuilder crcEquipmentCodeBuilder = new StringBuilder(crcEquipmentCode);
                        while (crcEquipmentCodeBuilder.length() < 4) {
                            crcEquipmentCodeBuilder.insert(0, "0");
                        }
                        crcEquipmentCode = crcEquipmentCodeBuilder.toString();
                        String eqCode = "0200009201000012000000000001000100000001" +
                                updateConfigJoin + crcEquipmentCode;
                        os.write(hexStringToByteArray(eqCode));
                        os.flush();
                        buf = new byte[1024];
                        len = -1;
                        len = dis.read(buf);
                        if (len != -1) {
                            result = bytesToHex(buf, len);
                        }
                    }
                    String getCodeCmd = "01000048000000000001000100000001";
                    if (eqFlag) {
                        getCodeCmd =
                                "01000048000000000001000100000002";
                    }
                    String getCodeCmdCrc =
                            ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(getCodeCmd));
                    StringBuilder getCodeCmdCrcBuilder = new StringBuilder(getCodeCmdCrc);
                    while (getCodeCmdCrcBuilder.length() < 4) {
                        getCodeCmdCrcBuilder.insert(0, "0");
                    }
                    getCodeCmdCrc = getCodeCmdCrcBuilder.toString();
                    String hex = "02000012" + getCodeCmd + getCodeCmdCrc;
                    os.write(hexStringToByteArray(hex));
                    os.flush();
                    is = socket.getInputStream();
                    dis = new DataInputStream(is);
                    buf = new byte[1024];
                    len = -1;
                    len = dis.read(buf);
                    if (len != -1) {
                        result = bytesToHex(buf, len);
                    }
                    String tcpCodeHex = result.substring(40, 48);
                    // 判断流程
                    if (flag.equals("100")) {
                        resultMap.put("tcpCode", tcpCodeHex);
                    } else {
                        // 开启传送
                        int tcpCode = Integer.parseInt(tcpCodeHex, 16);
                        // 获取最新code
                        String ble = Json2CodeUtil.systemSummaryCount(summary).get("count");
                        String bleCodeHex =
                                Json2CodeUtil.systemSummaryCount(summary).get("countCode");
                        int bleCode = Integer.parseInt(ble);
                        Log.e("tcpCount", String.valueOf(tcpCode));
                        Log.e("bleCount", String.valueOf(bleCode));
                        if (tcpCode < bleCode) {
                            // The server count is big-endian in the reply but the BLE request
                            // wants little-endian, so "0000002a" becomes "2a000000"; unlike
                            // setSummaryCode, no one is subtracted.
                            String mHex = tcpCodeHex.substring(6, 8) + tcpCodeHex.substring(4, 6)
                                    + tcpCodeHex.substring(2, 4) + tcpCodeHex.substring(0, 2);
                            String uploadCode = "a55a08040049" + mHex + "3537";
                            if (flag.equals("0")) {
                                // 写数据
                                writeData(uploadCode);
                                resultMap.put("uploadFlag", "1");
                            } else {
                                Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                                // Serial numbers continue from 3, or 2 without configuration, and
                                // grow by one per frame sent across all summaries, so frames have
                                // to be written in exactly this order.
                                int num = eqFlag ? 3 : 2;
                                int summaryNum = 0;
                                while (it.hasNext()) {
                                    Map.Entry<String, String> entry = it.next();
                                    if (entry.getKey().startsWith("a55a88480049")) {
                                        StringBuilder serialBuilder =
                                                new StringBuilder(Integer.toHexString(num));
                                        while (serialBuilder.length() < 8) {
                                            serialBuilder.insert(0, "0");
                                        }
                                        String code49 =
                                                entry.getValue();
                                        // Digits 32 to 36 link the summary to its "50" frame and
                                        // its curve frames; a summary whose "50" frame was never
                                        // received is skipped entirely.
                                        String sen4a = code49.substring(32, 36);
                                        String curve4a = map.get("50" + sen4a);
                                        if (curve4a != null) {
                                            // The two bytes are swapped for the server header, so
                                            // "1203" becomes "0312".
                                            String seconId = sen4a.substring(2, 4) + sen4a.substring
                                                    (0, 2);
                                            // The summary payload is the frame from digit 28 to
                                            // its last four digits; the "02000052" count is fixed,
                                            // so the payload must be 82 − 16 − 2 = 64 bytes.
                                            String crcStr = code49.substring(28, code49.length() - 4);
                                            String maxCodeHex = code49.substring(68, 76);
                                            String maxCode = maxCodeHex.substring(6, 8) + maxCodeHex.substring
                                                    (4, 6) + maxCodeHex.substring(2, 4) + maxCodeHex.substring(0, 2);
                                            if (summaryNum < Integer.parseInt(maxCode, 16)) {
                                                summaryNum = Integer.parseInt(maxCode, 16);
                                            }
                                            crcStr =
                                                    "01000028" + seconId + "000000010001" + serialBuilder + crcStr;
                                            String crcFinStr =
                                                    ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(crcStr));
                                            StringBuilder crcFinStrBuilder = new StringBuilder(crcFinStr);
                                            while (crcFinStrBuilder.length() < 4) {
                                                crcFinStrBuilder.insert(0, "0");
                                            }
                                            crcFinStr = crcFinStrBuilder.toString();
                                            String crc49 =
                                                    "02000052" + crcStr + crcFinStr;
                                            os.write(hexStringToByteArray(crc49));
                                            os.flush();
                                            is = socket.getInputStream();
                                            dis = new DataInputStream(is);
                                            len = -1;
                                            buf = new byte[1024];
                                            len = dis.read(buf);
                                            result = null;
                                            if (len != -1) {
                                                result = bytesToHex(buf, len);
                                            }
                                            // Only this summary frame and the 4a curve frame wait
                                            // for a reply; the later curve frames and the closing
                                            // frame are written without reading.
                                            ++num;
                                            List<String> lS4a = new ArrayList<>();
                                            List<String> lS4b = new ArrayList<>();
                                            List<String> lS4c = new ArrayList<>();
                                            List<String> lS4d = new ArrayList<>();
                                            List<String> lS4e = new ArrayList<>();
                                            List<String> lS4f = new ArrayList<>();
                                            Iterator<Map.Entry<String, String>> itFor =
                                                    map.entrySet().iterator();
                                            while (itFor.hasNext()) {
                                                Map.Entry<String, String> entryFor =
                                                        itFor.next();
                                                if (entryFor.getKey().indexOf("4a" + sen4a) > -1) {
                                                    lS4a.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4b" + sen4a) > -1) {
                                                    lS4b.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4c" + sen4a) > -1) {
                                                    lS4c.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4d" + sen4a) > -1) {
                                                    lS4d.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4e" + sen4a) > -1) {
                                                    lS4e.add(entryFor.getValue());
                                                }
                                                if (entryFor.getKey().indexOf("4f" + sen4a) > -1) {
                                                    lS4f.add(entryFor.getValue());
                                                }
                                            }
                                            // 构造4a 数据
                                            String serialCrc;
                                            String writeCrc;
                                            StringBuilder crcBuilder;
                                            if (lS4a.size() > 0) {
                                                StringBuilder data = new StringBuilder();
                                                serialCrc = "";
                                                writeCrc = "";
                                                // Each stored curve frame for this summary
                                                // contributes its payload, digit 28 to the last
                                                // four, in map iteration order; the loop keeps the
                                                // byte-swapped digits 12 to 16 and raw digits 16 to
                                                // 20 of the last frame it visits for the header.
                                                for (String curveData : lS4a) {
                                                    serialCrc = curveData.substring(12, 16);
                                                    serialCrc = serialCrc.substring(2, 4) + serialCrc.substring(0, 2);
                                                    writeCrc = curveData.substring(16, 20);
                                                    curveData = curveData.substring(28, curveData.length() - 4);
                                                    data.append(curveData);
                                                }
                                                // The header is 16 bytes, and the byte count covers
                                                // header, data and check: 100 data bytes give 16 +
                                                // 100 + 2 = 118 = "0076", sent as "02000076" in
                                                // front of the header.
                                                String curveHead =
                                                        "0100002a" + serialCrc + writeCrc + "00010001" + serialBuilder;
                                                crcStr = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(curveHead + data.toString()));
                                                crcBuilder = new StringBuilder(crcStr);
                                                while (crcBuilder.length() < 4) {
                                                    crcBuilder.insert(0, "0");
                                                }
                                                crcStr = crcBuilder.toString();
                                                int curveLen =
                                                        (curveHead.length() + data.toString().length() + crcStr.length()) / 2;
                                                String curveLenHex = Integer.toHexString(curveLen);
                                                StringBuilder curveLenHexBuilder = new StringBuilder(curveLenHex);
                                                while (curveLenHexBuilder.length() < 4) {
                                                    curveLenHexBuilder.insert(0, "0");
                                                }
                                                curveLenHex = curveLenHexBuilder.toString();
                                                curveLenHex = "0200" + curveLenHex + curveHead;
                                                String curveFrame = curveLenHex + data.toString() + crcStr;
                                                // 传4a
                                                os.write(hexStringToByteArray(curveFrame));
                                                os.flush();
                                                is = socket.getInputStream();
                                                dis = new DataInputStream(is);
                                                len = -1;
                                                buf = new byte[1024];
                                                len = dis.read(buf);
                                                result = null;
                                                if (len != -1) {
                                                    result = bytesToHex(buf, len);
                                                }
                                                num++;
                                            }
                                            // 构造4b 数据
                                            if (lS4b.size() > 0) {
                                                StringBuilder data = new StringBuilder();
                                                serialCrc = "";
                                                writeCrc = "";
                                                for (String curveData : lS4b) {
                                                    serialCrc = curveData.substring(12, 16);
                                                    serialCrc = (serialCrc.substring(2, 4) + serialCrc.substring(0, 2));
                                                    writeCrc = curveData.substring(16, 20);
                                                    curveData = curveData.substring(28, curveData.length() - 4);
                                                    data.append(curveData);
                                                }
                                                String curveHead =
                                                        "01000030" + serialCrc + writeCrc + "00010001" + serialBuilder;
                                                crcStr = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(curveHead + data.toString()));
                                                crcBuilder = new StringBuilder(crcStr);
                                                while (crcBuilder.length() < 4) {
                                                    crcBuilder.insert(0, "0");
                                                }
                                                crcStr = crcBuilder.toString();
                                                int curveLen =
                                                        (curveHead.length() + data.toString().length() + crcStr.length()) / 2;
                                                String curveLenHex = Integer.toHexString(curveLen);
                                                StringBuilder curveLenHexBuilder = new StringBuilder(curveLenHex);
                                                while (curveLenHexBuilder.length() < 4) {
                                                    curveLenHexBuilder.insert(0, "0");
                                                }
                                                curveLenHex = curveLenHexBuilder.toString();
                                                curveLenHex = "0200" + curveLenHex + curveHead;
                                                String curveFrame = curveLenHex + data.toString() + crcStr;
                                                // 传4b
                                                os.write(hexStringToByteArray(curveFrame));
                                                os.flush();
                                                num++;
                                            }
                                            // 构造4c 数据
                                            if (lS4c.size() > 0) {
                                                StringBuilder data = new StringBuilder();
                                                serialCrc = "";
                                                writeCrc = "";
                                                for (String curveData : lS4c) {
                                                    serialCrc = curveData.substring(12, 16);
                                                    serialCrc = (serialCrc.substring(2, 4) + serialCrc.substring(0, 2));
                                                    writeCrc = curveData.substring(16, 20);
                                                    curveData = curveData.substring(28, curveData.length() - 4);
                                                    data.append(curveData);
                                                }
                                                String curveHead =
                                                        "01000032" + serialCrc + writeCrc + "00010001" + serialBuilder;
                                                crcStr = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(curveHead + data.toString()));
                                                crcBuilder = new StringBuilder(crcStr);
                                                while (crcBuilder.length() < 4) {
                                                    crcBuilder.insert(0, "0");
                                                }
                                                crcStr = crcBuilder.toString();
                                                int curveLen =
                                                        (curveHead.length() + data.toString().length() + crcStr.length()) / 2;
                                                String curveLenHex = Integer.toHexString(curveLen);
                                                StringBuilder curveLenHexBuilder = new StringBuilder(curveLenHex);
                                                while (curveLenHexBuilder.length() < 4) {
                                                    curveLenHexBuilder.insert(0, "0");
                                                }
                                                curveLenHex = curveLenHexBuilder.toString();
                                                curveLenHex = "0200" + curveLenHex + curveHead;
                                                String curveFrame = curveLenHex + data.toString() + crcStr;
                                                // 传4c
                                                os.write(hexStringToByteArray(curveFrame));
                                                os.flush();
                                                num++;
                                            }
                                            // 构造4d 数据
                                            if (lS4d.size() > 0) {
                                                StringBuilder data = new StringBuilder();
                                                serialCrc = "";
                                                writeCrc = "";
                                                for (String curveData : lS4d) {
                                                    serialCrc = curveData.substring(12, 16);
                                                    serialCrc = (serialCrc.substring(2, 4) + serialCrc.substring(0, 2));
                                                    writeCrc = curveData.substring(16, 20);
                                                    curveData = curveData.substring(28, curveData.length() - 4);
                                                    data.append(curveData);
                                                }
                                                String curveHead =
                                                        "01000034" + serialCrc + writeCrc + "00010001" + serialBuilder;
                                                crcStr = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(curveHead + data.toString()));
                                                crcBuilder = new StringBuilder(crcStr);
                                                while (crcBuilder.length() < 4) {
                                                    crcBuilder.insert(0, "0");
                                                }
                                                crcStr = crcBuilder.toString();
                                                int curveLen =
                                                        (curveHead.length() + data.toString().length() + crcStr.length()) / 2;
                                                String curveLenHex = Integer.toHexString(curveLen);
                                                StringBuilder curveLenHexBuilder = new StringBuilder(curveLenHex);
                                                while (curveLenHexBuilder.length() < 4) {
                                                    curveLenHexBuilder.insert(0, "0");
                                                }
                                                curveLenHex = curveLenHexBuilder.toString();
                                                curveLenHex = "0200" + curveLenHex + curveHead;
                                                String curveFrame = curveLenHex + data.toString() + crcStr;
                                                // 传4d
                                                os.write(hexStringToByteArray(curveFrame));
                                                os.flush();
                                                num++;
                                            }
                                            // 构造4e 数据
                                            if (lS4e.size() > 0) {
                                                StringBuilder data = new StringBuilder();
                                                serialCrc = "";
                                                writeCrc = "";
                                                for (String curveData : lS4e) {
                                                    serialCrc = curveData.substring(12, 16);
                                                    serialCrc = (serialCrc.substring(2, 4) + serialCrc.substring(0, 2));
                                                    writeCrc = curveData.substring(16, 20);
                                                    curveData = curveData.substring(28, curveData.length() - 4);
                                                    data.append(curveData);
                                                }
                                                String curveHead =
                                                        "0100002e" + serialCrc + writeCrc + "00010001" + serialBuilder;
                                                crcStr = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(curveHead + data.toString()));
                                                crcBuilder = new StringBuilder(crcStr);
                                                while (crcBuilder.length() < 4) {
                                                    crcBuilder.insert(0, "0");
                                                }
                                                crcStr = crcBuilder.toString();
                                                int curveLen =
                                                        (curveHead.length() + data.toString().length() + crcStr.length()) / 2;
                                                String curveLenHex = Integer.toHexString(curveLen);
                                                StringBuilder curveLenHexBuilder = new StringBuilder(curveLenHex);
                                                while (curveLenHexBuilder.length() < 4) {
                                                    curveLenHexBuilder.insert(0, "0");
                                                }
                                                curveLenHex = curveLenHexBuilder.toString();
                                                curveLenHex = "0200" + curveLenHex + curveHead;
                                                String curveFrame = curveLenHex + data.toString() + crcStr;
                                                // 传4e
                                                os.write(hexStringToByteArray(curveFrame));
                                                os.flush();
                                                num++;
                                            }
                                            // 构造4f 数据
                                            if (lS4f.size() > 0) {
                                                StringBuilder data = new StringBuilder();
                                                serialCrc = "";
                                                writeCrc = "";
                                                for (String curveData : lS4f) {
                                                    serialCrc = curveData.substring(12, 16);
                                                    serialCrc = (serialCrc.substring(2, 4) + serialCrc.substring(0, 2));
                                                    writeCrc = curveData.substring(16, 20);
                                                    curveData = curveData.substring(28, curveData.length() - 4);
                                                    data.append(curveData);
                                                }
                                                String curveHead =
                                                        "0100003a" + serialCrc + writeCrc + "00010001" + serialBuilder;
                                                crcStr = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(curveHead + data.toString()));
                                                crcBuilder = new StringBuilder(crcStr);
                                                while (crcBuilder.length() < 4) {
                                                    crcBuilder.insert(0, "0");
                                                }
                                                crcStr = crcBuilder.toString();
                                                int curveLen =
                                                        (curveHead.length() + data.toString().length() + crcStr.length()) / 2;
                                                String curveLenHex = Integer.toHexString(curveLen);
                                                StringBuilder curveLenHexBuilder = new StringBuilder(curveLenHex);
                                                while (curveLenHexBuilder.length() < 4) {
                                                    curveLenHexBuilder.insert(0, "0");
                                                }
                                                curveLenHex = curveLenHexBuilder.toString();
                                                curveLenHex = "0200" + curveLenHex + curveHead;
                                                String curveFrame = curveLenHex + data.toString() + crcStr;
                                                // 传4f
                                                os.write(hexStringToByteArray(curveFrame));
                                                os.flush();
                                                num++;
                                            }
                                            // 结尾协议
                                            String endSerial = Integer.toHexString(num);
                                            StringBuilder endSerialBuilder = new StringBuilder(endSerial);
                                            while (endSerialBuilder.length() < 8) {
                                                endSerialBuilder.insert(0, "0");
                                            }
                                            endSerial = endSerialBuilder.toString();
                                            String end = "01000046" + seconId + "000000010001" + endSerial;
                                            String endCrc = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(end));
                                            StringBuilder endCrcBuilder = new StringBuilder(endCrc);
                                            while (endCrcBuilder.length() < 4) {
                                                endCrcBuilder.insert(0, "0");
                                            }
                                            endCrc = endCrcBuilder.toString();
                                            String endFrame = "02000012" + end + endCrc;
                                            os.write(hexStringToByteArray(endFrame));
                                            os.flush();
                                            num++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    socket.shutdownOutput();
                    is.close();
                    os.close();
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return resultMap;
    }

    /**
     * Builds the session-opening frame from two held frames: the a55a81260040 frame without its
     * first 12 and last 8 digits, and the device flag frame without 12 digits at each end plus
     * four zero bytes. The body is a fixed header, that flag payload, the trimmed frame and digits
     * 16 to 42 of the flag payload again, then the check value. Both frames must be held or
     * substring on null throws into the caller's catch; the "d3" count is fixed, so the source
     * frames must keep their lengths.
     */
    private String VerificationEquipment(String code) {// 获取联网模块的信息
        String guid = map.get("a55a81260040");
        guid = guid.substring(12, guid.length() - 8);
        Log.e("guid: ", guid);
        String eqHead = "01000004000100000001000100000000";
        String codeJoin = code.substring(12, code.length() - 12);
        codeJoin = codeJoin + "00000000";
        String eqCode = eqHead + codeJoin + guid + codeJoin.substring(16, 42);
        String eqCodeStr = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(eqCode));
        StringBuilder eqCodeStrBuilder = new StringBuilder(eqCodeStr);
        while (eqCodeStrBuilder.length() < 4) {
            eqCodeStrBuilder.insert(0, "0");
        }
        eqCodeStr = eqCodeStrBuilder.toString();
        eqCode = "020000d3" + eqCode + eqCodeStr;
        return eqCode;
    }

    /**
     * Verification here sends only the device flag payload under count "a2", without the
     * a55a81260040 part. After the optional configuration exchange it uploads the device setup and
     * records hex digit 19 of the reply as "uploadFlag". When that digit is "2" and flag is "1",
     * the server's setup from the reply is written to the device over BLE and acknowledged to the
     * server.
     */
    public Map<String, String> uploadSetup(String flag) throws InterruptedException {
        Map<String, String> resultMap = new HashMap<>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                String code = map.get("a55a81900042");
                String config = map.get("a55a81800041");
                String setUp = map.get("a55a81500043");
                // Flag, config and setup frames must all be held; otherwise the thread returns at
                // once and the empty map reaches Dart as "{}".
                if (code == null || config == null || setUp == null) {
                    return;
                }
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(tcpIp, port), timeOut);
                    socket.setSoTimeout(timeOut);
                    OutputStream os = socket.getOutputStream();
                    // 发送校验设备协议
                    String eqEn = "01000004000100000001000100000000";
                    String eqJoin = code.substring(12, code.length() - 12);
                    eqJoin = eqJoin + "00000000";
                    String eqCode = eqEn + eqJoin;
                    String eqCodeStr = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(eqCode));
                    StringBuilder eqCodeStrBuilder = new StringBuilder(eqCodeStr);
                    while (eqCodeStrBuilder.length() < 4) {
                        eqCodeStrBuilder.insert(0, "0");
                    }
                    eqCodeStr = eqCodeStrBuilder.toString();
                    eqCode = "020000a201000004000100000001000100000000" + eqJoin + eqCodeStr;
                    os.write(hexStringToByteArray(eqCode));
                    os.flush();
                    // 获取输入流
                    InputStream is = socket.getInputStream();
                    DataInputStream dis = new DataInputStream(is);
                    byte[] buf = new byte[1024];
                    int len = -1;
                    len = dis.read(buf);
                    String result = null;
                    if (len != -1) {
                        result = bytesToHex(buf, len);
                    }
                    // eq
                    boolean eqFlag = true;
                    if ("2".equals(result.substring(19, 20))) {
                        eqFlag = false;
                    }
                    if (eqFlag) {
                        String updateConfig = "01000012000000000001000100000001";
                        String updateConfigJoin =
                                config.substring(12, config.length() - 4);
                        String crcEquipmentStr = updateConfig + updateConfigJoin;
                        String crcEquipmentCode =
                                ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(crcEquipmentStr));
                        StringBuilder crcEquipmentCodeBuilder = new StringBuilder(crcEquipmentCode);
                        while (crcEquipmentCodeBuilder.length() < 4) {
                            crcEquipmentCodeBuilder.insert(0, "0");
                        }
                        crcEquipmentCode = crcEquipmentCodeBuilder.toString();
                        String hex = "0200009201000012000000000001000100000001" +
                                updateConfigJoin + crcEquipmentCode;
                        os.write(hexStringToByteArray(hex));
                        os.flush();
                        buf = new byte[1024];
                        len = -1;
                        len = dis.read(buf);
                        if (len != -1) {
                            result = bytesToHex(buf, len);
                        }
                    }
                    String setUpCmd = "01000014000000000001000100000001";
                    if (eqFlag) {
                        setUpCmd =
                                "01000014000000000001000100000002";
                    }
                    // Digits 12 to 132 give 60 setup bytes; the byte at digits 32 to 34 is
                    // replaced by a copy of the byte at 4 to 6, keeping 120 digits, so the frame
                    // is 16 + 60 + 2 = 78 = 0x4e bytes. Digits 132 to 172 are kept aside for the
                    // write back to the device.
                    String setUpCode = setUp.substring(12, 132);
                    String setUpCode1 = setUpCode.substring(0, 32);
                    setUpCode = setUpCode1 + setUpCode.substring(4, 6) + setUpCode.substring(34);
                    String setUpCode2 = setUp.substring(132, 172);
                    String setUpStr = setUpCmd + setUpCode;
                    String setUpStrCode =
                            ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(setUpStr));
                    StringBuilder setUpStrCodeBuilder = new StringBuilder(setUpStrCode);
                    while (setUpStrCodeBuilder.length() < 4) {
                        setUpStrCodeBuilder.insert(0, "0");
                    }
                    setUpStrCode = setUpStrCodeBuilder.toString();
                    String setUpFin = "0200004e" + setUpStr + setUpStrCode;
                    os.write(hexStringToByteArray(setUpFin));
                    os.flush();
                    buf = new byte[1024];
                    len = -1;
                    len = dis.read(buf);
                    if (len != -1) {
                        result = bytesToHex(buf, len);
                    }
                    String setupResult = result.substring(19, 20);
                    resultMap.put("uploadFlag", setupResult);
                    // 上传设置
                    if (setupResult.equals("2")) {
                        if (flag.equals("1")) {
                            // The server's 60 setup bytes sit at reply digits 40 to 160; the
                            // rearrangement is mirrored, putting the byte from digits 32 to 34
                            // back at 4 to 6, before the device frame is rebuilt with the kept 20
                            // bytes and eight zero bytes.
                            String upSetup = result.substring(40, 160);
                            String up = upSetup.substring(0, 4) + upSetup.substring(32, 34) +
                                    upSetup.substring(6);
                            String writeUp = "a55a02580043" + up + setUpCode2 + "0000000000000000";
                            String writeUpStr =
                                    ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(writeUp));
                            StringBuilder writeUpStrBuilder = new StringBuilder(writeUpStr);
                            while (writeUpStrBuilder.length() < 4) {
                                writeUpStrBuilder.insert(0, "0");
                            }
                            writeUpStr = writeUpStrBuilder.toString();
                            // The check value is appended low byte first; writeData drops these
                            // four digits and computes the same value again from the same bytes,
                            // so the frame sent is unchanged.
                            writeUpStr = writeUpStr.substring(2, 4) + writeUpStr.substring(0, 2);
                            String upSetupCode = writeUp + writeUpStr;
                            writeData(upSetupCode);
                            // The acknowledgement uses serial 3, or 2 without the configuration
                            // exchange, and carries the rearranged server setup.
                            String upSetupStr = "01000014000100010001000100000003";
                            if (!eqFlag) {
                                upSetupStr =
                                        "01000014000100010001000100000002";
                            }
                            String upStr = upSetupStr + up;
                            upStr = ModelCheckUtil.getCRC(ModelCheckUtil.toByteArray(upStr));
                            while (upStr.length() < 4) {
                                upStr = "0" + upStr;
                            }
                            upSetupStr = "0200004e" + upSetupStr + up + upStr;
                            os.write(hexStringToByteArray(upSetupStr));
                            os.flush();
                            buf = new byte[1024];
                            len = -1;
                            len = dis.read(buf);
                            if (len != -1) {
                                result = bytesToHex(buf, len);
                            }
                        }
                    } else {
                        resultMap.put("uploadFlag", setupResult);
                    }
                    socket.shutdownOutput();
                    is.close();
                    os.close();
                    socket.close();
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return resultMap;
    }

    /**
     * 开始心跳
     */
    public void startHeartbeat() {
        // 先停止上一次的心跳
        cancelHeartbeat();
        // 保持CPU运行,防止心跳被杀
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // cancelHeartbeat has just run, so restarting never leaves two loops or two held locks.
        // The partial wake lock keeps the CPU running with the screen off and is held without
        // timeout until cancelHeartbeat or "cancelHeart" releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                , MainActivity.class.getName());
        wakeLock.acquire();
        // The task sends a fixed frame through writeData, which replaces its last four digits with
        // the computed check, and reposts itself every 1500 ms on handler's main looper until
        // removed; while connectState is not "2" each run sends nothing.
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    writeData("a55a060000002cd6");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, heart_beat);
            }
        };
        handler.postDelayed(runnable, heart_beat);
    }

    /**
     * 关闭心跳
     */
    public void cancelHeartbeat() {
        // Can run repeatedly: the lock is released only while held and then cleared, so a second
        // call does not release it again.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        handler.removeCallbacks(runnable);
    }

    /**
     * Probes each candidate address in turn with a verification session and stops at the first
     * whose reply has hex digit 19 other than "0", returning it under "ip". Refused connects,
     * timeouts and failed reads are logged and the next address is tried, so each dead address can
     * cost about four seconds; without the device flag frame the map comes back empty at once.
     */
    private Map<String, String> getTcpIP(List<String> ip) throws InterruptedException {
        Map<String, String> resultMap = new HashMap<>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                String source = map.get("a55a81900042");
                if (source == null) {
                    return;
                }
                Json2CodeUtil.systemFlag(source);
                for (String item : ip) {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(item, port), timeOut);
                        socket.setSoTimeout(timeOut);
                        OutputStream os = socket.getOutputStream();
                        String eq = VerificationEquipment(source);
                        os.write(hexStringToByteArray(eq));
                        os.flush();
                        InputStream is = socket.getInputStream();
                        DataInputStream dis = new DataInputStream(is);
                        byte[] buf = new byte[1024];
                        int len = -1;
                        len = dis.read(buf);
                        String result = null;
                        if (len != -1) {
                            result = bytesToHex(buf, len);
                            Log.e("result: ", result);
                        }
                        socket.shutdownOutput();
                        is.close();
                        os.close();
                        socket.close();
                        if (result != null && !"0".equals(result.substring(19, 20))) {
                            resultMap.put("ip", item);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
        thread.join();
        return resultMap;
    }

    /**
     * 写数据(蓝牙)
     *
     * @param writeData
     */
    private void writeData(String writeData) throws InterruptedException {
        // Computes the check over every digit except the last four, pads it to four digits and
        // appends it low byte first, so "3a7" becomes "03a7" and is appended as "a703". The frame
        // is sent only when connectState is "2"; otherwise writeData returns without sending.
        byte[] bytes = ModelCheckUtil.toByteArray(writeData.substring(0, writeData.length() - 4));
        String crc = ModelCheckUtil.getCRC(bytes);
        StringBuilder crcBuilder = new StringBuilder(crc);
        while (crcBuilder.length() < 4) {
            crcBuilder.insert(0, "0");
        }
        crc = crcBuilder.toString();
        writeData = writeData.substring(0, writeData.length() - 4) + crc.substring(2, 4) + crc.substring(0, 2);
        if (connectState.equals("2")) {
            if (write_UUID_service == null) {
                write_UUID_service = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
            }
            if (write_UUID_chara == null) {
                write_UUID_chara = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
            }
            byte[] mByte = new byte[0];
            if (!TextUtils.isEmpty(writeData)) {
                mByte = hexStringToByteArray(writeData);
            }
            // Frames over 20 bytes, the payload of one write at the default BLE MTU, go out in
            // 20-byte pieces with a 100 ms sleep before each; 45 bytes go as 20, 20 and 5 after
            // 300 ms of sleeping on the caller's thread. charaWrite must already have been set by
            // onServicesDiscovered.
            if (mByte.length > 20) {
                int packNum = 0;
                if (mByte.length % 20 != 0) {
                    packNum = mByte.length / 20 + 1;
                } else {
                    packNum = mByte.length / 20;
                }
                for (int i = 0; i < packNum; i++) {
                    // 休眠100ms
                    Thread.sleep(100);
                    byte[] mSonByteArry;
                    if (i == (packNum - 1)) {
                        mSonByteArry = new byte[mByte.length - 20 * i];
                        System.arraycopy(mByte, 20 * i, mSonByteArry, 0, mByte.length - 20 * i);
                    } else {
                        mSonByteArry = new byte[20];
                        System.arraycopy(mByte, 20 * i, mSonByteArry, 0, 20);
                    }
                    charaWrite.setValue(mSonByteArry);
                    mBluetoothGatt.writeCharacteristic(charaWrite);
                }
            } else {
                charaWrite.setValue(mByte);
                mBluetoothGatt.writeCharacteristic(charaWrite);
            }
        }
    }

    /**
     * 连接蓝牙
     */
    private void connectBluetoothDevice(String address) {
        // 当gatt不为空时先刷新缓存并关闭
        if (mBluetoothGatt != null) {
            // Before a new connection the hidden refresh method is invoked by reflection to drop
            // the cached service table, then the old client is disconnected and closed; if refresh
            // cannot be called the error is logged and the close still happens.
            try {
                Method reflectMethod = mBluetoothGatt.getClass().getMethod("refresh");
                if (reflectMethod != null) {
                    reflectMethod.invoke(mBluetoothGatt);
                }
            } catch (NoSuchMethodException | IllegalAccessException |
                    InvocationTargetException e) {
                e.printStackTrace();
            }
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        // 连接蓝牙
        mBluetoothGatt =
                bluetoothAdapter.getRemoteDevice(address).connectGatt(
                        MainActivity.this, false, mGattCallback);
        // connectGatt with autoConnect false attempts a direct connection right away; on API 21
        // and later a high connection priority is requested as well.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        // Remembered for "connectBlueTooth" without an address, the disconnect on an a55abe frame
        // and the reconnect after a firmware upload.
        this.bleAddress = address;
    }

    public void changeMtu(int mtu) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // requestMtu needs a current connection; the negotiated size is not read back, and
            // writeData keeps cutting frames into 20-byte pieces either way.
            mBluetoothGatt.requestMtu(mtu);
        }
    }

    /**
     * 中断蓝牙连接
     *
     * @param address
     */
    private void disconnectBluetoothDevice(String address) {
        // Ignores the address and disconnects whatever client is current; the marker reset to "1"
        // makes the disconnect callback emit "6" as well as "4", and the client is closed in that
        // callback, not here.
        if (mBluetoothGatt != null) {
            // 重新将状态标识置为1
            map.put("discoveredStatus", "1");
            mBluetoothGatt.disconnect();
            reConnect = false;
        }
    }

    /**
     * 扫描设备
     *
     * @param enable
     */
    private void scanLeDevice(final boolean enable) {
        try {
            // The callback keeps only devices that report a name and are not yet in deviceList;
            // BluetoothDevice equality compares addresses, so each address is kept once.
            BluetoothAdapter.LeScanCallback mLeScanCallback =
                    (device, rssi, scanRecord) -> {
                        if (device.getName() != null && !deviceList.contains(device)) {
                            deviceList.add(device);
                        }
                    };
            if (enable) {
                // With enable true the scan stops after SCAN_PERIOD, 4000 ms, on the main looper;
                // the list built there is not sent to Dart, which sees new devices on its next
                // "scanBlueTooth".
                delayedHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                bluetoothAdapter.stopLeScan(mLeScanCallback);
                                showDevices();
                            }
                        },
                        SCAN_PERIOD);
                bluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
                showDevices();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 显示扫描的设备
     * */
    private String showDevices() {
        // Returns a JSON array of address and name maps for devices whose name starts with "M1A"
        // or "7" and whose name and address are non-empty; other devices stay in deviceList but
        // are not listed. Any exception yields "".
        String str = "";
        List<DeviceModel> deviceModelList = new ArrayList<>();
        List<Map<String, String>> list = new ArrayList<>();
        try {
            for (int i = 0; i < deviceList.size(); i++) {
                if (Build.VERSION.SDK_INT >= 5) {
                    DeviceModel deviceModel = new DeviceModel();
                    Map<String, String> map = new HashMap<>();
                    if (deviceList.get(i).getAddress() != null
                            && deviceList.get(i).getName() != null
                            && !"".equals(deviceList.get(i).getAddress())
                            && !"".equals(deviceList.get(i).getName())) {
                        if (deviceList.get(i).getName().startsWith("M1A") ||
                                deviceList.get(i).getName().startsWith("7")) {
                            map.put("address", deviceList.get(i).getAddress());
                            map.put("name", deviceList.get(i).getName());
                            deviceModel.setAddress(deviceList.get(i).getAddress());
                            deviceModel.setName(deviceList.get(i).getName());
                            deviceModelList.add(deviceModel);
                            list.add(map);
                        }
                    }
                }
            }
            str = new Gson().toJson(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /*
     * 请求打开蓝牙
     * */
    private void openBuleTooth() {
        Intent enableBtIntent =
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 1);
    }

    /*
     * 判断蓝牙是否已开启
     * */
    private boolean isBluetoothEnabled() {
        if (Build.VERSION.SDK_INT >= 5) {
            // Uses bluetoothAdapter, which supportBuleTooth creates; the "disabled" call runs that
            // method first.
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    /*
     * 判断设备是否支持蓝牙
     * */
    private boolean supportBuleTooth() {
        // Below API 18 reports support without creating the adapter; otherwise creates
        // bluetoothAdapter as a side effect and reports whether the device has one.
        if (Build.VERSION.SDK_INT < 18) {
            return true;
        }
        // 初始化蓝牙适配器对象
        bluetoothManager =
                (BluetoothManager)
                        this.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // 检测设备是否支持蓝牙
        return bluetoothAdapter != null;
    }

    /**
     * 初始化服务、读写特征值
     */
    private void initServiceAndChara() {
        // Walks every characteristic of every discovered service; for each property the last match
        // wins, and a characteristic with several properties fills several UUID pairs. Write and
        // write-without-response fill the same pair.
        List<BluetoothGattService> mGattServices = mBluetoothGatt.getServices();
        for (BluetoothGattService service : mGattServices) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                int charaProp = characteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    read_UUID_chara = characteristic.getUuid();
                    read_UUID_service = service.getUuid();
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    write_UUID_chara = characteristic.getUuid();
                    write_UUID_service = service.getUuid();
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    write_UUID_chara = characteristic.getUuid();
                    write_UUID_service = service.getUuid();
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    notify_UUID_chara = characteristic.getUuid();
                    notify_UUID_service = service.getUuid();

                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    indicate_UUID_chara = characteristic.getUuid();
                    indicate_UUID_service = service.getUuid();
                }
            }
        }
    }

    /**
     * 蓝牙连接状态改变
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        /**
         * 连接状态改变
         * @param gatt
         * @param status
         * @param newState
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Called on a Bluetooth binder thread rather than the main thread, which is why events
            // go through runOnUiThread. The new state is kept as text for writeData and the
            // "connectState" call; on connect, service discovery starts after a 200 ms pause.
            connectState = String.valueOf(newState);
            // 连接成功
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                // Attempts to discover services after successful connection.
                try {
                    Thread.sleep(200);
                    // 扫描服务
                    gatt.discoverServices();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //蓝牙断开连接
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                //断开心跳
                cancelHeartbeat();
                // 当断开时，这里有一个机制判断是否之前发现过蓝牙设备
                if (map.get("discoveredStatus") != null &&
                        map.get("discoveredStatus").equals("1")) {
                    // Event "6" is sent only while the marker is still "1", that is, the link
                    // dropped before onServicesDiscovered set "2" or disconnectBluetoothDevice
                    // reset it; otherwise only "4" follows.
                    if (isListen) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                eventSink.success("6");
                            }
                        });
                    }
                }
                // The closed client stays in mBluetoothGatt until connectBluetoothDevice replaces
                // it.
                mBluetoothGatt.close();
                try {
                    // 请求刷新获得的services
                    Method reflectMethod = mBluetoothGatt.getClass().getMethod("refresh");
                    if (reflectMethod != null) {
                        reflectMethod.invoke(mBluetoothGatt);
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
                if (isListen) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eventSink.success("4");
                        }
                    });
                }
                // Every stored frame is discarded on disconnect, so readData answers "empty" or ""
                // until the device sends fresh frames; only the marker is restored.
                map.clear();
                // 重新将状态标识置为1
                map.put("discoveredStatus", "1");
            }
        }

        /**
         * 接收数据回调
         * @param gatt
         * @param characteristic
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified bytes are appended as lowercase hex to hexVale and the heartbeat reply
            // pattern is stripped everywhere. The loop then cuts frames: bytes before the first
            // "a55a" are dropped, digits 6 to 10 give the payload length low byte first, and a
            // frame is 16 + 2 × length digits. Example: "0400" there means 4 bytes, so 24 digits
            // are needed; with fewer, the loop waits for the next notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // 转换hex数据
                String strHex = toHexString(characteristic.getValue());
                // 给全局变量赋值
                hexVale += strHex;
                // 截取心跳接收协议返回大数据合并的部分
                hexVale = hexVale.replaceAll("a55a86000000140b", "");
                while (hexVale.length() > 0) {
                    if (hexVale.contains("a55a")) {
                        // 截取接收数据中a55a的下标
                        int index = hexVale.indexOf("a55a");
                        // 当下标不为0时,删除前置数据后等待下次接收
                        if (index != 0) {
                            // Leading bytes are discarded and the loop stops; the frame now at the
                            // front is parsed when the next notification arrives.
                            hexVale = hexVale.substring(index);
                            break;
                        } else {// 当下标为0时,截取数据
                            // 长度字段未收全时等待下次接收
                            if (hexVale.length() < 10) {
                                break;
                            }
                            // 拿取data的长度(低字节在前)
                            String hexLenStr = hexVale.substring(index + 8, index + 10) +
                                    hexVale.substring(index + 6, index + 8);
                            // 将获取的data长度转10进制
                            int len = Integer.parseInt(hexLenStr, 16);
                            // 当蓝牙反馈数据长度小于截取的数据长度直接跳出(等待蓝牙反馈数据拼接)
                            if (hexVale.length() >= len * 2 + 16) {
                                // 根据接收数据总长度与设置的数据长度进行数据截取
                                hex = hexVale.substring(0, len * 2 + 16);
                                // 判断hex数据的crc校验
                                if (ModelCheckUtil.checkStr(hex)) {
                                    // a55abe时断开蓝牙连接
                                    if (hex.startsWith("a55abe")) {
                                        // An a55abe frame ends the session from the device side
                                        // and signals "3"; it is still stored below like any other
                                        // valid frame.
                                        disconnectBluetoothDevice(bleAddress);
                                        if (isListen) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    eventSink.success("3");
                                                }
                                            });
                                        }
                                    }
                                    // The store key is the 12-digit header, except for a55a88
                                    // frames, whose key depends on digits 10 to 12: curve letters
                                    // 4a to 4f get the letter plus digits 12 to 26, "49" summaries
                                    // get the header plus digits 68 to 76, and "50" frames get
                                    // "50" plus digits 12 to 16. Any other a55a88 frame keeps its
                                    // plain header, so a repeat overwrites it.
                                    String start = hex.substring(0, 12);
                                    if (start.startsWith("a55a88")) {
                                        // 收到最大概要时通知读取结束
                                        if (map.get("maxSummary") != null &&
                                                hex.equals(map.get("maxSummary")) &&
                                                isListen) {
                                            // readEnd fires when the received frame is identical
                                            // to the one "getMaxSummary" saved under "maxSummary".
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    eventSink.success("readEnd");
                                                }
                                            });
                                        }
                                        // 根据88状态值生成map的key
                                        String siteStr = start.substring(start.length() - 2);
                                        switch (siteStr) {
                                            case "4a":
                                                start = "4a" + hex.substring(12, 26);
                                                break;
                                            case "4b":
                                                start = "4b" + hex.substring(12, 26);
                                                break;
                                            case "4c":
                                                start = "4c" + hex.substring(12, 26);
                                                break;
                                            case "4d":
                                                start = "4d" + hex.substring(12, 26);
                                                break;
                                            case "4e":
                                                start = "4e" + hex.substring(12, 26);
                                                break;
                                            case "4f":
                                                start = "4f" + hex.substring(12, 26);
                                                break;
                                            case "49":
                                                start = start + hex.substring(68, 76);
                                                break;
                                            case "50":
                                                start = "50" + hex.substring(12, 16);
                                                break;
                                        }
                                    }
                                    if (isListen) {
                                        // Status frames are pushed only at exactly 82 digits, a
                                        // 33-byte payload, and are decoded by
                                        // Json2CodeUtil.systemStatus on the main thread.
                                        if (hex.startsWith("a55a82210044") && hex.length() == 82) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String resultStr = Json2CodeUtil.systemStatus(hex).get("str");
                                                    eventSink.success(resultStr);
                                                }
                                            });
                                        }
                                        // 开始治疗
                                        if (hex.startsWith("a55a82020046") && hex.substring(12,
                                                16).startsWith("01")) {
                                            // A first payload byte of "01" reports treatment
                                            // started as "1"; "00" reports stopped as "2".
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    eventSink.success("1");
                                                }
                                            });
                                        }
                                        // 停止治疗
                                        if (hex.startsWith("a55a82020046") && hex.substring(12,
                                                16).startsWith("00")) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    eventSink.success("2");
                                                }
                                            });
                                        }
                                    }
                                    // 给map赋值,key为前缀,value为数据
                                    map.put(start, hex);
                                }
                                // 将接收的数据根据hex进行删除
                                hexVale = hexVale.replaceAll(hex, "");
                            } else {
                                // Reached while the frame is still incomplete, so the buffer is
                                // kept whole. A complete frame, valid or not, is removed from the
                                // buffer by replaceAll just above, together with any identical
                                // copy later in it, and the loop continues.
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                }
                super.onCharacteristicChanged(gatt, characteristic);
            }
        }

        /**
         * 发现服务并读取数据
         * @param gatt
         * @param status
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Runs after a successful discovery: resolves the UUIDs, enables notifications
            // locally, writes each descriptor of the notify characteristic with the notify or
            // indicate value its properties allow, then reads the characteristic with the fixed
            // UUID. Only then is the marker set to "2", charaWrite resolved and the heartbeat
            // started so writeData can send, and "5" tells Dart the link is ready. A failed
            // discovery status does nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 初始化服务、特征值
                initServiceAndChara();
                // 订阅通知
                mBluetoothGatt.setCharacteristicNotification(mBluetoothGatt.
                        getService(notify_UUID_service).getCharacteristic(notify_UUID_chara), true);
                // 订阅改变gatt数据描述
                BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(notify_UUID_service).getCharacteristic(notify_UUID_chara);
                List<BluetoothGattDescriptor> descrptList = characteristic.getDescriptors();
                for (BluetoothGattDescriptor bp : descrptList) {
                    if (bp != null) {
                        // 根据特征属性开启通知或指示
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            bp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE)
                                != 0) {
                            bp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }
                        // gatt请求
                        gatt.writeDescriptor(bp);
                    }
                }
                // 读数据,取得service,并且循环
                for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                    gattService.getUuid().toString();
                    // 循环,取得characteristics
                    for (BluetoothGattCharacteristic chara : gattService.getCharacteristics()) {
                        String uuid = chara.getUuid().toString();
                        if ("0000fff0-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                            // 读取characteristics中的值
                            gatt.readCharacteristic(chara);
                        }
                    }
                }
                // 扫描完成标识,此标识一旦改为2:不允许在连接后在发现再反馈连接错误
                map.put("discoveredStatus", "2");
                if (write_UUID_service == null) {
                    write_UUID_service = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
                }
                if (write_UUID_chara == null) {
                    write_UUID_chara = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
                }
                // 写特征值
                service = mBluetoothGatt.getService(write_UUID_service);
                // 当监听发现蓝牙时取得charaWrite
                charaWrite = service.getCharacteristic(write_UUID_chara);
                startHeartbeat();
                // 反馈主页监听到连接蓝牙成功
                if (isListen) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eventSink.success("5");
                        }
                    });
                }
            }
        }

        /**
         * 读取数据
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] value = characteristic.getValue();
                    try {
                        String data = new String(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Turns bytes into lowercase hex, two digits each, so {0x0A, 0xFF} gives "0aff"; lowercase
     * matters because stored keys are compared with lowercase literals. Null or empty input throws
     * IllegalArgumentException.
     */
    public static String toHexString(byte[] b) {
        if (b == null || b.length < 1) {
            throw new IllegalArgumentException("this byteArray must not be null or empty");
        }
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if ((b[i] & 0xFF) < 0x10) {
                str.append("0");
            }
            str.append(Integer.toHexString(b[i] & 0xFF));
        }
        return str.toString().toLowerCase();
    }

    // 把16进制字符串转换成字节数组
    private static byte[] hexStringToByteArray(String hexString) {
        // Each pair of digits becomes one byte, in upper or lower case; an odd length throws on
        // the last pair, and a non-hex digit gives a wrong byte because Character.digit returns
        // -1.
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个字节
            bytes[i / 2] =
                    (byte)
                            ((Character.digit(hexString.charAt(i), 16) << 4) +
                                    Character.digit(hexString.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Hex-encodes only the first len bytes, the count a socket read returned, as two lowercase
     * digits each: bytes 0x05 and 0xA0 give "05a0".
     */
    private static String bytesToHex(byte[] bytes, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            String sTemp = Integer.toHexString(0xFF & bytes[i]);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp);
        }
        return sb.toString();
    }

    /**
     * 文件名升级文件转16进制
     *
     * @param input
     * @return
     */
    public static String encode(String input) {
        // Hex of the string's bytes in the platform default charset, UTF-8 on Android: "AB" gives
        // "4142".
        byte[] src = input.getBytes();
        StringBuilder sb = new StringBuilder(2 * src.length);
        for (int i = 0; i < src.length; i++) {
            sb.append("0123456789abcdef".charAt((src[i] & 0xf0) >> 4));
            sb.append("0123456789abcdef".charAt(src[i] & 0xf));
        }
        return sb.toString();
    }

    public static String decode(String input) {
        // Inverse of encode for lowercase input only, which bytesToHex always produces: "4142"
        // gives "AB", while an upper-case digit is not found by indexOf and corrupts its byte. An
        // odd length throws on the last pair.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length() / 2);
        for (int i = 0; i < input.length(); i += 2) {
            baos.write(
                    (("0123456789abcdef".indexOf(input.charAt(i)) << 4) |
                            ("0123456789abcdef".indexOf(input.charAt(i + 1)))));
        }
        return new String(baos.toByteArray());
    }
}
