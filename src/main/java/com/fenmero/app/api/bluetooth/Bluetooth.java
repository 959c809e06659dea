package com.fenmero.app.api.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenmero.app.api.core.ApiBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * <p>Bluetooth api</p>
 * <ul>
 * <li>ブルートゥースの有効化・無効化を行うapi</li>
 * <li>ブルートゥース対応端末と直接通信する</li>
 * </ul>
 *
 * <p>必須パーミッション</p>
 * <ul>
 * <li>android.permission.BLUETOOTH</li>
 * <li>android.permission.BLUETOOTH_ADMIN</li>
 * <li>android.permission.ACCESS_COARSE_LOCATION</li>
 * </ul>
 *
 * <p>注意事項</p>
 * <ul>
 * <li>本apiでは、スマートフォンのブルートゥースを使い近距離無線通信によりデータの送受信を行います。Bluetooth Low Energy プロトコルによるiBeacon（ビーコン）の信号を検出するapiではないので、ご注意ください。</li>
 * </ul>
 **/
public class Bluetooth extends ApiBase {
    /**
     * ログ出力用タグ名
     */
    private static final String TAG = "Fenmero_" + Bluetooth.class.getSimpleName();
    /**
     * SPP_UUID
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // serial communication protocol

    /**
     * Maps an operation name ("discover" or "discoverableOn") to the callback id still waiting for
     * its reply. Each name holds at most one entry. All access synchronizes on this map.
     */
    private final HashMap<String, String> pendingCallbacks = new HashMap<String, String>();
    /**
     * Filled by the receiver on each ACTION_FOUND, cleared when a discover starts, and sent whole
     * to finishedCallback when discovery finishes.
     */
    private final ArrayList<HashMap<String, Object>> discoveredDevices = new ArrayList<HashMap<String, Object>>();

    /**
     * send用アウトプットストリーム
     */
    private OutputStream outputStream = null;

    /**
     * connect / watchConnection用スレッド
     */
    private Thread workerThread = null;

    /**
     * Discovery broadcast receiver, unregistered in onDestroy
     */
    private BroadcastReceiver receiver = null;

