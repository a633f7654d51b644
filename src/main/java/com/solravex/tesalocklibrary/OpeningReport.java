/*
 * Holds one door opening response as a database row, stamped with its creation time, and turns it
 * into the JSON record for a site. The no-argument constructor exists for ORMLite, which builds
 * rows by reflection.
 */
package com.solravex.tesalocklibrary;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import util.bytes.ByteUtils;

@DatabaseTable(tableName = "DatabaseSiteOpeningReports")
class OpeningReport {
    /**
     * deleteReports removes rows by this generated id.
     */
    @DatabaseField(columnName = "id", generatedId = true) private int id;
    @DatabaseField(columnName = "site_id", canBeNull = false) private String siteId;
    @DatabaseField(columnName = "OpenResponseData", dataType = DataType.BYTE_ARRAY) private byte[] openResponseData;
    @DatabaseField(columnName = "Timestamp", dataType = DataType.DATE_LONG, canBeNull = false) private Date timestamp;

    @Deprecated
    OpeningReport() {}

    OpeningReport(String siteId, DoorMessage doorMessage) {
        this.siteId = siteId;
        // Taken from the device clock when the report is built.
        timestamp = new Date();
        openResponseData = doorMessage.getResponse();
    }

    /**
     * JSON errors are only printed, so a partly filled object can be returned; the response bytes
     * are encoded through ByteUtils.encode.
     */
    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("SiteID", siteId);
            synchronized (DATE_FORMAT) {
                result.put("Timestamp", DATE_FORMAT.format(timestamp));
            }
            result.put("OpeningsData", ByteUtils.encode(openResponseData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static final SimpleDateFormat DATE_FORMAT;
    static {
        // The literal 'Z' is accurate only because the zone is set to GMT below. The formatter is
        // shared, so toJson synchronizes on it. Locale.US keeps the digits Latin for the server.
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }
}
