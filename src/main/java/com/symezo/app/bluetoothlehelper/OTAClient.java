/*
 * Runs a firmware update of a BLE peripheral over a DFU service as a chain of control-point writes
 * and replies. The image file is read whole, and its 12-byte little-endian header is parsed; its
 * fields are reused in later commands. otaInit enables notifications on the control
 * characteristic, and otaStartDFU then sends file bytes 12–27. A successful START_DFU reply leads
 * to the receive-image command. When that write completes, the payload from offset 28 is streamed
 * in chunks of at most 20 bytes, each one sent from the previous chunk's write callback. After the
 * last chunk the client asks the target to validate, then activates the image or resets according
 * to the answer, and reports through Callback.
 */
package com.symezo.app.bluetoothlehelper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Timer;
import java.util.UUID;

/**
 * Holds one transfer's state; the steps advance only if the caller passes GATT write results to
 * onCharacteristicWrite and control-point notifications to otaProcessControlPointResponse.
 */
public class OTAClient {
    private static final String TAG = OTAClient.class.getSimpleName();

    /**
     * OTAUpdate reads the version characteristics of this service to decide whether an update is
     * offered.
     */
    public static final UUID SERVICE_OTA_INTERFACE = UUID.fromString("0000d0ff-3C17-D293-8E48-14FE2E4DA212");
    public static final UUID CHAR_OTA_ENTER = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_OTA_BDADDR = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_OTA_PATCH_VERSION = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_OTA_APP_VERSION = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");
    // DFU services
    public static final UUID SERVICE_DFU = UUID.fromString("00006287-3C17-D293-8E48-14FE2E4DA212");
    // send dfu data
    public static final UUID AN_DEVICE_DFU_DATA = UUID.fromString("00006387-3c17-d293-8e48-14fe2e4da212");
    // control dfu action characteristic
    public static final UUID AN_DEVICE_FIRMWARE_UPDATE_CHAR = UUID.fromString("00006487-3c17-d293-8e48-14fe2e4da212");

    /**
     * The first byte of every control command; a notification starting with 0x10 is a reply whose
     * second byte repeats the request opcode.
     */
    public static final int OPCODE_DFU_START_DFU = 0x01;
    public static final int OPCODE_DFU_RECEIVE_FW_IMAGE = 0x02;
    public static final int OPCODE_DFU_VALIDATE_FW_IMAGE = 0x03;
    public static final int OPCODE_DFU_ACTIVE_IMAGE_RESET = 0x04;
    public static final int OPCODE_DFU_RESET_SYSTEM = 0x05;
    public static final int OPCODE_DFU_REPORT_RECEIVED_IMAGE_INFO = 0x06;
    public static final int OPCODE_DFU_PACKET_RECEIPT_NOTIFICATION_REQUEST = 0x07;
    public static final int OPCODE_DFU_RESPONSE_CODE = 0x10;
    public static final int OPCODE_DFU_PACKET_RECEIPT_NOTIFICATION = 0x11;

    /**
     * Reply codes carried in the third byte; the status 0 that local failures pass to
     * onOTAFinishedWithStatus lies outside this range.
     */
    public static final int ERROR_STATE_SUCCESS = 1;
    public static final int ERROR_STATE_OPCODE_NOT_SUPPORTED = 2;
    public static final int ERROR_STATE_INVALID_PARA = 3;
    public static final int ERROR_STATE_OPRERATION_FAILED = 4;
    public static final int ERROR_STATE_DATA_SIZE_EXCEEDS = 5;
    public static final int ERROR_STATE_CRC_ERROR = 6;

    /**
     * onSendAUnit fires after each acknowledged chunk, onGetFileVersion after the header is
     * parsed, and onOTAFinishedWithStatus with 1 on validation success, the target's code on
     * validation failure, or 0 when the start cannot be sent.
     */
    public interface Callback {
        public void onSendAUnit(int sended, int total);

        public void onGetFileVersion(short version, int size);

        public void onReadFWVersion(short version);

        public void onOTAFinishedWithStatus(int state);
    }

    /**
     * Mirrors the first 12 bytes of the image file: five shorts (10 bytes) plus two bytes, read
     * little-endian.
     */
    public static class ImageHeader {
        public short offset;
        public short signature;
        public short version;
        public short checksum;
        public short length;// byte len = length * 4
        public byte otaFlag;
        public byte reserved8;
    }

    public static class ResponseHeader {
        byte opcode;
        byte reqOpcode;
        byte rspValue;

        /**
         * With fewer than 3 bytes all fields stay 0, so the opcode cannot match 0x10 and the
         * message is ignored.
         */
        public ResponseHeader(byte[] buffer) {
            // parse buffer to assign value
            if (buffer.length >= 3) {
                opcode = buffer[0];
                reqOpcode = buffer[1];
                rspValue = buffer[2];
            }
        }
    }

    /**
     * DFU步骤:
     * 1. Enable notify
     * 2. Get target image info
     * 3. Start DFU
     * 4. Receive FW Image
     * 5. Validate FW image
     * 6. Active FW image and reset
     */

