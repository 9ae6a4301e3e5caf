/*
 * Stand-in for the app's backend server, which we don't have. A small working replacement on the
 * JDK's own HTTP server (com.sun.net.httpserver), listening on 127.0.0.1. It keeps what the app
 * sends in a data folder given at start and answers only from what it stored there:
 *
 *   POST v2/drive/upload?driveStart=<ms>&finalChunk=<bool>&fileName=<name>  body: drive file (version 4)
 *   GET  v2/drive/lastpartial?serialNo=<serial>      partial of the dongle's last drive, 404 when none
 *   GET  v2/drive/lastpartial2?driverMode=<bool>&activity=<type>&confidence=<n>
 *                                                    partial of the user's drive in progress, 404 when none
 *   GET  v2/device/travel?serialNo=<serial>          {"travelId": last travel id held, 0 when none}
 *   POST v2/device/travel?serialNo=<serial>          body: JSON array of travels (objects with travelId)
 *   POST v2/user/device                              body: {"deviceId": n}
 *   GET  v2/obd/execution                            the OBD execution JSON file given at start, 404 when absent
 *   GET  v2/obd/firmware                             the iOBD2.bin file given at start, 404 when absent
 *   POST v2/pushregister/receipt                     body: JSON receipt of a push
 *   POST v2/file/upload?category=<c>&id=<n>&fileName=<name>  body: a file (the app's logs: category Log)
 *
 * Every call needs "Authorization: Bearer <token>" with a token given at start (else 401). The
 * per-user settings given with the token decide the partial's insuranceCost and alarm bits.
 *
 * Data folder: users/<userId>/drives/<n>.txt (+ <n>.json: driveStart, finalChunk, serialNo),
 * users/<userId>/device.json, users/<userId>/receipts.json,
 * users/<userId>/files/<category>/<name>, devices/<serialNo>.json (travels).
 */
