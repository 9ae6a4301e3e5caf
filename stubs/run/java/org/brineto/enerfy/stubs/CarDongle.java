/*
 * Stand-in for an OBD dongle plugged into a car (a device, reached over Bluetooth). It reads the
 * app's requests from the link (text ended by "\r") and answers each from its CarState the way an
 * OBD-II car answers through an ELM327-style adapter: the answer's lines ended by "\r", then
 * "\r>" (the prompt). OBD-II requests are the mode and pid in hex ("010C", "01 0C"):
 *   01 00  supported pids 01-20 (rpm and speed)     -> 41 00 00 18 00 00
 *   01 0C  engine speed, (256 A + B) / 4 rpm        -> 41 0C A B
 *   01 0D  vehicle speed, km/h                      -> 41 0D A
 *   09 02  VIN, as CAN frames                       -> 014 / 0: 49 02 01 .. / 1: .. / 2: ..
 * other pids "NO DATA"; with the ignition off "UNABLE TO CONNECT"; on a noisy bus every answer
 * loses its last byte. ClassicDongle and LeDongle add the requests of their own kind of dongle.
 * drop() ends the link from the dongle's side, as a dongle pulled out of the car does. A dongle
 * sits on the ends of one connection (DongleEnds from ClassicLink.attach or LeLink.attach).
 */
package org.brineto.enerfy.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class CarDongle {
    protected final CarState mCar;
    private final DongleEnds mEnds;
    private final List<String> mRequests = new ArrayList<>();

    /**
     * On the dongle's ends of one connection (ClassicLink.attach, LeLink.attach).
     */
    public CarDongle(CarState car, DongleEnds ends) {
        mCar = car;
        mEnds = ends;
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the link from the dongle's side: the app's reads end.
     */
    public void drop() {
        try {
            mEnds.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The requests received so far, in order.
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    private void serve() {
        StringBuilder request = new StringBuilder();
        try {
            int c;
            while ((c = mEnds.fromApp.read()) >= 0) {
                if (c != '\r' && c != '\n') {
                    request.append((char) c);
                    continue;
                }
                String text = request.toString().trim();
                request.setLength(0);
                if (text.isEmpty()) {
                    continue;
                }
                synchronized (this) {
                    mRequests.add(text);
                }
                String answer = answer(text);
                StringBuilder out = new StringBuilder();
                String echo = echo(text);
                if (echo != null) {
                    out.append(echo).append('\r');
                }
                out.append(answer.replace("\n", "\r")).append("\r\r>");
                mEnds.toApp.write(out.toString().getBytes(StandardCharsets.US_ASCII));
                mEnds.toApp.flush();
            }
        } catch (IOException e) {
            // link ended
        } finally {
            drop();
        }
    }

    /**
     * The request repeated before its answer, null for none.
     */
    protected String echo(String request) {
        return null;
    }

    /**
     * The answer to a request of this kind of dongle, null when it is not one of them.
     */
    protected abstract String answerOwn(String request);

    private String answer(String request) {
        String own = answerOwn(request);
        if (own != null) {
            return own;
        }
        String hex = request.replace(" ", "").toUpperCase();
        if (hex.length() != 4 || !hex.matches("[0-9A-F]+")) {
            return "?";
        }
        if (!mCar.isIgnition()) {
            return "UNABLE TO CONNECT";
        }
        int mode = Integer.parseInt(hex.substring(0, 2), 16);
        int pid = Integer.parseInt(hex.substring(2), 16);
        int[] data = null;
        if (mode == 0x01 && pid == 0x00) {
            data = new int[] {0x00, 0x18, 0x00, 0x00};
        } else if (mode == 0x01 && pid == 0x0C) {
            int value = mCar.getRpm() * 4;
            data = new int[] {(value >> 8) & 0xFF, value & 0xFF};
        } else if (mode == 0x01 && pid == 0x0D) {
            data = new int[] {mCar.getSpeed() & 0xFF};
        } else if (mode == 0x09 && pid == 0x02 && mCar.getVin() != null) {
            return vinFrames(mCar.getVin());
        }
        if (data == null) {
            return "NO DATA";
        }
        int[] bytes = new int[data.length + 2];
        bytes[0] = 0x40 + mode;
        bytes[1] = pid;
        System.arraycopy(data, 0, bytes, 2, data.length);
        return hexBytes(bytes, 0, bytes.length);
    }

    /**
     * The VIN as the CAN frames an adapter shows with headers off: the byte count, then numbered
     * lines of 6 and then 7 bytes.
     */
    private String vinFrames(String vin) {
        byte[] chars = vin.getBytes(StandardCharsets.US_ASCII);
        int[] bytes = new int[chars.length + 3];
        bytes[0] = 0x49;
        bytes[1] = 0x02;
        bytes[2] = 0x01;
        for (int i = 0; i < chars.length; i++) {
            bytes[i + 3] = chars[i];
        }
        StringBuilder out = new StringBuilder(String.format("%03X", bytes.length));
        int frame = 0;
        for (int pos = 0; pos < bytes.length; frame++) {
            int count = Math.min(frame == 0 ? 6 : 7, bytes.length - pos);
            out.append('\n').append(String.format("%X: ", frame & 0xF)).append(hexBytes(bytes, pos, count));
            pos += count;
        }
        return out.toString();
    }

    private String hexBytes(int[] bytes, int from, int count) {
        if (mCar.isNoisyBus()) {
            count--;
        }
        StringBuilder out = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(String.format("%02X", bytes[i]));
        }
        return out.toString();
    }
}