    // configs
    private static int mUpdateInterval = 15;

    // member variables
    private ImageHeader mImageHeader;
    private Peripheral mPeripheral;
    /**
     * Set from the receive-image command until the last chunk is sent or the link drops; while
     * set, a finished control-point write starts streaming.
     */
    private boolean mOtaing;
    /**
     * Whole file content: header at 0–11, start parameters at 12–27, payload from 28.
     */
    private byte[] mBuffer;
    private BufferedInputStream mBufferedInputStream;

    private File mImageFile;

    /**
     * Bytes of mDataBuf acknowledged so far; the next chunk starts at this offset.
     */
    private int mSendedFileSize;

    private Callback mCallback;

    private byte[] mDataBuf;

    private Timer mTimer;

    public OTAClient(Peripheral peripheral) {
        mPeripheral = peripheral;
    }

    /**
     * The interval is static, so it applies to every client: it is the pause in milliseconds
     * between chunks.
     */
    public static void setUpdateInterval(int interval) {
        mUpdateInterval = interval;
    }

    /**
     * Run this before otaStartDFU, because the replies that drive later steps arrive as
     * notifications.
     */
    public void otaInit() {
        Log.d(TAG, "OTA Step1: Enable Notify");
        otaSetNotifyOfControlPoint(true);
    }

    public void otaSetNotifyOfControlPoint(boolean enable) {
        mPeripheral.setNotify(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, enable);
    }

