/*
 * Downloads data over HTTP, either saving the body to a cache file or parsing it as a JSONObject.
 * fetchFile derives a cache path from the URL and reuses that file if it is under 24 hours old.
 * Otherwise it queues a download on the shared static executor. Cache hits invoke the callback on
 * the caller's thread, while downloads invoke it on the executor's thread. loadBitmap builds on
 * fetchFile, decoding the file and premultiplying its alpha before delivery.
 */
package com.renmelio.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.renmelio.Raster;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/***
 * Data fetching utility
 */
public class JsonFetcher {

    private static final String TAG = JsonFetcher.class.getName();

    /**
     * fetchFileAsync and fetchJsonAsync both queue their tasks here.
     */
    static ThreadPool executor = new ThreadPool(1);

    /** Performs a single HTTP download. */
    public static File download(String urlString, File file) {
        // Streams the body in 4096-byte chunks; any exception, including an HTTP error status
        // thrown by getInputStream, deletes the file and returns null, otherwise the given File is
        // returned.
        URL url = null;
        try {
            url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // try-with-resources closes both streams before the finally block disconnects.
            try (InputStream inputStream = urlConnection.getInputStream();
                 OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file), 4096)) {
                byte[] bytes = new byte[4096];
                for (int count; (count = inputStream.read(bytes)) != -1;) {
                    outputStream.write(bytes, 0, count);
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Do not leave a partial file behind; it would be served from the cache.
            if (file != null) {
                file.delete();
            }
            file = null;
        }
        return file;
    }

    /**
     * Returns null for a malformed URL; for a file part "/a/b.png?x=1" the name ends with
     * "_b.png?x=1", and nothing is appended when the file part ends in '/'.
     */
    public static String cacheFileName(String urlStr) {
      String path = null;
      try {
        URL url = new URL(urlStr);
        int hostHash = url.getHost().hashCode();
        int pathHash = url.getPath().hashCode();
        path = AppUtils.getCacheDirectory() + "/" +
            Integer.toHexString(hostHash) + "_" + Integer.toHexString(pathHash);
        String fileName = url.getFile();
        int p = fileName.lastIndexOf('/');
        if (p >= 0 && p + 1 < fileName.length()) {
          path += "_" + fileName.substring(p + 1);
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
      return path;
    }

    /**
     * Returns null on any exception, including a body that is not a JSON object.
     */
    public static JSONObject fetchJson(String urlStr, String query) {
      JSONObject json = null;
      try {
        if (query != null) {
          urlStr += "?" + query;
        }
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setUseCaches(false);
        Log.d(TAG, "HttpURLConnection starts.");
        long t = System.currentTimeMillis();
        conn.connect();
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        // Line terminators are discarded, so the parsed text is the body's lines joined directly.
        for (String line = null; (line = in.readLine()) != null; ) {
          sb.append(line);
        }
        String jsonStr = sb.toString();
        json = new JSONObject(jsonStr);
        in.close();
        conn.disconnect();
        t = System.currentTimeMillis() - t;
        Log.d(TAG, "HttpURLConnection ends. t = " + t);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return json;
    }

    public interface JsonCallback {
        public void onJsonReady(JSONObject json);
    }

    public interface FileCallback {
        public void onFileReady(File file);
    }

    public interface BitmapCallback {
      // The returned Bitmap has premultiplied alpha.
      abstract public void onBitmapReady(Bitmap bitmap);
    }

    /**
     * The callback receives null if the download or the decode fails, and runs on whichever thread
     * fetchFile calls back on.
     */
    public static void loadBitmap(final String url, final BitmapCallback callback) {
      fetchFile(url, new FileCallback() {
        @Override
        public void onFileReady(File file) {
          if (file == null) {
            Log.d(TAG, url + " : onFileReceived() gets null");
            callback.onBitmapReady(null);
          } else {
            Bitmap bitmap = Raster.loadBitmap(file.getPath());
            if (bitmap == null) {
              Log.d(TAG, "Failed to load " + file.getPath());
              callback.onBitmapReady(null);
            } else {
              if (!Raster.isPremultiplied(bitmap)) Raster.premultiplyInPlace(bitmap);
              callback.onBitmapReady(bitmap);
            }
          }
        }
      });
    }

    public static void fetchFile(String url, FileCallback callback) {
      String path = cacheFileName(url);
      // For a malformed URL nothing is fetched and the callback is never invoked.
      if (path != null) {
        File file = new File(path);
        if (file.exists()) {
          // 24 * 60 * 60 * 1000 = 86,400,000 ms; an older file is deleted and downloaded again.
          if (System.currentTimeMillis() - file.lastModified() < 24 * 60 * 60 * 1000) {
            callback.onFileReady(file);
            return;
          }
          file.delete();
        }
        fetchFileAsync(url, path, callback);
      }
    }

    public static void fetchFileAsync(String url, String path, FileCallback callback) {
      class FileTask implements Runnable {
        final String url;
        final String path;
        final FileCallback callback;
        FileTask(String url, String path, FileCallback callback) {
          this.url = url;
          this.path = path;
          this.callback = callback;
        }

        @Override
        public void run() {
          File file = downloadToPath(url, path);
          if (file == null) {
            Log.d(TAG, "failed to get " + url);
          }
          // The callback is optional, and it receives null when the download failed.
          if (callback != null)
            callback.onFileReady(file);
        }
      };
      executor.execute(new FileTask(url, path, callback));
    }

    public static void fetchJsonAsync(String url, String query, JsonCallback callback) {
        class JsonTask implements Runnable {
            final String url;
            final String query;
            final JsonCallback callback;

            JsonTask(String url, String query, JsonCallback callback) {
                this.url = url;
                this.query = query;
                this.callback = callback;
            }

            @Override
            public void run() {
                JSONObject json = fetchJson(url, query);
                // A failed or unparsable fetch produces no callback at all.
                if (callback != null && json != null) callback.onJsonReady(json);
            }
        };
        executor.execute(new JsonTask(url, query, callback));
    }

    /** Performs a single HTTP download. */
    public static File downloadToPath(String url, String path) {
        File f = new File(path);
        return download(url, f);
    }

  /**
   * For "a?x=1&y=2" and "y", the match is "&y=" at 5, so p1 = 5 + 1 + 2 = 8, no later '&' is
   * found, and "2" is returned undecoded.
   */
  public static String getQueryParam(String url, String param) {
    String key = param.endsWith("=") ? param : param + "=";
    int p = url.indexOf("?" + key);
    if (p < 0) {
      p = url.indexOf("&" + key);
      if (p < 0) return null;
    }
    int p1 = p + 1 + key.length();
    int p2 = url.indexOf('&', p1);
    return (p2 > 0 ? url.substring(p1, p2) : url.substring(p1));
  }

}
