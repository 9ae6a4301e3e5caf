package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The common part of the OBD protocols. A protocol runs on its own thread over a link of its
 * network (NetworkManager.connect): it tries each device of the network's list that speaks its
 * protocol type, sets the adapter up (the subclass's part), checks that the car answers (mode 01
 * pid 00), asks the execution's pre-init PIDs once and keeps their responses in the PIDs, reads
 * the VIN (mode 09 pid 02) and reports it (onVin step 1), calls onConnect and then asks the PIDs of
 * the head in turn, each round delivered as a SampleItem through onSample. When no device answers
 * it calls onConnectFailed, when the link breaks onLostContact, and then it tries again (sooner
 * with the network's fast-connect flag) until stop.
 *
 * Requests and answers are OBD-II (SAE J1979) in the ELM327 text form: a request is the mode and
 * pid in hex ended by a carriage return ("010C\r"); the answer is one or more lines ended by the
 * prompt character '>' ("41 0C 1A F8\r\r>"). "NO DATA", "?" and the adapter's error texts are
 * answers without a value.
 *
 * Every listener callback is posted to the handler given at construction (the service's
 * background handler), and none arrives after stop.
 */
public abstract class ProtocolManager {

    private static final String TAG = "ProtocolManager";

    public interface ProtocolListener {
        void onSample(ProtocolManager sender, SampleItem sample);

        /**
         * step 1: the VIN read after the set-up; steps 2-4 come from OBD22 dongles only (2: serial
         * number and uuid, 3: the dongle says the car is electric, 4: the dongle's new travels in
         * recentTravels).
         */
        void onVin(ProtocolManager sender, String vin, String serialNo, String uuid, boolean boxRemoved,
                   JSONArray recentTravels, int step);

        /**
         * 1 when the device with this serial number / uuid is known to be in an electric car, else 0.
         */
        int isElectricCheck(ProtocolManager sender, String serialNo, String uuid);

        void onConnect(ProtocolManager sender, DeviceItem.NetworkType netType, DeviceItem device);

        void onConnectFailed(ProtocolManager sender, DeviceItem.NetworkType netType, Exception ex);

        void onLostContact(ProtocolManager sender, DeviceItem.NetworkType netType);

        /**
         * The link is up but a whole round of requests got no answer.
         */
        void onTemporaryDown(ProtocolManager sender, DeviceItem.NetworkType netType);

        void onStateChange(ProtocolManager sender, DeviceItem.NetworkType netType, DeviceItem device,
                           String nStateDesc, short netStep, short maxNetStep, DeviceItem.ProtocolType obdPclType,
                           short ecuPclType, String pStateDesc, short pclStepNumber, short maxPclSteps);
    }

    // Network steps: not connected, opening the link, link open.
    protected static final short NET_STEP_NONE = 0;
    protected static final short NET_STEP_CONNECTING = 1;
    protected static final short NET_STEP_CONNECTED = 2;
    protected static final short MAX_NET_STEPS = 2;

    // Protocol steps: adapter set-up, pre-init PIDs, VIN, sampling (connected).
    protected static final short PCL_STEP_NONE = 0;
    protected static final short PCL_STEP_SETUP = 1;
    protected static final short PCL_STEP_PREINIT = 2;
    protected static final short PCL_STEP_VIN = 3;
    protected static final short PCL_STEP_SAMPLING = 4;
    protected static final short MAX_PCL_STEPS = 4;

    // The ECU protocol reported with every state: the adapters search the car's bus protocol
    // themselves (ELM327 protocol number 0, automatic).
    private static final short ECU_PROTOCOL_AUTO = 0;

    private static final int ANSWER_TIMEOUT_MS = 5000;
    private static final int ROUND_INTERVAL_MS = 250;
    private static final int RETRY_INTERVAL_MS = 10000;
    private static final int FAST_RETRY_INTERVAL_MS = 2000;
    // Rounds without any answer in a row before the link counts as lost.
    private static final int MAX_SILENT_ROUNDS = 3;
    private static final int STOP_WAIT_MS = 2000;

    protected final NetworkManager mNetwork;
    protected final OBDLogService mLogService;
    private final Handler mHandler;
    private volatile OBDExecution mExec;
    private volatile ProtocolListener mListener;
    // The VIN read on the last connect ("" when the car gave none).
    private volatile String mVin = "";

    private final Object mLock = new Object();
    // The running worker; null when stopped. Guarded by mLock.
    private Worker mWorker;

    public ProtocolManager(Context context, NetworkManager network, OBDLogService logService, int driveMode,
                           OBDExecution exec, Handler handler) {
        mNetwork = network;
        mLogService = logService;
        mExec = exec;
        mHandler = handler;
    }

    public abstract DeviceItem.ProtocolType getObdProtocolType();

    /**
     * Sets the adapter up on a fresh link (requests through request()). False when the device does
     * not answer as this protocol's adapter does.
     */
    protected abstract boolean setUp() throws IOException;

    /**
     * Called on the protocol thread after onConnect, before the first round.
     */
    protected void onConnected(DeviceItem device) throws IOException {
    }

    /**
     * Called on the protocol thread before each round of PID requests.
     */
    protected void beforeRound() throws IOException {
    }

    /**
     * The serial number reported with the VIN: the device's address unless the dongle tells its own.
     */
    protected String getSerialNo(DeviceItem device) {
        return device.getUuidString();
    }

    protected String getUuid(DeviceItem device) {
        return device.getUuidString();
    }

    protected String getVin() {
        return mVin;
    }

    public void setExec(OBDExecution exec) {
        mExec = exec;
    }

    public OBDExecution getExec() {
        return mExec;
    }

    /**
     * The head polled on every round: the execution's first head, null without one.
     */
    public PidHead getHead() {
        OBDExecution exec = mExec;
        if (exec == null || exec.getHeads().isEmpty()) {
            return null;
        }
        return exec.getHeads().get(0);
    }

    public void setProtocolListener(ProtocolListener listener) {
        mListener = listener;
    }

    /**
     * Starts the protocol thread; does nothing while it runs.
     */
    public void start() {
        synchronized (mLock) {
            if (mWorker != null) {
                return;
            }
            mWorker = new Worker();
            mWorker.start();
        }
    }

    /**
     * Ends the protocol thread and closes its link; no callback arrives afterwards. The call waits
     * (up to two seconds) for the thread to end (callers pass waitForEnd true).
     */
    public void stop(boolean waitForEnd) {
        Worker worker;
        synchronized (mLock) {
            worker = mWorker;
            if (worker == null) {
                return;
            }
            mWorker = null;
            mLock.notifyAll();
        }
        worker.closeLink();
        worker.interrupt();
        try {
            worker.join(STOP_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean isCurrent(Worker worker) {
        synchronized (mLock) {
            return mWorker == worker;
        }
    }

    private static Worker currentWorker() {
        return (Worker) Thread.currentThread();
    }

    /**
     * Posts a listener call to the handler; it is dropped when this run has been stopped by then.
     */
    private void post(final Worker worker, final ListenerCall call) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ProtocolListener listener = mListener;
                if (listener != null && isCurrent(worker)) {
                    call.run(listener);
                }
            }
        });
    }

    private interface ListenerCall {
        void run(ProtocolListener listener);
    }

    protected void log(String text) {
        mLogService.logFile(String.format("%s: %s", getObdProtocolType(), text), true);
    }

    /**
     * Reports a VIN step to the listener (from the protocol thread).
     */
    protected void reportVin(final String vin, final String serialNo, final String uuid,
                             final JSONArray recentTravels, final int step) {
        post(currentWorker(), new ListenerCall() {
            @Override
            public void run(ProtocolListener listener) {
                listener.onVin(ProtocolManager.this, vin, serialNo, uuid, false, recentTravels, step);
            }
        });
    }

    private void reportState(final Worker worker, final DeviceItem device, final String netDesc, final short netStep,
                             final String pclDesc, final short pclStep) {
        final DeviceItem.NetworkType netType = mNetwork.getNetworkType();
        post(worker, new ListenerCall() {
            @Override
            public void run(ProtocolListener listener) {
                listener.onStateChange(ProtocolManager.this, netType, device, netDesc, netStep, MAX_NET_STEPS,
                        getObdProtocolType(), ECU_PROTOCOL_AUTO, pclDesc, pclStep, MAX_PCL_STEPS);
            }
        });
    }

    private void reportPclStep(Worker worker, DeviceItem device, short pclStep, String what) {
        reportState(worker, device, "Connected to " + device.getDeviceName(), NET_STEP_CONNECTED,
                String.format("%s: %s", getObdProtocolType(), what), pclStep);
    }

    /**
     * Sends one request and waits for its answer (up to ANSWER_TIMEOUT_MS). Returns the answer's lines
     * without the prompt, the echo of the request and empty lines, or null when none came in time.
     * IOException when the link is lost.
     */
    protected String request(String text) throws IOException {
        return currentWorker().exchange(text);
    }

    /**
     * An answer that carries no value: "NO DATA", "?", or one of the adapter's error texts.
     */
    protected static boolean isNoValue(String answer) {
        if (answer == null) {
            return true;
        }
        String upper = answer.toUpperCase();
        return upper.equals("?") || upper.contains("NO DATA") || upper.contains("UNABLE TO CONNECT")
                || upper.contains("ERROR") || upper.contains("STOPPED");
    }

    /**
     * The answer line to mode/pid ("41 0C 1A F8" for 01 0C), or null when the answer has none.
     */
    protected static String findAnswerLine(String answer, int mode, int pid) {
        if (answer == null) {
            return null;
        }
        String header = String.format("%02X%02X", 0x40 + mode, pid);
        for (String line : answer.split("\n")) {
            String hex = line.replace(" ", "").toUpperCase();
            if (hex.startsWith(header) && hex.matches("([0-9A-F]{2})+")) {
                return line;
            }
        }
        return null;
    }

    /**
     * The VIN in a mode 09 pid 02 answer, either as CAN frames ("014", "0: 49 02 01 31 44 34",
     * "1: ...") or as one "49 02 nn" line per part. Null when the answer holds none.
     */
    protected static String parseVin(String answer) {
        if (isNoValue(answer)) {
            return null;
        }
        StringBuilder bytes = new StringBuilder();
        boolean framed = false;
        for (String line : answer.split("\n")) {
            String hex = line.replace(" ", "").toUpperCase();
            if (hex.matches("[0-9A-F]:.*")) {
                framed = true;
                bytes.append(hex.substring(2));
            } else if (!framed && hex.startsWith("4902") && hex.length() > 6) {
                // one part per line: 49 02 <part number> <four bytes>
                bytes.append(hex.substring(6));
            }
        }
        String hex = bytes.toString();
        if (framed) {
            // 49 02 <count of data items> <VIN bytes>
            if (!hex.startsWith("4902") || hex.length() < 6) {
                return null;
            }
            hex = hex.substring(6);
        }
        if (!hex.matches("([0-9A-F]{2})*")) {
            return null;
        }
        StringBuilder vin = new StringBuilder();
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            int c = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (c > 0x20 && c < 0x7F) {
                vin.append((char) c);
            }
        }
        return vin.length() > 0 ? vin.toString() : null;
    }

    private static String pidRequest(OBDPid pid) {
        return String.format("%02X%02X", pid.getMode(), pid.getPid());
    }

    /**
     * The devices of the network's list that speak this protocol.
     */
    private List<DeviceItem> devicesToTry() {
        List<DeviceItem> devices = new ArrayList<>();
        for (DeviceItem device : mNetwork.getDeviceList()) {
            if (device.getProtocolType() == getObdProtocolType()) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * The protocol thread: connect, run, and try again after a failure or a lost link.
     */
    private class Worker extends Thread {
        private NetworkManager.Link mLink;
        private OutputStream mOut;
        private volatile AnswerReader mReader;

        Worker() {
            super("Protocol" + getObdProtocolType());
            setDaemon(true);
        }

        @Override
        public void run() {
            while (isCurrent(this)) {
                Exception failure = null;
                boolean connected = false;
                List<DeviceItem> devices = devicesToTry();
                if (devices.isEmpty()) {
                    failure = new IOException("No " + getObdProtocolType() + " device in the list");
                }
                for (DeviceItem device : devices) {
                    if (!isCurrent(this)) {
                        return;
                    }
                    try {
                        connected = runDevice(device);
                    } catch (ConnectFailedException e) {
                        log(String.format("connecting %s failed: %s", device.getDeviceName(), e.getMessage()));
                        failure = e;
                        reportState(this, device, "Not connected: " + e.getMessage(), NET_STEP_NONE,
                                null, PCL_STEP_NONE);
                    }
                    if (connected) {
                        break;
                    }
                }
                if (!connected) {
                    final Exception ex = failure;
                    post(this, new ListenerCall() {
                        @Override
                        public void run(ProtocolListener listener) {
                            listener.onConnectFailed(ProtocolManager.this, mNetwork.getNetworkType(), ex);
                        }
                    });
                }
                synchronized (mLock) {
                    if (mWorker != this) {
                        return;
                    }
                    try {
                        mLock.wait(mNetwork.isFastConnect() ? FAST_RETRY_INTERVAL_MS : RETRY_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        /**
         * Connects to one device and runs it until the link is lost or the protocol stops; true when
         * it got connected. ConnectFailedException when the device could not be reached or did not
         * answer.
         */
        private boolean runDevice(final DeviceItem device) throws ConnectFailedException {
            reportState(this, device, "Connecting to " + device.getDeviceName(), NET_STEP_CONNECTING,
                    null, PCL_STEP_NONE);
            NetworkManager.Link link;
            try {
                link = mNetwork.connect(device);
            } catch (IOException e) {
                throw new ConnectFailedException("no link: " + e.getMessage());
            }
            boolean connected = false;
            try {
                synchronized (mLock) {
                    mLink = link;
                    if (mWorker != this) {
                        return false;
                    }
                }
                mOut = link.getOutputStream();
                mReader = new AnswerReader(link.getInputStream());
                mReader.start();

                reportPclStep(this, device, PCL_STEP_SETUP, "setting up the adapter");
                if (!setUp()) {
                    throw new ConnectFailedException("the adapter did not answer its set-up");
                }
                if (findAnswerLine(request("0100"), 1, 0) == null) {
                    throw new ConnectFailedException("the car did not answer");
                }

                reportPclStep(this, device, PCL_STEP_PREINIT, "reading init PIDs");
                OBDExecution exec = mExec;
                if (exec != null) {
                    for (OBDPid pid : exec.getPidPreInits()) {
                        String answer = request(pidRequest(pid));
                        String line = findAnswerLine(answer, pid.getMode(), pid.getPid());
                        pid.setResponse(line != null ? line : answer);
                    }
                }

                reportPclStep(this, device, PCL_STEP_VIN, "reading VIN");
                String vin = parseVin(request("0902"));
                mVin = vin != null ? vin : "";
                log(String.format("connected to %s, VIN %s", device.getDeviceName(), mVin));
                reportVin(mVin, getSerialNo(device), getUuid(device), new JSONArray(), 1);

                reportPclStep(this, device, PCL_STEP_SAMPLING, "receiving data");
                connected = true;
                post(this, new ListenerCall() {
                    @Override
                    public void run(ProtocolListener listener) {
                        listener.onConnect(ProtocolManager.this, mNetwork.getNetworkType(), device);
                    }
                });
                onConnected(device);
                sampleLoop();
            } catch (IOException e) {
                if (!connected) {
                    throw new ConnectFailedException(e.getMessage());
                }
                log("link lost: " + e.getMessage());
            } finally {
                closeLink();
            }
            if (connected) {
                post(this, new ListenerCall() {
                    @Override
                    public void run(ProtocolListener listener) {
                        listener.onLostContact(ProtocolManager.this, mNetwork.getNetworkType());
                    }
                });
            }
            return connected;
        }

        private void sampleLoop() throws IOException {
            int silentRounds = 0;
            while (isCurrent(this)) {
                beforeRound();
                PidHead head = getHead();
                List<PidBody> pids = head != null ? head.getPids() : new ArrayList<PidBody>();
                SampleItem sample = new SampleItem(0, new Date(), null, null, null, null, null,
                        null, null, null, null, null, null);
                boolean answered = pids.isEmpty();
                for (int i = 0; i < pids.size() && i < SampleItem.PID_SLOTS; i++) {
                    PidBody pid = pids.get(i);
                    String answer = request(pidRequest(pid));
                    if (answer == null) {
                        continue;
                    }
                    answered = true;
                    pid.setResponse(findAnswerLine(answer, pid.getMode(), pid.getPid()));
                    sample.setPidValue(pid.calcResponse(), i);
                }
                if (answered) {
                    silentRounds = 0;
                    final SampleItem item = sample;
                    post(this, new ListenerCall() {
                        @Override
                        public void run(ProtocolListener listener) {
                            listener.onSample(ProtocolManager.this, item);
                        }
                    });
                } else {
                    if (++silentRounds >= MAX_SILENT_ROUNDS) {
                        throw new IOException("the device stopped answering");
                    }
                    post(this, new ListenerCall() {
                        @Override
                        public void run(ProtocolListener listener) {
                            listener.onTemporaryDown(ProtocolManager.this, mNetwork.getNetworkType());
                        }
                    });
                }
                try {
                    Thread.sleep(ROUND_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        String exchange(String text) throws IOException {
            if (!isCurrent(this)) {
                throw new IOException("stopped");
            }
            mReader.clear();
            mOut.write((text + "\r").getBytes(StandardCharsets.US_ASCII));
            mOut.flush();
            String raw = mReader.next(ANSWER_TIMEOUT_MS);
            if (raw == null) {
                Log.d(TAG, String.format("%s: no answer to %s", getObdProtocolType(), text));
                return null;
            }
            StringBuilder answer = new StringBuilder();
            for (String line : raw.split("[\r\n]+")) {
                line = line.trim();
                // the adapter's echo of the request, and its note while it looks for the car's bus
                if (line.isEmpty() || line.equalsIgnoreCase(text) || line.toUpperCase().startsWith("SEARCHING")) {
                    continue;
                }
                if (answer.length() > 0) {
                    answer.append('\n');
                }
                answer.append(line);
            }
            return answer.toString();
        }

        void closeLink() {
            NetworkManager.Link link;
            synchronized (mLock) {
                link = mLink;
                mLink = null;
            }
            if (link != null) {
                try {
                    link.close();
                } catch (IOException e) {
                    Log.d(TAG, "close link", e);
                }
            }
            if (mReader != null) {
                mReader.interrupt();
            }
        }
    }

    private static class ConnectFailedException extends IOException {
        ConnectFailedException(String message) {
            super(message);
        }
    }

    /**
     * Reads the link's input on a thread of its own, so that a request can wait for its answer
     * with a time limit. An answer ends at the prompt '>'.
     */
    private static class AnswerReader extends Thread {
        private final InputStream mIn;
        private final StringBuilder mBuffer = new StringBuilder();
        private boolean mEnded;

        AnswerReader(InputStream in) {
            super("ProtocolReader");
            mIn = in;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                int c;
                while ((c = mIn.read()) >= 0) {
                    synchronized (this) {
                        mBuffer.append((char) c);
                        if (c == '>') {
                            notifyAll();
                        }
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "link read ended: " + e.getMessage());
            } finally {
                synchronized (this) {
                    mEnded = true;
                    notifyAll();
                }
            }
        }

        /**
         * Drops what came before a request (late answers to an earlier one).
         */
        synchronized void clear() {
            mBuffer.setLength(0);
        }

        /**
         * The next answer without its prompt, null after timeoutMs; IOException when the link is
         * lost.
         */
        synchronized String next(int timeoutMs) throws IOException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                int ix = mBuffer.indexOf(">");
                if (ix >= 0) {
                    String answer = mBuffer.substring(0, ix);
                    mBuffer.delete(0, ix + 1);
                    return answer;
                }
                if (mEnded) {
                    throw new IOException("link lost");
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
        }
    }
}
