// Stand-in for the AnyChat video SDK: lets the app's code run without the native library, camera or media server.
package com.soltetra.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Callbacks are posted to the main looper and go to the listener registered when they run.
 * Messages to the remote agent (TransBuffer, VideoCallControl) are only logged under TAG.
 */
public class AnyChatCoreSDK {
    private static final String TAG = "AnyChatSDK";
    private static final int CORESDKEVENT_CAMERASTATE = 10;
    /* 服务器的营业厅与队列：{营业厅id, 队列id...} */
    private static final int[][] AREAS = {{2, 2002}};
    /* 错误码：网络/文件失败，MD5不符，任务不存在 */
    private static final int ERR_IO = 1, ERR_MD5 = 2, ERR_NO_TASK = 3;

    public static final CameraHelper mCameraHelper = new CameraHelper();
    public final VideoHelper mVideoHelper = new VideoHelper();
    public final SensorHelper mSensorHelper = new SensorHelper();

    private static AnyChatCoreSDK instance;
    private static AnyChatBaseEvent baseEvent;
    private static AnyChatVideoCallEvent videoCallEvent;
    private static AnyChatObjectEvent objectEvent;
    private static AnyChatTransDataEvent transDataEvent;
    private static AnyChatRecordEvent recordEvent;
    private static AnyChatCoreSDKEvent coreEvent;

    private static final ExecutorService net = Executors.newSingleThreadExecutor(AnyChatCoreSDK::daemon);
    private static Socket socket;
    private static volatile int selfId;
    private static int lastUserId, lastTaskId;
    private static boolean inRoom;
    private static int area, queue;
    private static long queueSince;

    private static String recordDir;
    private static ZipOutputStream recZip;
    private static File recFile;
    private static long recSince;
    private static int recFrames;

    private static String savePath;
    private static final Map<String, Task> downloads = new ConcurrentHashMap<>();
    private static final Map<String, Task> uploads = new ConcurrentHashMap<>();
    private static final Map<String, Clock> streams = new ConcurrentHashMap<>();

    private static class Task {
        volatile int status, progress;
        volatile boolean cancelled;
        File dir;
    }

    public static synchronized AnyChatCoreSDK getInstance(Context context) {
        if (instance == null) {
            instance = new AnyChatCoreSDK();
        }
        return instance;
    }

    /**
     * Empty in this stub, so no native core is loaded or started; the SDK itself initialises its
     * engine here.
     */
    public void InitSDK(int osVersion, int flags) {
    }

    public void SetBaseEvent(AnyChatBaseEvent e) {
        baseEvent = e;
    }

    public void SetVideoCallEvent(AnyChatVideoCallEvent e) {
        videoCallEvent = e;
    }

    public void SetObjectEvent(AnyChatObjectEvent e) {
        objectEvent = e;
    }

    public void SetTransDataEvent(AnyChatTransDataEvent e) {
        transDataEvent = e;
    }

    public void SetRecordSnapShotEvent(AnyChatRecordEvent e) {
        recordEvent = e;
    }

    public void SetCoreSDKEvent(AnyChatCoreSDKEvent e) {
        coreEvent = e;
    }

    public void removeEvent(Object o) {
        if (baseEvent == o) baseEvent = null;
        if (videoCallEvent == o) videoCallEvent = null;
        if (objectEvent == o) objectEvent = null;
        if (transDataEvent == o) transDataEvent = null;
        if (recordEvent == o) recordEvent = null;
        if (coreEvent == o) coreEvent = null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    }

    /* ---------- 连接、登录、房间 ---------- */

