/*
 * Maps one stored site row and merges server site entries into it. Each entry carries a timestamp
 * and a type. Type "0" is a full update that sets keys, dates, user name and script link. Type "1"
 * marks the site deleted and clears those fields. Other types update only common fields such as
 * the name, app id, logo and card name. isUpdateNeeded compares an entry's timestamp with the
 * stored full or partial timestamp before updateFromJson applies it. A plan id or a new logo link
 * starts a download through TESALock with this site.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "sites")
class Site {
    @DatabaseField(columnName = "id", generatedId = true) private int localId;
    /**
     * Server id; it is unique, so each remote site has at most one row, whether deleted or not.
     */
    @DatabaseField(canBeNull = false, columnName = "remote_id", unique = true) private String remoteId;
    @DatabaseField(canBeNull = false, columnName = "name") private String siteName;
    @DatabaseField(canBeNull = true, columnName = "user_name") private String userName;
    /**
     * Stored as text in this minute-precision pattern.
     */
    @DatabaseField(columnName = "start_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm") private Date startDate;
    @DatabaseField(columnName = "end_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm") private Date endDate;
    @DatabaseField(columnName = "header_logo")  private String headerLogo;
    /**
     * App id taken from the entry's app_id; null until one is known.
     */
    @DatabaseField(columnName = "type") private Integer type;
    @DatabaseField(columnName = "key") private String tesaKey;
    @DatabaseField(columnName = "cross_scr", dataType = DataType.BYTE_ARRAY) private byte[] crossScr;
    @DatabaseField(columnName = "has_loaded_header_logo", defaultValue = "false", canBeNull = false) private Boolean hasLoadedHeaderLogo;
    @DatabaseField(columnName = "card_info", canBeNull = true) private String cardInfo;
    @DatabaseField(columnName = "overridden_name", canBeNull = true) private String overriddenName;
    /**
     * Hidden sites stay stored but are left out of the listing queries; a type "0" merge in
     * syncSites unhides them.
     */
    @DatabaseField(columnName = "hidden", defaultValue = "false", canBeNull = false) private Boolean hidden;
    @DatabaseField(columnName = "ota_key", canBeNull = true) private String otaKey;
    @DatabaseField(columnName = "crossScriptLink", canBeNull = true) private String crossScriptLink;
    /**
     * False while crossScriptLink points at a script not yet loaded into crossScr.
     */
    @DatabaseField(columnName = "hasLoadedCrossScript", defaultValue = "false", canBeNull = false) private Boolean hasLoadedCrossScript;
    /**
     * Set by type "1" entries; deleted rows stay stored so a later entry can revive them.
     */
    @DatabaseField(columnName = "deleted", defaultValue = "false", canBeNull = false) private Boolean deleted;
    /**
     * Timestamps of the last full (type "0" or "1") and partial entries applied; zero means none
     * yet.
     */
    @DatabaseField(columnName = "full_notification_timestamp", defaultValue = "0", canBeNull = true) private long fullNotificationTimestamp;
    @DatabaseField(columnName = "partial_notification_timestamp", defaultValue = "0", canBeNull = true) private long partialNotificationTimestamp;

    /**
     * Parses entry dates as GMT using the device's default locale; since it is shared, each parse
     * synchronizes on it.
     */
    private static final SimpleDateFormat DATE_FORMAT;

    static {
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    @Deprecated
    Site () {
    }

    /**
     * Builds a new site by merging its first entry into empty fields; deleted, hidden and the logo
     * flag start null and are filled during that merge.
     */
    Site (Context context, JSONObject siteSummaryJson) throws org.json.JSONException {
        updateFromJson(context, siteSummaryJson, false);
    }

    /**
     * Throws JSONException when site_id is missing.
     */
    static String getSiteId(JSONObject siteJson) throws org.json.JSONException {
        return  siteJson.getString("site_id");
    }

    /**
     * Checks only that both keys exist; their values may still be null.
     */
    static boolean isValidSiteJson(JSONObject siteJson) {
        return siteJson.has("site_id") && siteJson.has("site_name");
    }

    /**
     * A clean_db value that is not a boolean reads as false.
     */
    static boolean shouldCleanDb(JSONObject json) {
        try {
            return json.has("clean_db") && json.getBoolean("clean_db");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    void setHasLoadedCrossScript(Boolean hasLoadedCrossScript) {
        this.hasLoadedCrossScript = hasLoadedCrossScript;
    }

    void setOverriddenName(String overriddenName) {
        this.overriddenName = overriddenName;
    }

    void setHasLoadedHeaderLogo(boolean hasLoadedHeaderLogo) {
        this.hasLoadedHeaderLogo = hasLoadedHeaderLogo;
    }

    void setCrossScr(byte[] crossScr) {
        this.crossScr = crossScr;
    }

    boolean isDeleted() {
        return deleted;
    }

    /**
     * Applies one site entry and returns true if any stored field changed. Type "0" and type "1"
     * entries set both timestamps; other entries set only the partial one. type1 marks the
     * site deleted and clears its keys, dates and script.
     */
    boolean updateFromJson(Context context, JSONObject json, boolean type1) throws org.json.JSONException {
        boolean type0 = json.has("type") && json.getString("type").equals("0");
        boolean result = false;
        boolean notificationDenied = false;
        try {
            // A missing timestamp leaves both timestamps and result unchanged, but the rest of the
            // merge still runs.
            long timestamp = json.getLong("timestamp");
            if (!type0 && !type1) {
                partialNotificationTimestamp = timestamp;
            } else {
                // A full update older than the last partial one but newer than the last full one is skipped
                notificationDenied = partialNotificationTimestamp > timestamp && fullNotificationTimestamp < timestamp;
                // Example: with full at 100 and partial at 200, a full entry at 150 is denied;
                // both timestamps become 150, and for a type "0" entry the key fields below are
                // still applied.
                fullNotificationTimestamp = timestamp;
                partialNotificationTimestamp = timestamp;
            }
            // Any readable timestamp counts as a change, so the row is saved even when no field
            // differs.
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!notificationDenied) {
            // A new site has deleted null, and filling it in counts as a change.
            if (deleted == null) {
                deleted = false;
                result = true;
            }
            // The type1 argument alone sets the deleted flag, so any entry merged without it
            // revives a deleted site.
            result |= (deleted != type1);
            deleted = type1;
            // Written every time, but it differs only on the first merge of a new site.
            result |= !json.getString("site_id").equals(remoteId);
            remoteId = json.getString("site_id");
            boolean nameChanged = !json.getString("site_name").equals(siteName);
            result |= nameChanged;
            // A new server name clears overriddenName.
            if (nameChanged) {
                siteName = json.getString("site_name");
                overriddenName = null;
            }
            try {
                Integer oldType = type;
                // The app id changes only for a present, non-null app_id other than -1; otherwise
                // the stored one is kept. Example: app_id 7 over a stored 3 sets 7 and marks a
                // change.
                if (json.has("app_id") && !json.isNull("app_id") && json.getInt("app_id") != -1) {
                    type = (json.has("app_id"))? json.getInt("app_id") : null;
                }
                result |= ((oldType == null && type != null) || (oldType != null && !oldType.equals(type)));
            } catch (NumberFormatException e) {
                result |= type != null;
                type = null;
            }
        }
        // isNull is true for absent keys too, so a type "0" entry without start_date, end_date or
        // tesa_key clears those fields; username is touched only when its key is present.
        if (type0 && !type1) {
            if (json.has("username")) {
                if (!json.isNull("username")) {
                    result |= !json.getString("username").equals(userName);
                    userName = json.getString("username");
                } else {
                    result |= userName != null;
                    userName = null;
                }
            }
            if (!json.isNull("start_date")) {
                String startDate = json.getString("start_date");
                Date parsedDate;
                synchronized (DATE_FORMAT) {
                    try {
                        parsedDate = DATE_FORMAT.parse(startDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        parsedDate = null;
                    }
                }
                // An unparseable date keeps the stored one.
                if (parsedDate != null) {
                    result |= (this.startDate == null || this.startDate.getTime() != parsedDate.getTime());
                    this.startDate = parsedDate;
                }
            } else {
                result |= this.startDate != null;
                this.startDate = null;
            }
            if (!json.isNull("end_date")) {
                String endDate = json.getString("end_date");
                Date parsedDate;
                synchronized (DATE_FORMAT) {
                    try {
                        parsedDate = DATE_FORMAT.parse(endDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        parsedDate = null;
                    }
                }
                if (parsedDate != null) {
                    result |= (this.endDate == null || this.endDate.getTime() != parsedDate.getTime());
                    this.endDate = parsedDate;
                }
            } else {
                result |= this.endDate != null;
                this.endDate = null;
            }
            if (!json.isNull("tesa_key")) {
                String newKey = json.getString("tesa_key");
                result |= !newKey.equals(tesaKey);
                this.tesaKey = newKey;
            } else {
                result |= this.tesaKey != null;
                this.tesaKey = null;
            }

            if (json.has("ota_key") && !json.isNull("ota_key")) {
                String newKey = json.getString("ota_key");
                result |= otaKey == null || !otaKey.equals(newKey);
                this.otaKey = newKey;
            } else {
                result |= this.otaKey != null;
                this.otaKey = null;
            }

            // Every type "0" entry with a plan id resets the loaded script and starts a fresh card
            // data download, even when the link is unchanged.
            if (json.has("user_plan_id") && !json.isNull("user_plan_id")) {
                String newLink = json.getString("user_plan_id");
                result |= crossScriptLink == null || !crossScriptLink.equals(newLink);
                this.crossScriptLink = newLink;
                hasLoadedCrossScript = false;
                crossScr = null;
                TESALock.downloadCardData(context, this);
            } else {
                result |= this.crossScr != null;
                crossScr = null;
                crossScriptLink = null;
                hasLoadedCrossScript = false;
            }
        } else if (type1) {
            this.startDate = null;
            this.endDate = null;
            this.tesaKey = null;
            this.otaKey = null;
            this.crossScr = null;
            this.crossScriptLink = null;
            this.hasLoadedCrossScript = false;
        }
        if (!notificationDenied) {
            // An unchanged link marks the logo as loaded; a new link is stored, clears that flag
            // and starts the image fetch with this site.
            if (json.has("site_logo") && !json.isNull("site_logo")) {
                String newLogoLink = json.getString("site_logo");
                boolean headerLogoNotChanged = (this.headerLogo == null && newLogoLink == null)
                        || (headerLogo != null && newLogoLink != null && headerLogo.equals(newLogoLink));
                hasLoadedHeaderLogo = headerLogoNotChanged;
                if (!headerLogoNotChanged) {
                    headerLogo = newLogoLink;
                    TESALock.fetchCardImage(context, this);
                    result = true;
                }
            } else {
                result |= this.headerLogo != null;
                this.headerLogo = null;
            }
            // A present card_name is stored as given; an absent one clears cardInfo.
            if (json.has("card_name")) {
                String newCardName = json.getString("card_name");
                result |=  !(cardInfo != null && cardInfo.equals(newCardName));
                this.cardInfo = newCardName;
            } else {
                result |= this.cardInfo != null;
                this.cardInfo = null;
            }
        }
        // New sites reach this point with hidden null, and it defaults to false; so does the logo
        // flag of a new site without a logo.
        if (hidden == null) {
            hidden = false;
        }
        if (hasLoadedHeaderLogo == null) {
            hasLoadedHeaderLogo = false;
        }
        return result;
    }


    /**
     * Type "0" entries compare with the full timestamp and all others with the partial one; a
     * stored zero accepts any entry, and a missing timestamp reads as 0. Example: a stored partial
     * of 500 rejects a partial entry at 400 and accepts one at 600.
     */
    boolean isUpdateNeeded(JSONObject json) {
        try {
            long current = json.has("type") && json.getString("type").equals("0") ? fullNotificationTimestamp : partialNotificationTimestamp;
            long timestamp = json.has("timestamp") ? json.getLong("timestamp") : 0;
            return current == 0 || timestamp > current;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Boolean getHasLoadedCrossScript() {
        return hasLoadedCrossScript;
    }

    void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public void setHeaderLogo(String headerLogo) {
        this.headerLogo = headerLogo;
    }


    String getOverriddenName() {
        return this.overriddenName;
    }

    void setCrossScriptLink(String link) {
        this.crossScriptLink = link;
    }

    Boolean getHidden() {
        return hidden;
    }

    String getRemoteId() {
        return remoteId;
    }

    public int getLocalId() {
        return localId;
    }

    public String getSiteName() {
        return siteName;
    }

    String getHeaderLogo() {
        return headerLogo;
    }

    Integer getType() {
        return type;
    }

    String getCrossScriptLink() {
        return crossScriptLink;
    }

    String getTesaKey() {
        return tesaKey;
    }

    public byte[] getCrossScr() {
        return crossScr;
    }

    Date getStartDate() {
        return startDate;
    }

    Date getEndDate() {
        return endDate;
    }

    String getUserName() {
        return userName;
    }

    String getCardInfo() {
        return cardInfo;
    }

    boolean isHasLoadedHeaderLogo() {
        return hasLoadedHeaderLogo;
    }

    String getOtaKey() {
        return otaKey;
    }
}