    /**
     * Uses available() as the size and reads the file in one call. An IOException is only printed,
     * and mImageHeader then keeps its earlier value, null on a fresh client.
     */
    public void otaLoadFMImageFromFile(File imageFile) {
        mImageFile = imageFile;
        try {
            mBufferedInputStream = new BufferedInputStream(new FileInputStream(imageFile));
            mBuffer = new byte[mBufferedInputStream.available()];
            //noinspection ResultOfMethodCallIgnored
            mBufferedInputStream.read(mBuffer);
            mBufferedInputStream.close();

            ByteBuffer buffer = ByteBuffer.wrap(mBuffer, 0, 12);
            // Without this the default big-endian order would swap every short.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            mImageHeader = new ImageHeader();
            mImageHeader.offset = buffer.getShort();
            mImageHeader.signature = buffer.getShort();
            mImageHeader.version = buffer.getShort();
            mImageHeader.checksum = buffer.getShort();
            mImageHeader.length = buffer.getShort();
            mImageHeader.otaFlag = buffer.get();
            mImageHeader.reserved8 = buffer.get();

            Log.d(TAG, mImageHeader.offset + " " + mImageHeader.signature + " " + mImageHeader.version + " " + mImageHeader.checksum + " " + mImageHeader.length + " " + mImageHeader.otaFlag + " " + mImageHeader.reserved8);
            if (mCallback != null) {
                // length counts 4-byte words: a length of 100 reports 400 bytes.
                mCallback.onGetFileVersion(mImageHeader.version, mImageHeader.length * 4);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void otaGetTargetImageInfo() {
    }

    public void otaStartDFU() {
        // no image was loaded (the file is missing or unreadable): the update fails
        if (mImageHeader == null) {
            if (mCallback != null) {
                mCallback.onOTAFinishedWithStatus(0);
            }
            return;
        }
        // Opcode followed by 16 bytes copied from file offsets 12 to 27.
        byte[] buffer = new byte[17];
        buffer[0] = OPCODE_DFU_START_DFU;

        int j = 1;
        for (int i = 12; i < 28; i++) {
            buffer[j] = mBuffer[i];
            Log.d(TAG, (buffer[j] & 0xff) + "");
            j++;
        }
        Log.d(TAG, "Start DFU");
        Log.d(TAG, Arrays.toString(buffer));
        // A refused write ends the update with status 0; otherwise the process waits for the
        // target's reply notification.
        if (!mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, buffer, true)
                && mCallback != null) {
            mCallback.onOTAFinishedWithStatus(0);
        }
    }

    public void otaPushImageToTarget() {
        // Set before the write so that onCharacteristicWrite treats this write's completion as the
        // cue to stream data.
        mOtaing = true;
        byte[] buffer = new byte[7];
        buffer[0] = OPCODE_DFU_RECEIVE_FW_IMAGE;
        // The signature is sent low byte first: 0x1234 becomes 0x34, 0x12. The & 0xFF mask removes
        // the sign bits that >> copies down; bytes 4–6 stay zero.
        buffer[1] = (byte) (mImageHeader.signature & 0xFF);
        buffer[2] = (byte) (mImageHeader.signature >> 8 & 0xFF);
        buffer[3] = 0x0C;
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, buffer, true);
    }

    /**
     * The payload is everything after byte 28. totalSize from the header is only logged, and
     * mDataBuf.length controls the transfer.
     */
    public void startSendData() {
        // 从第一条数据开始发送
        mDataBuf = new byte[mBuffer.length - 28];
        System.arraycopy(mBuffer, 28, mDataBuf, 0, mBuffer.length - 28);
        int totalSize = mImageHeader.length * 4;
        Log.d(TAG, "data len: " + totalSize + " " + "buffer len: " + mDataBuf.length);
        // Resetting the counter makes a restarted transfer begin at the first chunk.
        mSendedFileSize = 0;
        Log.d(TAG, Arrays.toString(mDataBuf));
        sendData();
    }

    public void sendData() {
        int dataLen;
        // With a 45-byte payload the chunks are 20, 20 and 5: at offset 40, 40+20 exceeds 45, so 5
        // bytes are taken.
        if (mSendedFileSize + 20 > mDataBuf.length) {
            dataLen = mDataBuf.length - mSendedFileSize;
        } else {
            dataLen = 20;
        }
        byte[] buffer = new byte[dataLen];
        System.arraycopy(mDataBuf, mSendedFileSize, buffer, 0, dataLen);
        Log.d(TAG, "send:" + Arrays.toString(buffer));
        // The next chunk is not sent here; it follows from onCharacteristicWrite for this write.
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_DFU_DATA, buffer, false);
        // On a lost link, streaming stops and mOtaing is cleared, so a later control write cannot
        // restart it.
        if(mPeripheral.getState() != Peripheral.STATE_CONNECTED) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mOtaing = false;
        }
    }

    public void otaValidFW() {
        byte[] buffer = new byte[3];
        buffer[0] = OPCODE_DFU_VALIDATE_FW_IMAGE;
        buffer[1] = (byte) (mImageHeader.signature & 0xFF);
        buffer[2] = (byte) (mImageHeader.signature >> 8 & 0xFF);
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, buffer, true);
    }

    public void otaActiveAndReset() {
        byte[] buffer = new byte[1];
        buffer[0] = OPCODE_DFU_ACTIVE_IMAGE_RESET;
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, buffer, true);
    }

    public void otaImmediatelyReset() {
        byte[] buffer = new byte[1];
        buffer[0] = OPCODE_DFU_RESET_SYSTEM;
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, buffer, true);
    }

    /**
     * Only reply messages (0x10) are acted on: a successful START_DFU moves on to the receive
     * command, a VALIDATE reply ends the update, and replies to other requests do nothing.
     */
    public void otaProcessControlPointResponse(byte[] buffer) {
        ResponseHeader header = new ResponseHeader(buffer);
        if (header.opcode == OPCODE_DFU_RESPONSE_CODE) {
            if (header.reqOpcode != OPCODE_DFU_REPORT_RECEIVED_IMAGE_INFO) {
                if (header.reqOpcode == OPCODE_DFU_START_DFU) {
                    if (header.rspValue == ERROR_STATE_SUCCESS) {
                        Log.d(TAG, "OTA Step5: otaPushImageToTarget");
                        otaPushImageToTarget();
                    }
                } else if (header.reqOpcode == OPCODE_DFU_VALIDATE_FW_IMAGE) {
                    if (header.rspValue == ERROR_STATE_SUCCESS) {
                        Log.d(TAG, "OTA Step7: otaActiveAndReset");
                        if (mCallback != null) {
                            // The callback receives 1 before the activate command is written.
                            mCallback.onOTAFinishedWithStatus(header.rspValue);
                        }
                        otaActiveAndReset();
                    } else {
                        Log.e(TAG, "OTA otaValidFW fail code: " + header.rspValue);
                        if (mCallback != null) {
                            mCallback.onOTAFinishedWithStatus(header.rspValue);
                        }
                        // Reports the target's code, then resets without activating the new image.
                        otaImmediatelyReset();
                    }
                }
            }
        }
    }

    /**
     * Paces the stream: each completed data write either sends the next chunk or, after the last
     * one, requests validation.
     */
    public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(AN_DEVICE_DFU_DATA)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // If a write fails the counter is unchanged, so the else branch below resends the
                // same chunk.
                mSendedFileSize += characteristic.getValue().length;
                Log.e(TAG, "write: " + mSendedFileSize + " total: " + mDataBuf.length);
                if (mCallback != null) {
                    mCallback.onSendAUnit(mSendedFileSize, mDataBuf.length);
                }
            }
            if (mSendedFileSize >= mDataBuf.length) {
                mOtaing = false;
                mSendedFileSize = 0;
                // 延迟一段时间，向设备发送校验设备的指令
                try {
                    // Blocks the calling thread for 500 ms before the validate command.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                otaValidFW();
            } else {
                try {
                    // Blocks for mUpdateInterval ms (15 by default) between chunks.
                    Thread.sleep(mUpdateInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendData();
            }
        } else if (characteristic.getUuid().equals(AN_DEVICE_FIRMWARE_UPDATE_CHAR)) {
            // mOtaing is clear when the start, validate and reset writes complete, so those
            // completions start nothing.
            if (mOtaing) {
                // receive-image command written, start sending the image data
                startSendData();
            }
        }
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public boolean isOtaing() {
        return mOtaing;
    }

    /**
     * Lets the caller arm or cancel streaming from outside.
     */
    public void setOtaing(boolean ota) {
        mOtaing = ota;
    }
}
