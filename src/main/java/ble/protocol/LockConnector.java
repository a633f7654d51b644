package ble.protocol;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;
import com.saltosystems.justinmobile.sdk.ble.KeyProvider;
import com.saltosystems.justinmobile.sdk.ble.LockErrorListener;
import com.saltosystems.justinmobile.sdk.ble.LockResultListener;
import com.saltosystems.justinmobile.sdk.ble.LockSessionListener;
import errors.LockException;
import keystore.TagKeyStore;
import options.FrameOptions;

/**
 * The type Lock connector.
 */
public class LockConnector {

    private Logger logger = LoggerFactory.getLogger(LockConnector.class);
    
    /**
     * The callback that receives the session results.
     */
    private LockErrorListener callback;
    
    /**
     * The Retry count.
     */
    private int retryCount;
    
    /**
     * The Handler.
     */
    private Handler handler;
    
    /**
     * The scanner.
     */
    private BleClient scanner;
    
    /**
     * The default frame options.
     */
    protected FrameOptions defaultOptions;
    
    /**
     * The Pending opener.
     */
    private SessionCallbacks pendingOpener;
    
    /**
     * The Lock service.
     */
    private JustinBleService lockService;
    
    /**
     * The connection to a lock found before the lock service connected.
     */
    private Runnable pendingConnect;
    
    /**
     * Service connection lock service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // The session continues even when initialize() returns false; that result is only logged.
            lockService = ((JustinBleService.LocalBinder) service).getService();
            if (!lockService.initialize()) {
                logger.error("Unable to initialize Bluetooth");
            }
            if (pendingConnect != null) {
                pendingConnect.run();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // A null reference here is handled by finishExecutionTasks, which checks it before
            // use.
            lockService = null;
        }
    };
    
    /**
     * The key provider.
     */
    private KeyProvider keyProvider;
    
    /**
     * The Context.
     */
    private Context context;

    /**
     * Instantiates a new Lock connector.
     *
     * @param context the context
     * @throws LockException the open locks exception
     */
    public LockConnector(final Context context) throws LockException {
        
        FrameOptions.Builder builder = new FrameOptions.Builder();
        builder.setValue(0);
        defaultOptions = builder.build();
        this.context = context;
        
        if (lockService != null) {
            
            final Application application = lockService.getApplication();
            if (application != null) {
                LifecycleRegistrar.register(application, new ActivityLifecycleListener() {
                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // unbind the service when the activity is destroyed
                        context.unbindService(serviceConnection);
                        lockService = null;
                    }
    
                    @Override
                    public void onActivityPaused(Activity activity) {
                        //stop scan handle on performing pause activity
                        if (scanner != null)
                            scanner.stopScan();
                    }
    
                    @Override
                    public void onActivityResumed(Activity activity) {
                        //reset scan handle on performing reopen activity
                        if (scanner != null)
                            scanner.close();
                    }
                });
            }
        }
        
