package com.welrinor.medical.util;

/**
 * The device's frames: byte 0 is the frame type, then the fields, numbers big-endian.
 * Commands (written to the private characteristic of the same name):
 *   01 Start      TT TT SS MM  remaining seconds, strength 0..255, mode (1 auto, 2 acupuncture, 3 massage, 4 slap,
 *                              5 scrap, 6 push)
 *   02 Stop
 *   03 Pause      PP           00 pause, 01 continue
 *   04 Intension  SS           strength 0..255
 *   05 Model      CC           mode, as in Start
 *   06 Time       TT TT        seconds
 * Reports (read or notified; the app hands them on as hex text):
 *   10 RealTimeStatus  TT TT SS MM RR  remaining seconds, strength, mode (as in Start), RR 01 running / 00 not
 *   11 Number_status   CC CC CC CC MM MM MM MM  sessions started, then minutes of use
 *   SkinStatus one byte, 01 when the electrodes touch the skin; Level one byte, the battery percentage.
 */
public class DataUtils {
    private static final DataUtils INSTANCE = new DataUtils();

    public static DataUtils getInstance() {
        return INSTANCE;
    }

    public byte[] startDevice(int seconds, int strength, int mode) {
        return new byte[]{1, (byte) (seconds >> 8), (byte) seconds, (byte) strength, (byte) mode};
    }

    public byte[] stopDevice() {
        return new byte[]{2};
    }

    public byte[] setPauseOrContinue(int pause) {
        return new byte[]{3, (byte) pause};
    }

    public byte[] setStrength(int strength) {
        return new byte[]{4, (byte) strength};
    }

    public byte[] setModel(int code) {
        return new byte[]{5, (byte) code};
    }

    public byte[] setTime(int seconds) {
        return new byte[]{6, (byte) (seconds >> 8), (byte) seconds};
    }
}
