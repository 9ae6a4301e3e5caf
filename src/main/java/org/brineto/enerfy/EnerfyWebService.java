package org.brineto.enerfy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.brineto.enerfy.obd.DriveService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own calls to the backend (push receipts, log uploads). Paths are relative to the
 * backend address setting (R.string.backend_url). Every call runs on its own background thread
 * and its listener is called on that thread.
 */
public class EnerfyWebService
{
    private static final String TAG = "EnerfyWebService";
    private static final String UPLOAD_PATH = "v2/file/upload";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final int BUFFER_SIZE = 4096;

    private static EnerfyWebService mInstance;

    private final Context mContext;

    public interface JsonRequestListener
    {
        void onError(int errorcode, String errormsg) throws JSONException;
        /** data is the parsed answer: a JSONObject, a JSONArray or else the text itself. */
        void onSuccess(Object data, String message) throws JSONException;
    }

    public interface FileUploadListener
    {
        /** progress in percent, 0 to 100. */
        void onProgress(float progress) throws JSONException;
        void onSuccess() throws JSONException;
        void onError(int errorcode, String errormsg) throws JSONException;
    }

    private EnerfyWebService(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public static synchronized EnerfyWebService getSingleton(Context context)
    {
        // One instance per application (a new one only when the application itself is new).
        if (mInstance == null || mInstance.mContext != context.getApplicationContext())
            mInstance = new EnerfyWebService(context);
        return mInstance;
    }

    /**
     * POSTs body to the backend. With authorize the logged-in user's token goes along (none when
     * logged out); with async the call runs on a new thread, else on the caller's.
     * A status other than 2xx gives onError with that status; no answer at all gives status 0.
     */
    public void postJsonFeed(final String path, final boolean authorize, boolean async, final String contentType, final String body, final JsonRequestListener listener)
    {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    byte[] bytes = body.getBytes("UTF-8");
                    conn = open(path, authorize);
                    conn.setRequestProperty("Content-Type", contentType);
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = conn.getOutputStream();
                    out.write(bytes);
                    out.close();
                    int status = conn.getResponseCode();
                    if (status / 100 != 2) {
                        listener.onError(status, readAll(conn.getErrorStream(), conn.getResponseMessage()));
                        return;
                    }
                    String answer = readAll(conn.getInputStream(), "");
                    listener.onSuccess(parse(answer), answer);
                } catch (IOException e) {
                    Log.e(TAG, "postJsonFeed " + path + ": " + e);
                    try {
                        listener.onError(0, e.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        };
        if (async)
            new Thread(request).start();
        else
            request.run();
    }

    /**
     * Sends the file as it is on disk, with its name, id and category, to the backend's file
     * upload. Progress goes from 0 to 100 as the bytes are written.
     */
    public void uploadFile(final String path, final int id, final String category, final FileUploadListener listener) throws JSONException
    {
        final File file = new File(path);
        if (!file.isFile()) {
            listener.onError(0, "No file " + path);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    long length = file.length();
                    String urlPath = String.format(Locale.US, "%s?category=%s&id=%d&fileName=%s",
                            UPLOAD_PATH, encode(category), id, encode(file.getName()));
                    conn = open(urlPath, true);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setFixedLengthStreamingMode(length);
                    listener.onProgress(0);
                    InputStream in = new FileInputStream(file);
                    try {
                        OutputStream out = conn.getOutputStream();
                        byte[] buffer = new byte[BUFFER_SIZE];
                        long sent = 0;
                        int count;
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                            sent += count;
                            listener.onProgress(sent * 100f / length);
                        }
                        out.close();
                    } finally {
                        in.close();
                    }
                    int status = conn.getResponseCode();
                    if (status / 100 != 2) {
                        listener.onError(status, readAll(conn.getErrorStream(), conn.getResponseMessage()));
                        return;
                    }
                    Log.d(TAG, String.format("Uploaded %s (%d bytes)", path, length));
                    listener.onSuccess();
                } catch (IOException e) {
                    Log.e(TAG, "uploadFile " + path + ": " + e);
                    try {
                        listener.onError(0, e.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }).start();
    }

    private HttpURLConnection open(String path, boolean authorize) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(mContext.getString(R.string.backend_url) + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        if (authorize) {
            String token = EnerfyApp.getSingleton(mContext).getAuthToken();
            if (token != null)
                conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    private static Object parse(String answer)
    {
        String text = answer.trim();
        try {
            if (text.startsWith("{"))
                return new JSONObject(text);
            if (text.startsWith("["))
                return new JSONArray(text);
        } catch (JSONException e) {
            // not JSON after all: hand on the text
        }
        return answer;
    }

    /** The stream's text, or otherwise when there is no stream. */
    private static String readAll(InputStream in, String otherwise) throws IOException
    {
        return in == null ? otherwise : DriveService.readText(in);
    }

    private static String encode(String value)
    {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
