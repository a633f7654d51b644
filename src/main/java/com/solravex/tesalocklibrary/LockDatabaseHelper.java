/*
 * Stores lock sites and door opening reports in a local SQLite database through ORMLite, and
 * merges server site entries into it. Each static entry point opens its own helper, does one job
 * and closes it. The instance methods run on a helper that the caller opened and must close.
 * syncSites and clearAll take the same class-wide lock, so clearing the tables cannot interleave
 * with a merge. Site rows are looked up either by the generated local id carried in SiteInfo or by
 * the server's remote id.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class LockDatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Raising this makes the platform call onUpgrade on existing databases, which must then add
     * any new Site or OpeningReport columns.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Fetched on first use and cached while this helper is open; close resets both.
     */
    private Dao<Site, Integer> siteDao = null;
    private Dao<OpeningReport, Integer> reportDao = null;

    LockDatabaseHelper(Context context) {
            super(context, "lockDB.db", null, DATABASE_VERSION);
    }

    /**
     * The report is returned even if the write throws; the error is only printed.
     */
    static OpeningReport saveOpeningReport(Context context, String siteId, DoorMessage doorMessage) {
        OpeningReport report = new OpeningReport(siteId, doorMessage);
        LockDatabaseHelper helper = new LockDatabaseHelper(context);
        try {
            helper.getReportDao().createOrUpdate(report);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        helper.close();
        return report;
    }

    /**
     * Merges one site entry into the database. Returns a one-element list holding the stored site
     * if it was written, otherwise an empty list. Any exception also leaves the list empty. Holds
     * the class's lock, so the downloads that the merge starts find the site stored.
     */
    static synchronized ArrayList<SiteInfo> syncSites(Context context, JSONObject siteJson) {
        LockDatabaseHelper helper = new LockDatabaseHelper(context);
        ArrayList<SiteInfo> result = new ArrayList<>();
        try {
            // Includes deleted rows, so a site deleted earlier is found and can be revived rather
            // than inserted again against the unique remote_id column.
            Site site = helper.findSiteByRemoteId(Site.getSiteId(siteJson), false);
            boolean changesMade = false;
            boolean isTypeOne = false;
            try {
                // A missing or null type leaves the flag false, and any parsing error is
                // swallowed.
                isTypeOne = siteJson.has("type") && !siteJson.isNull("type")
                        && siteJson.getString("type").equals("1");
            } catch (Exception e) {

            }
            boolean isTypeZero = false;
            try {
                isTypeZero = siteJson.has("type") && !siteJson.isNull("type")
                        && siteJson.getString("type").equals("0");
            } catch (Exception e) {

            }
            // An entry whose app_id is missing or unreadable counts as deleted, as does one whose
            // app_id reads as "-1".
            boolean isDeleted = true;
            try {
                isDeleted = siteJson.getString("app_id").equals("-1");
            } catch (Exception e) {

            }
            // With no stored row, a type "1" entry stores nothing, a deleted entry returns an
            // empty list at once, and any other entry becomes a new site. Example: a first entry
            // with type "0" and app_id "5" builds the site from JSON and stores it.
            if (site == null) {
                if (isTypeOne) {
                    changesMade = false;
                } else if (isDeleted) {
                    // Closes here because the early return skips the close at the end.
                    helper.close();
                    return result;
                } else {
                    changesMade = true;
                    site = new Site(context, siteJson);
                }
            } else {
                // An existing row is merged only when the entry's timestamp is newer and either
                // the row is live or a type "0" entry with a live app_id revives a deleted row.
                if (site.isUpdateNeeded(siteJson) && (!site.isDeleted() || isTypeZero && !isDeleted)) {
                    changesMade = site.updateFromJson(context, siteJson, isTypeOne);
                }
            }
            // Stores when the merge changed something, or for a type "0" entry on a live row even
            // with no change; type "0" also unhides the site.
            if (site != null && ((isTypeZero && !site.isDeleted()) || changesMade)) {
                if (isTypeZero) {
                    site.setHidden(false);
                }
                helper.getSiteDao().createOrUpdate(site);
                result.add(new SiteInfo(site));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        helper.close();
        return result;
    }

    /**
     * Deletes each report by its id; the first failure stops the loop and leaves the remaining
     * reports stored.
     */
    static void deleteReports(Context context, ArrayList<OpeningReport> reports) {
        LockDatabaseHelper helper = new LockDatabaseHelper(context);
        try {
            for (OpeningReport report : reports) {
                helper.getReportDao().delete(report);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        helper.close();
    }

    /**
     * Returns every stored report, or an empty list if the query fails.
     */
    static ArrayList<OpeningReport> getAllReports(Context context) {
        LockDatabaseHelper helper = new LockDatabaseHelper(context);
        ArrayList<OpeningReport> result = new ArrayList<>();
        try {
            result.addAll(helper.getReportDao().queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        helper.close();
        return result;
    }

    /**
     * Returns one site whose script link is set but not yet loaded, or null when there is none or
     * on error.
     */
    static Site getPendingCrossScriptSite(Context context) {
        LockDatabaseHelper helper = new LockDatabaseHelper(context);
        Site result = null;
        try {
            result = helper.findPendingCrossScriptSite();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }
        return result;
    }

    /**
     * Runs only when the database file is first created, and builds both tables from the annotated
     * classes.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Site.class);
            TableUtils.createTable(connectionSource, OpeningReport.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each step runs when the old version is below that step's number, so the steps apply in order
     * across any gap. Example: upgrading from 3 to 6 runs steps 4, 5 and 6, which add the script
     * columns, create the reports table, then add the deleted flag and both timestamps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            if (oldVersion < 2) {
                database.execSQL("ALTER TABLE sites ADD COLUMN ota_key TEXT DEFAULT NULL");
            }
            if (oldVersion < 3) {
                database.execSQL("ALTER TABLE sites ADD COLUMN cross_scr BLOB DEFAULT NULL");
            }
            if (oldVersion < 4) {
                database.execSQL("ALTER TABLE sites ADD COLUMN crossScriptLink TEXT DEFAULT NULL");
                database.execSQL("ALTER TABLE sites ADD COLUMN hasLoadedCrossScript INTEGER DEFAULT 0");
            }
            if (oldVersion < 5) {
                try {
                    TableUtils.createTable(connectionSource, OpeningReport.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 6) {
                database.execSQL("ALTER TABLE sites ADD COLUMN deleted INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE sites ADD COLUMN full_notification_timestamp INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE sites ADD COLUMN partial_notification_timestamp INTEGER DEFAULT 0");
            }
        }
    }

    private Dao<Site, Integer> getSiteDao() throws SQLException {
        if (siteDao == null) {
            siteDao = getDao(Site.class);
        }
        return siteDao;
    }

    private Dao<OpeningReport, Integer> getReportDao() throws SQLException {
        if (reportDao == null) {
            reportDao = getDao(OpeningReport.class);
        }
        return reportDao;
    }

    /**
     * Without an ORDER BY, the single pending site returned is whichever the database yields
     * first.
     */
    private Site findPendingCrossScriptSite() throws SQLException {
        QueryBuilder<Site, Integer> builder = getSiteDao().queryBuilder().limit(1L);
        List<Site> sites = builder.where().eq("hasLoadedCrossScript", false).and().isNotNull("crossScriptLink").query();
        if (sites.size() > 0) {
            return sites.get(0);
        } else return null;
    }

    /**
     * Matches the generated local id rather than the remote id, and packs the remote id, key and
     * cross script into a Credential, or returns null when no row matches.
     */
    Credential getSiteSummary(SiteInfo siteInfo) throws SQLException {
        QueryBuilder<Site, Integer> builder = getSiteDao().queryBuilder().limit(1L);
        List<Site> sites = builder.where().eq("id", siteInfo.getSiteId()).query();
        if (sites.size() > 0) {
            return new Credential(sites.get(0).getRemoteId(), sites.get(0).getTesaKey(), sites.get(0).getCrossScr());
        } else return null;
    }

    /**
     * The default lookup skips rows marked deleted.
     */
    Site findSiteByRemoteId(String remoteId) throws SQLException {
        return findSiteByRemoteId(remoteId, true);
    }

    Site findSiteByRemoteId(String remoteId, boolean excludeDeleted) throws SQLException {
        QueryBuilder<Site, Integer> builder = getSiteDao().queryBuilder().limit(1L);
        Where<Site,Integer> where =  builder.where().eq("remote_id", remoteId);
        if (excludeDeleted) {
            where.and().eq("deleted", false);
        }
        List<Site> sites =  where.query();
        if (sites.size() > 0) {
            return sites.get(0);
        } else return null;
    }

    /**
     * Deleted rows are excluded in SQL and hidden rows in the loop, so the list holds only visible
     * live sites.
     */
    ArrayList<SiteInfo> getActiveSites() throws SQLException {
        ArrayList<SiteInfo> result = new ArrayList<>();
        List<Site> dbResult = getSiteDao().queryBuilder().where().eq("deleted", false).query();
        for (Site s : dbResult) {
            if (!s.getHidden()) {
                result.add(new SiteInfo(s));
            }
        }
        return result;
    }

    /**
     * Empties both tables but keeps their schema, then clears the preference stores; a failed
     * table clear skips the later steps.
     */
    void clearAll(Context context) {
        synchronized (LockDatabaseHelper.class) {
            try {
                TableUtils.clearTable(getSiteDao().getConnectionSource(), Site.class);
                TableUtils.clearTable(getReportDao().getConnectionSource(), OpeningReport.class);
                PreferencesStore.clearStores(context);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts when the site's id has no row yet, otherwise updates that row; errors are only
     * printed.
     */
    void saveSite(Site site) {
        try {
            getSiteDao().createOrUpdate(site);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no row has this local id and when the row has no OTA key.
     */
    String getOtaKey(SiteInfo siteInfo) throws SQLException {
        QueryBuilder<Site, Integer> builder = getSiteDao().queryBuilder().limit(1L);
        List<Site> sites = builder.where().eq("id", siteInfo.getSiteId()).query();
        if (sites.size() > 0) {
            return sites.get(0).getOtaKey();
        } else return null;
    }


    /**
     * Like getActiveSites, but keeps only the sites that also have an OTA key.
     */
    ArrayList<SiteInfo> getSitesWithOtaKey() throws SQLException {
        ArrayList<SiteInfo> result = new ArrayList<>();
        List<Site> dbResult = getSiteDao().queryBuilder().where().eq("deleted", false).query();
        for (Site s : dbResult) {
            if (!s.getHidden() && s.getOtaKey() != null) {
                result.add(new SiteInfo(s));
            }
        }
        return result;
    }

    Site getSite(SiteInfo siteInfo) throws SQLException {
        QueryBuilder<Site, Integer> builder = getSiteDao().queryBuilder().limit(1L);
        List<Site> sites = builder.where().eq("id", siteInfo.getSiteId()).query();
        if (sites.size() > 0) {
            return sites.get(0);
        } else return null;
    }

    /**
     * Drops the cached DAOs, so later getSiteDao or getReportDao calls fetch them again.
     */
    @Override
    public void close() {
        siteDao = null;
        reportDao = null;
        super.close();
    }
}
