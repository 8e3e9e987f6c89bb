/*
 * Parses the device's replies to commands: frames on the command notify characteristic whose code
 * bytes are 00 80 carry the original command type, an error code and optional data. matches checks
 * the header and lengths. dispatchResponse then drops failed or inconsistent replies and passes
 * the rest to every listener the hub holds, and logErrorCode turns a nonzero error code into a log
 * line.
 */
package com.selnevex.ble.hunter;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.zentalia.log.Logger;
import com.selnevex.ble.scan.ResponseHandler;
import com.selnevex.ble.manager.BleListener;

import java.util.Arrays;
import java.util.UUID;

public class InstructionHunter implements ResponseHandler {

    // 响应格式（均为低位在前）：00 70 00 80 + 参数长度（2字节）+ 命令类型（2字节）+ 错误码（2字节）
    // + 数据长度（2字节）+ 数据。
    public final UUID serviceUuid = UUID.fromString(HunterUuids.serviceUuid);
    public final UUID writeUuid = UUID.fromString(HunterUuids.writeUuid);
    public final UUID notifyUuid = UUID.fromString(HunterUuids.notifyUuid);

    private BleManagerImpl hub;

    InstructionHunter() {
    }

    InstructionHunter(BleManagerImpl hub) {
        this.hub = hub;
    }

    @Override
    public boolean matches(BluetoothDevice device, UUID service,
                           UUID characteristic, Handler handler,
                           byte[] receivedPackage) {
        if (!serviceUuid.equals(service) || !notifyUuid.equals(characteristic)) {
            return false;
        }

        Logger.debug("InstructionHunter", "receivedPackage: " + HexUtils.bytesToHex(receivedPackage, false));

        // 判断是否为透穿指令的响应数据
        if (receivedPackage.length >= 6
                && (receivedPackage[0] == 0 && receivedPackage[1] == 0x70)) {
            // Read low byte first, the bytes 00 80 are code 0x8000.
            if (!(receivedPackage[2] == 0 && receivedPackage[3] == (byte)0x80)) { // 判断或起始指令是否为0x8000
                Logger.debug("InstructionHunter", "不是8000开头");
                return false;
            }
        } else {
            Logger.debug("InstructionHunter", "不是透穿指令响应数据");
            return false;
        }

        try {
            // The parameter length counts every byte after index 5 and must match that count
            // exactly. It must also be at least 4 so that the command type and error code exist. A
            // failed check is thrown, caught below, and makes matches return false.
            int len = ((receivedPackage[5] & 0xff) << 8) | (receivedPackage[4] & 0xff);
            byte[] payload = Arrays.copyOfRange(receivedPackage, 6, receivedPackage.length);
            if (payload.length != len) {
                throw new IllegalArgumentException("Response instruction length mismatch.");
            }
            if (len < 4) {
                throw new IllegalArgumentException("Response instruction length mismatch.  len < 4");
            }
            // Example: 00 70 00 80 08 00 02 80 00 00 02 00 AA BB has length 8 with 8 bytes after
            // index 5, command type 0x8002, error code 0, data length 2 and data AA BB.
            int commandType = ((receivedPackage[7] & 0xff) << 8) | (receivedPackage[6] & 0xff);
            int errorCode = ((receivedPackage[9] & 0xff) << 8) | (receivedPackage[8] & 0xff);
            // The data-length field needs both bytes 10 and 11, so it is read only when the length
            // exceeds 6; a length of 5 or 6 is dispatched with no data.
            if (len > 6) {
                len = ((receivedPackage[11] & 0xff) << 8) | (receivedPackage[10] & 0xff);
                if (len > 0) {
                    // Data runs from index 12 to the end; dispatchResponse compares it with the
                    // data length and drops the reply if they differ.
                    payload = Arrays.copyOfRange(receivedPackage, 12, receivedPackage.length);
                } else {
                    payload = new byte[0];
                }
                dispatchResponse(errorCode, commandType, len, payload);
            } else {
                dispatchResponse(errorCode, commandType, 0, new byte[0]);
            }

            // True means the frame was a well-formed reply, even when dispatchResponse dropped it.
            return true;
        } catch (Exception e) {
            Logger.error("InstructionHunter", "解析响应出错。。。。  " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }


    // 当服务器端有指令返回时，就会执行此方法.提供给子类重写
    protected boolean dispatchResponse(
            int errorCode, int commandType, int paramLen, byte[] payload) {
        // A nonzero error code is logged and reaches no listener, so listeners are only ever
        // called with error code 0.
        if (errorCode != 0) {
            logErrorCode(errorCode);
            return false;
        }

        if (paramLen != payload.length) {
            Logger.error("InstructionHunter", "参数长度不匹配。。。。");
            return false;
        }

        for (BleListener l: hub.getListeners()) {
            try {
                l.onCommandResponse(errorCode, commandType, paramLen, payload);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Codes 1 to 8 get a fixed text, and any other value is logged with a placeholder.
     */
    private void logErrorCode(int errorCode) {
        switch (errorCode) {
            case 1:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Invalid command code");
                break;
            case 2:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Invalid data packet format");
                break;
            case 3:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Parameter length out of range");
                break;
            case 4:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Parameter length too short");
                break;
            case 5:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Command handling failed");
                break;
            case 6:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  Waiting response time-out");
                break;
            case 7:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  The data transfer has already been started");
                break;
            case 8:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  The data transfer hasn’t been started");
                break;
            default:
                Logger.error("InstructionHunter", "errorCode: " + errorCode + "  ...");
                break;
        }
    }
}