    /**
     * コンストラクタ
     *
     * @param context 関連付けるContext
     */
    public Bluetooth(Context context) {
        // A handler returns false only when its reply is sent later, from the receiver or from
        // onActivityResult. Otherwise the reply has already been sent and it returns true.
        super(context);
        registerMethod("isSupported", (method, parameters) -> isSupported(method, parameters));
        registerMethod("isEnabled", (method, parameters) -> isEnabled(method, parameters));
        registerMethod("enable", (method, parameters) -> enable(method, parameters));
        registerMethod("disable", (method, parameters) -> disable(method, parameters));
        registerMethod("discover", (method, parameters) -> discover(method, parameters));
        registerMethod("cancelDiscovery", (method, parameters) -> cancelDiscovery(method, parameters));
        registerMethod("getBondedDevices", (method, parameters) -> getBondedDevices(method, parameters));
        registerMethod("discoverableOn", (method, parameters) -> discoverableOn(method, parameters));
        registerMethod("watchConnection", (method, parameters) -> watchConnection(method, parameters));
        registerMethod("connect", (method, parameters) -> connect(method, parameters));
        registerMethod("send", (method, parameters) -> send(method, parameters));
        registerMethod("disconnect", (method, parameters) -> disconnect(method, parameters));

        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered once per instance, for the two discovery actions only, so the final else
        // branch runs only for some other action.
        context.registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceState = "";
                    deviceState += "Name : " + device.getName() + ":";
                    deviceState += "Device Class : " + deviceClassOf(device) + ":";
                    deviceState += "MAC Address : " + device.getAddress() + ":";
                    deviceState += "State : " + device.getBondState() + ":";
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // If reading a field throws, the device is left out of the list, but the
                    // partly filled map is still sent to discoveredCallback.
                    try {
                        map.put("name", device.getName());
                        map.put("address", device.getAddress());
                        map.put("deviceClass", deviceClassOf(device));
                        map.put("state", device.getBondState());
                        discoveredDevices.add(map);
                    } catch (Exception ex) {
                    }
                    sendToWeb("discoveredCallback", map);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // The full list goes out before the pending discover call is completed.
                    // takePending yields null if cancelDiscovery already answered that call, so it
                    // is not answered twice.
                    sendToWeb("finishedCallback", discoveredDevices);
                    String method = takePending("discover");
                    if (method != null) sendComplete(method);
                } else {
                    String method = takePending("discover");
                    if (method != null) sendResponse(method, "UNKNOWN_ERROR");
                }
            }
        }, intentFilter);
    }

    /**
     * <p>
     * デバイス検出処理をキャンセル
     * </p>
     * <p>正常終了:{}</p>
     * <p>エラー:文字列 {@link #isAdapterAvailable()} の戻り値がfalseの場合、NOT_SUPPORTED を返す。</p>
     * <p>エラー:文字列 端末でエラーが発生した場合に返す。Error Codeは UNKNOWN_ERROR 。I/Fを参照</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     * @return 常に true を返す
     */
    private boolean cancelDiscovery(String method, JSONObject params) {
        if (!isAdapterAvailable()) {
            sendResponse(method, "NOT_SUPPORTED");
            return true;
        }
        // finish pending request
        sendComplete(takePending("discover"));
        try {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            sendComplete(method);
        } catch (Exception ex) {
            sendResponse(method, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * pendingCallbacksに追加
     *
     * @param method     メソッド識別子
     * @param callbackId コールバック識別子
     * @return 追加結果
     */
    private boolean registerPending(String method, String callbackId) {
        // The check and the put happen under one lock, so two concurrent callers cannot both
        // register. The loser gets BUSY at once, and its caller returns true because the reply is
        // already sent.
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.containsKey(method)) {
                sendResponse(callbackId, "BUSY");
                return false;
            }
            pendingCallbacks.put(method, callbackId);
            return true;
        }
    }

    /**
     * <p>端末とのブルートゥース接続
     * </p>
     * <p>正常終了:{}を返す (key,valueは常に無し)</p>
     * <p>エラー:文字列 {@link #isAdapterAvailable()} の戻り値がfalseの場合、NOT_SUPPORTED を返す。</p>
     * <p>エラー:文字列 {@link #isAdapterEnabled()} の戻り値がfalseの場合、DISABLED を返す。</p>
     * <p>エラー:文字列 端末でエラーが発生した場合に返す。Error Codeは UNKNOWN_ERROR 。I/Fを参照</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     *               <ul>
     *                <li>String params.address : ブルートゥース端末のMACアドレス</li>
     *               </ul>
     * @return 常に true を返す
     */
    private boolean connect(String method, JSONObject params) {
        if (!isAdapterAvailable()) {
            sendResponse(method, "NOT_SUPPORTED");
            return true;
        }
        if (!isAdapterEnabled()) {
            sendResponse(method, "DISABLED");
            return true;
        }
        // connect and watchConnection share one worker, so starting either one interrupts the one
        // before.
        if (this.workerThread != null &&
                this.workerThread.isAlive() &&
                !this.workerThread.isInterrupted()) {
            this.workerThread.interrupt();
        }
        this.workerThread = new Thread() {
            private volatile BluetoothSocket socket = null;

            // A blocked connect or read ignores the interrupt, so closing the socket ends it.
            @Override
            public void interrupt() {
                super.interrupt();
                try {
                    if (socket != null) socket.close();
                } catch (Exception ex) {
                    //do nothing
                }
            }

            @Override
            public void run() {
                // Cleared so that send() writes nothing until this socket is connected.
                outputStream = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    BluetoothAdapter adaptor = BluetoothAdapter.getDefaultAdapter();
                    // Cancel discovery
                    adaptor.cancelDiscovery();
                    // A missing address or an invalid one throws here and ends up as
                    // onConnectionError.
                    BluetoothDevice device = adaptor.getRemoteDevice(params.getString("address"));
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks this worker until the link is up or the attempt fails.
                    socket.connect();

                    sendEvent("onConnectionOpen");
                    input = socket.getInputStream();
                    output = socket.getOutputStream();
                    outputStream = output;
                    // Keep listening to the InputStream until an exception occurs
                    while (true) {
                        // Each read becomes its own message of up to 10240 bytes, decoded with the
                        // platform default charset. Read boundaries decide how incoming text is
                        // split into messages.
                        byte[] buffer = new byte[10240];
                        int bytes = input.read(buffer);
                        if (bytes > 0) {
                            String str = new String(buffer, 0, bytes);
                            sendToWeb("onConnectionMessage", "'" + escapeString(str) + "'");
                        }
                        try {
                            // An interrupt from connect, watchConnection or disconnect is noticed
                            // here. The sleep throws, the flag is restored, and onConnectionClose
                            // is sent.
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            Thread.currentThread().interrupt();
                            sendToWeb("onConnectionClose", null);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    String msg = ex.toString();
                    // An exception whose text contains "close" or "abort" is reported as a normal
                    // close. Any other exception becomes onConnectionError.
                    if (msg != null && (msg.contains("close") || msg.contains("abort"))) {
                        sendToWeb("onConnectionClose", null);
                    } else {
                        sendToWeb("onConnectionError", "{code:'UNKNOWN_ERROR', message:'" + escapeString(ex.toString()) + "'}");
                    }
                } finally {
                    // Runs on every exit path, including a failed connect, so the socket is always
                    // released.
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception ex) {
                            //do nothing
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ex) {
                            //do nothing
                        }
                    }
                }
            }
        };
        this.workerThread.start();
        return true;
    }

    /**
     * エラー送信
     *
     * @param method  エラーコールバック先メソッド識別子
     * @param errCode エラー種別
     * @param errMsg  エラーメッセージ
     */

    private void sendError(String method, String errCode, String errMsg) {
        // Builds a JavaScript object literal as text. Only errMsg is escaped, so errCode must
        // contain no single quote.
        sendResponse(method, "{code:'" + errCode + "', message:'" + escapeString(errMsg) + "'}");
    }

    /**
     * <p>ブルートゥース無効
     * </p>
     * <p>正常終了:{}を返す (key,valueは常に無し)</p>
     * <p>エラー:文字列 {@link #isAdapterAvailable()} の戻り値がfalseの場合、NOT_SUPPORTED を返す。</p>
     * <p>エラー:文字列 端末でエラーが発生した場合に返す。Error Codeは UNKNOWN_ERROR 。I/Fを参照</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     * @return 常に true を返す
     */
    private boolean disable(String method, JSONObject params) {
        if (!isAdapterAvailable()) {
            sendResponse(method, "NOT_SUPPORTED");
            return true;
        }
        boolean result = false;
        // A refusal or a thrown exception produces UNKNOWN_ERROR.
        try {
            result = BluetoothAdapter.getDefaultAdapter().disable();
        } catch (Exception ex) {
            //do nothing
        }
        if (result) {
            sendComplete(method);
        } else {
            sendResponse(method, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * <p>ブルートゥース切断
     * </p>
     * <p>正常終了:{}を返す (key,valueは常に無し)</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     * @return 常に true を返す
     */
    private boolean disconnect(String method, JSONObject params) {
        try {
            BluetoothAdapter adaptor = BluetoothAdapter.getDefaultAdapter();
            // Cancelling here ends discovery, and the pending discover call is then answered by
            // the receiver on ACTION_DISCOVERY_FINISHED.
            if (adaptor.isDiscovering()) {
                adaptor.cancelDiscovery();
            }
        } catch (Exception ex) {
            //do nothing
        }
        if (this.workerThread != null &&
                this.workerThread.isAlive() &&
                !this.workerThread.isInterrupted()) {
            this.workerThread.interrupt();
        }
        // Completes right away without waiting for the worker to stop. onConnectionClose comes
        // later from the worker thread.
        sendComplete(method);
        return true;
    }

    /**
     * <p>ブルートゥースによる端末の探索
     * </p>
     * <p>対応端末探索 : エラー:文字列 :端末エラー発生時にErrorCode UNKNOWN_ERROR を返却。</p>
     * <p>対応端末探索 : エラー:文字列 :{@link #isAdapterAvailable()} の戻り値がfalseの場合、NOT_SUPPORTED を返す。</p>
     * <p>対応端末探索 : エラー:文字列 : {@link #isAdapterEnabled()} の戻り値がfalseの場合、DISABLED を返す。</p>
     * <p>対応端末探索 : エラー:文字列 : 探索中の場合、BUSY を返す。</p>
     *
     * <p>デバイス検出毎 : {kjson} を discoveredCallback に通知</p>
     * <p>探索終了時 : 検出デバイス一覧を finishedCallback に通知</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     * @return 探索を開始した場合は false、それ以外は true を返す
     */
    private boolean discover(String method, JSONObject params) {
        String errCode = null;
        if (!isAdapterAvailable()) errCode = "NOT_SUPPORTED";
        else if (!isAdapterEnabled()) errCode = "DISABLED";
        else {
            // A second discover while one is pending is answered with BUSY.
            if (!registerPending("discover", method)) return true;
            try {
                BluetoothAdapter adaptor = BluetoothAdapter.getDefaultAdapter();
                // Cleared before starting, so finishedCallback lists only devices from this round.
                synchronized (discoveredDevices) {
                    discoveredDevices.clear();
                }
                // A refused start sends no finished broadcast, so it is answered here.
                if (!adaptor.startDiscovery()) throw new Exception();
                // The reply is deferred until the receiver gets ACTION_DISCOVERY_FINISHED.
                return false;
            } catch (Exception ex) {
                // Removed again so that a later discover is not rejected as BUSY.
                clearPending("discover");
                errCode = "UNKNOWN_ERROR";
            }
        }
        sendResponse(method, errCode);
        return true;
    }

    /**
     * <p>
     * 他端末から検出可能な状態にする
     * </p>
     * <p>正常終了:{}を返す (key,valueは常に無し)</p>
     * <p>エラー:文字列 {@link #isAdapterAvailable()} の戻り値がfalseの場合、NOT_SUPPORTED を返す。</p>
     * <p>エラー:文字列 要求中の場合、BUSY を返す。</p>
     * <p>エラー:文字列 端末でエラーが発生した場合に返す。Error Codeは UNKNOWN_ERROR 。I/Fを参照</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     *               <ul>
     *                <li>Number params.discoverableDuration : discoverableの時間（単位は秒）（省略可、省略時2分）</li>
     *               </ul>
     * @return 要求を開始した場合は false、それ以外は true を返す
     */
    private boolean discoverableOn(String method, JSONObject params) {
        if (!isAdapterAvailable()) {
            sendResponse(method, "NOT_SUPPORTED");
            return true;
        }
        // Default of 120 seconds, used when discoverableDuration is missing or not an integer.
        int duration = 120;
        try {
            duration = params.getInt("discoverableDuration");
        } catch (Exception ex) {
            //do nothing
        }
        // Registered before the intent starts, so that onActivityResult can find the callback id.
        if (!registerPending("discoverableOn", method)) return true;
        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
            // Request code 0 must match the check in onActivityResult.
            startIntentForResult(intent, 0);
            return false;
        } catch (Exception ex) {
            //do nothing
        }
        // Reached only if starting the intent threw.
        clearPending("discoverableOn");
        sendResponse(method, "UNKNOWN_ERROR");
        return true;
    }

    /**
     * <p>ブルートゥース有効
     * </p>
     * <p>正常終了:{}を返す (key,valueは常に無し)</p>
     * <p>エラー:文字列 {@link #isAdapterAvailable()} の戻り値がfalseの場合、NOT_SUPPORTED を返す。</p>
     * <p>エラー:文字列 端末でエラーが発生した場合に返す。Error Codeは UNKNOWN_ERROR 。I/Fを参照</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     * @return 常に true を返す
     */
    private boolean enable(String method, JSONObject params) {
        if (!isAdapterAvailable()) {
            sendResponse(method, "NOT_SUPPORTED");
            return true;
        }
        boolean result = false;
        try {
            result = BluetoothAdapter.getDefaultAdapter().enable();
        } catch (Exception ex) {
            //do nothing
        }
        if (result) {
            sendComplete(method);
        } else {
            sendResponse(method, "UNKNOWN_ERROR");
        }
        return true;
    }

    /**
     * <p>ペアリング済みのブルートゥース端末一覧を返す
     * </p>
     * <p>正常終了:[{kjson},...]を返す(key,value一覧はdiscoveredCallbackを参照)</p>
     * <p>エラー:文字列 {@link #isAdapterAvailable()} の戻り値がfalseの場合、NOT_SUPPORTED を返す。</p>
     * <p>エラー:文字列 {@link #isAdapterEnabled()} の戻り値がfalseの場合、DISABLED を返す。</p>
     * <p>エラー:文字列 端末でエラーが発生した場合に返す。Error Codeは UNKNOWN_ERROR 。I/Fを参照</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     * @return 常に true を返す
     */
    private boolean getBondedDevices(String method, JSONObject params) {
        String errCode = null;
        if (!isAdapterAvailable()) errCode = "NOT_SUPPORTED";
        else if (!isAdapterEnabled()) errCode = "DISABLED";
        else {
            ArrayList<HashMap<String, Object>> devices = new ArrayList<HashMap<String, Object>>();
            boolean result = false;
            try {
                BluetoothAdapter adaptor = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> deviceSet = adaptor.getBondedDevices();
                for (BluetoothDevice device : deviceSet) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // A bonded device whose fields cannot be read is left out, and the others are
                    // still returned.
                    try {
                        map.put("name", device.getName());
                        map.put("address", device.getAddress());
                        map.put("deviceClass", deviceClassOf(device));
                        map.put("state", device.getBondState());
                        devices.add(map);
                    } catch (Exception ex) {
                        //do nothing
                    }
                }
                result = true;
            } catch (Exception ex) {
                //do nothing
            }
            if (result) {
                sendPartialResponse(method, devices);
            } else {
                sendResponse(method, "UNKNOWN_ERROR");
            }
            return true;
        }
        sendResponse(method, errCode);
        return true;
    }

    /**
     * pendingCallbacksから削除
     *
     * @param method メソッド識別子
     */
    private void clearPending(String method) {
        synchronized (pendingCallbacks) {
            pendingCallbacks.remove(method);
        }
    }

    /**
     * <p>ブルートゥース有効確認
     * </p>
     * <p>正常終了:{true|false} になる (key,valueは常に true|false のみ)</p>
     * <p>エラー:文字列 {@link #isAdapterAvailable()} の戻り値がfalseの場合、NOT_SUPPORTED を返す。</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     * @return 常に true を返す
     */
    private boolean isEnabled(String method, JSONObject params) {
        if (!isAdapterAvailable()) {
            sendResponse(method, "NOT_SUPPORTED");
            return true;
        }
        sendPartialResponse(method, isAdapterEnabled());
        return true;
    }

    /**
     * 文字列のエスケープ
     *
     * @param str 変換対象文字列
     * @return エスケープした文字列
     */
    private static String escapeString(String str) {
        if (str == null) return null;
        // Backslashes are doubled first, so the backslashes added by the later steps are not
        // doubled again. CRLF is replaced before lone LF or CR, so it gives one \n and not two.
        // Example: a\b'c followed by CRLF becomes a\\b\'c\n.
        return str.replace("\\", "\\\\")
                .replaceAll("'", "\\\\'")
                .replaceAll("\r\n", "\\\\n")
                .replaceAll("\n", "\\\\n")
                .replaceAll("\r", "\\\\n");
    }

    /**
     * <p>ブルートゥースサポート可否確認
     * </p>
     * <p>正常終了:{true|false} になる (key,valueは常に true|false のみ)</p>
     * <p>エラー:なし</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     * @return 常に true を返す
     */
    private boolean isSupported(String method, JSONObject params) {
        sendPartialResponse(method, isAdapterAvailable());
        return true;
    }

    /**
     * pendingCallbacksから取り出して削除
     *
     * @param method メソッド識別子
     * @return 登録されていたコールバック識別子
     */
    private String takePending(String method) {
        synchronized (pendingCallbacks) {
            String callbackId = pendingCallbacks.get(method);
            pendingCallbacks.remove(method);
            return callbackId;
        }
    }

    /**
     * <p>双方向通信のデータ送信
     * </p>
     * <p>正常終了:{}を返す (key,valueは常に無し)</p>
     * <p>エラー:書き込みに失敗した場合、キャンセルを返す。</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     *               <ul>
     *                <li>String params.data : 送信データ</li>
     *               </ul>
     * @return 常に true を返す
     */
    private boolean send(String method, JSONObject params) {
        String data = "";
        try {
            String param = params.getString("data");
            // Missing or empty data leaves an empty string, and zero bytes are written.
            if (param != null && param.length() > 0) data = param;
        } catch (Exception ex) {
            //do nothing
        }
        boolean result = false;
        try {
            // With no open connection, nothing is written and the call still completes.
            if (outputStream != null) {
                outputStream.write(data.getBytes());
            }
            result = true;
        } catch (Exception ex) {
            //do nothing
        }
        if (result) {
            sendComplete(method);
        } else {
            // A failed write is answered with cancel, not with an error code.
            sendCancel(method);
        }
        return true;
    }

    /**
     * <p>他端末からの接続要求の受け入れ待ちの開始
     * </p>
     * <p>正常終了:{}を返す (key,valueは常に無し)</p>
     * <p>エラー:文字列 {@link #isAdapterAvailable()} の戻り値がfalseの場合、NOT_SUPPORTED を返す。</p>
     * <p>エラー:文字列 {@link #isAdapterEnabled()} の戻り値がfalseの場合、DISABLED を返す。</p>
     * <p>エラー:文字列 端末でエラーが発生した場合に返す。Error Codeは UNKNOWN_ERROR 。I/Fを参照</p>
     *
     * @param method API から返却される場合のメソッド識別子
     * @param params パラメータ
     * @return 常に true を返す
     */
    private boolean watchConnection(String method, JSONObject params) {
        if (!isAdapterAvailable()) {
            sendResponse(method, "NOT_SUPPORTED");
            return true;
        }
        if (!isAdapterEnabled()) {
            sendResponse(method, "DISABLED");
            return true;
        }
        // create Serversocket
        final BluetoothServerSocket server;
        // The server socket is created on the calling thread, so a failure can be reported
        // straight to the caller. A null result counts as failure.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            server = adapter.listenUsingRfcommWithServiceRecord("fenmero_bluetooth", SPP_UUID);
            if (server == null) throw new Exception();
        } catch (Exception ex) {
            sendError(method, "UNKNOWN_ERROR", "listenUsingRfcommWithServiceRecord faild.");
            return true;
        }
        if (this.workerThread != null &&
                this.workerThread.isAlive() &&
                !this.workerThread.isInterrupted()) {
            this.workerThread.interrupt();
        }
        this.workerThread = new Thread() {
            private volatile BluetoothSocket socket = null;

            // A blocked accept or read ignores the interrupt, so closing the sockets ends it.
            @Override
            public void interrupt() {
                super.interrupt();
                try {
                    server.close();
                    if (socket != null) socket.close();
                } catch (Exception ex) {
                    //do nothing
                }
            }

            @Override
            public void run() {
                outputStream = null;
                InputStream input = null;
                OutputStream output = null;
                try {
                    while (true) {
                        // accept blocks until a peer connects. Since socket then stays non-null,
                        // only one connection is taken per watchConnection call.
                        if (socket == null) {
                            socket = server.accept();
                            if (socket != null) {
                                sendEvent("onWatchConnectionOpen");
                            }
                        }
                        if (socket != null) {
                            // The streams are fetched once, on the first pass after accept.
                            if (input == null) {
                                input = socket.getInputStream();
                                output = socket.getOutputStream();
                                outputStream = output;
                            }
                            byte[] buffer = new byte[10240];
                            int bytes = input.read(buffer);
                            if (bytes > 0) {
                                String str = new String(buffer, 0, bytes);
                                sendToWeb("onWatchConnectionMessage", "'" + escapeString(str) + "'");
                            }
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            Thread.currentThread().interrupt();
                            sendToWeb("onWatchConnectionClose", null);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    String msg = ex.toString();
                    // Only text containing "close" counts as a normal close here.
                    if (msg != null && msg.contains("close")) {
                        sendToWeb("onWatchConnectionClose", null);
                    } else {
                        sendToWeb("onWatchConnectionError", "{code:'UNKNOWN_ERROR', message:'" + escapeString(ex.toString()) + "'}");
                    }
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception ex2) {
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ex2) {
                        }
                    }
                    try {
                        // The server socket is closed whenever the worker ends, so a new
                        // watchConnection call is needed to accept another peer.
                        server.close();
                    } catch (Exception ex2) {
                    }
                }
            }
        };
        this.workerThread.start();
        return true;
    }

    /**
     * The device's class, or null for a device that reports none.
     */
    private static Integer deviceClassOf(BluetoothDevice device) {
        return device.getBluetoothClass() == null ? null : device.getBluetoothClass().getDeviceClass();
    }

    /**
     * ブルートゥース有効確認
     *
     * @return 有効/無効確認結果
     */
    private boolean isAdapterEnabled() {
        boolean result = false;
        try {
            // Any exception, including a missing adapter, counts as disabled.
            result = BluetoothAdapter.getDefaultAdapter().isEnabled();
        } catch (Exception ex) {
            //do nothing
        }
        return result;
    }

    /**
     * ブルートゥースサポート可否確認
     *
     * @return サポート可否結果
     */
    private boolean isAdapterAvailable() {
        boolean result = false;
        try {
            // A null default adapter means the device has no Bluetooth.
            if (BluetoothAdapter.getDefaultAdapter() != null) result = true;
        } catch (Exception ex) {
            //do nothing
        }
        return result;
    }

    /**
     * IntentCallback
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            String pendingId = takePending("discoverableOn");
            // For ACTION_REQUEST_DISCOVERABLE, the result code is the granted duration in seconds,
            // or 0 when the user declines.
            if (resultCode > 0) {
                sendComplete(pendingId);
            } else {
                sendCancel(pendingId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        context.unregisterReceiver(receiver);
    }

    /**
     * 必要パーミッション指定
     */
    @Override
    protected String[] getDefaultPermissions() {
        // These must match the permissions listed in the class comment.
        return new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }
}
