package com.solravex.tesalocklibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.action.ActionTask;

/** Main class containing all the public methods used by third parties */
public final class TESALock {

  /** Enumeration used to select the scan mode to be used */
  public enum ScanMode {
    /**
     * Keep scanning configuration. Keep in memory the discovered doors (not recommended)
     */
    @Deprecated STAY_SCANNING,
    /** Perform the entire discovery process in every call to openDoorWithCallback */
    SCAN_WHEN_OPENING
  }

  public enum ScanOutcome {
    ALL_DOORS_IN_RANGE_HAVE_FAILED,
    NO_DOORS_IN_RANGE,
    INCOMPLETE,
    COMPLETED,
    FAILED
  }

  public interface DoorOpenCallback {
    /**
     * Called when a door open signal has been performed
     */
    void onDoorOpened(String id, ScanOutcome status, DoorMessage.ResponseCode ctrCode);
  }

  public interface ScanListener {
    /**
     * Called when TESALock has changed the scan state
     *
     * @param inRange true if at least one door is in range
     */
    void onInRangeChanged(boolean inRange);
  }

  /** Listener that can be used to capture the result of any connection operation */
  public interface BooleanCallback {
    void onResult(boolean success);
  }

  /**
   * Subclass to implement to create a BroadcastReceiver. This class will listen for any events triggered by the TESALock main library class. For instance, a card has been synchronised
   */
  public abstract static class ScanEventReceiver extends BroadcastReceiver {
    /**
     * Final so every intent goes through the same dispatch. Subclasses override the per-event
     * hooks instead. One intent may carry several extras, and the hooks then fire in a fixed
     * order: added, deleted, synced, stopped, finished.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
      boolean somethingChanged = false;
      //New cards were added to the scan filter of TESALock
      if (intent.hasExtra(CARDS_ADDED_KEY)) {
        onCardsAdded(intent.getParcelableArrayListExtra(CARDS_ADDED_KEY));
        somethingChanged = true;
      }

      //Some cards were changed
      if (intent.hasExtra(CARDS_CHANGED_KEY)) {
        somethingChanged = true;
      }

      if (intent.hasExtra(CARDS_DELETED_KEY)) {
        onCardsDeleted(intent.getParcelableArrayListExtra(CARDS_DELETED_KEY));
        somethingChanged = true;
      }

      //Some pending cards have been synched
      if (intent.hasExtra(CARDS_SYNCED_KEY)) {
        onCardsSynced(intent.getParcelableArrayListExtra(CARDS_SYNCED_KEY));
        somethingChanged = true;
      }

      //The scanning was stopped
      if (intent.hasExtra(STOP_SCAN_KEY)) {
        onScanStopped();
      }

      //If cards were synced, added, removed or changed, call the onScanFinished method
      if (somethingChanged) {
        onScanFinished();
      }
    }

    /** Called when cards have been synchronised, added, removed or updated */
    public void onScanFinished() {

    }

    /**
     * Called when cards have been added to TESALOCK's cache
     *
     * @param newCards new cards added
     */
    public void onCardsAdded(ArrayList<SiteInfo> newCards) {

    }

    /**
     * Called when cards have been deleted from TESALOCK's cache
     *
     * @param deletedCards deleted cards removed
     */
    public void onCardsDeleted(ArrayList<SiteInfo> deletedCards) {

    }

    /**
     * Called when cards have been synched to TESALOCK's cache
     *
     * @param siteInfos syched cards
     */
    public void onCardsSynced(ArrayList<SiteInfo> siteInfos) {

    }

    /** Called when the scan is stopped */
    public void onScanStopped() {

    }
  }

  /** Listener to advert any addition or removal of credentials */
  private interface CardChangeListener {
    /**
     * Called when a new card has been added within the range of the device
     *
     * @param card card added
     */
    void onCardAdded(LockInRange card);

    /**
     * Called when a new card has been removed within the range of the device
     *
     * @param card card removed
     */
    void onCardRemoved(LockInRange card);
  }

