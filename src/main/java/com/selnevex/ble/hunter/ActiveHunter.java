/*
 * Handles frames the device sends on its own rather than as replies. It accepts only notifications
 * on the command service's notify characteristic that have the header 00 70 and a code listed in
 * CommandFrames.activeCodes. It splits off the command type and payload and passes them to every
 * listener the hub holds, and returns false for any other frame.
 */
package com.selnevex.ble.hunter;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.zentalia.log.Logger;
import com.selnevex.ble.CommandFrames;
import com.selnevex.ble.scan.ResponseHandler;
import com.selnevex.ble.manager.BleListener;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ActiveHunter implements ResponseHandler {

    public final UUID serviceUuid = UUID.fromString(HunterUuids.serviceUuid);
    public final UUID writeUuid = UUID.fromString(HunterUuids.writeUuid);
    public final UUID notifyUuid = UUID.fromString(HunterUuids.notifyUuid);

    private BleManagerImpl hub;
    private List<String> validCodes = Arrays.asList(CommandFrames.activeCodes);

    ActiveHunter() {
    }

    ActiveHunter(BleManagerImpl hub) {
        this.hub = hub;
    }

    @Override
    public boolean matches(BluetoothDevice device, UUID service,
                           UUID characteristic, Handler handler,
                           byte[] receivedPackage) {

        if (!serviceUuid.equals(service) || !notifyUuid.equals(characteristic)) {
            return false;
        }


        // 把字节数组转换成16进制字符串，用于判断 code 是否在有效的主动指令范围内
        String hexReceivedPackage = HexUtils.bytesToHex(receivedPackage, false);
        Logger.debug("ActiveHunter", "ActiveHunter: receivedPackage: " + hexReceivedPackage);

        // 判断是否为主动透穿指令，即code为 0C80
        if (receivedPackage.length >= 6
                && (receivedPackage[0] == 0 && receivedPackage[1] == 0x70)) {
            // Characters 4 to 7 of the hex text are bytes 2 and 3 in arrival order, so bytes 0C 80
            // give the code 0C80.
            String code = hexReceivedPackage.substring(4, 8);
            if (!validCodes.contains(code)){
                Logger.debug("ActiveHunter", "不是主动指令");
                return false;
            }
        } else {
            Logger.debug("ActiveHunter", "不是透穿指令响应数据");
            return false;
        }

        try {
            // Both fields are low byte first: bytes 0C 80 give command type 0x800C, and length
            // bytes 03 00 give 3.
            int commandType = ((receivedPackage[3] & 0xff) << 8) | (receivedPackage[2] & 0xff);
            int len = ((receivedPackage[5] & 0xff) << 8) | (receivedPackage[4] & 0xff);
            // A zero length passes an empty payload even if bytes follow index 5.
            if (len > 0) {
                byte[] payload = Arrays.copyOfRange(receivedPackage, 6, receivedPackage.length);
                notifyListeners(device.getAddress(), commandType, len, payload);
            } else {
                notifyListeners(device.getAddress(), commandType, 0, new byte[0]);
            }
            // True is returned once the frame is parsed, even if notifyListeners then drops it.
            return true;
        } catch (Exception e) {
            Logger.error("ActiveHunter", "解析响应出错。。。。  " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    private void notifyListeners(String mac, int type, int len, byte[] payload) {
        // The declared length must equal the number of bytes after index 5, so a frame with extra
        // or missing bytes reaches no listener.
        if (len != payload.length) {
            Logger.error("ActiveHunter", "参数长度不匹配。。。。");
            return;
        }
        for (BleListener l: hub.getListeners()) {
            // Each listener runs inside its own try, so one that throws does not stop the rest.
            try {
                l.onActiveCommand(mac, type, len, payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
