/*
 * Tests the library's site storage, push handling, preferences, asset downloads, opening report
 * uploads and firmware listing against a stub web service under Robolectric. Before each test the
 * service starts from a JSON data file, its base URL is published as knock.baseUrl, an activity is
 * built and a ScanEventReceiver is registered that turns every broadcast into a line in events.
 * Pushes go through AppStart.deliverPush, and push() idles the main looper afterwards so
 * broadcasts have been delivered when the next assertion runs. After each test the service is
 * stopped, the property cleared and stored firmware deleted.
 */
package com.solravex.tesalocklibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;



import host.AppStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import server.TesaWebService;

@RunWith(RobolectricTestRunner.class)
public class TesaLibraryTest {
    private TesaWebService server;
    private Activity activity;
    /**
     * One line per broadcast, such as "added [North Gate]"; the sync test compares the whole list
     * in order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = TesaWebService.start(Paths.get("stubs/robolectric/server/tesa-data.json"));
        System.setProperty("knock.baseUrl", server.baseUrl());
        // FirmwareFinder keeps the external storage directory it first saw, so every test uses the same one.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external-storage").toAbsolutePath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered on the activity, so the receiver hears the broadcasts that the test's pushes
        // cause.
        TESALock.registerReceiver(activity, new TESALock.ScanEventReceiver() {
            @Override
            public void onCardsAdded(ArrayList<SiteInfo> cards) {
                events.add("added " + names(cards));
            }

            @Override
            public void onCardsDeleted(ArrayList<SiteInfo> cards) {
                events.add("deleted " + names(cards));
            }

            @Override
            public void onCardsSynced(ArrayList<SiteInfo> cards) {
                events.add("synced " + names(cards));
            }

            @Override
            public void onScanStopped() {
                events.add("stopped");
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("knock.baseUrl");
        removeFirmware();
    }

    /** Each test removes the firmware it stored. */
    private static void removeFirmware() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Openow");
        if (root.exists()) {
            try (Stream<Path> files = Files.walk(root.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static List<String> names(ArrayList<SiteInfo> cards) {
        List<String> names = new ArrayList<>();
        for (SiteInfo card : cards) {
            names.add(card.getName());
        }
        return names;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds, then idles the main looper once more
        // so callbacks posted by the last step have run.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void push(JSONObject data) {
        AppStart.deliverPush(data);
        // Idling right after the push lets broadcasts posted to the main thread reach the receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a push payload for one site; type is the code the sync test varies (0, 2 and 1
     * there), and the timestamp is sent as a string.
     */
    private static JSONObject update(String site, String type, long timestamp, String name) throws Exception {
        return new JSONObject().put("site_id", site).put("site_name", name).put("type", type).put("app_id", "2")
            .put("timestamp", String.valueOf(timestamp));
    }

    private ArrayList<SiteInfo> cards() {
        return TESALock.getAllCards(activity);
    }

    @Test
    public void syncAddsMergesAndDeletesSitesAndTellsTheReceivers() throws Exception {
        // Type 0 at time 100 adds the site, and the alias is then set on the stored card.
        push(update("17", "0", 100, "North Gate"));
        TESALock.setCardAlias(activity, cards().get(0), "Front door");
        // The update at 300 keeps the alias as the card's name.
        push(update("17", "2", 300, "North Gate"));
        assertEquals("Front door", cards().get(0).getName());
        // The update at 200 is older than the stored 300 and changes nothing; the one at 400 makes
        // the shown name North Gate B.
        push(update("17", "2", 200, "Older"));
        push(update("17", "2", 400, "North Gate B"));
        assertEquals("North Gate B", cards().get(0).getName());
        assertEquals(SiteInfo.SiteType.SITE, cards().get(0).getType());
        // Type 1 removes the site.
        push(update("17", "1", 500, "North Gate B"));

        // The stale push at 200 broadcasts no added event, only empty deleted and synced lists,
        // and the deleting push still lists the site as added before listing it as deleted.
        assertEquals(0, cards().size());
        // Each push broadcasts its stored sites as added, then those gone and those new since.
        assertEquals(List.of("added [North Gate]", "deleted []", "synced [North Gate]", "added [Front door]", "deleted []",
            "synced []", "deleted []", "synced []", "added [North Gate B]", "deleted []", "synced []",
            "added [North Gate B]", "deleted [North Gate B]", "synced []"), events);
    }

    @Test
    public void anEntryWithNullAppIdAndOtaKeyIsStoredWithNoTypeAndNoOtaKey() throws Exception {
        // JSON null for app_id and ota_key, not missing keys, is what this test feeds to
        // syncSites.
        JSONObject entry = update("19", "0", 100, "East Gate").put("app_id", JSONObject.NULL).put("ota_key", JSONObject.NULL);
        // syncSites is called directly, without a push, and returns the one stored entry.
        assertEquals(1, LockDatabaseHelper.syncSites(activity, entry).size());
        assertEquals(SiteInfo.SiteType.UNKNOWN, cards().get(0).getType());
        // Without an OTA key the card is not among the pending cards that firmware updates use.
        assertEquals(0, TESALock.getPendingCards(activity).size());
    }

    @Test
    public void aCardKeepsItsDatesThroughAParcel() throws Exception {
        push(server.siteMessage("18"));
        SiteInfo card = cards().get(0);
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it must be reset to 0 before the
        // copy is read.
        parcel.setDataPosition(0);
        SiteInfo copy = SiteInfo.CREATOR.createFromParcel(parcel);
        // Dates are compared as milliseconds since the epoch, so the copy must keep the exact
        // instant.
        assertEquals(card.getStartDate().getTime(), copy.getStartDate().getTime());
        assertEquals(card.getEndDate().getTime(), copy.getEndDate().getTime());
    }

    @Test
    public void cleanDbClearsSitesAndSessionAndStopsTheScan() throws Exception {
        PreferencesStore.saveSession(activity, "ana@example.com");
        push(server.siteMessage("18"));
        push(new JSONObject().put("clean_db", "true"));

        assertEquals(0, cards().size());
        // isRegistered reads false once the session saved above is gone.
        assertEquals(false, TESALock.isRegistered(activity));
        assertEquals("stopped", events.get(events.size() - 1));
    }

    @Test
    public void anotherEnvironmentIsRefusedOnceASessionExistsAndThePushTokenIsTheStoredOne() {
        TESALock.storePushToken(activity, "token-7");
        assertEquals("token-7", TESALock.getPushToken(activity));
        // The environment is set through a static call and would outlive this test, so finally
        // restores PRODUCTION.
        TESALock.setEnvironment(ServerEnvironment.TEST);
        try {
            // With no session saved yet, reading cards under TEST works and finds none.
            assertEquals(0, cards().size());
            PreferencesStore.saveSession(activity, "ana@example.com");
            PreferencesStore.saveEnvironment(activity, ServerEnvironment.PRODUCTION);
            // A session saved under PRODUCTION now conflicts with the TEST setting, so reading
            // cards throws.
            assertThrows(EnvironmentMismatchException.class, this::cards);
        } finally {
            TESALock.setEnvironment(ServerEnvironment.PRODUCTION);
        }
    }

    @Test
    public void theSharedInstanceOnlyScansWhenOpening() {
        TESALock lock = TESALock.getInstance(activity);
        // Both lookups return the same shared object for this context.
        assertEquals(lock, TESALock.getInstanceFromContext(activity));
        // The shared instance only scans while opening, so asking it for a mode that keeps
        // scanning is refused.
        assertThrows(IllegalArgumentException.class,
            () -> TESALock.getInstanceWithMode(activity, TESALock.ScanMode.STAY_SCANNING));
        lock.stopScanning();
        assertTrue(lock.isInRange());
    }

    @Test
    public void aSiteGetsItsLogoAndPlanFromTheServiceAndAMissingPlanIsRetriedLater() throws Exception {
        push(server.siteMessage("17"));
        // logo() and loadedPlan() return null while the card or its assets are not there yet, so
        // the wait keeps polling.
        await(() -> logo() != null && loadedPlan() != null);
        // The stub's logo is 8 pixels wide, and the stored plan must equal the bytes of the Base64
        // text below.
        assertEquals(8, logo().getWidth());
        assertArrayEquals(java.util.Base64.getDecoder().decode("AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyAhIiMkJSYnKCkqKywtLi8w"),
            loadedPlan());

        // Site 18 names a plan id the service does not have, so the download fails and a
        // JobDownloadCrossScript job is scheduled to retry it.
        push(server.siteMessage("18").put("user_plan_id", "plan-missing"));
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        await(() -> scheduler.getAllPendingJobs().size() > 0);
        // Only the first pending job is checked, which relies on no other job being pending at
        // this point.
        assertEquals(JobDownloadCrossScript.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
    }

    private Bitmap logo() {
        // cards().get(0) throws while no card is stored yet; any exception becomes null so the
        // wait polls again.
        try {
            return cards().get(0).loadBitmap(activity, new View(activity));
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] loadedPlan() {
        try {
            return new LockDatabaseHelper(activity).getSiteSummary(cards().get(0)).getPlan();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void openingReportsAreUploadedAndKeptWhenTheUploadFails() throws Exception {
        // The response bytes 1, 2, 3 are what the upload must carry in each report's OpeningsData
        // field.
        DoorMessage opened = new DoorMessage(new byte[] {3}, RequestContext.DoorState.OPENED, DoorMessage.ResponseCode.OPENED);
        opened.setResponse(new byte[] {1, 2, 3});
        LockDatabaseHelper.saveOpeningReport(activity, "17", opened);
        LockDatabaseHelper.saveOpeningReport(activity, "18", opened);
        // The reports for sites 17 and 18 are uploaded; the wait ends once none is stored locally.
        OpeningsUploadTask.uploadPendingOpenings(activity);
        await(() -> LockDatabaseHelper.getAllReports(activity).isEmpty());
        assertEquals(2, server.openings().size());
        assertEquals("AQID", server.openings().get(1).getString("OpeningsData"));

        // With the service stopped the next upload fails, and its report must stay stored.
        server.stop();
        LockDatabaseHelper.saveOpeningReport(activity, "17", opened);
        OpeningsUploadTask.uploadPendingOpenings(activity);
        // The service's tasks run one at a time: once a task queued after the upload has run, the upload has failed.
        CountDownLatch uploaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(uploaded::countDown);
        uploaded.await();
        // The one remaining report is the one saved after the successful upload, since the earlier
        // two were removed.
        assertEquals(1, LockDatabaseHelper.getAllReports(activity).size());
    }

    @Test
    public void firmwareIsListedOnlyWhenAppAndStackFilesAreBothThere() throws Exception {
        // Granted so the library may read the firmware folders on external storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        push(server.siteMessage("17"));
        // Two version folders: v0303 gets both an app and a stack file, v0400 only an app file.
        File complete = new File(Environment.getExternalStorageDirectory(), "Openow/R5BLE/v0303");
        File partial = new File(Environment.getExternalStorageDirectory(), "Openow/R5BLE/v0400");
        // mkdirs returns false if a folder already exists, so this also checks that no earlier
        // test left one behind.
        assertTrue(complete.mkdirs() && partial.mkdirs());
        assertTrue(new File(complete, "R5BLE.03.03.app.gbl").createNewFile());
        assertTrue(new File(complete, "R5BLE.03.03.stack.gbl").createNewFile());
        assertTrue(new File(partial, "R5BLE.04.00.app.gbl").createNewFile());

        ArrayList<FirmwareInfo> firmware = FirmwareFinder.listFirmware(activity);
        assertEquals(1, firmware.size());
        // The listed firmware's checksum is 0303, matching its folder name v0303.
        assertEquals("0303", firmware.get(0).getChecksum());
        assertEquals("R5BLE.03.03.app.gbl", FirmwareFinder.listAppFiles(activity, firmware.get(0)).get(0).getName());
        assertEquals("R5BLE.03.03.stack.gbl", FirmwareFinder.listStackFiles(activity, firmware.get(0)).get(0).getName());
    }
}