  /**
   * Private: instances are created only through getInstance and getInstanceFromContext, always
   * with SCAN_MODE.
   */
  private TESALock(Context context, final ScanMode mode) {
    this.mode = mode;

    deviceScanner = new DoorConnectionManager(context);
    deviceScanner.setCountListener(new DoorConnectionManager.CountListener() {
      @Override
      public void onCountChanged(int count) {
        // inRange is always updated, but the listener hears only transitions. A count going from 0
        // to 3 notifies; a count going from 3 to 5 does not.
        boolean hasChanged = inRange != count > 0;
        inRange = count > 0;
        if (hasChanged && scanListener != null && mode == ScanMode.STAY_SCANNING) {
          scanListener.onInRangeChanged(inRange);
        }
      }
    });
    deviceScanner.setDeviceListener(new DoorConnectionManager.DeviceListener() {
      @Override
      public void onDeviceAdded(LockInRange device) {
        // Entries are matched by address, not identity. An added device replaces any entry with
        // the same address and moves to the end of the list. The listener runs after the lock is
        // released.
        synchronized (cards) {
          LockInRange mine = null;
          for (LockInRange information : cards) {
            if (information.getAddress().equals(device.getAddress())) {
              mine = information;
              break;
            }
          }
          if (mine != null) {
            cards.remove(mine);
          }
          cards.add(device);
        }
        if (cardListener != null) {
          cardListener.onCardAdded(device);
        }
      }

      @Override
      public void onDeviceRemoved(LockInRange device) {
        synchronized (cards) {
          LockInRange mine = null;
          for (LockInRange information : cards) {
            if (information.getAddress().equals(device.getAddress())) {
              mine = information;
              break;
            }
          }
          if (mine != null) {
            cards.remove(mine);
          }
        }
        if (cardListener != null) {
          cardListener.onCardRemoved(device);
        }
      }
    });
  }

  /**
   * Decodes an image from its bytes
   *
   * @param content image content
   * @param width image width
   * @param height image height
   * @return returns a decoded bitmap
   */
  static Bitmap decodeBitmap(byte[] content, int width, int height) {
    // The first pass only fills the bounds fields of options and allocates no pixels. Its result
    // is discarded, and the second pass decodes the full image.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length, options);
    options.inJustDecodeBounds = false;
    bitmap = BitmapFactory.decodeByteArray(content, 0, content.length, options);
    return bitmap;
  }

  /**
   * SimpleDateFormat keeps mutable state, so every parse and format synchronizes on this instance.
   */
  private final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
  /**
   * Makes sure the body of initialize runs at most once per process.
   */
  private final static AtomicBoolean initializing = new AtomicBoolean(false);
  /**
   * A one-element array lets setEnvironment change the value behind a final field. Only index 0 is
   * read.
   */
  private final static ServerEnvironment[] environments = {ServerEnvironment.PRODUCTION};

  /**
   * Shared by getInstance and getInstanceFromContext. Whichever runs first decides the context
   * given to the scanner.
   */
  private static TESALock instance = null;
  private ScanListener scanListener;
  private CardChangeListener cardListener;
  private final ArrayList<LockInRange> cards = new ArrayList<LockInRange>();
  private DoorConnectionManager deviceScanner = null;
  private volatile boolean inRange = false;
  private final ScanMode mode;

  /**
   * Returns the shared instance
   *
   * @param activity activity that will be using this TESALock
   * @return TESALock's main class
   */
  public static TESALock getInstance(Activity activity) {
    initialize(activity);
    if (instance == null) {
      instance = new TESALock(activity, SCAN_MODE);
    }
    return instance;
  }

  /**
   * Every instance is built with this mode, and getInstanceWithMode rejects any other value.
   */
  private final static ScanMode SCAN_MODE = ScanMode.SCAN_WHEN_OPENING;

  /**
   * Returns the shared instance
   *
   * @param activity activity that will be using this TESALock
   * @param mode scan mode required for openDoorWithCallback
   * @return TESALock's main class
   */
  @Deprecated
  public static TESALock getInstanceWithMode(Activity activity, ScanMode mode) {
    initialize(activity);
    if (mode != SCAN_MODE) {
      throw new IllegalArgumentException("The only available mode is MODE.MODE." + SCAN_MODE.name() + ". Please change your parameter or use the 'TESALockLib getInstance(" + Activity.class.getSimpleName() + " activity)' method");
    } else {
      return getInstance(activity);
    }
  }

  /**
   * Sets the environment at which this library should be executed
   * @param environment
   */
  public static void setEnvironment(ServerEnvironment environment) {
    // Process-wide. Once a session exists, checkEnvironment throws if this differs from the
    // stored environment.
    environments[0] = environment;
  }

