package com.landanor.linkservice.utils.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import com.landanor.linkservice.retrofit.ServerSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a URL into a file, reporting the bytes written so far. download runs in the
 * background and reports on the main thread; downloadSync blocks and reports on the calling
 * thread.
 */
public class DownloadUtils {
    /**
     * The one instance, which callers reach as instance or getInstance(). This class stays in Java:
     * its listener is overridden with path as String? by one caller and as String by another, which
     * only a Java interface's platform type allows.
     */
    public static final DownloadUtils instance = new DownloadUtils();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static DownloadUtils getInstance() {
        return instance;
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(long progress);

        void onDownloadFailed();
    }

    private Call newCall(String url) {
        return client.newCall(new Request.Builder().url(ServerSetting.url(url)).build());
    }

    public void download(String url, final String directory, final String path, final OnDownloadListener listener) {
        newCall(url).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) mainHandler.post(listener::onDownloadFailed);
            }

            @Override
            public void onResponse(Call call, Response response) {
                save(response, directory, path, new OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(String path) {
                        mainHandler.post(() -> listener.onDownloadSuccess(path));
                    }

                    @Override
                    public void onDownloading(long progress) {
                        mainHandler.post(() -> listener.onDownloading(progress));
                    }

                    @Override
                    public void onDownloadFailed() {
                        if (!call.isCanceled()) mainHandler.post(listener::onDownloadFailed);
                    }
                });
            }
        });
    }

    public void downloadSync(String url, String directory, String path, OnDownloadListener listener) {
        try {
            save(newCall(url).execute(), directory, path, listener);
        } catch (IOException e) {
            listener.onDownloadFailed();
        }
    }

    /**
     * Progress is reported at most every 200 ms while the body is copied.
     */
    private void save(Response response, String directory, String path, OnDownloadListener listener) {
        try {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP " + response.code());
            new File(directory).mkdirs();
            long written = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(path)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (System.currentTimeMillis() - reported >= 200) {
                        reported = System.currentTimeMillis();
                        listener.onDownloading(written);
                    }
                }
            }
            listener.onDownloading(written);
            listener.onDownloadSuccess(path);
        } catch (IOException e) {
            listener.onDownloadFailed();
        } finally {
            response.close();
        }
    }

    /**
     * Cancels the downloads still running; their listeners hear nothing more.
     */
    public void onDestroy() {
        client.dispatcher().cancelAll();
    }
}