        // Both permissions must be granted. If either is missing, the constructor throws 404 after
        // the context has already been stored.
        int bluetoothPermission = this.context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
        int bluetoothAdminPermission = this.context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        
        if (bluetoothPermission != PackageManager.PERMISSION_GRANTED
                || bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED) {
            throw new LockException(404);
        }
    }

    /**
     * On detect peripheral.
     */
    private void notifyLocksFound() {

        // Once the BLE running flag is cleared, no found-lock notice is posted. This drops notices
        // that arrive after a session has finished.
        if (!isBleEnabled()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only callbacks that are also LockSessionListeners receive this notice. Other
                // callback types get only the final result.
                if (callback != null && callback instanceof LockSessionListener) {
                    ((LockSessionListener) callback).onLockFound();
                }
            }
        });
    }

    /**
     * Execute connect peripheral.
     * @param context the context
     * @param device the device
     * @param key the key
     */
    private void openPeripheral(final Context context, final BleDevice device, final TagKeyStore key) {

        // If a retry arrives after the session has ended, it is dropped here instead of
        // reconnecting.
        if (!isBleEnabled()) {
            logger.debug("Executed executeConnectPeripheral when Running = false");
            return;
        }

        // A lock found before the service connected waits for it: the session needs the service.
        pendingConnect = null;
        if (lockService == null) {
            pendingConnect = new Runnable() {
                @Override
                public void run() {
                    openPeripheral(context, device, key);
                }
            };
            return;
        }

        logger.debug("<CONNECTING> - " + device.getAddress());
        
        // The opener is kept so that onFailure can call cancel on it during cleanup.
        pendingOpener = ProtocolSelector.selectHandler(context, lockService, device);
        pendingOpener.start(key, 3, new OperationListener() {
            @Override
            public void onFailure(LockException e, boolean isCausedByHwIssue) {
                // This is logged before the decrement, so the first failure logs 0.
                logger.debug("Error startOpening onFailure numberOfRetries: " + (3 - retryCount));
                // Only hardware-caused failures are retried. With retryCount starting at 3,
                // failures leave it at 2, 1, then 0, so at most three attempts are made before the
                // error is reported.
                if (isCausedByHwIssue) {
                    retryCount--;
                    // Clearing the scanner keeps finishExecutionTasks and the pause/resume
                    // listeners from touching the old scan client.
                    scanner = null;
                    if (retryCount > 0) {
                        logger.info("Retrying connection with previous lock...");
                        openPeripheral(context, device, key);
                    } else {
                        LockConnector.this.onFailure(e);
                    }
                } else {
                    LockConnector.this.onFailure(e);
                }
            }

            @Override
            public void onSuccess(ResponseFrame response) {
                logger.debug("Success startOpening with numberOfRetries: " + (3 - retryCount));
                LockConnector.this.onSuccess(response);
            }
        });
    }

    /**
     * Discover peripheral.
     *
     * @param options the frame options
     * @throws LockException the open locks exception
     */
    private void startScanning(final FrameOptions options) throws LockException {
        logger.debug("<EXECUTE_SCANNING>");

        // Each scan gets a new client. The 10000 ms scan period matches the timeout posted in
        // startLockSession.
        scanner = new BleClient(context);
        
        scanner.scan(10000, new BleClient.Callback() {
            @Override
            public void onResult(final BleDevice device) {
                // A null device means the scan period ended with no lock found, which is reported
                // as 410.
                if (device != null) {
                    logger.debug(String.format("Success called with peripheral: %s - Address: %s", device.getName(), device.getAddress()));
                    
                    notifyLocksFound();

                    final TagKeyStore keyStore = keyProvider.getKey();
                    // Explicit options take precedence. Otherwise the instance default,
                    // built with value 0, is used.
                    TagCodec.respond(keyStore, options != null ? options.getValue() : defaultOptions.getValue());
                    // Only a non-null key store that reports isValid reaches the connection step.
                    // Anything else fails with 402.
                    if (keyStore != null && keyStore.isValid()) {
                        openPeripheral(context, device, keyStore);
                    } else {
                        logger.error("Provided key is not valid");
                        onFailure(new LockException(402));
                    }
                } else {
                    logger.debug("Timeout reached with no locks found");
                    onFailure(new LockException(410));
                }
            }
        });
    }

    /**
     * On failure.
     *
     * @param e the e
     */
    private void onFailure(final LockException e) {
        
        logger.error(e.getLocalizedMessage());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The finally block makes cleanup run even if the callback throws.
                try {
                    if (callback != null) {
                        callback.onError(e);
                    }
                } finally {
                    // Code 401 means a session is already running. Skipping cleanup here keeps
                    // that session alive.
                    if (e.getErrorCode() != 401) {
                        finishExecutionTasks();
                        if (pendingOpener != null) {
                            pendingOpener.cancel();
                        }
                    }
                }
            }
        });
    }

    /**
     * On success.
     *
     * @param response the response
     */
    private void onSuccess(final ResponseFrame response) {
        if (!isBleEnabled()) {
            return;
        }

        // Cleanup runs before the post. This matters because cancelTimeout removes every queued
        // runnable, and doing it afterwards would also drop this success delivery.
        finishExecutionTasks();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    if (callback instanceof LockResultListener) {
                        ((LockResultListener) callback).onResult(response.toAuditRecord());
                    }
                    // The callback is cleared only on success, so later posts for this session
                    // find nothing to call.
                    callback = null;
                }
            }
        });
    }

    /**
     * Start lock session.
     *
     * @param keyProvider      the key provider
     * @param responseCallback the response callback
     * @param options the frame options
     */
    public void startLockSession(KeyProvider keyProvider, final LockErrorListener responseCallback, FrameOptions options) {

        logger.debug("<START>");

        // A second start while one is running is rejected with 401 to its own callback, which
        // leaves the first session and its callback untouched.
        if (isBleEnabled()) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (responseCallback != null) {
                        responseCallback.onError(new LockException(401));
                    }
                }
            });
            return;
        }

        callback = responseCallback;
        // All results and notices are delivered on the main thread.
        handler = new Handler(context.getMainLooper());

        Intent gatewayServiceIntent = new Intent(context, JustinBleService.class);
        // The service connects asynchronously, so lockService may still be null while scanning
        // starts; a lock found meanwhile is connected to once it has.
        context.bindService(gatewayServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        this.keyProvider = keyProvider;

        synchronized (this) {
            // The flag is set before the permission check. A failed check ends in onFailure with
            // 501 or 504, and that cleanup clears the flag again.
            setBleFeatureEnabled(true);
            if (!checkLocationPermission()) {
                return;
            }

            // Fail with no locks found once the scan time has elapsed
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.debug("Fired timeout of 10000");
                    onFailure(new LockException(410));
                }
            }, 10000L);

            // The retry budget is reset for every new session.
            retryCount = 3;
            try {
                startScanning(options);
            } catch (final LockException e) {
                onFailure(e);
            } catch (final Exception e) {
                // Any unexpected exception from starting the scan is reported as 400.
                onFailure(new LockException(400));
            }
        }
    }

    private void setBleFeatureEnabled(boolean enabled) {
        FeatureFlags.setRunning(FeatureFlags.Feature.BLE, enabled);
    }

    private void cancelTimeout() {
        if (handler != null) {
            // This clears every pending runnable on the handler, including the posted timeout and
            // any queued notices.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Finish execution tasks.
     */
    private void finishExecutionTasks() {
        logger.debug("finishExecutionTasks");
        if (lockService != null) {
            // This call is made while the service reference is still held, before unbinding.
            lockService.release();
        }
        try {
            // Unbinding an unbound connection throws, for example on a second cleanup. The finally
            // block still drops the reference.
            context.unbindService(serviceConnection);
        } catch (RuntimeException e) {
            logger.debug("Service not registered");
        } finally {
            lockService = null;
            pendingConnect = null;
        }
        setBleFeatureEnabled(false);
        cancelTimeout();
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    /**
     * Is ble enabled boolean.
     *
     * @return the boolean
     */
    private boolean isBleEnabled() {
        return FeatureFlags.isRunning(FeatureFlags.Feature.BLE);
    }

    private boolean checkLocationPermission() {
        // The location check applies only when runtime permissions are in use.
        if (PermissionUtils.usesRuntimePermissions(context)) {
            // On Q and later, fine location is required and a missing grant gives 504. Before Q,
            // coarse location is checked and a missing grant gives 501.
            final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? Manifest.permission.ACCESS_FINE_LOCATION
                    : Manifest.permission.ACCESS_COARSE_LOCATION;

            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                onFailure(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new LockException(504)
                        : new LockException(501));
                return false;
            }
        }
        return true;
    }
}
