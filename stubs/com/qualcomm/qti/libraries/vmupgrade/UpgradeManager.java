// Stand-in for Qualcomm's VM upgrade library (not served by any registry): the host side of the upgrade
// protocol, which UpgradeGaiaManager carries in GAIA's VM upgrade control command. Written from the
// app's callers, not from the library. A packet is opcode(1) length(2) data; the device asks for the
// file's bytes, validates them, asks for the confirmations, reboots and resumes where it stopped.
package com.qualcomm.qti.libraries.vmupgrade;

import java.util.Arrays;
import java.util.zip.CRC32;

public class UpgradeManager {

    /** The upgrade protocol's messages (host: from the app, device: from the headset). */
    public static final class OpCodes {
        public static final int SYNC_REQ = 0x01;              // host: file identifier(4)
        public static final int SYNC_CFM = 0x02;              // device: resume point(1), identifier(4)
        public static final int START_REQ = 0x03;
        public static final int START_CFM = 0x04;
        public static final int START_DATA_REQ = 0x05;
        public static final int DATA_BYTES_REQ = 0x06;        // device: length(4), offset(4)
        public static final int DATA = 0x07;                  // host: last packet(1), bytes
        public static final int VALIDATION_REQ = 0x08;
        public static final int TRANSFER_COMPLETE_IND = 0x09;
        public static final int TRANSFER_COMPLETE_RES = 0x0A;
        public static final int IN_PROGRESS_RES = 0x0B;
        public static final int COMMIT_REQ = 0x0C;
        public static final int COMMIT_CFM = 0x0D;
        public static final int COMPLETE_IND = 0x0E;
        public static final int ERROR_WARN_IND = 0x0F;        // device: code(2)
        public static final int ERROR_WARN_RES = 0x10;        // host: the warning is accepted
        public static final int ABORT_REQ = 0x11;
        public static final int ABORT_CFM = 0x12;
    }

    /** The warning that the device gives when its battery is too low to upgrade. */
    public static final int WARNING_BATTERY_LOW = 0x21;

    /** What the host is asked to confirm (askConfirmationFor). */
    public static final int TRANSFER_COMPLETE = 1;
    public static final int COMMIT = 2;
    public static final int IN_PROGRESS = 3;
    public static final int FILE_DIFFERENT = 4;
    public static final int BATTERY_LOW = 5;

    /** Resume points: 0 connecting, 1 file checked, 2 data transfer, 3 commit (reboot), 4 applying, 5 reset. */
    public static final int RESUME_DATA_TRANSFER = 2;
    public static final int RESUME_COMMIT = 3;

    /** Data bytes in one DATA packet. */
    private static final int MAX_DATA = 240;

    public interface UpgradeManagerListener {
        void sendUpgradePacket(byte[] packet, boolean isTransferringData);

        void onResumePointChanged(int point);

        void onUploadProgress(double percentage);

        void askConfirmationFor(int type);

        void onUpgradeError(UpgradeError error);

        /** The upgrade link is to be closed: the transfer is confirmed (the device reboots) or the upgrade is complete. */
        void disconnectUpgrade();
    }

    private final UpgradeManagerListener listener;
    private byte[] file;
    private int fileId;
    private int resumePoint;
    private boolean upgrading;
    private boolean complete;
    private boolean restartAfterAbort;

    public UpgradeManager(UpgradeManagerListener listener) {
        this.listener = listener;
    }