    public int Connect(final String host, final int port) {
        // Opens only a plain TCP socket with a five-second timeout and reports whether it opened;
        // no protocol is spoken over it, unlike the SDK, which connects to its media server.
        net.execute(() -> {
            closeSocket();
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 5000);
                socket = s;
            } catch (IOException e) {
                Log.w(TAG, "connect " + host + ":" + port + ": " + e);
            }
            final boolean ok = socket != null;
            post(() -> {
                if (baseEvent != null) baseEvent.OnAnyChatConnectMessage(ok);
            });
        });
        return 0;
    }

    /* 连接成功后服务器分配用户id；未连接则不应答 */
    public int LoginEx(String user, final int userId, String strUserId, String appId, int timestamp, String sig, String param) {
        // User name, appId, timestamp, signature and param are ignored, and any login on an open
        // socket succeeds with error 0. A userId of 0 or less takes the next counter value, e.g. 1
        // for the first such login.
        net.execute(() -> {
            if (socket == null) return;
            final int id = userId > 0 ? userId : ++lastUserId;
            selfId = id;
            post(() -> {
                if (baseEvent != null) baseEvent.OnAnyChatLoginMessage(id, 0);
            });
        });
        return 0;
    }

    public void Logout() {
        inRoom = false;
        net.execute(() -> {
            closeSocket();
            selfId = 0;
        });
    }

    private static void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
    }

    public void EnterRoom(final int roomId, String pwd) {
        // Always reports entry with error 0 at once, ignoring the password and contacting no
        // server.
        inRoom = true;
        post(() -> {
            if (baseEvent != null) baseEvent.OnAnyChatEnterRoomMessage(roomId, 0);
        });
    }

    public void EnterRoomEx(String roomName, String pwd) {
        EnterRoom(roomName.hashCode() & 0x7fffffff, pwd);
    }

    public void LeaveRoom(int roomId) {
        inRoom = false;
    }

    /* 本地房间里没有其他用户 */
    public int[] GetOnlineUser() {
        return new int[0];
    }

    /* 在房间内打开本地摄像头后报告设备状态 */
    public int UserCameraControl(int userId, int open) {
        if (userId == -1 && open == 1 && inRoom) {
            post(() -> {
                if (coreEvent != null) coreEvent.OnAnyChatCoreSDKEvent(CORESDKEVENT_CAMERASTATE, "{\"status\":2}");
            });
        }
        return 0;
    }

    /**
     * Does nothing and returns 0; no microphone is opened.
     */
    public int UserSpeakControl(int userId, int open) {
        return 0;
    }

    public int TransBuffer(int userId, byte[] buf, int len) {
        Log.i(TAG, "TransBuffer " + userId + " " + new String(buf, 0, len, java.nio.charset.StandardCharsets.UTF_8));
        return 0;
    }

    public int VideoCallControl(int event, int userId, int errorCode, int flags, int param, String userStr) {
        Log.i(TAG, "VideoCallControl " + event + " " + userId + " " + errorCode + " " + userStr);
        return 0;
    }

    /* ---------- 选项 ---------- */

    public static void SetSDKOptionInt(int option, int value) {
    }

    public static void SetSDKOptionString(int option, String value) {
        // Only option 12, the folder for recordings, and option 146, an image inserted into the
        // open recording, have any effect; every other string option is dropped.
        if (option == 12) {
            recordDir = value;
        } else if (option == 146) {
            insertImage(value);
        }
    }

    public static String GetSDKOptionString(int option) {
        // Only option 29 gives a value, a new random UUID on each call.
        return option == 29 ? UUID.randomUUID().toString() : "";
    }

    /* ---------- 营业厅与排队 ---------- */

    public static void ObjectSetIntValue(int objType, int objId, int info, int value) {
    }

    public static int ObjectControl(int objType, int objId, int ctrl, int p1, int p2, int p3, int p4, String s) {
        // Areas and queues come from the fixed AREAS table instead of a server, and any other
        // object type or control is ignored.
        if (objType == 4 && ctrl == 3) {
            for (int[] a : AREAS) postObject(4, a[0], 1);
            postObject(4, 0, 2);
        } else if (objType == 4 && ctrl == 401 && queuesOf(objId) != null) {
            area = objId;
            postObject(4, objId, 402);
        } else if (objType == 4 && ctrl == 402) {
            area = queue = 0;
        } else if (objType == 5 && ctrl == 501 && inArea(objId)) {
            queue = objId;
            queueSince = SystemClock.elapsedRealtime();
            postObject(5, objId, 501);
        } else if (objType == 5 && ctrl == 502 && queue == objId) {
            queue = 0;
        }
        return 0;
    }

    /* 502：排在我前面的人数（队列中只有本用户），508：进入队列后的秒数 */
    public static int ObjectGetIntValue(int objType, int objId, int info) {
        if (objType == 5 && info == 502) return queue == objId ? 0 : -1;
        if (objType == 5 && info == 508 && queueSince > 0) return (int) ((SystemClock.elapsedRealtime() - queueSince) / 1000);
        return 0;
    }

    private static int[] queuesOf(int areaId) {
        for (int[] a : AREAS) if (a[0] == areaId) return a;
        return null;
    }

    private static boolean inArea(int queueId) {
        int[] a = queuesOf(area);
        for (int i = 1; a != null && i < a.length; i++) if (a[i] == queueId) return true;
        return false;
    }

    private static void postObject(final int type, final int id, final int event) {
        post(() -> {
            if (objectEvent != null) objectEvent.OnAnyChatObjectEvent(type, id, event, 0, 0, 0, 0, "");
        });
    }

    /* ---------- 录像：插入的图片连同时间写进zip ---------- */

    public int StreamRecordCtrlEx(int userId, int start, final int flags, final int param, final String userStr) {
        synchronized (AnyChatCoreSDK.class) {
            if (start == 1 && recZip == null) {
                try {
                    File dir = new File(recordDir);
                    dir.mkdirs();
                    recFile = new File(dir, System.currentTimeMillis() + ".zip");
                    recZip = new ZipOutputStream(new FileOutputStream(recFile));
                    recSince = SystemClock.elapsedRealtime();
                    recFrames = 0;
                } catch (IOException e) {
                    Log.w(TAG, "record start: " + e);
                    return ERR_IO;
                }
            } else if (start == 0 && recZip != null) {
                final long ms = SystemClock.elapsedRealtime() - recSince;
                int err = 0;
                try {
                    recZip.putNextEntry(new ZipEntry("record.json"));
                    recZip.write(new JSONObject().put("elapse", ms).put("frames", recFrames).put("userstr", userStr)
                            .toString().getBytes("UTF-8"));
                    recZip.close();
                } catch (Exception e) {
                    Log.w(TAG, "record stop: " + e);
                    err = ERR_IO;
                }
                recZip = null;
                final int uid = selfId, error = err;
                final String path = recFile.getAbsolutePath();
                post(() -> {
                    if (recordEvent != null) recordEvent.OnAnyChatRecordEvent(uid, error, path, (int) (ms / 1000), flags, param, userStr);
                });
            }
        }
        return 0;
    }

    private static synchronized void insertImage(String json) {
        if (recZip == null) return;
        try {
            JSONObject o = new JSONObject(json);
            File f = new File(o.getString("filename"));
            try (InputStream in = new FileInputStream(f)) {
                long ms = SystemClock.elapsedRealtime() - recSince;
                recZip.putNextEntry(new ZipEntry(String.format(Locale.US, "%03d_%dms_%d_%s",
                        ++recFrames, ms, o.optInt("recordindex"), f.getName())));
                copy(in, recZip);
                recZip.closeEntry();
            }
        } catch (Exception e) {
            Log.w(TAG, "insert image: " + e);
        }
    }

    /* ---------- 文件上传：分步复制到服务器目录 ---------- */

    public int TransFileEx(final String taskGuid, int userId, final String path, int flags, String userStr) {
        // userId, flags and userStr are ignored; the file is copied in 50 ms steps into a
        // temp-folder directory named by the task GUID rather than sent to a user.
        final Task t = new Task();
        t.status = 2;
        final int taskId = ++lastTaskId;
        uploads.put(taskGuid, t);
        daemon(() -> {
            final File src = new File(path);
            final File dst = new File(new File(System.getProperty("java.io.tmpdir"), "anychat-server/" + taskGuid), src.getName());
            final long len = src.length();
            try (InputStream in = new FileInputStream(src)) {
                dst.getParentFile().mkdirs();
                byte[] b = new byte[(int) Math.min(1 << 20, len / 10 + 1)];
                long done = 0;
                try (OutputStream out = new FileOutputStream(dst)) {
                    for (int r; (r = in.read(b)) > 0; ) {
                        out.write(b, 0, r);
                        done += r;
                        t.progress = (int) (done * 100 / len);
                        Thread.sleep(50);
                    }
                }
                t.status = 3;
                final int uid = selfId;
                post(() -> {
                    if (transDataEvent != null)
                        transDataEvent.OnAnyChatTransFile(uid, src.getName(), dst.getAbsolutePath(), (int) len, 0, 0, taskId);
                });
            } catch (Exception e) {
                Log.w(TAG, "upload " + path + ": " + e);
                t.status = 4;
            }
        }).start();
        return 0;
    }

    public int QueryTransTaskInfoEx(String taskGuid, int info, AnyChatOutParam out) {
        Task t = uploads.get(taskGuid);
        if (t == null) return ERR_NO_TASK;
        out.strValue = t.status == 2 ? "{\"status\":2,\"progress\":" + t.progress + "}" : "{\"status\":" + t.status + "}";
        return 0;
    }

    /* ---------- 音频流播放：按WAV时长走的时钟 ---------- */

    private static class Clock {
        final long length;
        long pos, since;
        boolean playing;

        Clock(long length) {
            this.length = length;
        }

        long time() {
            return Math.min(length, playing ? pos + SystemClock.elapsedRealtime() - since : pos);
        }

        void control(int ctrl, int seconds) {
            if (ctrl == 1 && !playing) {
                since = SystemClock.elapsedRealtime();
                playing = true;
            } else if (ctrl == 2) {
                pos = time();
                playing = false;
            } else if (ctrl == 3) {
                pos = 0;
                playing = false;
            } else if (ctrl == 4) {
                pos = Math.min(length, seconds * 1000L);
                since = SystemClock.elapsedRealtime();
            }
        }
    }

    public int StreamPlayInit(String taskGuid, String file, int flags, String param) {
        try {
            // No audio is decoded or played; only a clock running for the WAV's length is kept.
            streams.put(taskGuid, new Clock(wavMillis(file)));
            return 0;
        } catch (IOException e) {
            Log.w(TAG, "stream " + file + ": " + e);
            return ERR_IO;
        }
    }

    public int StreamPlayControl(String taskGuid, int ctrl, int param, int flags, String s) {
        Clock c = streams.get(taskGuid);
        if (c == null) return ERR_NO_TASK;
        c.control(ctrl, param);
        return 0;
    }

    public String StreamPlayGetInfo(String taskGuid, int info) {
        Clock c = streams.get(taskGuid);
        long t = c == null ? 0 : c.time();
        int status = c != null && c.playing && t < c.length ? 1 : 0;
        return "{\"playtime\":" + t + ",\"playstatus\":" + status + "}";
    }

    public int StreamPlayDestroy(String taskGuid, int flags) {
        streams.remove(taskGuid);
        return 0;
    }

    /* PCM WAV时长(ms) = data块长度 / 每秒字节数 */
    private static long wavMillis(String file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            byte[] h = new byte[12];
            f.readFully(h);
            if (!"WAVE".equals(new String(h, 8, 4, "US-ASCII"))) throw new IOException("not a WAV file");
            long rate = 0;
            for (long pos = 12; pos + 8 <= f.length(); pos += 8 + le(h, 4) + (le(h, 4) & 1)) {
                f.seek(pos);
                f.readFully(h, 0, 8);
                String id = new String(h, 0, 4, "US-ASCII");
                if ("data".equals(id) && rate > 0) return le(h, 4) * 1000 / rate;
                if ("fmt ".equals(id)) {
                    f.seek(pos + 16);
                    f.readFully(h, 8, 4);
                    rate = le(h, 8);
                }
            }
            throw new IOException("no WAV data");
        }
    }

    private static long le(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (long) (b[o + 3] & 0xff) << 24;
    }

    /* ---------- 课件下载：90 保存目录，91 控制，92 查询 ---------- */

    public String SDKControl(int ctrl, String json) {
        try {
            JSONObject o = new JSONObject(json);
            String id = o.optString("fileid");
            if (ctrl == 90) {
                savePath = o.getString("savepath");
            } else if (ctrl == 91) {
                int code = o.getInt("ctrlcode");
                Task old = downloads.remove(id);
                if (old != null) old.cancelled = true;
                if (code == 1) {
                    download(id, o.getString("fileurl"), o.getString("filemd5"), new File(savePath, id));
                } else if (code == 4) {
                    delete(new File(savePath, id));
                }
            } else if (ctrl == 92) {
                Task t = downloads.get(id);
                if (t == null) return "{\"errorcode\":" + ERR_NO_TASK + "}";
                if (o.getInt("infocode") == 1) return "{\"errorcode\":" + t.status + ",\"progress\":" + t.progress + "}";
                ByteArrayOutputStream details = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(new File(t.dir, "ppt.json"))) {
                    copy(in, details);
                }
                return new JSONObject().put("filepath", t.dir.getAbsolutePath() + "/")
                        .put("details", new JSONObject(details.toString("UTF-8"))).toString();
            }
            return "{\"errorcode\":0}";
        } catch (Exception e) {
            Log.w(TAG, "SDKControl " + ctrl + ": " + e);
            return "{\"errorcode\":" + ERR_IO + "}";
        }
    }

    private static void download(String id, final String url, final String md5, final File dir) {
        final Task t = new Task();
        t.dir = dir;
        downloads.put(id, t);
        daemon(() -> {
            File zip = new File(dir.getPath() + ".zip");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
                long len = c.getContentLength(), done = 0;
                MessageDigest digest = MessageDigest.getInstance("MD5");
                dir.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                    byte[] b = new byte[8192];
                    for (int r; !t.cancelled && (r = in.read(b)) > 0; ) {
                        out.write(b, 0, r);
                        digest.update(b, 0, r);
                        done += r;
                        if (len > 0) t.progress = (int) (done * 99 / len);
                    }
                }
                if (t.cancelled) return;
                if (!String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5)) {
                    t.status = ERR_MD5;
                    return;
                }
                try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        File f = new File(dir, e.getName());
                        if (e.isDirectory()) {
                            f.mkdirs();
                            continue;
                        }
                        f.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(f)) {
                            copy(in, out);
                        }
                    }
                }
                t.progress = 100;
            } catch (Exception e) {
                Log.w(TAG, "download " + url + ": " + e);
                t.status = ERR_IO;
            } finally {
                zip.delete();
            }
        }).start();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int r; (r = in.read(b)) > 0; ) out.write(b, 0, r);
    }
}