  /**
   * Hides a card so that it is no longer used
   *
   * @param context
   */
  public static void suspendCard(Context context, SiteInfo card) {
    checkEnvironment(context);
    initialize(context);
    // Downloads update sites from their own threads; the lock keeps them from undoing this change.
    synchronized (LockDatabaseHelper.class) {
      LockDatabaseHelper helper = new LockDatabaseHelper(context);
      try {
        Site site = helper.getSite(card);
        if (site != null) {
          site.setHidden(true);
          helper.saveSite(site);
        } else {
          // Thrown inside the try, but not caught by the SQLException handler, so it reaches the
          // caller.
          throw new IllegalArgumentException("Could not find card on DB");
        }
      } catch (SQLException e) {
        e.printStackTrace();
        // Database errors become unchecked IllegalArgumentException, so callers see one exception
        // type for a missing card and for a failed query.
        throw new IllegalArgumentException(e.getMessage());
      } finally {
        helper.close();
      }
    }
  }

  /**
   * Stops scanning and hands the card's key and the listeners to the door connection manager
   * @param context context
   * @param doorInfo site information whose credential should be used
   */
  private void startFirmwareUpdate(Context context, SiteInfo doorInfo, FirmwareInfo appFirmware, FirmwareInfo stackFirmware, FirmwareFinder.UpdateCallback updateListener, FirmwareFinder.ResultCallback resultListener) {
    // The application context keeps the helper from holding on to an activity.
    LockDatabaseHelper helper = new LockDatabaseHelper(context.getApplicationContext());
    // Scanning is stopped before the key is read and the action is started.
    stopScanning();
    try {
      String otaKey = helper.getOtaKey(doorInfo);
      deviceScanner.performAction(otaKey, appFirmware, stackFirmware, updateListener, resultListener);
    } catch (ConnectionException e) {
      e.printStackTrace();
      throw new IllegalArgumentException("There is no notification token available. The acquisition of this token requires Internet Connection");
    } catch (SQLException e) {
      e.printStackTrace();
      throw new IllegalArgumentException("Could not find the card");
    } finally {
      helper.close();
    }

  }

  /**
   * Sets an alias to a particular doors
   *
   * @param alias  new alias
   * @throws IllegalArgumentException if cant save door alias
   */
  public static void setCardAlias(Context context, SiteInfo card, String alias) {
    checkEnvironment(context);
    initialize(context);
    synchronized (LockDatabaseHelper.class) {
      LockDatabaseHelper helper = new LockDatabaseHelper(context);
      try {
        Site device = helper.getSite(card);
        if (device != null) {
          device.setOverriddenName(alias);
          helper.saveSite(device);
        } else {
          throw new IllegalArgumentException("Could not find card on DB");
        }
      } catch (SQLException e) {
        e.printStackTrace();
        throw new IllegalArgumentException(e.getMessage());
      } finally {
        helper.close();
      }
    }
  }

  /**
   * Registers a receiver to listen to any modifications on the cards' cache
   */
  public static void registerReceiver(Context context, ScanEventReceiver receiver) {
    checkEnvironment(context);
    initialize(context);
    // All library broadcasts share the TAG action. The extras tell the events apart.
    IntentFilter filter = new IntentFilter(TAG);
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
  }

