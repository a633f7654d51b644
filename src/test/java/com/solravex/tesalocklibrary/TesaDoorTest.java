/*
 * Tests the lock library against a stub web service and a simulated door under Robolectric. It
 * covers firmware updates, chunked file transfer, openings without a push token, interrupting an
 * encryption wait, and retrying failed downloads and uploads through scheduled jobs. Before each
 * test the stub service is started from a JSON data file, its base URL is published as the
 * knock.baseUrl system property, an activity is built, site 17's record is kept and a push token
 * is stored. After each test the service is stopped, stored firmware is deleted and the scan
 * manager and TESALock singletons are reset, so no test sees another's state. Tests wait for
 * asynchronous work with await, which idles the main looper between polls.
 */
package com.solravex.tesalocklibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import app.action.ActionTask;
import app.ble.ScannedDevice;
import bluetooth.scan.ScanManager;
import device.TesaDoor;
import host.AppStart;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
public class TesaDoorTest {
    private TesaWebService server;
    private Activity activity;
    /**
     * Site 17's record from the stub service; door() takes its OTA and TESA keys from it.
     */
    private JSONObject northGate;

    @Before
    public void start() throws Exception {
        server = serve();
        // FirmwareFinder keeps the external storage directory it first saw, so every test uses the same one.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "external-storage").toAbsolutePath());
        // setup() runs the activity through create, start and resume, so it can serve as the
        // Context the library is given.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        northGate = server.site("17");
        // A stored token lets openings start; the token test clears it again to reach the failure
        // path.
        TESALock.storePushToken(activity, "token-1");
    }

    private static TesaWebService serve() throws Exception {
        // Each call starts a fresh service with its own base URL, so the property is written
        // again; the job test restarts the service this way after stopping it.
        TesaWebService server = TesaWebService.start(Paths.get("stubs/robolectric/server/tesa-data.json"));
        System.setProperty("knock.baseUrl", server.baseUrl());
        return server;
    }

