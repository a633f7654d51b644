/*
 * Parses a response payload as one status byte followed by BER-TLV items, keeping tag 1 as result
 * data and tag 2 as audit data. toAuditRecord packs both into a base64 JSON trail inside the
 * AuditRecord that HceStackCoordinator passes to its listener.
 */
package ble.protocol;

import android.util.Base64;

import org.json.JSONObject;

import java.util.List;

import keystore.AuditRecord;

/**
 * This class represents a response got from any operation on the Mobile Key
 */

public class ResponseFrame {

    private Logger log = LoggerFactory.getLogger(ResponseFrame.class);

    private byte[] raw;
    private Byte status;
    private byte[] resultData;
    private byte[] auditData;

    public ResponseFrame(byte[] data) {

        // Null or empty data leaves every field null, so getStatus returns null.
        if(data == null || data.length == 0)
            return;
        // One to three bytes keep only the status; raw becomes the status followed by a zero, and
        // no TLV is decoded.
        if(data.length < 4) {
            //guard to handle not valid payload
            status = data[0];
            raw = new byte[] {data[0], 0};
            return;
        }

        this.raw = data;
        this.status = data[0];

        byte[] buffer = new byte[data.length - 1];
        System.arraycopy(data, 1, buffer, 0, buffer.length);

        BerCodec tlv = new BerCodec();
        List<TlvItem> items = tlv.decode(buffer);
        for (TlvItem item : items) {
            if (item.getValue() == 1) {
                this.resultData = item.getBytes();
            } else if (item.getValue() == 2) {
                this.auditData = item.getBytes();
            }
        }
    }

    public Byte getStatus() {
        return status;
    }

    /**
     * Audit bytes come first, then result bytes; if either is missing there is no trail.
     */
    public byte[] getAuditTrail() {
        if (auditData != null && resultData != null)
            return ByteUtils.concat(auditData, resultData);
        else return null;
    }

    public byte[] getRaw() {
        return raw;
    }

    public AuditRecord toAuditRecord() {

        String base64Trail = null;
        try {
            byte[] trail = getAuditTrail();
            if(trail != null) {
                // The trail is wrapped as {"data": base64 trail, "version": "v1"}, and that JSON
                // text is base64-encoded again. Any failure leaves the trail null but still
                // returns a record with the status.
                JSONObject trailObject = new JSONObject();
                trailObject.put("data", Base64.encodeToString(trail, Base64.NO_WRAP));
                trailObject.put("version", "v1");
                base64Trail = Base64.encodeToString(trailObject.toString().getBytes("UTF-8"),
                        Base64.NO_WRAP);
            }
        } catch (Exception e) {
            log.error("Error parsing audit trail information");
        }

        return new AuditRecord(status, base64Trail);
    }
}
