package org.brineto.enerfy.obd;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;

import org.brineto.enerfy.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

/**
 * The service's calls to the backend: drive upload, the last partial, the dongle's travels, the
 * used device and the OBD downloads. Paths are relative to the backend address setting
 * (R.string.backend_url) and every call carries "Authorization: Bearer <token>". All calls block,
 * so callers run them off the main thread. A non-2xx answer raises WebServiceException with its
 * status; no answer at all raises it with status 0.
 */
public class DriveService {
    private static final String TAG = "DriveService";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final int BUFFER_SIZE = 4096;

    private final String mBaseUrl;
    private final String mAuthToken;

    public interface UploadCallback {
        void onProgress(int percent);
    }

    public DriveService(Context context, String authToken) {
        mBaseUrl = context.getString(R.string.backend_url);
        mAuthToken = authToken;
    }

    /**
     * Sends the drive file as it is on disk, with the drive start and the final-chunk flag.
     * Progress goes from 0 to 100 as the bytes are written.
     */
    public void uploadFile(String fileName, Date driveStart, boolean finalChunk, UploadCallback callback) throws WebServiceException {
        File file = new File(fileName);
        String path = String.format(Locale.US, "v2/drive/upload?driveStart=%d&finalChunk=%b&fileName=%s",
                driveStart.getTime(), finalChunk, encode(file.getName()));
        HttpURLConnection conn = null;
        try {
            long length = file.length();
            InputStream in = new FileInputStream(file);
            try {
                conn = open(path, "POST");
                conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                conn.setFixedLengthStreamingMode(length);
                callback.onProgress(0);
                OutputStream out = conn.getOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                long sent = 0;
                int lastPercent = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    sent += count;
                    int percent = (int) (sent * 100 / length);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        callback.onProgress(percent);
                    }
                }
                out.close();
                if (lastPercent != 100) {
                    callback.onProgress(100);
                }
            } finally {
                in.close();
            }
            readAnswer(conn);
            Log.d(TAG, String.format("Uploaded %s (%d bytes)", fileName, length));
        } catch (IOException e) {
            throw new WebServiceException(0, e.toString(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The partial of the last drive the backend holds for this dongle (404 when none). */
    public JSONObject getLastPartial(String serialNo) throws WebServiceException {
        String path = "v2/drive/lastpartial";
        if (serialNo != null) {
            path += "?serialNo=" + encode(serialNo);
        }
        return toJsonObject(request("GET", path, null));
    }

    /**
     * The partial of the user's drive in progress (404 when none), telling the backend the
     * phone's current activity and the driver mode.
     */
    public JSONObject getLastPartial2(DetectedActivity activity, boolean driverMode) throws WebServiceException {
        String path = String.format(Locale.US, "v2/drive/lastpartial2?driverMode=%b", driverMode);
        if (activity != null) {
            path += String.format(Locale.US, "&activity=%d&confidence=%d", activity.getType(), activity.getConfidence());
        }
        return toJsonObject(request("GET", path, null));
    }

    /** The id of the last travel of this dongle the backend holds (0 when none). */
    public int getTravelData(String serialNo) throws WebServiceException {
        JSONObject answer = toJsonObject(request("GET", "v2/device/travel?serialNo=" + encode(serialNo), null));
        try {
            return answer.getInt("travelId");
        } catch (JSONException e) {
            throw new WebServiceException(0, e.toString(), e);
        }
    }

    /** Sends the dongle's recent travels (objects with travelId). */
    public void postTravelData(String serialNo, JSONArray travels) throws WebServiceException {
        request("POST", "v2/device/travel?serialNo=" + encode(serialNo), travels.toString());
    }

    /** Stores the device (computer id) the user drives with. */
    public void updateDeviceItem(int deviceId) throws WebServiceException {
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", deviceId);
        } catch (JSONException e) {
            throw new WebServiceException(0, e.toString(), e);
        }
        request("POST", "v2/user/device", body.toString());
    }

    /** Downloads the OBD execution JSON into the given file. */
    public void loadObdExecToFile(String path) throws WebServiceException {
        loadToFile("v2/obd/execution", path);
    }

    /** Downloads the OBD2 dongle firmware (iOBD2.bin) into the given file. */
    public void loadObd2FirmwareToFile(String path) throws WebServiceException {
        loadToFile("v2/obd/firmware", path);
    }

    /**
     * The answer goes to a temporary file first, so a broken download never replaces a good file.
     */
    private void loadToFile(String urlPath, String fileName) throws WebServiceException {
        HttpURLConnection conn = null;
        File target = new File(fileName);
        File temp = new File(fileName + ".part");
        try {
            conn = open(urlPath, "GET");
            InputStream in = answerStream(conn);
            OutputStream out = new FileOutputStream(temp);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot write " + fileName);
            }
            Log.d(TAG, String.format("Downloaded %s (%d bytes)", fileName, target.length()));
        } catch (IOException e) {
            throw new WebServiceException(0, e.toString(), e);
        } finally {
            temp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String request(String method, String path, String jsonBody) throws WebServiceException {
        HttpURLConnection conn = null;
        try {
            conn = open(path, method);
            if (jsonBody != null) {
                byte[] bytes = jsonBody.getBytes("UTF-8");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            return readAnswer(conn);
        } catch (IOException e) {
            throw new WebServiceException(0, e.toString(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        conn.setDoOutput(!method.equals("GET"));
        conn.setRequestProperty("Authorization", "Bearer " + mAuthToken);
        return conn;
    }

    private static String readAnswer(HttpURLConnection conn) throws IOException, WebServiceException {
        return readText(answerStream(conn));
    }

    /** The answer's body; a status other than 2xx raises WebServiceException with the error text. */
    private static InputStream answerStream(HttpURLConnection conn) throws IOException, WebServiceException {
        int status = conn.getResponseCode();
        if (status / 100 != 2) {
            InputStream error = conn.getErrorStream();
            throw new WebServiceException(status, error != null ? readText(error) : conn.getResponseMessage());
        }
        return conn.getInputStream();
    }

    /** The stream's text (UTF-8); closes the stream. */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    private static JSONObject toJsonObject(String text) throws WebServiceException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new WebServiceException(0, e.toString(), e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
