package com.dratavia.ideallife.updater;

import android.os.Handler;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.JsonObject;
import com.dratavia.ideallife.BuildConfig;
import com.dratavia.ideallife.helper.OkHttpHelper;
import com.dratavia.ideallife.manager.WebViewManager;
import com.sollenia.sdk.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class Updater {

    static final String TAG = "Updater";

    private final static String SP_KEY_APK_VERSION = "SP_KEY_APK_VERSION";
    private final static String SP_KEY_APK_IGNORE_VERSION = "SP_KEY_APK_IGNORE_VERSION";
    private final static String SP_KEY_APK_IGNORE_TIME = "SP_KEY_APK_IGNORE_TIME";
    private final static String SP_KEY_HOT_SILENCE_VERSION = "SP_KEY_HOT_SILENCE_VERSION";

    /**
     * Created in initialize on the calling thread's Looper; render, the delayed stop and the
     * download-failure toast are posted to it.
     */
    private Handler mHandler;
    private boolean mStarted = false;
    /**
     * Stays true until a prompt or progress UI is shown, and selects SKIP rather than FINISH in
     * sendCallback.
     */
    private boolean mSkipSurface = true;
    /**
     * Set once in sendCallback and not cleared in this class, so the state callback fires at most
     * once for the singleton's lifetime.
     */
    private boolean mAlreadySendCallback = false;

    private Runnable mApkTaskRunnable;
    private Runnable mHotTaskRunnable;

    private UpdaterFragment mUpdaterFragment;

    private Callback mCallback;

    private File mSandboxFile;
    private File mOldWwwFile;
    private File mNewWwwFile;
    private File mWwwFile;
    private File mApkFile;
    private File mIndexFile;
    private Timer mTaskTimer;

    private SPUtils mSP;

    private static Updater sInstance;

    /**
     * Lazy creation under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized Updater getInstance() {
        if (sInstance == null) {
            sInstance = new Updater();
        }
        return sInstance;
    }

    public void initialize(UpdaterFragment updaterFragment) {
        // 初始化参数
        mHandler = new Handler();
        mUpdaterFragment = updaterFragment;

        // 初始化目录
        mSandboxFile = new File(PathUtils.getInternalAppFilesPath(), "sandbox");
        mWwwFile = new File(mSandboxFile, "www");
        mOldWwwFile = new File(mSandboxFile, "www_old");
        mNewWwwFile = new File(mSandboxFile, "www_new");
        mApkFile = new File(PathUtils.getInternalAppCachePath(), "update.apk");
        mIndexFile = new File(mWwwFile, "index.html");

        mSP = SPUtils.getInstance(TAG);
        // For versionName 1.2.0 and versionCode 12 the key is "1.2.0(12)".
        String currentApkVersion = String.format(Locale.getDefault(), "%s(%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
        // On the first launch or after a new APK install, the stored key differs and every
        // downloaded www copy is discarded, because it belongs to the previous package.
        if (!mSP.getString(SP_KEY_APK_VERSION, "").equals(currentApkVersion)) {
            LogUtil.d(TAG, "原生覆盖安装重置www文件夹");
            clearWWW();
            mSP.put(SP_KEY_APK_VERSION, currentApkVersion);
        } else {
            // 安装热静默更新
            if (mSP.contains(SP_KEY_HOT_SILENCE_VERSION)) {
                // A version staged by a silent (START) hot update is swapped into www now, before
                // checkWWW validates it.
                installHot();
            }
            // 检查WWW
            checkWWW();
        }
        // Runs on both branches; task does nothing until a task Runnable has been set.
        initTask();
    }

    private void initTask() {
        if (mTaskTimer == null) {
            mTaskTimer = new Timer();
            // Ticks every 200 ms on the Timer's own thread, starting immediately.
            mTaskTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    task();
                }
            }, 0, 200);
        }
    }

    private void task() {
        // Reads the field once into a local, so a concurrent stop nulling it cannot cause a null
        // call between the check and run.
        Runnable apkTaskRunnable = mApkTaskRunnable;
        if (apkTaskRunnable != null) {
            apkTaskRunnable.run();
        } else {
            Runnable hotTaskRunnable = mHotTaskRunnable;
            if (hotTaskRunnable != null) {
                hotTaskRunnable.run();
            }
        }
    }

    /**
     * The flag makes repeat calls no-ops until stop clears it.
     */
    public synchronized void start(Callback callback) {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mCallback = callback;
        checkUpdate();
    }

    public synchronized void stop() {
        // The callback is sent before the tasks are cleared; stop is synchronized because network,
        // timer, download and Handler threads all call it.
        sendCallback();
        mStarted = false;
        mApkTaskRunnable = null;
        mHotTaskRunnable = null;
        mUpdaterFragment.hide();
    }

    private void clearWWW() {
        // The true flag asks SPUtils to commit the removal synchronously.
        mSP.remove(SP_KEY_HOT_SILENCE_VERSION, true);
        FileUtils.deleteDir(mWwwFile);
        FileUtils.deleteDir(mOldWwwFile);
        FileUtils.deleteDir(mNewWwwFile);
    }

    private boolean checkWWW() {
        // www counts as valid only if index.html exists, is non-empty and yields a non-empty
        // webVersion; otherwise the previous copy is restored.
        if (!mIndexFile.exists() || mIndexFile.length() == 0 || Utils.isEmpty(getMainAppVersion())) {
            LogUtil.w(TAG, "壳应用回滚");
            rollBack();
            return false;
        }
        return true;
    }

    private void sendCallback() {
        if (mAlreadySendCallback) {
            return;
        }
        mAlreadySendCallback = true;
        // SKIP means no update UI was shown; FINISH means a prompt or progress screen appeared.
        UpdateState state = mSkipSurface ? UpdateState.SKIP : UpdateState.FINISH;
        // Throws if WebViewManager has no main view registered.
        Objects.requireNonNull(WebViewManager.INSTANCE.getMain()).onUpdateStateChanged(state);
    }

    private void rollBack() {
        mSP.remove(SP_KEY_HOT_SILENCE_VERSION);
        // Restores the previous www; with no backup everything is wiped, and getIndexUrl then
        // falls back to the bundled asset page.
        if (mOldWwwFile.exists()) {
            Utils.deleteFile(mWwwFile);
            mOldWwwFile.renameTo(mWwwFile);
        } else {
            clearWWW();
        }
    }

    private void installHot() {
        // The staged marker is cleared first, so a failed install is not retried at the next
        // launch.
        mSP.remove(SP_KEY_HOT_SILENCE_VERSION);
        if (!mNewWwwFile.exists()) {
            return;
        }
        // Rotation order: drop the old backup, move the current www to backup, then promote
        // www_new.
        Utils.deleteFile(mOldWwwFile);
        mWwwFile.renameTo(mOldWwwFile);
        mNewWwwFile.renameTo(mWwwFile);
    }

    public String getIndexUrl() {
        // Downloaded files take precedence over the copy bundled in assets.
        if (mIndexFile.exists()) {
            return "file://" + mIndexFile.getAbsolutePath();
        } else {
            return "file:///android_asset/main/index.html";
        }
    }

    public String getMainAppVersion() {
        String version = "";
        try {
            String json;
            if (mIndexFile.exists()) {
                json = FileIOUtils.readFile2String(new File(mWwwFile, "version.json"));
            } else {
                json = ResourceUtils.readAssets2String("main/version.json");
            }
            JSONObject jsonObject = new JSONObject(json);
            // The version is upper-cased, so "v1.0.3" becomes "V1.0.3"; an unreadable file or bad
            // JSON leaves it as "".
            version = jsonObject.optString("webVersion").toUpperCase();
        } catch (Exception e) {
            LogUtil.w(TAG, "无法获取壳应用版本");
        }
        return version;
    }

    private void checkUpdate() {
        new Thread(() -> {
            JsonObject params = new JsonObject();
            // The native version is prefixed with "V", so 1.2.0 is sent as "V1.2.0".
            params.addProperty("version", "V" + BuildConfig.VERSION_NAME);
            params.addProperty("hotUpdateVersion", getMainAppVersion());
            params.addProperty("phoneSystemType", "ANDROID");
            params.addProperty("terminalIdentifying", BuildConfig.APPLICATION_ID);

            // Both OkHttp callbacks run on OkHttp worker threads, not the main thread.
            OkHttpHelper.Companion.getDefault().post("/app/version/update", params, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "无法获取更新信息");
                    stop();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any JSON error in the body is caught below and ends the run through stop.
                    String body = response.body().string();
                    Log.d(TAG, body);
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        parseUpdateInfo(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        stop();
                    }
                }
            });
        }).start();
    }

    final void parseUpdateInfo(JSONObject jsonObject) {
        int code = jsonObject.optInt("code");
        JSONObject data = jsonObject.optJSONObject("data");
        // A non-zero code or missing data ends the run with no UI.
        if (code != 0 || data == null) {
            Log.d(TAG, "无法获取更新信息");
            stop();
        } else {
            JSONObject apk = data.optJSONObject("newProtogenesisVersionResponseDTO");
            JSONObject hot = data.optJSONObject("hotVersionResponseDTO");
            if (apk == null && hot == null) {
                stop();
            }  else {
                // The APK task is built first so createHotTask can see whether an APK task is
                // pending before deciding to stop.
                createApkTask(apk);
                createHotTask(hot);
            }
        }
    }

    private void render() {
        LogUtil.d(TAG, "渲染壳应用");
        if (mCallback != null) {
            // The shell is loaded on mHandler's thread with the URL resolved at post time, after
            // any install or rollback.
            mHandler.post(() -> mCallback.render(getIndexUrl()));
        }
    }

    private void downloadApk(JSONObject apk) {
        // A missing or rejected URL ends the run with a toast instead of a download.
        if (apk == null || !Utils.checkUrl(apk.optString("fileUrl"))) {
            mUpdaterFragment.toast("无效的下载路径");
            stop();
            return;
        }
        mUpdaterFragment.showProgress("下载中", null);
        Utils.downloadFile(apk.optString("fileUrl"), mApkFile, new Utils.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // Integer percent to fraction: 45 becomes 0.45.
                mUpdaterFragment.updateProgress(progress * 0.01f);
            }

            @Override
            public void onSuccess() {
                // On API 23 and below the cached APK is chmod 755, presumably so the system
                // installer can read it.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
                    try {
                        Runtime.getRuntime().exec("chmod 755 " + mApkFile).waitFor();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "安装文件权限修改失败");
                    }
                }
                AppUtils.installApp(mApkFile);
                stop();
                // The process is killed one second after the installer is launched.
                mHandler.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 1000);
            }

            @Override
            public void onFailed() {
                // Posted to mHandler so the toast and stop run on its thread rather than the
                // download thread.
                mHandler.post(() -> {
                    mUpdaterFragment.toast("下载失败");
                    stop();
                });
            }
        });
    }

    private void createApkTask(JSONObject apk) {
        if (apk == null) {
            //Apk任务由弹框开始，为空则等待Hot任务
            return;
        }

        // Only updateTip "PROTOGENESIS" forces the update; forced prompts also bypass the ignore
        // window below.
        boolean force = "PROTOGENESIS".equals(apk.optString("updateTip"));
        String version = apk.optString("version");

        if (!force && mSP.getString(SP_KEY_APK_IGNORE_VERSION, "").equals(version)) {
            // 3天内不再次弹出
            long lastTime = mSP.getLong(SP_KEY_APK_IGNORE_TIME, 0);
            // Three days is 259,200,000 ms, which still fits in an int.
            if (System.currentTimeMillis() - lastTime < 1000 * 60 * 60 * 24 * 3) {
                // No prompt: createHotTask, which runs next, stops when there is no hot task either
                return;
            }
        }
        mApkTaskRunnable = new Runnable() {

            // The timer calls run every 200 ms while this task is set; the flag ensures the prompt
            // is shown only once.
            private boolean isRunning = false;

            @Override
            public void run() {
                if (isRunning) {
                    return;
                }
                isRunning = true;
                mSkipSurface = false;
                // Confirming drops the hot task and downloads the APK; dismissing records this
                // version and time for the three-day skip, then clears the APK task so the timer
                // moves to the hot task.
                mUpdaterFragment.showMessage(version, apk.optString("description"), force, view -> {
                    mHotTaskRunnable = null;
                    downloadApk(apk);
                }, view -> {
                    mApkTaskRunnable = null;
                    mSP.put(SP_KEY_APK_IGNORE_VERSION, version);
                    mSP.put(SP_KEY_APK_IGNORE_TIME, System.currentTimeMillis());
                    // With no hot task left there is nothing more to do.
                    if (mHotTaskRunnable == null) {
                        stop();
                    }
                });
            }
        };
    }

    private void createHotTask(JSONObject hot) {
        // The run stops only when no APK task is waiting; otherwise the APK prompt still drives
        // it.
        if (hot == null) {
            //Hot任务为空则等待Apk任务
            if (mApkTaskRunnable == null) {
                stop();
            }
            return;
        }
        String fileUrl = hot.optString("fileUrl");
        String extractFileUrl = hot.optString("extractFileUrl");
        // Both the package URL and the per-file base URL must pass Utils.checkUrl.
        if (!Utils.checkUrl(fileUrl) || !Utils.checkUrl(extractFileUrl)) {
            if (mApkTaskRunnable == null) {
                stop();
            }
            return;
        }
        mHotTaskRunnable = new Runnable() {

            private boolean isRunning = false;

            @Override
            public void run() {
                if (isRunning) {
                    return;
                }
                isRunning = true;

                String version = hot.optString("version");
                // This version was already downloaded silently and waits for installHot at the
                // next initialize.
                if (mSP.getString(SP_KEY_HOT_SILENCE_VERSION, "").equals(version)) {
                    stop();
                    return;
                }
                // Clears any older staged marker before www_new is overwritten, so a partly
                // written folder is not installed at the next launch.
                mSP.remove(SP_KEY_HOT_SILENCE_VERSION);

                // START means a silent update: the UI is hidden and the state callback sent at
                // once, while files download in the background.
                boolean isStart = "START".equals(hot.optString("updateStatus"));

                // 如果是初始化热加载，则不弹框
                if (isStart) {
                    mUpdaterFragment.hide();
                    sendCallback();
                } else {
                    mSkipSurface = false;
                    mUpdaterFragment.showProgress("资料包更新中...", "优化升级后体验更佳");
                }

                // The download runs on its own thread so the timer tick returns at once; isRunning
                // keeps later ticks from starting another.
                new Thread(() -> {
                    Log.d(TAG, "正在获取远程指纹列表");
                    // The manifest is a JSON array of objects, each with a relative "file" path
                    // and its "hash".
                    ResponseBody responseBody = Utils.downloadFile(extractFileUrl + "/chcp.manifest");
                    if (responseBody == null) {
                        stop();
                        return;
                    }
                    try {
                        Log.d(TAG, "正在下载热更新包");
                        if (!isStart) {
                            mUpdaterFragment.updateProgressMessage("资料包更新中...");
                        }
                        String manifestString = responseBody.string();
                        JSONArray manifests = new JSONArray(manifestString);

                        // The manifest is kept with the new files in www_new.
                        Utils.saveFile(new File(mNewWwwFile, "chcp.manifest"), manifestString);

                        //开始下载
                        for (int i = 0; i < manifests.length(); i++) {
                            if (!isStart) {
                                // Progress is reported before each file: with 10 entries, entry 3
                                // shows 0.3.
                                mUpdaterFragment.updateProgress(i * 1f / manifests.length());
                            }
                            JSONObject info = manifests.getJSONObject(i);
                            String path = info.getString("file");
                            String hash = info.getString("hash");

                            if (Utils.isEmpty(path) || Utils.isEmpty(hash)) {
                                stop();
                                if (!isStart) {
                                    mUpdaterFragment.toast("资料包更新错误");
                                }
                                return;
                            }
                            // The same relative path is resolved in both the current and the new
                            // directory.
                            File oldFile = new File(mWwwFile, path);
                            File newFile = new File(mNewWwwFile, path);
                            // Entries that resolve outside their directory, such as "../x", abort
                            // the whole update.
                            if (!isInside(mWwwFile, oldFile) || !isInside(mNewWwwFile, newFile)) {
                                stop();
                                if (!isStart) {
                                    mUpdaterFragment.toast("资料包更新错误");
                                }
                                return;
                            }
                            // 新文件哈希值不符且无法从旧文件复制时重新下载文件
                            if (!hash.equals(Utils.hash(newFile))
                                    && (!hash.equals(Utils.hash(oldFile)) || !Utils.copyFile(oldFile, newFile))) {
                                // Reached only when www_new lacks a matching file and the current
                                // www has no matching copy to reuse.
                                String errorMessage = "";
                                // Up to three attempts; errorMessage holds the last failure's text
                                // and is reset to "" when a save succeeds.
                                for (int j = 0; j < 3; j++) {
                                    String hintMessage;
                                    ResponseBody body = Utils.downloadFile(String.format("%s/%s", extractFileUrl, path));
                                    if (body == null) {
                                        hintMessage = "网络错误";
                                    } else {
                                        byte[] data = body.bytes();
                                        // Content whose hash differs from the manifest counts as a
                                        // failed attempt and is not saved.
                                        if (!hash.equals(Utils.hash(data))) {
                                            hintMessage = "资料包更新错误";
                                        } else {
                                            if (Utils.saveFile(newFile, data)) {
                                                errorMessage = "";
                                                break;
                                            }
                                            hintMessage = "无法保存文件";
                                        }
                                    }
                                    errorMessage = hintMessage;
                                }
                                if (!errorMessage.isEmpty()) {
                                    stop();
                                    if (!isStart) {
                                        mUpdaterFragment.toast(errorMessage);
                                    }
                                    return;
                                }
                            }
                        }
                        // Writing version.json is what lets getMainAppVersion, and so checkWWW,
                        // read the new webVersion.
                        File versionFile = new File(mNewWwwFile, "version.json");
                        JSONObject versionJsonObject = new JSONObject();
                        try {
                            versionJsonObject.put("webVersion", version);
                        } catch (Exception e) {

                        }
                        Utils.saveFile(versionFile, versionJsonObject.toString());

                        // A silent update is only marked as staged; initialize installs it at the
                        // next launch.
                        if (isStart) {
                            mSP.put(SP_KEY_HOT_SILENCE_VERSION, version, true);
                            stop();
                        } else {
                            // An interactive update is installed at once; checkWWW rolls back if
                            // the new www is invalid.
                            installHot();
                            if (checkWWW()) {
                                mUpdaterFragment.updateProgress(1f);
                                mUpdaterFragment.updateProgressMessage("更新完成");
                                // The shell is rendered at once, while stop waits 3.5 seconds so
                                // "更新完成" stays visible.
                                mHandler.postDelayed(() -> stop(), 3500);
                                render();
                            } else {
                                // Renders whatever rollBack left: the previous www, or the bundled
                                // page.
                                render();
                                stop();
                                mUpdaterFragment.toast("资料包更新失败");
                            }
                        }
                    } catch (Exception e) {
                        stop();
                        if (!isStart) {
                            mUpdaterFragment.toast("资料包更新错误");
                        }
                        e.printStackTrace();
                    }
                }).start();
            }
        };
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test.
     */
    private static boolean isInside(File base, File file) {
        try {
            // The trailing separator keeps a sibling from matching: base /a/www gives "/a/www/",
            // which /a/www_old/x does not start with.
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * Implemented by the screen that loads the shell; it receives the URL chosen by getIndexUrl.
     */
    public interface Callback {

        void render(String indexUrl);

    }

    public void onRenderComplete(String pageName, boolean fail) {

    }

}
