/*
 * Firebase messaging service that turns data messages into local site changes. A site payload is
 * synced into the database, and the newly registered, removed and added sites are broadcast and
 * passed to abstract hooks. A clean-database payload wipes stored data and stops scanning. Any
 * other payload, or any exception, goes to onUnhandledMessage. Lifecycle overrides are final, so
 * subclasses can extend behaviour only through the hooks and onNewToken.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class TesaMessagingService extends FirebaseMessagingService {
    static boolean hasSession(Context context) {
        return PreferencesStore.getSession(context) != null;
    }

    static byte[] sha1(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
        byte[] result = mDigest.digest(input);
        return result;
    }

    /**
     * Hashes the stored push token (UTF-8) with SHA-1 into 20 bytes. It throws when no token has
     * been stored, and returns an empty array if SHA-1 is unavailable.
     */
    static byte[] getClientIdDigest(Context context) throws ConnectionException {
        String id = PreferencesStore.getPushToken(context);
        if (id == null)
            throw new ConnectionException("Client ID is not found. This library requires internet connection");
        byte[] clientID = id.getBytes(Charset.forName("UTF-8"));
        byte[] hashed = new byte[0];
        try {
            hashed = sha1(clientID);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashed;
    }

    @Override
    protected final void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * handled becomes true only when the payload was recognized and no step threw. An exception
     * thrown after a sync has been applied therefore still reaches onUnhandledMessage.
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        boolean handled = false;
        try {
            JSONObject json = new JSONObject(remoteMessage.getData());
            boolean recognized = true;
            if (Site.isValidSiteJson(json)) {
                // The cards are snapshotted before syncing so they can be diffed against the list
                // after the sync.
                ArrayList<SiteInfo> originalSites = TESALock.getAllCards(getBaseContext());
                ArrayList<SiteInfo> newSites = LockDatabaseHelper.syncSites(getBaseContext(), json);

                if (newSites.size() > 0) {
                    // Broadcast newly registered sites
                    TESALock.broadcastCardsAdded(getBaseContext(), newSites);
                    onLocksRegistered(newSites);
                }
                // Sites that are no longer present
                ArrayList<SiteInfo> cards = TESALock.getAllCards(getBaseContext());
                // Example: with ids {1,2} before and {2,3} after, removed is {1} and added is {3}.
                // Both broadcasts and hooks fire even when the lists are empty.
                ArrayList<SiteInfo> removedLocks = diffById(originalSites, cards);
                TESALock.broadcastCardsDeleted(getBaseContext(), removedLocks);
                onLocksRemoved(removedLocks);
                // Sites that were not present before
                ArrayList<SiteInfo> addedLocks = diffById(cards, originalSites);
                TESALock.broadcastCardsSynced(getBaseContext(), addedLocks);
                onLocksAdded(addedLocks);
            } else if (Site.shouldCleanDb(json)) {
                // clearAll is called on a helper built with the application context, and is also
                // given the base context.
                LockDatabaseHelper helper = new LockDatabaseHelper(getBaseContext().getApplicationContext());
                helper.clearAll(getBaseContext());
                TESALock.sendStopScan(getBaseContext());
            } else {
                recognized = false;
            }
            // Only reached when no earlier step threw, and logs recognized and unrecognized
            // payloads alike.
            FileLogger.writeLog(this, "notifications", json.toString());
            handled = recognized;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!handled)
            onUnhandledMessage(remoteMessage);
    }

    // Returns the sites of oldList whose id does not appear in newList
    private ArrayList<SiteInfo> diffById(ArrayList<SiteInfo> oldList, ArrayList<SiteInfo> newList) {
        ArrayList<SiteInfo> removedLocks = new ArrayList<>();
        for (SiteInfo site : oldList) {
            boolean locked = false;
            for (SiteInfo site2 : newList) {
                if (site.getSiteId() != null && site2.getSiteId() != null && site.getSiteId().intValue() == site2.getSiteId().intValue()) {
                    locked = true;
                    break;
                }
            }
            if (!locked)
                removedLocks.add(site);
        }
        return removedLocks;
    }

    @Override
    public final void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    /**
     * Not final, so a subclass can override it. Without calling super, the token is not stored,
     * and getClientIdDigest then throws.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        TESALock.storePushToken(this, token);
    }

    @Override
    public final void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public final void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Empty by default, so unrecognized or failed messages are dropped unless a subclass overrides
     * this.
     */
    public void onUnhandledMessage(RemoteMessage remoteMessage) {

    }

    public abstract void onLocksAdded(ArrayList<SiteInfo> newLocks);

    public abstract void onLocksRegistered(ArrayList<SiteInfo> newLocks);

    public abstract void onLocksRemoved(ArrayList<SiteInfo> removedLocks);
}