    @After
    public void stop() throws Exception {
        server.stop();
        System.clearProperty("knock.baseUrl");
        removeFirmware();
        // Stopping the scan before dropping the shared instance keeps a scan from this test from
        // running on; the next test then works with a new ScanManager.
        if (ScanManager.instance != null) {
            ScanManager.instance.stopScan();
        }
        ScanManager.instance = null;
        // TESALock keeps its singleton in a private static field named instance; nulling it
        // through reflection keeps the next test's getInstance call from returning this test's
        // object.
        Field instance = TESALock.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Each test removes the firmware it stored. */
    private static void removeFirmware() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Openow");
        if (root.exists()) {
            // Files.walk lists parents before their children, so sorting in reverse puts each
            // child first and every directory is empty when its turn comes to be deleted;
            // try-with-resources closes the stream, which holds open directory handles.
            try (Stream<Path> files = Files.walk(root.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private TesaDoor door(int firmware) throws Exception {
        // Fixed address and name; the firmware argument is the version the door reports before any
        // update, such as 0x0510 in the update test.
        TesaDoor door = new TesaDoor(activity, "C0:FF:EE:00:17:01", "TESA-0017", firmware, northGate.getString("ota_key"),
            northGate.getString("tesa_key"));
        door.advertise(-60);
        return door;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 4000 times with a 10 ms sleep, about 40 seconds, idling the main looper each
        // round so posted callbacks run; on timeout it just returns and the following assertion
        // reports the failure.
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static File firmwareFile(File dir, String name, int version, int length) throws Exception {
        // Bytes 0 and 1 hold the version big-endian, so 0x0512 gives 0x05 then 0x12; the remaining
        // bytes stay zero and only set the length.
        byte[] image = new byte[length];
        image[0] = (byte) (version >> 8);
        image[1] = (byte) version;
        File file = new File(dir, name);
        Files.write(file.toPath(), image);
        return file;
    }

    /** Runs a firmware update of site 17's door with the files found on external storage. */
    private UpdateResult update(List<String> states) throws Exception {
        // Takes the first listed firmware, the first pending card and the first app and stack
        // files, which works because each test stores a single set of files first.
        FirmwareInfo firmware = FirmwareFinder.listFirmware(activity).get(0);
        // A one-element array lets the result lambda store its value, since a captured local
        // cannot be reassigned.
        UpdateResult[] result = new UpdateResult[1];
        TESALock.getInstance(activity).updateFirmware(activity, TESALock.getPendingCards(activity).get(0),
            FirmwareFinder.listAppFiles(activity, firmware).get(0), FirmwareFinder.listStackFiles(activity, firmware).get(0),
            new FirmwareFinder.UpdateCallback() {
                @Override
                public void onStateChanged(UpdateState state) {
                    states.add(state.name());
                }

                @Override
                public void onProgress(int progress) {
                    // Only completion is recorded, so the state list does not depend on how many
                    // progress steps are reported.
                    if (progress == 100) {
                        states.add("100%");
                    }
                }
            }, (status, updateResult) -> result[0] = updateResult);
        // If the wait times out the result is still null, which the caller's assertions then
        // expose.
        await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void firmwareUpdateSendsTheStackThenTheAppAndRefusesAnImageThatIsNotNewer() throws Exception {
        // Granted so the library may use the firmware files on external storage.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The push stores site 17 as a card, which update() then takes as its pending card.
        AppStart.deliverPush(server.siteMessage("17"));
        File dir = new File(Environment.getExternalStorageDirectory(), "Openow/R5BLE/v0512");
        dir.mkdirs();
        // App image 0x0512 and stack 0x0511 against a door at 0x0510, so both are newer than the
        // door.
        firmwareFile(dir, "R5BLE.05.12.app.ebl", 0x0512, 400);
        firmwareFile(dir, "R5BLE.05.12.stack.ebl", 0x0511, 240);
        TesaDoor door = door(0x0510);
        List<String> states = new ArrayList<>();

        UpdateResult result = update(states);

        // With 240 bytes the stack fits one block and the 400-byte app needs two, hence the 244
        // and 488 bytes the door reports; the stack is installed before the app.
        assertEquals(UpdateResult.ResultCode.SUCCESS, result.getCode());
        // each file is sent in whole blocks of 244 bytes, the last one padded with 0xFF
        assertEquals(List.of("firmware 0512 authentication answered 0", "firmware 0511 installed (244 bytes)",
            "firmware 0512 installed (488 bytes)"), door.events());
        // The callback sees connect and authenticate, then a send and a write step for the stack,
        // then for the app, and completion last.
        assertEquals(List.of("CONNECTING", "AUTHENTICATING", "SENDING_STACK_FILE", "WRITING_STACK_FILE", "SENDING_APP_FILE",
            "WRITING_APP_FILE", "100%"), states);
        // The door now reports 0x0512, so running the same files again offers an app image that is
        // not newer, and it is refused.
        assertEquals(0x0512, door.firmware());
        result = update(new ArrayList<>());
        assertEquals(UpdateResult.ResultCode.INVALID_VERSION_FILE, result.getCode());
        assertEquals(ActionTask.Status.FAILED, result.getStatus());
    }

    @Test
    public void aTransferSendsNoEmptyChunk() {
        // The expected counts match 20-byte blocks for an argument of 23: 80 bytes make exactly 4,
        // and one more byte needs a fifth block rather than an empty one.
        assertEquals(4, new FileTransfer(null, new byte[80]).getChunkCount(23));
        assertEquals(5, new FileTransfer(null, new byte[81]).getChunkCount(23));
    }

    @Test
    public void theLastChunkIsPaddedWith0xFFToAWholeBlock() {
        // With an argument of 11 the blocks are 8 bytes, so 10 bytes give a full first block and a
        // second one holding 2 data bytes and 6 padding bytes.
        FileTransfer transfer = new FileTransfer(null, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        assertEquals(2, transfer.getChunkCount(11));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, transfer.buildChunk(0, 11));
        byte ff = (byte) 0xFF;
        assertArrayEquals(new byte[] {9, 10, ff, ff, ff, ff, ff, ff}, transfer.buildChunk(1, 11));
    }

    @Test
    public void openingsThatCannotStartWithoutAPushTokenAreReportedAsFailures() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppStart.deliverPush(server.siteMessage("17"));
        // Waits until the site's pending download is done, because the job test shows that an
        // opening throws while it is pending.
        await(() -> LockDatabaseHelper.getPendingCrossScriptSite(activity) == null);
        File dir = new File(Environment.getExternalStorageDirectory(), "Openow/R5BLE/v0512");
        dir.mkdirs();
        firmwareFile(dir, "R5BLE.05.12.app.ebl", 0x0512, 400);
        firmwareFile(dir, "R5BLE.05.12.stack.ebl", 0x0511, 240);
        door(0x0510);
        // Firebase has not handed over a token (yet).
        activity.getSharedPreferences("2GABVxgMbq8UQvvS", Context.MODE_PRIVATE).edit().clear().commit();
        List<String> outcomes = new ArrayList<>();
        TESALock.getInstance(activity).openDoorWithCallback(activity, TESALock.getAllCards(activity).get(0),
            (id, status, code) -> outcomes.add(status + " " + code));
        await(() -> !outcomes.isEmpty());
        // Without a token the opening is reported through the callback as FAILED with
        // UNKNOWN_RESPONSE instead of being thrown.
        assertEquals(List.of("FAILED UNKNOWN_RESPONSE"), outcomes);

        // The update fails here as well; the extra idle lets posted work run before the window
        // flags are read.
        UpdateResult result = update(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateResult.ResultCode.FAILED, result.getCode());
        // Masking with FLAG_KEEP_SCREEN_ON gives zero only if the failed update left that flag
        // cleared on the activity's window.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void anEncryptionWaitingForTheDoorsKeyEndsWhenItsTaskIsCancelled() throws Exception {
        TesaLock lock = new TesaLock(new ScannedDevice(activity, "C0:FF:EE:00:17:01"));
        // encryptClave waits for the door's key, and no door answers here; interrupting the thread
        // has to end that wait.
        Thread worker = new Thread(() -> lock.encryptClave(new byte[16]));
        // A daemon thread cannot keep the test JVM alive if the wait never ends.
        worker.setDaemon(true);
        worker.start();
        worker.interrupt();
        // Joins for at most 30 seconds; a thread still alive after that means the interrupt did
        // not end the wait.
        worker.join(30000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void aFailedPlanDownloadAndAFailedReportUploadAreLeftToTheirJobs() throws Exception {
        // With the service down the push's download fails, and the test waits for job 4602 to
        // become pending.
        server.stop();
        AppStart.deliverPush(server.siteMessage("17"));
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        await(() -> scheduler.getPendingJob(4602) != null);
        SiteInfo card = TESALock.getAllCards(activity).get(0);
        TESALock lock = TESALock.getInstance(activity);
        // While the site's download is still pending, an opening is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> lock.openDoorWithCallback(activity, card, (id, status, code) -> { }));

        // A new service has a new base URL, which serve() publishes again.
        server = serve();
        // Runs the job's service body directly instead of waiting for the scheduler, passing null
        // as its parameters.
        Robolectric.buildService(JobDownloadCrossScript.class).get().onStartJob(null);
        await(() -> LockDatabaseHelper.getPendingCrossScriptSite(activity) == null);
        // The service is stopped again before the opening, so the opening still completes with the
        // door but its report upload fails, leaving job 4601 pending.
        server.stop();
        door(0x0520);
        List<String> outcomes = new ArrayList<>();
        lock.openDoorWithCallback(activity, card, (id, status, code) -> outcomes.add(status + " " + code));
        await(() -> scheduler.getPendingJob(4601) != null);
        assertEquals(List.of("COMPLETED AUTHORIZED"), outcomes);

        server = serve();
        // Running the report job against the restarted service uploads the stored opening, whose
        // SiteID is 17.
        Robolectric.buildService(JobReportLockData.class).get().onStartJob(null);
        await(() -> !server.openings().isEmpty());
        assertEquals("17", server.openings().get(0).getString("SiteID"));
    }
}