    public void startUpgrade(byte[] file) {
        this.file = file;
        CRC32 crc = new CRC32();
        crc.update(file);
        fileId = (int) crc.getValue();
        upgrading = true;
        complete = false;
        resumePoint = 0;
        listener.onResumePointChanged(0);
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public boolean isComplete() {
        return complete;
    }

    /** The upgrade link is connected (at the start and after the device's reboot): sync on the file. */
    public void onUpgradeConnected() {
        send(OpCodes.SYNC_REQ, int32(fileId), false);
    }

    public void receiveUpgradePacket(byte[] packet) {
        if (!upgrading) {
            return;
        }
        byte[] data = Arrays.copyOfRange(packet, 3, packet.length);
        switch (packet[0] & 0xFF) {
            case OpCodes.SYNC_CFM:
                int point = data[0];
                if (point != 0 && readInt(data, 1, 4) != fileId) {
                    listener.askConfirmationFor(FILE_DIFFERENT);
                } else {
                    setResumePoint(point == 0 ? 1 : point);
                    send(OpCodes.START_REQ, new byte[0], false);
                }
                break;
            case OpCodes.START_CFM:
                if (resumePoint == RESUME_COMMIT) {
                    listener.askConfirmationFor(IN_PROGRESS);
                } else {
                    setResumePoint(RESUME_DATA_TRANSFER);
                    send(OpCodes.START_DATA_REQ, new byte[0], false);
                }
                break;
            case OpCodes.DATA_BYTES_REQ:
                sendData(readInt(data, 4, 4), readInt(data, 0, 4));
                break;
            case OpCodes.TRANSFER_COMPLETE_IND:
                listener.askConfirmationFor(TRANSFER_COMPLETE);
                break;
            case OpCodes.COMMIT_REQ:
                listener.askConfirmationFor(COMMIT);
                break;
            case OpCodes.COMPLETE_IND:
                setResumePoint(5);
                upgrading = false;
                complete = true;
                listener.disconnectUpgrade();
                break;
            case OpCodes.ERROR_WARN_IND:
                int code = readInt(data, 0, 2);
                if (code == WARNING_BATTERY_LOW) {
                    listener.askConfirmationFor(BATTERY_LOW);
                } else {
                    upgrading = false;
                    listener.onUpgradeError(new UpgradeError(UpgradeError.ERROR_FROM_DEVICE, code));
                }
                break;
            case OpCodes.ABORT_CFM:
                if (restartAfterAbort) {
                    restartAfterAbort = false;
                    onUpgradeConnected();
                }
                break;
        }
    }

    public void sendConfirmation(int type, boolean accept) {
        if (!upgrading) {
            return;
        }
        if (!accept) {
            abort();
            listener.onUpgradeError(new UpgradeError(UpgradeError.ABORTED));
            return;
        }
        switch (type) {
            case TRANSFER_COMPLETE:
                send(OpCodes.TRANSFER_COMPLETE_RES, new byte[0], false);
                setResumePoint(RESUME_COMMIT);
                listener.disconnectUpgrade();
                break;
            case COMMIT:
                send(OpCodes.COMMIT_CFM, new byte[0], false);
                break;
            case IN_PROGRESS:
                send(OpCodes.IN_PROGRESS_RES, new byte[0], false);
                setResumePoint(4);
                break;
            case FILE_DIFFERENT:
                // the device drops the other file's upgrade, then the sync starts again
                restartAfterAbort = true;
                send(OpCodes.ABORT_REQ, new byte[0], false);
                break;
            case BATTERY_LOW:
                send(OpCodes.ERROR_WARN_RES, new byte[0], false);
                break;
        }
    }

    public void abort() {
        if (!upgrading) {
            return;
        }
        upgrading = false;
        send(OpCodes.ABORT_REQ, new byte[0], false);
    }

    private void sendData(int offset, int length) {
        int end = Math.min(offset + length, file.length);
        for (int pos = offset; pos < end; pos += MAX_DATA) {
            int n = Math.min(MAX_DATA, end - pos);
            byte[] data = new byte[n + 1];
            data[0] = (byte) (pos + n == file.length ? 1 : 0);
            System.arraycopy(file, pos, data, 1, n);
            send(OpCodes.DATA, data, true);
            listener.onUploadProgress((pos + n) * 100.0 / file.length);
        }
        if (end == file.length) {
            send(OpCodes.VALIDATION_REQ, new byte[0], false);
        }
    }

    private void setResumePoint(int point) {
        if (point != resumePoint) {
            resumePoint = point;
            listener.onResumePointChanged(point);
        }
    }

    private void send(int opCode, byte[] data, boolean isTransferringData) {
        byte[] packet = new byte[3 + data.length];
        packet[0] = (byte) opCode;
        packet[1] = (byte) (data.length >> 8);
        packet[2] = (byte) data.length;
        System.arraycopy(data, 0, packet, 3, data.length);
        listener.sendUpgradePacket(packet, isTransferringData);
    }

    private static byte[] int32(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static int readInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }
}
