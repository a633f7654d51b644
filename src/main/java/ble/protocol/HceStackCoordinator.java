/*
 * Runs the HCE side of a lock exchange on a ProtocolStack and reports its outcome to the listener
 * configured in HceConfig. The constructor builds the stack for the detected version and takes the
 * KeyRetriever from HceConfig. Incoming bytes go through handleData to the stack. openKeyStore,
 * the SessionSource method the stack is given, loads the key for the requested id. finishOperation
 * then reads that key's RESULT characteristic and turns its status byte into onResult or onError,
 * so openKeyStore must have run first.
 */
package ble.protocol;

import android.util.Pair;

import com.saltosystems.justinmobile.sdk.hce.HceConfig;

import errors.ProtocolError;
import keystore.TagKeyStore;
import result.ResultCodes;

/**
 * Protocol stack coordinator which provides API comprehension and
 * all the low level layer initialization required for the
 * operations offered to the end user
 *
 */

public class HceStackCoordinator implements SessionSource, ConnectionListener {

    /**
     * Error code used when the result is empty or its status byte has no mapping;
     * setDefaultErrorCode replaces it.
     */
    private int defaultErrorCode = 400;
    private Logger log = LoggerFactory.getLogger(HceStackCoordinator.class);
    private ProtocolStack stack;
    private TagKeyStore key;
    private String keyName;
    private KeyRetriever keyRetriever;
    private String selectedKeyId;

    /**
     * Receives a version and defines which protocol will handle communication;
     */
    public HceStackCoordinator(StackVersionDetector.StackVersion version) {

        log.debug("Initializing HceStackCoordinator layer");

        // Only STACK_0100 builds a stack; any other version leaves stack null, so every later
        // handleData throws StackException.
        switch (version) {
            case STACK_0100:
                stack = new ProtocolStack(this, this);
                keyRetriever = HceConfig.getKeyRetriever();
                if(keyRetriever == null) {
                    throw new StackException("Cannot retrieve Key: No KeyRetriever defined");
                }
                log.debug("HceStackCoordinator booting JustIN Mobile Protocol v1");
                break;

            case STACK_UNKNOWN:
                log.error("HceStackCoordinator error: Unknown stack version");
                break;
        }

        log.debug("HceStackCoordinator layer initialized");
    }

    private void notifyResult() {

        // Each check below logs and returns without calling the listener, so a missing key, result
        // characteristic, listener or key id means no callback at all.
        if(key == null) {
            log.debug("HceStackCoordinator error: Process completed prior to obtaining a key");
            return;
        }

        if(!key.hasCharacteristic(new CharacteristicUuid(CharacteristicUuid.RESULT))) {
            log.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!");
            return;
        }

        HceResultListener listener = HceConfig.getResultListener();
        if(listener == null) {
            log.error("HceStackCoordinator error: No user callback defined!");
            return;
        }

        if(selectedKeyId == null) {
            log.error("HceStackCoordinator error: Opening failed prior to selecting a key!");
            return;
        }

        GattCharacteristic characteristic =
                key.get(new CharacteristicUuid(CharacteristicUuid.RESULT));

        // keyName was captured in openKeyStore. Only an HceKeyChangeListener is told when the key's name
        // differs now.
        if(!keyName.equalsIgnoreCase(key.getKeyName())) {
            if(listener instanceof HceKeyChangeListener) {
                ((HceKeyChangeListener) listener).onKeyChanged(key, selectedKeyId);
            }
        }

        ProtocolError error;
        // A null or empty result value is reported as defaultErrorCode.
        if(characteristic.getValue() == null || characteristic.getValue().length <= 0) {
            error = new ProtocolError(defaultErrorCode);
            listener.onError(error, selectedKeyId);
        }
        else {
            ResponseFrame frame = new ResponseFrame(characteristic.getValue());

            Byte auditStatus = frame.getStatus();
            ResultCodes.Result outcome = ResultCodes.fromByte(auditStatus);
            // Both accepted and rejected openings count as results and carry the audit record; any
            // other status is reported as an error.
            if(outcome == ResultCodes.Result.ACCEPTED || outcome == ResultCodes.Result.REJECTED) {
                listener.onResult(frame.toAuditRecord(), selectedKeyId);
            }
            else {
                // Status 5 maps to 402 and status 1 to 414; any other status that is not a result
                // falls back to defaultErrorCode.
                switch (auditStatus) {
                    case 5:
                        error = new ProtocolError(402);
                        break;
                    case 1:
                        error = new ProtocolError(414);
                        break;
                    default:
                        error = new ProtocolError(defaultErrorCode);
                        break;
                }
                listener.onError(error, selectedKeyId);
            }

        }
    }

    @Override
    public Pair<TagKeyStore, Boolean> openKeyStore(String keyId) {
        // The id is kept even when retrieval fails. keyName is captured here so that notifyResult
        // can detect a renamed key.
        selectedKeyId = keyId;
        key = keyRetriever.retrieveKey(keyId);
        Boolean rwEnabled = HceConfig.isRwEnabled();
        if(key != null) {
            keyName = key.getKeyName();
        }
        else {
            throw new StackException("Cannot retrieve Key: KeyRetriever returned null");
        }
        return new Pair<>(key, rwEnabled);
    }

    @Override
    public TagKeyStore getKeyStore() {
        // Keys come only through openKeyStore; this always throws.
        throw new UnsupportedOperationException("This version only supports rw keys");
    }

    public void finishOperation() {
        notifyResult();
    }

    public void setDefaultErrorCode(int defaultErrorCode) {
        this.defaultErrorCode = defaultErrorCode;
    }

    public byte[] handleData(byte[] data) {
        // Throws after releaseStack, or when the constructor built no stack.
        if(stack == null)
            throw new StackException("HceStackCoordinator error: NO stack initialized");
        return stack.process(data);
    }

    public void releaseStack() {
        stack = null;
    }
}
