package org.brineto.enerfy.obd;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A network the dongles are reached over (classic Bluetooth or Bluetooth LE). It holds the devices
 * of its own network type and the fast-connect flag, and gives a protocol a byte link to one of
 * its devices.
 */
public abstract class NetworkManager {
    protected final Context mContext;
    protected final OBDLogService mLogService;

    private ArrayList<DeviceItem> mDeviceList = new ArrayList<>();
    private volatile boolean mFastConnect;

    public NetworkManager(Context context, OBDLogService logService) {
        mContext = context;
        mLogService = logService;
    }

    /**
     * Only the devices of this network's type are kept.
     */
    public void setDeviceList(ArrayList<DeviceItem> list) {
        ArrayList<DeviceItem> own = new ArrayList<>();
        for (DeviceItem item : list) {
            if (item.getNetworkType() == getNetworkType()) {
                own.add(item);
            }
        }
        synchronized (this) {
            mDeviceList = own;
        }
    }

    public synchronized ArrayList<DeviceItem> getDeviceList() {
        return new ArrayList<>(mDeviceList);
    }

    public void setFastConnect(boolean fast) {
        mFastConnect = fast;
    }

    public boolean isFastConnect() {
        return mFastConnect;
    }

    public abstract DeviceItem.NetworkType getNetworkType();

    /** Opens a byte link to a device of the list; IOException when it can't. */
    public abstract Link connect(DeviceItem device) throws IOException;

    /**
     * A byte link to one device. A read giving -1 or throwing IOException means the link is lost.
     */
    public interface Link extends Closeable {
        InputStream getInputStream() throws IOException;
        OutputStream getOutputStream() throws IOException;
    }
}