  /**
   * Fetches and saves the card logo to TESALock's cache
   *
   * @param card card to fetch the card logo
   */
  static void fetchCardImage(final Context context, final Site card) {
    initialize(context);
    new SiteLogoRequest(card) {
      @Override
      protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        ArrayList<SiteInfo> siteInfos = new ArrayList<SiteInfo>();
        siteInfos.add(new SiteInfo(card));
        // The plan download updates the same row from its own thread, so both take the database lock.
        synchronized (LockDatabaseHelper.class) {
          LockDatabaseHelper helper = new LockDatabaseHelper(context);
          try {
            Site device = helper.findSiteByRemoteId(card.getRemoteId());
            // Needs both an "img" entry and a site that is still stored. The value is split at
            // commas and part 1 is Base64-decoded. For "data:image/png;base64,QUJD" that is "QUJD".
            // Fewer than two parts throws an unchecked exception here.
            if (jsonObject.has("img") && device != null) {
              byte[] imageBytes = null;
              String strImage = jsonObject.getString("img");
              String[] parts = strImage.split(",");
              imageBytes = Base64.decode(parts[1], Base64.DEFAULT);
              // MODE_PRIVATE replaces any existing file of that name.
              FileOutputStream outputStream = context.openFileOutput(card.getHeaderLogo(), Context.MODE_PRIVATE);
              try {
                outputStream.write(imageBytes);
              } finally {
                outputStream.close();
              }
              device.setHasLoadedHeaderLogo(true);
              device.setHeaderLogo(card.getHeaderLogo());
              helper.saveSite(device);
            }
            //Notify with update
            broadcastCardsChanged(context, siteInfos);
          } catch (SQLException e) {
            e.printStackTrace();
          } catch (JSONException e) {
            e.printStackTrace();
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }.execute();
  }

  /**
   * Stores a push notification token in SharedPrefereces if it differs from the saved one
   * @param context context
   * @param notificationToken
   */
  public static void storePushToken(Context context, String notificationToken) {
    String savedToken = PreferencesStore.getPushToken(context);
    // Writes only when no token is saved or the new one differs.
    if (savedToken == null || !savedToken.equals(notificationToken)) {
      SharedPreferences prefs = context.getSharedPreferences("2GABVxgMbq8UQvvS", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("ALn5a4aBcFJtpsNH", notificationToken);
      // commit writes synchronously and blocks the calling thread until the write ends.
      editor.commit();
    }
  }

  /**
   * Registers the given e-mail and code with the server
   *
   * @param email e-mail address to register
   */
  public static void registerWithServer(Context context, String email, String code, final BooleanCallback callback) {
    initialize(context);
    String token = PreferencesStore.getPushToken(context);
    // Registration cannot proceed without the messaging token, so this fails before any request is
    // made.
    if (token == null) {
      throw new IllegalArgumentException("The FireBase service has not received a token ID yet");
    }
    // The environment is captured when the request is built. A later setEnvironment does not
    // affect it.
    new DeviceRegistrationRequest(context, email, code, token, environments[0]) {
      @Override
      protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (callback != null) {
          callback.onResult(isSuccess(jsonObject));
        }
      }
    }.execute();
  }

  /**
   * Broadcasts an intent with the new added cards
   *
   * @param newCards new cards added
   */
  static void broadcastCardsAdded(Context context, ArrayList<SiteInfo> newCards) {
    initialize(context);
    // Each helper sends one extra under the shared action, and ScanEventReceiver dispatches on
    // which extra is present.
    Intent intent = new Intent(TAG);
    intent.putParcelableArrayListExtra(CARDS_ADDED_KEY, newCards);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Broadcasts an intent to notify TESALock users that some cards were changed
   *
   * @param changedCards cards
   */
  static void broadcastCardsChanged(Context context, ArrayList<SiteInfo> changedCards) {
    initialize(context);
    Intent intent = new Intent(TAG);
    intent.putParcelableArrayListExtra(CARDS_CHANGED_KEY, changedCards);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Broadcasts an intent to notify TESALock users that some cards were removed from cache
   *
   * @param deletedCards cards
   */
  static void broadcastCardsDeleted(Context context, ArrayList<SiteInfo> deletedCards) {
    initialize(context);
    Intent intent = new Intent(TAG);
    intent.putParcelableArrayListExtra(CARDS_DELETED_KEY, deletedCards);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Broadcasts an intent with the synched cards
   *
   * @param syncedCards synced cards
   */
  static void broadcastCardsSynced(Context context, ArrayList<SiteInfo> syncedCards) {
    initialize(context);
    Intent intent = new Intent(TAG);
    intent.putParcelableArrayListExtra(CARDS_SYNCED_KEY, syncedCards);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Asks the server to mail a confirmation code to the given e-mail, for registerWithServer
   *
   * @param userEmail email that should receive the code
   * @param callback callback receiving whether the request succeeded
   */
  public static void requestCode(String userEmail, final BooleanCallback callback) {
    new UserRequest(userEmail) {
      @Override
      protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (callback != null) {
          callback.onResult(isSuccess(jsonObject));
        }
      }
    }.execute();
  }

  static String getBaseUrl() {
    // The setting knock.baseUrl points every environment at another server. Without it, any
    // environment other than PRODUCTION selects the second base.
    String setting = System.getProperty("knock.baseUrl");
    if (setting != null) {
      return setting;
    }
    return environments[0] == ServerEnvironment.PRODUCTION ? "https://api.example/" : "https://test.api.example/";
  }

  /**
   * Enforced only once a session exists. Before that, a mismatch goes unnoticed.
   */
  private static void checkEnvironment(Context context) {
    if (isRegistered(context)) {
      ServerEnvironment previous = PreferencesStore.loadEnvironment(context);
      if (previous != environments[0]) {
        throw new EnvironmentMismatchException(previous, environments[0]);
      }
    }
  }

  private static void initialize(final Context context) {
    // Runs on every call, before the once-only guard.
    FileLogger.refreshFlags(context);
    boolean alreadyStarted;
    // Check and set happen under one lock, so only the first caller continues. The flag is already
    // true while the refresh below is in flight, so later callers return without waiting for it.
    synchronized (initializing) {
      alreadyStarted = initializing.get();
      if (!alreadyStarted) {
        initializing.set(true);
      }
    }

    if (alreadyStarted) {
      return;
    }

    String previous = PreferencesStore.getLastActivityDate(context);
    boolean hasSession = PreferencesStore.getSession(context) != null;
    // With a session, refresh unless the stored date is readable and at most a month old
    boolean monthChanged = hasSession;
    if (hasSession && previous != null) {
      synchronized (dateFormat) {
        try {
          Date lastDay = dateFormat.parse(previous);
          Calendar lastDayCal = Calendar.getInstance();
          lastDayCal.setTime(lastDay);

          Calendar todayCal = Calendar.getInstance();
          todayCal.setTime(new Date());
          // Counts calendar months and ignores days. Calendar.MONTH is zero-based. A stored
          // November followed by a January of the next year gives 12 + 0 - 10 = 2, so a refresh
          // runs. Two consecutive months give 1, so no refresh runs.
          int monthsDiff = ((todayCal.get(Calendar.YEAR) - lastDayCal.get(Calendar.YEAR)) * 12 + todayCal.get(Calendar.MONTH) - lastDayCal.get(Calendar.MONTH));
          monthChanged = monthsDiff > 1;
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    }
    if (monthChanged) {
      new LastActivityTask(context) {
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
          // The date is saved only on success. A failed request leaves the old date, so the next
          // process start tries again.
          if (isSuccess(jsonObject)) {
            String currentDay;
            synchronized (dateFormat) {
              currentDay = dateFormat.format(new Date());
            }
            PreferencesStore.saveLastActivityDate(context, currentDay);
          }
          synchronized (initializing) {
            initializing.set(true);
          }
        }
      }.execute();
    } else {
      synchronized (initializing) {
        initializing.set(true);
      }
    }

    // Runs on the first initialize whether or not a refresh was started.
    OpeningsUploadTask.uploadPendingOpenings(context);
  }

  /**
   * @param context context
   * @return All activated cards, or null on a database error
   */
  public static ArrayList<SiteInfo> getAllCards(Context context) {
    checkEnvironment(context);
    initialize(context);
    LockDatabaseHelper helper = new LockDatabaseHelper(context);
    // Stays null if the query fails, so callers must handle null as well as an empty list.
    ArrayList<SiteInfo> result = null;
    try {
      result = helper.getActiveSites();
    } catch (SQLException ignored) {
      ignored.printStackTrace();
    }
    helper.close();
    return result;
  }

  /**
   * @return pending cards, or null on a database error
   */
  public static ArrayList<SiteInfo> getPendingCards(Context context) {
    checkEnvironment(context);
    initialize(context);
    LockDatabaseHelper helper = new LockDatabaseHelper(context);
    ArrayList<SiteInfo> result = null;
    try {
      result = helper.getSitesWithOtaKey();
    } catch (SQLException ignored) {
      ignored.printStackTrace();
    }
    helper.close();
    return result;
  }

  /**
   * Returns the shared instance
   * @param context context
   * @return TESALock's main class
   */
  public static TESALock getInstanceFromContext(Context context){
      initialize(context);
      if (instance == null) {
          instance = new TESALock(context, SCAN_MODE);
      }
      return instance;
  }

  /**
   * @return The stored push token
   */
  public static String getPushToken(Context context) {
    checkEnvironment(context);
    return PreferencesStore.getPushToken(context);
  }

  /**
   * Updates the firmware of the strongest door in range
   *
   * @param card card whose OTA key authenticates the update
   * @param resultListener callback to handle the failure or success of the operation
   */
  public void updateFirmware(final Activity activity, final SiteInfo card, final FirmwareInfo appFirmware, final FirmwareInfo stackFirmware, final FirmwareFinder.UpdateCallback updateListener, FirmwareFinder.ResultCallback resultListener) {
    checkEnvironment(activity);
    initialize(activity);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Window flags must be changed on the UI thread. The flag is cleared only when the wrapped
        // callback fires.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
    final long open = System.currentTimeMillis();
    final FirmwareFinder.ResultCallback finalResultListener = resultListener;

    resultListener = new FirmwareFinder.ResultCallback() {
      @Override
      public void onComplete(ActionTask.Status status, UpdateResult result) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          }
        });
        // The caller's listener is invoked unconditionally, so it must not be null.
        finalResultListener.onComplete(status, result);
      }
    };

    // Reset before scanning, so the wait below reacts only to a count reported by this scan.
    inRange = false;
    deviceScanner.startScanning();
    final FirmwareFinder.ResultCallback finalResultListener1 = resultListener;
    // Waits 500 ms, then polls every 100 ms until something is in range or 8000 ms have passed
    // since open. If time remains, it waits another 500 ms. A door found at 1200 ms leads to the
    // action at roughly 1800 ms; with none found, the action starts at about 8000 ms.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        //Wait for up to 8 seconds or until we found something
        while(!inRange && System.currentTimeMillis() < open + 8000) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt during polling ends the wait early. The action still runs.
            break;
          }
        }
        if (System.currentTimeMillis() < open + 8000) {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // Runs on the worker thread, so exceptions thrown inside startFirmwareUpdate do not reach
        // the caller of updateFirmware: the listener hears of them as a failure.
        try {
          startFirmwareUpdate(activity, card, appFirmware, stackFirmware, updateListener, finalResultListener1);
        } catch (IllegalArgumentException | IllegalStateException e) {
          e.printStackTrace();
          finalResultListener1.onComplete(ActionTask.Status.FAILED, new UpdateResult(ActionTask.Status.FAILED, null, null, null));
        }
      }
    }).start();

  }

  /**
   * Opens a specific door using TESALock's callback system
   *
   * @param site site
   * @param callback callback keeping track of the door's opening
   */
  public void openDoorWithCallback(final Context context, final SiteInfo site, final DoorOpenCallback callback) {
    checkEnvironment(context);
    initialize(context);
    LockDatabaseHelper helper = new LockDatabaseHelper(context.getApplicationContext());
    try {
      Site card = helper.getSite(site);
      if (card == null) {
        throw new IllegalArgumentException("Could not find card on DB");
      }

      // A card with a pending cross script link cannot be used yet. The download is started and
      // the caller is told to retry. This exception is not caught by the SQLException handler.
      if (!card.getHasLoadedCrossScript() && card.getCrossScriptLink() != null) {
        downloadCardData(context, card);
        throw new IllegalStateException("Some of the data required to use this door is still been downloaded. Try again later");
      }
    } catch (SQLException e) {
      e.printStackTrace();
      throw new IllegalArgumentException("Could not find the card");
    } finally {
      helper.close();
    }
    if (mode == ScanMode.STAY_SCANNING) {
      scanAndOpen(context, site, callback);
    } else {
      final long open = System.currentTimeMillis();
      // Same wait schedule as updateFirmware: 500 ms, then 100 ms polls up to 8000 ms, then another 500
      // ms if time remains.
      inRange = false;
      deviceScanner.startScanning();
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          //Wait for up to 8 seconds or until we found something
          while(!inRange && System.currentTimeMillis() < open + 8000) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
              break;
            }
          }
          if (System.currentTimeMillis() < open + 8000) {
            try {
              Thread.sleep(500);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          // A card or token that can't be had, or an opening already under way, is told to the
          // callback as a failure.
          try {
            scanAndOpen(context, site, callback);
          } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            callback.onDoorOpened(null, ScanOutcome.FAILED, DoorMessage.ResponseCode.UNKNOWN_RESPONSE);
          }
        }
      }).start();
    }
  }

  /**
   * Downloads the card's cross script and saves the result in TESALock's cache
   *
   * @param card card containing the credential to be updated
   */
  static void downloadCardData(final Context context, final Site card) {
    // Does nothing once the script is loaded or when no link exists.
    if (!card.getHasLoadedCrossScript() && card.getCrossScriptLink() != null) {
      PlanRequest task = new PlanRequest(card, card.getCrossScriptLink());
      task.setCallback(new PlanRequest.PlanCallback() {
        @Override
        public void onPlanReceived(byte[] plan) {
          // Runs on the download's thread: the lock keeps it from reading the row before the push
          // that started it has stored the site, and from crossing the logo's update.
          synchronized (LockDatabaseHelper.class) {
            LockDatabaseHelper helper = new LockDatabaseHelper(context);
            try {
              Site device = helper.findSiteByRemoteId(card.getRemoteId());
              // The stored site is re-read, and a cleared link means another call already finished
              // it. An empty plan keeps any existing script but still marks it loaded and clears the
              // link, so it is never fetched again.
              if (device != null && device.getCrossScriptLink() != null) {
                if (plan.length > 0) {
                  device.setCrossScr(plan);
                }
                device.setHasLoadedCrossScript(true);
                device.setCrossScriptLink(null);
                helper.saveSite(device);
              }
            } catch (SQLException e) {
              e.printStackTrace();
            }
          }
        }

        @Override
        public void onError() {
          // Retry scheduling is used only from API 21. On older versions a failed download is
          // retried only on a later call.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobDownloadCrossScript.schedule(context);
          }
        }
      });

      task.execute();
    }
  }

  static final String TAG = "8U74ZCwQ2SaYnRJfR";
  public static final String CARDS_ADDED_KEY = "wr1Fz5GBvHXVhHTpn";
  public static final String CARDS_CHANGED_KEY = "c7YSSeQFHUybzR4Ub";
  static final String CARDS_DELETED_KEY = "g4BtDJOvw8DTxpAaN";
  static final String CARDS_SYNCED_KEY = "hp8QmgaAHbOuFbxAM";
  static final String STOP_SCAN_KEY = "879HpkqXsBoz%Cp@P";

  public boolean isScanning() {
    return deviceScanner.isScanning();
  }

  private void scanAndOpen(final Context context, final SiteInfo site, final DoorOpenCallback callback) {
    checkEnvironment(context);
    LockDatabaseHelper helper = new LockDatabaseHelper(context.getApplicationContext());
    try {
      Credential credential = helper.getSiteSummary(site);
      if (credential == null) {
        throw new IllegalArgumentException("Could not find card on DB");
      }
      // The callback is invoked for every result. In STAY_SCANNING the scan is restarted first.
      deviceScanner.connect(credential, new DoorConnectionManager.ConnectionCallback() {
        @Override
        public void onResult(String subname, ScanOutcome status, DoorMessage.ResponseCode hardwareStatus) {
          if (mode == ScanMode.STAY_SCANNING) {
            deviceScanner.startScanning();
          }
          callback.onDoorOpened(subname, status, hardwareStatus);
        }
      });
    } catch (SQLException e) {
      e.printStackTrace();
      throw new IllegalArgumentException("Could not find the card");
    } catch (ConnectionException e) {
      e.printStackTrace();
      throw new IllegalArgumentException("There is no notification token available. The acquisition of this token requires Internet Connection");
    } finally {
      helper.close();
    }
  }

  /**
   * Sets a listener that keeps tracks of the TESALock cards in range of your device
   */
  public void setScanListener(ScanListener scanListener) {
    this.scanListener = scanListener;
  }

  /**
   * Checks if any door has been found in range
   * @return True if at least one lock has been found or the mode is SCAN_WHEN_OPENING. False otherwise
   */
  public boolean isInRange() {
    // Always true in SCAN_WHEN_OPENING, since discovery happens inside each open call.
    return inRange || mode == ScanMode.SCAN_WHEN_OPENING;
  }

  /** Resumes the scan in the case in which the scan had been previously stopped */
  public void resumeScanning() {
    // Has no effect in SCAN_WHEN_OPENING.
    if (mode == ScanMode.STAY_SCANNING) {
      deviceScanner.startScanning();
    }
  }

  /** Stops the scan */
  public void stopScanning() {
    deviceScanner.stopScanning();
  }

  /**
   * Unregisters an existing receiver
   */
  public static void unregisterReceiver(Context context, ScanEventReceiver receiver) {
    initialize(context);
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
  }

  /**
   * @return Returns true if a session is available
   */
  public static boolean isRegistered(Context context) {
    initialize(context);
    return TesaMessagingService.hasSession(context);
  }

  /** Broadcasts that the scan has been stopped */
  static void sendStopScan(Context context) {
    Intent intent = new Intent(TAG);
    // Carries no card list. Receivers call onScanStopped but not onScanFinished.
    intent.putExtra(STOP_SCAN_KEY, true);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
