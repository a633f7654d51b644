/*
 * Starts a local web service with site data, an activity, a push token and a door advertising
 * firmware 0x0510, then delivers the site's push message so the library has a card. Two firmware
 * files are written where FirmwareFinder looks, and updateFirmware gets the pending card, the app
 * and stack files found, and callbacks. The test thread idles the main looper until the result
 * arrives, prints it with the door's events, then opens the door and waits the same way.
 */
package com.solravex.tesalocklibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import device.TesaDoor;
import host.AppStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.TesaWebService;

/**
 * Updates a TESA door's firmware (stack 5.11, then app 5.12) with the files that FirmwareFinder
 * finds on external storage, and opens it with TESALock's own call, printing what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateExample {
    @Test
    public void run() throws Exception {
        TesaWebService server = TesaWebService.start(Paths.get("stubs/robolectric/server/tesa-data.json"));
        // Points the knock.baseUrl property at the local service before any library call below.
        System.setProperty("knock.baseUrl", server.baseUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants external storage write permission before files are written there and
        // FirmwareFinder lists them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TESALock.storePushToken(activity, "token-1");
        JSONObject site = server.site("17");
        TesaDoor door = new TesaDoor(activity, "C0:FF:EE:00:17:01", "TESA-0017", 0x0510, site.getString("ota_key"),
            site.getString("tesa_key"));
        door.advertise(-60);
        AppStart.deliverPush(server.siteMessage("17"));
        File dir = new File(Environment.getExternalStorageDirectory(), "Openow/R5BLE/v0512");
        dir.mkdirs();
        // The first two bytes of each file repeat the version in its name: 05.12 for the app and
        // 05.11 for the stack.
        Files.write(new File(dir, "R5BLE.05.12.app.ebl").toPath(), new byte[] {0x05, 0x12, 1, 2, 3, 4, 5, 6, 7, 8});
        Files.write(new File(dir, "R5BLE.05.11.stack.ebl").toPath(), new byte[] {0x05, 0x11, 9, 9, 9, 9});
        FirmwareInfo firmware = FirmwareFinder.listFirmware(activity).get(0);
        System.out.println("firmware found: " + firmware.getName() + ", app " + FirmwareFinder.listAppFiles(activity, firmware).get(0).getName()
            + ", stack " + FirmwareFinder.listStackFiles(activity, firmware).get(0).getName());

        // One-element arrays let the lambdas store a result that the loop below polls, since
        // lambdas can capture only effectively final locals.
        UpdateResult[] result = new UpdateResult[1];
        TESALock lock = TESALock.getInstance(activity);
        lock.updateFirmware(activity, TESALock.getPendingCards(activity).get(0), FirmwareFinder.listAppFiles(activity, firmware).get(0),
            FirmwareFinder.listStackFiles(activity, firmware).get(0), new FirmwareFinder.UpdateCallback() {
                @Override
                public void onStateChanged(UpdateState state) {
                    System.out.println("update state: " + state);
                }

                @Override
                public void onProgress(int progress) {
                    System.out.println("progress: " + progress + "%");
                }
            }, (status, updateResult) -> result[0] = updateResult);
        // Idles the main looper between 10 ms sleeps until the result callback has stored a value;
        // the loop has no timeout.
        while (result[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("result: " + result[0].getStatus() + " " + result[0].getCode() + ", door " + result[0].getDoorId()
            + ", firmware before " + result[0].getDoorName() + ", after " + result[0].getCardId());
        for (String event : door.events()) {
            System.out.println("door: " + event);
        }

        String[] outcome = new String[1];
        // Opens the door with the first stored card and waits the same way for the callback's id,
        // status and code.
        lock.openDoorWithCallback(activity, TESALock.getAllCards(activity).get(0), (id, status, code) -> outcome[0] = id + " " + status + " " + code);
        while (outcome[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("openDoorWithCallback: " + outcome[0]);
        door.stopAdvertising();
        server.stop();
    }
}