package org.brineto.enerfy.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private static final String TAG = "BackendServer";

    /** A user the server knows, with the settings the partial follows. */
    public static class User {
        final int mUserId;
        final double mPricePerKm;
        final double mCostLimit;
        final int mSpeedLimit;
        final double mDivisionLimit;

        /**
         * insuranceCost = distance (km) * pricePerKm; alarm bit 2 (high usage) when it is above
         * costLimit. enerfys = share (%) of the samples faster than speedLimit (km/h); alarm bit 1
         * (high division) when it is above divisionLimit.
         */
        public User(int userId, double pricePerKm, double costLimit, int speedLimit, double divisionLimit) {
            mUserId = userId;
            mPricePerKm = pricePerKm;
            mCostLimit = costLimit;
            mSpeedLimit = speedLimit;
            mDivisionLimit = divisionLimit;
        }
    }

    /** One HTTP answer. */
    private static class Answer {
        final int mStatus;
        final String mContentType;
        final byte[] mBody;

        Answer(int status, String contentType, byte[] body) {
            mStatus = status;
            mContentType = contentType;
            mBody = body;
        }

        static Answer json(int status, String json) {
            return new Answer(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        static Answer text(int status, String text) {
            return new Answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final int mPort;
    private final File mDataDir;
    private final Map<String, User> mUsers;
    private final File mObdExecFile;
    private final File mFirmwareFile;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public BackendServer(int port, File dataDir, Map<String, User> users) {
        this(port, dataDir, users, null, null);
    }

    /**
     * @param port         port on 127.0.0.1 (0 = any free port, see getPort)
     * @param dataDir      folder where everything the app sends is kept
     * @param users        auth token -> user
     * @param obdExecFile  served at v2/obd/execution (null or missing = 404)
     * @param firmwareFile served at v2/obd/firmware (null or missing = 404)
     */
    public BackendServer(int port, File dataDir, Map<String, User> users, File obdExecFile, File firmwareFile) {
        mPort = port;
        mDataDir = dataDir;
        mUsers = new HashMap<>(users);
        mObdExecFile = obdExecFile;
        mFirmwareFile = firmwareFile;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleExchange(exchange);
            }
        });
        mExecutor = Executors.newFixedThreadPool(4);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    public int getPort() {
        return mServer != null ? mServer.getAddress().getPort() : mPort;
    }

    /** Where the stored files of a user live. */
    public File getUserDir(int userId) {
        return new File(mDataDir, "users/" + userId);
    }

    private void handleExchange(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Answer answer;
        try {
            // The body is read first, so the client can always finish sending it.
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            User user = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                answer = Answer.text(401, "Unknown or missing token");
            } else {
                answer = dispatch(method, path, query, body, user);
            }
        } catch (JSONException | IllegalArgumentException e) {
            answer = Answer.text(400, e.toString());
        } catch (Exception e) {
            answer = Answer.text(500, e.toString());
        }
        System.out.println(String.format(Locale.US, "%s: %s /%s -> %d", TAG, method, path, answer.mStatus));
        exchange.getResponseHeaders().set("Content-Type", answer.mContentType);
        // No kept-alive connections, so a stopped server leaves no stale ones behind in clients.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(answer.mStatus, answer.mBody.length == 0 ? -1 : answer.mBody.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer.mBody);
        out.close();
        exchange.close();
    }

    private User userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return mUsers.get(authorization.substring("Bearer ".length()).trim());
    }

    private synchronized Answer dispatch(String method, String path, Map<String, String> query, byte[] body, User user)
            throws IOException, JSONException {
        switch (method + " " + path) {
            case "POST v2/drive/upload":
                return storeDrive(user, query, body);
            case "GET v2/drive/lastpartial":
                return lastPartial(user, value(query, "serialNo"), false);
            case "GET v2/drive/lastpartial2":
                return lastPartial(user, null, true);
            case "GET v2/device/travel":
                return lastTravel(value(query, "serialNo"));
            case "POST v2/device/travel":
                return storeTravels(value(query, "serialNo"), body);
            case "POST v2/user/device":
                return storeDevice(user, body);
            case "GET v2/obd/execution":
                return serveFile(mObdExecFile, "application/json");
            case "GET v2/obd/firmware":
                return serveFile(mFirmwareFile, "application/octet-stream");
            case "POST v2/pushregister/receipt":
                return storeReceipt(user, body);
            case "POST v2/file/upload":
                return storeFile(user, query, body);
            default:
                return Answer.text(404, "No such path: " + method + " " + path);
        }
    }

    private static Answer ok() {
        return Answer.json(200, "{}");
    }

    // ---- drives and partials ----

    private Answer storeDrive(User user, Map<String, String> query, byte[] body) throws IOException, JSONException {
        DriveFile drive = DriveFile.parse(new String(body, StandardCharsets.UTF_8));
        File dir = new File(getUserDir(user.mUserId), "drives");
        int number = listDrives(user).size() + 1;
        JSONObject meta = new JSONObject();
        meta.put("number", number);
        meta.put("driveStart", Long.parseLong(query.get("driveStart")));
        meta.put("finalChunk", Boolean.parseBoolean(query.get("finalChunk")));
        meta.put("serialNo", drive.mSerialNo);
        writeFile(new File(dir, number + ".txt"), body);
        writeFile(new File(dir, number + ".json"), meta.toString().getBytes(StandardCharsets.UTF_8));
        return ok();
    }

    /** The metas of the user's stored chunks, oldest first. */
    private List<JSONObject> listDrives(User user) throws IOException, JSONException {
        List<JSONObject> drives = new ArrayList<>();
        File dir = new File(getUserDir(user.mUserId), "drives");
        for (int number = 1; new File(dir, number + ".json").exists(); number++) {
            drives.add(new JSONObject(readText(new File(dir, number + ".json"))));
        }
        return drives;
    }

    /**
     * The partial covers every stored chunk of the last drive (same drive start and dongle).
     * serialNo null = the user's last drive of any dongle; inProgressOnly = none when that drive's
     * last chunk is final (the drive is over).
     */
    private Answer lastPartial(User user, String serialNo, boolean inProgressOnly) throws IOException, JSONException {
        List<JSONObject> drives = listDrives(user);
        JSONObject last = null;
        for (JSONObject meta : drives) {
            if (serialNo == null || serialNo.equals(meta.optString("serialNo"))) {
                last = meta;
            }
        }
        if (last == null || (inProgressOnly && last.getBoolean("finalChunk"))) {
            return Answer.text(404, "No partial");
        }
        long driveStart = last.getLong("driveStart");
        String driveSerialNo = last.optString("serialNo");
        File dir = new File(getUserDir(user.mUserId), "drives");
        List<Integer> speeds = new ArrayList<>();
        int engineSamples = 0;
        double distanceKm = 0;
        for (JSONObject meta : drives) {
            if (meta.getLong("driveStart") == driveStart && driveSerialNo.equals(meta.optString("serialNo"))) {
                DriveFile drive = DriveFile.parse(readText(new File(dir, meta.getInt("number") + ".txt")));
                speeds.addAll(drive.mSpeeds);
                engineSamples += drive.mEngineSamples;
                distanceKm += drive.mDistanceKm;
            }
        }
        int fastSamples = 0;
        for (int speed : speeds) {
            if (speed > user.mSpeedLimit) {
                fastSamples++;
            }
        }
        int samples = speeds.size();
        double enerfys = samples == 0 ? 0 : 100.0 * fastSamples / samples;
        double enerfyTech = samples == 0 ? 0 : 100.0 * engineSamples / samples;
        double insuranceCost = distanceKm * user.mPricePerKm;
        int alarm = 0;
        if (enerfys > user.mDivisionLimit) {
            alarm |= 1;
        }
        if (insuranceCost > user.mCostLimit) {
            alarm |= 2;
        }
        JSONObject partial = new JSONObject();
        partial.put("samples", samples);
        partial.put("enerfys", round(enerfys));
        partial.put("enerfyTech", round(enerfyTech));
        partial.put("insuranceCost", round(insuranceCost));
        partial.put("alarm", alarm);
        return Answer.json(200, partial.toString());
    }

    // ---- devices and travels ----

    private File travelFile(String serialNo) {
        return new File(mDataDir, "devices/" + serialNo.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
    }

    private JSONArray readTravels(String serialNo) throws IOException, JSONException {
        File file = travelFile(serialNo);
        return file.exists() ? new JSONArray(readText(file)) : new JSONArray();
    }

    private Answer lastTravel(String serialNo) throws IOException, JSONException {
        JSONArray travels = readTravels(serialNo);
        int travelId = 0;
        for (int i = 0; i < travels.length(); i++) {
            travelId = Math.max(travelId, travels.getJSONObject(i).getInt("travelId"));
        }
        return Answer.json(200, new JSONObject().put("travelId", travelId).toString());
    }

    /** Adds the posted travels to those held for the dongle; a known travelId is replaced. */
    private Answer storeTravels(String serialNo, byte[] body) throws IOException, JSONException {
        if (serialNo.isEmpty()) {
            return Answer.text(400, "serialNo is needed");
        }
        JSONArray posted = new JSONArray(new String(body, StandardCharsets.UTF_8));
        Map<Integer, JSONObject> byId = new java.util.TreeMap<>();
        JSONArray held = readTravels(serialNo);
        for (int i = 0; i < held.length(); i++) {
            byId.put(held.getJSONObject(i).getInt("travelId"), held.getJSONObject(i));
        }
        for (int i = 0; i < posted.length(); i++) {
            byId.put(posted.getJSONObject(i).getInt("travelId"), posted.getJSONObject(i));
        }
        writeFile(travelFile(serialNo), new JSONArray(byId.values()).toString().getBytes(StandardCharsets.UTF_8));
        return ok();
    }

    private Answer storeDevice(User user, byte[] body) throws IOException, JSONException {
        JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject device = new JSONObject().put("deviceId", posted.getInt("deviceId"));
        writeFile(new File(getUserDir(user.mUserId), "device.json"), device.toString().getBytes(StandardCharsets.UTF_8));
        return ok();
    }

    private static Answer serveFile(File file, String contentType) throws IOException {
        if (file == null || !file.isFile()) {
            return Answer.text(404, "Not available");
        }
        return new Answer(200, contentType, Files.readAllBytes(file.toPath()));
    }

    // ---- push receipts and logs ----

    private Answer storeReceipt(User user, byte[] body) throws IOException, JSONException {
        JSONObject receipt = new JSONObject(new String(body, StandardCharsets.UTF_8));
        File file = new File(getUserDir(user.mUserId), "receipts.json");
        JSONArray receipts = file.exists() ? new JSONArray(readText(file)) : new JSONArray();
        receipts.put(receipt);
        writeFile(file, receipts.toString().getBytes(StandardCharsets.UTF_8));
        return ok();
    }

    /** Files the app sends (the logs: category Log) go to users/<userId>/files/<category>/. */
    private Answer storeFile(User user, Map<String, String> query, byte[] body) throws IOException {
        String name = value(query, "fileName").replaceAll("[^A-Za-z0-9._-]", "_");
        String category = value(query, "category").replaceAll("[^A-Za-z0-9_-]", "_");
        writeFile(new File(getUserDir(user.mUserId), "files/" + category + "/" + name), body);
        return ok();
    }

    // ---- the drive file ----

    /**
     * What the partial needs from an uploaded drive file, in the "version 4" text format of
     * DriveItem.writeToFileVer4: tab-separated header lines (name, values) up to "samples", then
     * one line a sample: timestamp (ms), timeSinceStartup, latitude, longitude, altitude, bearing,
     * gpsSpeed (km/h), 6 motion values, 10 PID values in the order of the "pids" header line.
     * The speed is the PID 010D value, else the GPS speed; a sample with PID 010C (rpm) counts
     * as one with engine data.
     */
    static class DriveFile {
        private static final int FIRST_PID_FIELD = 13;

        String mSerialNo = "";
        final List<Integer> mSpeeds = new ArrayList<>();
        int mEngineSamples;
        double mDistanceKm;

        static DriveFile parse(String text) {
            DriveFile drive = new DriveFile();
            String[] lines = text.split("\n");
            if (lines.length == 0 || !lines[0].equals("version\t4")) {
                throw new IllegalArgumentException("Not a version 4 drive file");
            }
            int rpmSlot = 0;
            int speedSlot = 1;
            int line = 1;
            for (; line < lines.length; line++) {
                String[] fields = lines[line].split("\t", -1);
                if (fields[0].equals("serialNo") && fields.length > 1) {
                    drive.mSerialNo = fields[1];
                } else if (fields[0].equals("pids")) {
                    for (int slot = 0; slot + 1 < fields.length; slot++) {
                        if (fields[slot + 1].equalsIgnoreCase("010C")) {
                            rpmSlot = slot;
                        } else if (fields[slot + 1].equalsIgnoreCase("010D")) {
                            speedSlot = slot;
                        }
                    }
                } else if (fields[0].equals("samples")) {
                    line++;
                    break;
                }
            }
            long lastTime = 0;
            for (; line < lines.length; line++) {
                String[] fields = lines[line].split("\t", -1);
                if (fields.length < FIRST_PID_FIELD + 10) {
                    throw new IllegalArgumentException("Short sample line " + (line + 1));
                }
                long time = Long.parseLong(fields[0]);
                String pidSpeed = fields[FIRST_PID_FIELD + speedSlot];
                String gpsSpeed = fields[6];
                int speed = !pidSpeed.isEmpty() ? Integer.parseInt(pidSpeed)
                        : !gpsSpeed.isEmpty() ? (int) Math.round(Double.parseDouble(gpsSpeed)) : 0;
                if (!drive.mSpeeds.isEmpty()) {
                    // The speed holds from the previous sample to this one.
                    drive.mDistanceKm += speed * (time - lastTime) / 3600000.0;
                }
                lastTime = time;
                drive.mSpeeds.add(speed);
                if (!fields[FIRST_PID_FIELD + rpmSlot].isEmpty()) {
                    drive.mEngineSamples++;
                }
            }
            return drive;
        }
    }

    // ---- helpers ----

    private static String value(Map<String, String> query, String key) {
        String value = query.get(key);
        return value != null ? value : "";
    }

    private static double round(double value) {
        return Math.round(value * 1000.0) / 1000.0;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * Command line: --port 8765 --data DIR --user TOKEN:USERID[:PRICE_PER_KM:COST_LIMIT:SPEED_LIMIT:DIVISION_LIMIT]
     * (repeatable) [--obd-json FILE] [--firmware FILE]. Runs until stopped (Ctrl-C).
     */
    public static void main(String[] args) throws Exception {
        int port = 8765;
        File dataDir = new File("backend-data");
        File obdExec = null;
        File firmware = null;
        Map<String, User> users = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(value);
                    break;
                case "--data":
                    dataDir = new File(value);
                    break;
                case "--obd-json":
                    obdExec = new File(value);
                    break;
                case "--firmware":
                    firmware = new File(value);
                    break;
                case "--user":
                    String[] parts = value.split(":");
                    users.put(parts[0], new User(Integer.parseInt(parts[1]),
                            parts.length > 2 ? Double.parseDouble(parts[2]) : 1.0,
                            parts.length > 3 ? Double.parseDouble(parts[3]) : 100.0,
                            parts.length > 4 ? Integer.parseInt(parts[4]) : 110,
                            parts.length > 5 ? Double.parseDouble(parts[5]) : 10.0));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (users.isEmpty()) {
            System.err.println("Usage: BackendServer --port 8765 --data DIR --user TOKEN:USERID[:PRICE_PER_KM:COST_LIMIT:SPEED_LIMIT:DIVISION_LIMIT]"
                    + " [--obd-json FILE] [--firmware FILE]");
            System.exit(2);
        }
        final BackendServer server = new BackendServer(port, dataDir, users, obdExec, firmware);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println(String.format(Locale.US, "%s: listening on http://127.0.0.1:%d/, data in %s, %d user(s)",
                TAG, server.getPort(), dataDir.getAbsolutePath(), users.size()));
        Thread.currentThread().join();
    }
}
