/*
 * Gives the updater its file and network helpers: checking URLs, saving and copying files,
 * deleting directories recursively, MD5 hashing, and downloads. The saveFile overloads all end in
 * the private stream version, which creates missing parent directories and copies the data in 8 KB
 * chunks. Downloads use one shared OkHttp client. The blocking form returns a response body that
 * the caller must close. The asynchronous form writes to a file and reports progress and the
 * outcome to a DownloadListener on OkHttp's callback thread.
 */
package com.dratavia.ideallife.updater;

import com.sollenia.sdk.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * File and download helpers of the updater. hash is the lowercase hex MD5 that chcp.manifest lists.
 */
final class Utils {

    /**
     * One shared client, so every download reuses its connection pool. A connect takes at most 10
     * s, and a read waits at most 30 s between bytes.
     */
    private static final OkHttpClient sHttp = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Callbacks come from OkHttp's background thread. onProgress carries whole percents from 0 to
     * 100.
     */
    interface DownloadListener {
        void onProgress(int progress);

        void onSuccess();

        void onFailed();
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True only for a non-empty string that OkHttp can parse as an http or https URL.
     */
    static boolean checkUrl(String url) {
        return !isEmpty(url) && HttpUrl.parse(url) != null;
    }

    /**
     * Deletes the children depth-first. File.delete fails on a directory that is not empty.
     */
    static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // The result is ignored, so a file that cannot be deleted is left in place with no report.
        file.delete();
    }

    /**
     * Any IOException, including a missing source file, returns false and is not thrown.
     */
    static boolean copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from)) {
            return saveFile(to, in);
        } catch (IOException e) {
            return false;
        }
    }

    static boolean saveFile(File file, String content) {
        return saveFile(file, content.getBytes(StandardCharsets.UTF_8));
    }

    static boolean saveFile(File file, byte[] data) {
        try {
            return saveFile(file, new ByteArrayInputStream(data));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false, without opening the file, when a missing parent directory cannot be created.
     */
    private static boolean saveFile(File file, InputStream in) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies until read returns -1. An existing file is overwritten from the start,
            // because FileOutputStream truncates it.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        }
    }

    /**
     * "" for a file that is missing or unreadable, so it never matches a manifest hash.
     */
    static String hash(File file) {
        // A directory also counts as missing here.
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return hex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }

    static String hash(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each byte becomes two lowercase hex digits: 0x0a gives "0a" and -1 gives "ff". A 16-byte MD5
     * digest gives 32 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Blocking GET; the body of a successful response, or null.
     */
    static ResponseBody downloadFile(String url) {
        try {
            // The body stays open on success; the caller must close it or the connection is never
            // released.
            Response response = sHttp.newCall(new Request.Builder().url(url).build()).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
            // Closes a non-2xx response here, because its body is never handed out.
            response.close();
        } catch (Exception e) {
            LogUtil.w(Updater.TAG, "downloadFile " + url + " " + e.getMessage());
        }
        return null;
    }

    /**
     * Asynchronous GET into file, reporting whole percents while the length is known.
     */
    static void downloadFile(String url, File file, DownloadListener listener) {
        // Returns at once. The body is streamed in onResponse on OkHttp's thread.
        sHttp.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                // A non-2xx status is reported as onFailed, just like a network error.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    listener.onFailed();
                    return;
                }
                // The mkdirs result is not checked. A failure shows up as an IOException when the
                // output stream is opened.
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                // -1 when the server sends no Content-Length.
                long total = body.contentLength();
                try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    long sum = 0;
                    // Starts at -1, so the first chunk always reports, even at 0 %.
                    int last = -1;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        sum += n;
                        // Example: with total 20000, a read that brings sum to 8192 gives 819200 /
                        // 20000 = 40. With an unknown length, every chunk computes 0, so 0 is
                        // reported only once.
                        int progress = total > 0 ? (int) (sum * 100 / total) : 0;
                        if (progress != last) {
                            last = progress;
                            listener.onProgress(progress);
                        }
                    }
                } catch (IOException e) {
                    // A partly written file is left on disk; only onFailed is reported.
                    listener.onFailed();
                    return;
                }
                // Reached only after the whole stream has been copied and both streams are closed.
                listener.onSuccess();
            }
        });
    }
}
