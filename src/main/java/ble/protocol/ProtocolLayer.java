package ble.protocol;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import keystore.TagKeyStore;

/**
 * Stateful object which loads the key and processes all commands of the mobile key protocol
 * (OPEN, CLOSE, READ TAG and WRITE TAG) against it.
 */
public class ProtocolLayer {
    /**
     * Class logger
     */
    private Logger logger = LoggerFactory.getLogger(ProtocolLayer.class);

    /**
     * TransportLayer from where this object will receive/send data.
     */
    private ConnectionListener transport;

    /**
     * SessionSource. By identifying a Key Source, the user of this class can request the contents
     * of the key from a session identifier.
     */
    private SessionSource keyFactory;

    /**
     * The TagKeyStore object coming from the KeySource. It is used to process all commands and
     * send the relevant responses through the transport
     */
    private TagKeyStore key;

    /**
     * Flag indicating whether or not the protocol will allow Write operations (unless
     * the tag is set as Non-Writable in the TagKeyStore)
     */
    private boolean rwEnabled;

    /**
     * State Transition handler for the Protocol.
     */
    private StateMachine<StateHandler> stateMachine;

    /**
     * Container for the operation performed on the Protocol Stack, where the object will switch
     * state in the Finite State Machine
     */
    private StateHandler stateHandler;

    /**
     * Creates the protocol layer and initializes its state machine.
     *
     * @param transport  transport from where the commands are received
     * @param keyFactory source from which the key is retrieved
     */
    public ProtocolLayer(ConnectionListener transport, SessionSource keyFactory) {
        logger.debug("Initializing Nexora Protocol layer");
        this.transport = transport;
        this.keyFactory = keyFactory;
        // transport and keyFactory must be assigned before this call. initStateMachine reads both
        // to decide whether to load the key now.
        initStateMachine();
        logger.debug("Nexora Protocol layer initialized");
    }

    /**
     * Protocol, makes sure to process commands according to what is expected in the
     * readTag command
     *
     * @param tag      static information associated to the tag
     * @param inSession Flag indicating if the user is currently within a session
     * @return pair with the result of the command and the tag value
     */
    private Pair<ResultCode, byte[]> getTagData(CharacteristicUuid tag, boolean inSession) {
        // Verify this isn't a useless call.
        if (key == null) {
            throw new StackException("Key wasn't initialized");
        }

        logger.debug("Nexora Protocol layer (getTagData)");

        // Retrieve the characteristic for the tag received
        GattCharacteristic gc = key.get(tag);
        if (gc == null) {
            // Invalid tag.
            logger.debug("Nexora Protocol layer (getTagData): Tag doesn't exist in key");
            return new Pair<>(ResultCode.NOT_FOUND, null);
        }

        // If is a secure field: Send value to legitimate reader
        if (gc.isSecured()) {
            // Secured tags skip the permission flags entirely. They are returned only inside a
            // session, whatever READABLE or READ_WITHOUT_SECURITY say.
            if (!inSession) {
                logger.debug("Nexora Protocol layer (getTagData - " +
                        ByteUtils.toHexString(gc.getOwner().bytes) + "): Secured tag requested " +
                        "while not in a session");
                return new Pair<>(ResultCode.GENERIC_ERROR, null);
            }
            logger.debug("Nexora Protocol layer (getTagData - " +
                    ByteUtils.toHexString(gc.getOwner().bytes) + "): Sending secured value");
            return new Pair<>(ResultCode.SUCCESS, gc.getValue());

        } else {
            // Not secure, is readable?
            if (!gc.getPermissions().contains(GattCharacteristic.Permission.READABLE)) {
                // An unreadable tag gets the same NOT_FOUND code as a missing tag, so the reader
                // cannot tell the two apart.
                logger.debug("Nexora Protocol layer (getTagData - " +
                        ByteUtils.toHexString(gc.getOwner().bytes) + "): Tag not readable");
                return new Pair<>(ResultCode.NOT_FOUND, null);
            }

            // Is a session started or field readable without security?
            if (!inSession && !gc.getPermissions().contains(GattCharacteristic.Permission.READ_WITHOUT_SECURITY)) {
                // Outside a session, a readable tag also needs READ_WITHOUT_SECURITY.
                logger.debug("Nexora Protocol layer (getTagData - " +
                        ByteUtils.toHexString(gc.getOwner().bytes) + "): READ_WITHOUT_SECURITY flag missing " +
                        "while not in a session");
                return new Pair<>(ResultCode.GENERIC_ERROR, null);
            }

            // Send data.
            logger.debug("Nexora Protocol layer (getTagData - " +
                    ByteUtils.toHexString(gc.getOwner().bytes) + "): Sending " + gc.valueAsHex());
            return new Pair<>(ResultCode.SUCCESS, gc.getValue());
        }
    }

    /**
     * Reads the second byte to get the tag number code and executes the readTagData function
     *
     * @param packet the incoming packet
     * @param inSession Flag indicating if the user is currently within a session
     * @return pair with the result of the command and the tag value
     * @see #getTagData(CharacteristicUuid, boolean)
     */
    private Pair<ResultCode, byte[]> getTagDataFromPacket(byte[] packet, boolean inSession) {
        /*
         * Pre-Conditon Test: Verify this isn't a useless call.
         */
        if (key == null) {
            throw new StackException("No key is present or requested tag is not valid");
        }

        // extract tagNum
        byte[] tagId = new byte[1];
        // The tag id is the single byte after the command byte. processCommand only gets here
        // after validateReadTag has checked for exactly 2 bytes, so index 1 exists.
        tagId[0] = packet[1];

        // Extract tag from key identified off CharacteristicUuid
        return getTagData(new CharacteristicUuid(tagId), inSession);
    }

    /**
     * Identifies the command type from the first byte of the packet.
     *
     * @param command the incoming packet
     * @return the identified command type
     */
    private CommandType identifyCommand(byte[] command) {
        /*
         * Pre-Condition Test: Verify this isn't a useless call.
         */
        if (command == null || command.length < 1) {
            throw new StackException("Invalid Nexora Protocol Command size");
        }

        // Handle Command type
        CommandType commandType;
        // The byte values 0..3 are the wire command codes, and the validate methods check the same
        // values. Any other value throws.
        switch (command[0]) {
            case ((byte) 0):
                commandType = CommandType.Open;
                logger.debug("Nexora Protocol layer, identified command OPEN for packet: " +
                        ByteUtils.toHexString(command));
                break;
            case ((byte) 1):
                commandType = CommandType.Close;
                logger.debug("Nexora Protocol layer, identified command CLOSE for packet: " +
                        ByteUtils.toHexString(command));
                break;
            case ((byte) 2):
                commandType = CommandType.ReadTag;
                logger.debug("Nexora Protocol layer, identified command READ TAG for " +
                        "packet: " + ByteUtils.toHexString(command));
                break;
            case ((byte) 3):
                commandType = CommandType.WriteTag;
                logger.debug("Nexora Protocol layer, identified command WRITE TAG for " +
                        "packet: " + ByteUtils.toHexString(command));
                break;
            default:
                throw new StackException("Invalid Nexora Protocol Command Tag");
        }

        return commandType;
    }

    /**
     * Writes to memory the data on the specified tag if authorized
     *
     * @param tag data that refers to the TagNum on the corresponding characteristic
     * @param value       byte array to write to tag
     * @param inSession Flag indicating if the user is currently within a session
     * @return a ResultCode value
     * @see ResultCode
     */
    private ResultCode writeTagData(CharacteristicUuid tag, byte[] value, boolean inSession) {
        // Verify this isn't a useless call.
        if (key == null) {
            throw new StackException("Key wasn't retrieved on initialization");
        }

        logger.debug("Nexora Protocol layer (writeTagData)");

        // Retrieve the characteristic for the tag received
        GattCharacteristic gc = key.get(tag);
        if (gc == null) {
            // Invalid operation code.
            logger.debug("Nexora Protocol layer (writeTagData): Invalid tagNum code");
            return ResultCode.NOT_FOUND;
        }

        // No one can see or write to secure fields.
        if (gc.isSecured()) {
            // Secured tags are never writable, even inside a session.
            logger.debug("Nexora Protocol layer (writeTagData - " +
                    ByteUtils.toHexString(gc.getOwner().bytes) + "): Forbidden");
            return ResultCode.GENERIC_ERROR;

        } else {
            // Writable?
            if (!gc.getPermissions().contains(GattCharacteristic.Permission.WRITABLE)) {
                // As with reads, a non-writable tag answers NOT_FOUND rather than GENERIC_ERROR.
                logger.debug("Nexora Protocol layer (writeTagData - " +
                        ByteUtils.toHexString(gc.getOwner().bytes) + "): Tag not writable");
                return ResultCode.NOT_FOUND;
            }

            // Is a session started or field writable without security?
            if (!inSession && !gc.getPermissions().contains(GattCharacteristic.Permission.WRITE_WITHOUT_SECURITY)) {
                // Outside a session, a writable tag also needs WRITE_WITHOUT_SECURITY.
                logger.debug("Nexora Protocol layer (writeTagData - " +
                        ByteUtils.toHexString(gc.getOwner().bytes) + "): WRITE_WITHOUT_SECURITY flag missing " +
                        "while not in a session");
                return ResultCode.GENERIC_ERROR;
            }

            // Is it the audit field?
            if (gc.getOwner().equals(new CharacteristicUuid(CharacteristicUuid.AUDIT))) {
                writeAudit(value);
                return ResultCode.SUCCESS;
            }

            // R/W operation not enabled and not writing to the dedicated rwEnable field.
            if (!rwEnabled && !tag.equals(new CharacteristicUuid(CharacteristicUuid.RW_ENABLE))) {
                logger.debug("Nexora Protocol layer (writeTagData - " +
                        ByteUtils.toHexString(gc.getOwner().bytes) + "): R/W operation not enabled");
                return ResultCode.NOT_FOUND;
            }
            // From here the write is allowed. A write to RW_ENABLE is not stored in that tag: it
            // is converted into the audit tag as a legacy audit, which needs exactly 29 bytes and
            // throws StackException otherwise. Every other tag stores the payload unchanged.
            logger.debug("Nexora Protocol layer (writeTagData - " +
                    ByteUtils.toHexString(gc.getOwner().bytes) + "): Got " + ByteUtils.toHexString(value));

            // Set the new value.
            if (gc.getOwner().equals(new CharacteristicUuid(CharacteristicUuid.RW_ENABLE))) {
                // It's a legacy audit packet, could have a legacy audit structure
                // in format: (TimeStamp + Feature Version)
                updateLegacyAudit(value);

            } else if (gc.getOwner().equals(new CharacteristicUuid(CharacteristicUuid.AUDIT))) {
                // It's persistent audit packet, so just store as is...
                writeAudit(value);

            } else {
                // If it's not an audit packet (legacy or persistent), just store as is...
                gc.setValue(value);
                key.put(gc);
            }

            // SUCCESS is reported even when the legacy audit conversion failed inside its try
            // block, because that failure is only logged.
            return ResultCode.SUCCESS;
        }
    }

    /**
     * handles the Writing command, do not write if the tag is secured
     *
     * @param commandpacket the incoming packet
     * @param inSession Flag indicating if the user is currently within a session
     * @return a ResultCode indicating success or fail
     * @see ResultCode
     */
    private ResultCode handleWriteTag(byte[] commandpacket, boolean inSession) {
        /*
         * Pre-Condition Test: Verify this isn't a useless call.
         */
        if (key == null) {
            throw new StackException("No key is present or requested tag is not valid");
        }

        // extract tagNum
        byte[] tagId = {commandpacket[1]};

        // extract data
        byte[] data = new byte[commandpacket.length - 2];
        // Everything after the command and tag bytes is the value. For example, {03, 05, AA, BB}
        // writes {AA, BB} to tag 05. validateWriteTag allows a 2-byte packet, which writes an
        // empty value.
        System.arraycopy(commandpacket, 2, data, 0, data.length);

        // write
        return writeTagData(new CharacteristicUuid(tagId), data, inSession);
    }

    /**
     * Builds the state machine (READY -> CONNECTED on open, CONNECTED -> READY on close) and,
     * unless the transport is an HCE Stack Coordinator, loads the key right away.
     */
    private void initStateMachine() {
        PipelineBuilder builder = PipelineBuilder.create(LayerState.READY);
        Transition openTransition = PipelineBuilder.builderFor(ConnectionEvent.onOpen)
                .to(LayerState.CONNECTED);
        Transition closeTransition = PipelineBuilder.builderFor(ConnectionEvent.onClose)
                .to(LayerState.READY);
        openTransition.chain(closeTransition);
        stateMachine = builder.build(openTransition);

            /*
             * Set execution type to serial
             */
        stateMachine.setExecutor(new SerialExecutor());

            /*
             * Add the state handler operation to the stack.
             */
        stateHandler = new StateHandler();
        stateMachine.attach(stateHandler);

        // If the transport is an HCE Stack Coordinator, the key is loaded on OPEN
        if (!(transport instanceof HceStackCoordinator)) {
            // Only non-HCE transports move straight to CONNECTED and load the key at construction, with
            // R/W enabled. For HCE transports the key stays null until processOpenCommand sets it.
            // A successful OPEN replaces the key in both cases.
            stateMachine.handle(ConnectionEvent.onOpen, stateHandler);

            // If the transport is not HCE Stack Coordinator, initialize on creation
            try {
                key = keyFactory.getKeyStore();
                rwEnabled = true;
            } catch (Exception e) {
                logger.debug("Failed retrieving Key: " + e.getLocalizedMessage());
                // rwEnabled keeps its previous value (false on a fresh object). Key-dependent
                // commands throw StackException until an OPEN succeeds.
                key = null;
            }
        }
    }

    /**
     * Updates the opcode result code field of the audit according to the response result to the
     * command packet tag
     *
     * @param resultCode byte for that corresponds to the operation code field on the
     *                   TLV
     */
    private void updateOpResult(byte resultCode) {
        // Verify this isn't a useless call.
        if (key == null) {
            throw new StackException("Key wasn't retrieved on initialization");
        }

        try {
            // Retrieve audit
            CharacteristicUuid audit = new CharacteristicUuid(CharacteristicUuid.AUDIT);
            GattCharacteristic gc = key.get(audit);

            // Set the new value.
            byte[] arr = gc.getValue();
            // Only byte 0 of the audit is replaced; the rest is kept. For example, audit {00, 41,
            // 05} with result code 02 becomes {02, 41, 05}. An empty or null audit becomes the single
            // byte {02}.
            if (arr == null || arr.length == 0)
                gc.setValue(new byte[]{resultCode});
            else {
                arr[0] = resultCode;
                gc.setValue(arr);
            }
            key.put(gc);
            logger.debug("Nexora Protocol layer, updateOpResult set as " + resultCode);
        } catch (Exception e) {
            // Failures are only logged, so setOpResult still answers SUCCESS to CLOSE.
            logger.error("Nexora Protocol layer," +
                    "updateOpResult: " + e.getLocalizedMessage());
        }
    }

    /**
     * First byte holds the ResultCode; on success it is followed by the data
     *
     * @param response the pair containing the result code and data
     * @return the encoded byte array
     * @see ResultCode
     */
    private byte[] encodeResponse(Pair<ResultCode, byte[]> response) {
        // Create the byte array and set first field if failure.
        byte[] encoded = {response.first.getCode()};
        // Any non-SUCCESS result is encoded as its single code byte, and the data element is
        // ignored. This is why callers pass an empty array there. For example, SUCCESS with {AA,
        // BB} gives {00, AA, BB}, and NOT_FOUND gives {02}.
        if (response.first != ResultCode.SUCCESS)
            return encoded;

        // Set all data.
        byte[] data = new byte[response.second.length + 1];
        System.arraycopy(encoded, 0, data, 0, 1);
        System.arraycopy(response.second, 0, data, 1, response.second.length);

        return data;
    }

    /**
     * Encodes the response to a specific operation.
     *
     * @param resultCode the result of the operation
     * @return a byte array holding the result code
     */
    private byte[] encodeResult(ResultCode resultCode) {
        return new byte[]{resultCode.getCode()};
    }

    /**
     * Persist response code into the key
     * @param data the incoming CLOSE packet
     * @return ResultCode indicating success or not
     */
    private ResultCode setOpResult(byte[] data) {
        // validateClose guarantees exactly 2 bytes, so the result code in byte 1 always reaches
        // updateOpResult.
        if (key == null) {
            throw new StackException("No key is present");
        }

        // extract and set opCode from the second byte
        if (data.length > 1)
            updateOpResult(data[1]);

        return ResultCode.SUCCESS;
    }

    /**
     * Returns the current kN stored in the key
     */
    private byte[] readKeyNumber() {
        // Retrieve KN and return its contents.
        CharacteristicUuid kn = new CharacteristicUuid(CharacteristicUuid.KEY_NUMBER);
        // Both the key and its KEY_NUMBER tag must exist; either one missing throws.
        if (key == null || key.get(kn) == null) {
            throw new StackException("Key wasn't initialized");
        }

        return key.get(kn).getValue();
    }

    /**
     * Encodes the ResultCode operation status for a specific type of operation
     *
     * @param status the status of the operation
     * @return a byte array holding the status code
     */
    private byte[] encodeStatus(ResultCode status) {
        return new byte[]{status.getCode()};
    }

    /**
     * Persist the audit into memory
     *
     * @param data byte array containing the audit information
     */
    private void updateLegacyAudit(byte[] data) {
        // Verify this isn't a useless call.
        if (key == null) {
            throw new StackException("Key wasn't retrieved on initialization");
        }
        // A legacy audit structure must be 29 bytes (TimeStamp 13 bytes + Feature Version 16 bytes).
        if (data == null || data.length != 29) {
            // The 29 bytes are split at a fixed offset below: bytes 0..12 form the time stamp and
            // bytes 13..28 form the feature version.
            throw new StackException("Invalid legacy audit size");
        }

        try {
            // Retrieve audit
            CharacteristicUuid audit = new CharacteristicUuid(CharacteristicUuid.AUDIT);
            GattCharacteristic gc = key.get(audit);
            // A missing audit tag makes gc null. The resulting exception ends in the catch below,
            // so nothing is stored and the caller is not told.
            byte[] arr = gc.getValue();

            // Separate audit packet (Time Stamp and Feature Version):
            // Extract time stamp data (13 bytes):
            byte[] tmp = new byte[13];
            System.arraycopy(data, 0, tmp, 0, 13);
            // The time stamp is encoded with TLV tag 2 and placed first in the list; the feature
            // version uses tag 1 and comes second.
            TlvItem timeStamp = new TlvItem(2L, tmp);

            // Extract feature version (16 bytes):
            tmp = new byte[16];
            System.arraycopy(data, 13, tmp, 0, 16);
            TlvItem version = new TlvItem(1L, tmp);
            List<TlvItem> list = new ArrayList<>();
            list.add(timeStamp);
            list.add(version);

            // Identify current operation result status from the existing audit packet.
            Byte status = (arr.length > 0) ? arr[0] : 0;

            // Create the new audit packet
            BerCodec encoder = new BerCodec();
            byte[] encodedData = encoder.encode(list);
            // The previous byte 0 of the audit, which is the operation result code, is kept in
            // front of the BER data. This preserves the layout that updateOpResult relies on:
            // result code first, then the TLV items. An empty previous audit yields status 0.
            ResponseFrame frame = new ResponseFrame(ByteUtils.prepend(status, encodedData));

            // Set the new value.
            gc.setValue(frame.getRaw());
            key.put(gc);

        } catch (Exception e) {
            logger.error("Nexora Protocol layer," +
                    "updateAudit: " + e.getLocalizedMessage());
        }
    }

    /**
     * If the response of the key verification failed, the app can send an error code back to
     * the reader
     *
     * @param errorType the errorType enum
     * @return byte array containing the error information
     * @see ResultCode
     */
    private byte[] encodeError(ResultCode errorType) {
        // encode errorType code
        byte[] error = {errorType.getCode()};
        return error;
    }

    /**
     * Opens a session by sending a key id to the factory.
     * Extracts the id and sets the current key
     *
     * @param openCommand the incoming OPEN packet
     * @return a ResultCode
     */
    private ResultCode processOpenCommand(byte[] openCommand) {
        // An OpenCommand is 9 bytes long: the command byte followed by the 8 bytes of the id.
        byte[] id = new byte[8];
        // validateOpen has already ensured exactly 9 bytes, so bytes 1..8 are the id.
        System.arraycopy(openCommand, 1, id, 0, 8);

        // The first and last bytes of the CRC16 of the id are appended to the id; the result
        // identifies the expected entry in the factory.
        byte[] crc = Crc16.crc16(id);
        // The cache lookup key is 10 bytes: the 8 id bytes, then crc[0], then the last CRC byte.
        byte[] uuid = new byte[10];
        System.arraycopy(id, 0, uuid, 0, 8);
        uuid[8] = crc[0];
        uuid[9] = crc[crc.length - 1];

        // encode into string
        String cacheUuid = Base62Encoder.encode(uuid);

        // Open the session through the factory; the boolean indicates whether R/W is enabled.
        ResultCode rcode;
        try {
            Pair<TagKeyStore, Boolean> entry = keyFactory.openKeyStore(cacheUuid);
            // A null store or a null R/W flag answers NOT_FOUND but leaves the previously loaded
            // key and rwEnabled in place. Only the exception path below clears the key.
            if (entry.first == null || null == entry.second) {
                logger.error("Failed processing OPEN Command: Invalid key retrieved");
                rcode = ResultCode.NOT_FOUND;

            } else {
                key = entry.first;
                // The null check above makes this unboxing safe from NullPointerException.
                rwEnabled = entry.second;

                rcode = ResultCode.SUCCESS;
            }

        } catch (Exception e) {
            logger.debug("Failed processing OPEN Command: " + e.getLocalizedMessage());
            // A failed lookup drops any previously loaded key, so later reads and writes throw
            // until another OPEN succeeds.
            key = null;

            rcode = ResultCode.NOT_FOUND;
        }

        return rcode;
    }

    /**
     * Stores the given audit data in the audit tag of the key
     *
     * @param data byte array containing information
     */
    private void writeAudit(byte[] data) {
        // verify this isn't a useless call
        if (key == null) {
            throw new StackException("Key wasn't retrieved on initialization");
        }

        // The audit packet can't be empty (it holds at least the operation result code).
        if (data == null || data.length < 1) {
            // The first byte of the stored audit is the operation result code that updateOpResult
            // later overwrites, so at least one byte is required.
            throw new StackException("Invalid audit and opResult size");
        }

        try {
            // retrieve audit
            CharacteristicUuid audit = new CharacteristicUuid(CharacteristicUuid.AUDIT);
            GattCharacteristic gc = key.get(audit);

            // Create the new value.
            ResponseFrame frame = new ResponseFrame(data);

            // Set the new value.
            gc.setValue(frame.getRaw());
            key.put(gc);

        } catch (Exception e) {
            logger.error("Nexora Protocol layer," +
                    "updateAudit: " + e.getLocalizedMessage());
        }
    }

    /**
     * Validates the correct size and format of a Close Packet.
     *
     * @param close A byte array containing the Close Packet (should be 2 bytes in length, the first one
     *              being the Close code and the second the Operation Result Code).
     * @return The result code indicating the status of the validation
     * @see ResultCode
     */
    private ResultCode validateClose(byte[] close) {
        if (close == null) {
            logger.debug("Invalid CLOSE is null");
        } else {
            // CLOSE must be exactly 2 bytes: command code 1, then the operation result code.
            if (close.length != 2) {
                logger.debug("Invalid CLOSE size");
            } else if (close[0] != (byte) 1) {
                logger.debug("Invalid CLOSE Command value");
            } else {
                return ResultCode.SUCCESS;
            }
        }

        return ResultCode.GENERIC_ERROR;
    }

    /**
     * Validates the correct size and format of an Open Packet.
     *
     * @param open A byte array containing the Open Packet (should be 9 bytes in length, the first one
     *             being the Open code and the next 8 bytes the id)
     * @return The result code indicating the status of the validation
     * @see ResultCode
     */
    private ResultCode validateOpen(byte[] open) {
        if (open == null) {
            logger.debug("Invalid OPEN is null");
        } else {
            // OPEN must be exactly 9 bytes: command code 0, then the 8-byte id.
            if (open.length != 9) {
                logger.debug("Invalid OPEN size");
            } else if (open[0] != ((byte) 0)) {
                logger.debug("Invalid OPEN Command value");
            } else {
                return ResultCode.SUCCESS;
            }
        }
        return ResultCode.GENERIC_ERROR;
    }

    /**
     * Validates a Read Packet contains the expected size, and operation code. It doesn't validate
     * permissions.
     *
     * @param read the incoming packet
     * @return a ResultCode that indicates the status of the validation
     * @see ResultCode
     */
    private ResultCode validateReadTag(byte[] read) {
        if (read == null) {
            logger.debug("Invalid READ TAG is null");
        } else {
            // READ TAG must be exactly 2 bytes: command code 2, then the tag id.
            if (read.length != 2) {
                logger.debug("Invalid READ TAG size");
            } else if (read[0] != (byte) 2) {
                logger.debug("Invalid READ TAG Command value");
            } else {
                return ResultCode.SUCCESS;
            }
        }
        return ResultCode.GENERIC_ERROR;
    }

    /**
     * Validates a WriteTag packet contains the expected size, and operation code.
     * @param write Packet containing the instruction to perform a Write operations, and contains
     *              information regarding the tag, field, and actual data to store.
     * @return A ResultCode indicating the status of the validation
     * @see ResultCode
     */
    private ResultCode validateWriteTag(byte[] write) {
        if (write == null) {
            logger.debug("Invalid WRITE TAG is null");
        } else {
            // There is no upper bound on length. A packet of exactly 2 bytes is accepted and
            // carries an empty payload.
            if (write.length < 2) {
                logger.debug("Invalid WRITE TAG size");
            } else if (write[0] != (byte) 3) {
                logger.debug("Invalid WRITE TAG Command value");
            } else {
                return ResultCode.SUCCESS;
            }
        }
        return ResultCode.GENERIC_ERROR;
    }

    /**
     * Returns the value of the KN tag, as bytes. Will throw if no key was selected
     */
    protected byte[] getKn() {
        if (key != null) {
            return readKeyNumber();
        } else {
            throw new StackException("No key selected, cannot provide kN");
        }
    }

    /**
     * Core entry point for the Protocol Stack that will process an incoming command from the
     * communication transport and apply the right operation on the loaded TagKeyStore
     *
     * @param dataPacket an incoming data packet with the command
     * @param inSession Flag indicating if the user is currently within a session
     * @return a byte array with the result of the corresponding operation
     * @see CommandType
     */
    public byte[] processCommand(byte[] dataPacket, boolean inSession) {
        // identify command
        logger.debug("Nexora Protocol layer, identifying command for packet: " +
                ByteUtils.toHexString(dataPacket));
        // Identification runs outside the try block. A null, empty or unknown command throws
        // StackException to the caller instead of producing an error response, whatever the state.
        CommandType command = identifyCommand(dataPacket);
        // The current LayerState is held by stateHandler and updated by the state machine
        // when process() is called.
        LayerState state = (LayerState) stateHandler.getState();

        try {
            // Check the system's current state, then execute the current state's command.
            byte[] response;
            ResultCode status;
            switch (state) {
                case READY:
                    // If command is Open Session... else, generate a generic error status.
                    if (command == CommandType.Open) {
                        logger.debug("Nexora Protocol layer, " +
                                "treating OPEN command: " + ByteUtils.toHexString(dataPacket));

                        // Validate the OPEN command.  If all is well, then proceed processing OPEN
                        // command and encode status object.  Otherwise, encode proper generic error
                        // status object.
                        status = validateOpen(dataPacket);
                        if (status == ResultCode.SUCCESS) {
                            // The OPEN outcome is a single status byte, and OPEN never carries
                            // data.
                            status = processOpenCommand(dataPacket);
                            response = encodeStatus(status);
                        } else {
                            // A malformed OPEN answers with the single GENERIC_ERROR byte.
                            response = encodeResponse(new Pair<>(status, new byte[0]));
                        }
                        logger.debug("Nexora Protocol layer, " +
                                "responding to OPEN command: " + ByteUtils.toHexString(response));

                        // Switch to connected once the key is open.
                        if (status == ResultCode.SUCCESS) {
                            stateMachine.process(ConnectionEvent.onOpen, stateHandler);
                        }

                    } else {
                        // Received something aside from OPEN: respond with a generic error.
                        response = encodeStatus(ResultCode.GENERIC_ERROR);
                        logger.debug("Nexora Protocol layer, " +
                                "received something aside from OPEN when READY");
                    }
                    break;
                case CONNECTED:
                    switch (command) {
                        case Open:
                            // Already have a session open with the current reader, we're connected and waiting
                            // to receive a Read/Write command or a Close.  If OPEN is received, then send back
                            // a generic status packet with the error code.
                            response = encodeStatus(ResultCode.GENERIC_ERROR);
                            break;

                        case ReadTag:
                            logger.debug("Nexora Protocol layer, " +
                                    "treating READ TAG command: " + ByteUtils.toHexString(dataPacket));

                            // Validate the READ TAG command.  If all is well,
                            // successfully extract tag/field bytes, then attempt to read, if at
                            // any step an error occurs at the reader then set proper ResultCode
                            // value.  Regardless, encode status raw bytes object.
                            status = validateReadTag(dataPacket);
                            // A malformed READ TAG answers with a single GENERIC_ERROR byte. A
                            // valid one carries the tag value after a SUCCESS byte.
                            Pair<ResultCode, byte[]> value = status == ResultCode.SUCCESS ?
                                    getTagDataFromPacket(dataPacket, inSession) :
                                    new Pair<>(status, new byte[0]);
                            response = encodeResponse(value);

                            // respond
                            logger.debug("Nexora Protocol layer, " +
                                    "responding to READ TAG command: " + ByteUtils.toHexString(response));
                            break;

                        case WriteTag:
                            logger.debug("Nexora Protocol layer, " +
                                    "treating WRITE TAG command: " + ByteUtils.toHexString(dataPacket));

                            // Validate the WRITE TAG command.  If all is well,
                            // successfully extract tag/field bytes plus data payload to persist.
                            // If at any step an error occurs, then set proper ResultCode value.
                            status = validateWriteTag(dataPacket);
                            response = status == ResultCode.SUCCESS ?
                                    encodeError(handleWriteTag(dataPacket, inSession)) : encodeError(status);

                            // respond
                            logger.debug("Nexora Protocol layer, " +
                                    "responding to WRITE TAG command: " + ByteUtils.toHexString(response));
                            break;

                        case Close:
                            logger.debug("Nexora Protocol layer, " +
                                    "treating CLOSE command: " + ByteUtils.toHexString(dataPacket));
                            // Validate the CLOSE command.  If all is well,
                            // set the operation result and encode it; otherwise respond
                            // with an error.
                            status = validateClose(dataPacket);
                            // A malformed CLOSE still returns the error byte and then falls
                            // through to the onClose transition. The stack goes back to READY
                            // either way, so the reader must OPEN again.
                            response = status == ResultCode.SUCCESS ?
                                    encodeResult(setOpResult(dataPacket)) : encodeResult(status);
                            logger.debug("Nexora Protocol layer, " +
                                    "responding to CLOSE command: " + ByteUtils.toHexString(response));
                            // Switch to ready state to receive another cycle of transactions.
                            stateMachine.process(ConnectionEvent.onClose, stateHandler);
                            break;

                        default:
                            throw new StackException("Unrecognized Nexora Protocol Stack status");
                    }
                    break;
                default:
                    throw new StackException("Unrecognized Nexora Protocol Stack status");
            }

            return response;

        } catch (ProtocolException e) {
            // Only ProtocolException is rewrapped here. StackException thrown by the handlers
            // passes through unchanged, so callers deal with StackException alone.
            logger.error("Invalid event, logic violation: " + e.getLocalizedMessage());
            throw new StackException(e.getLocalizedMessage());
        }
    }

    /**
     * Command types: Open, Close, ReadTag and WriteTag
     */
    private enum CommandType {
        Open,
        Close,
        ReadTag,
        WriteTag
    }

    /**
     * Enumerator for the Result code of a packet. Found in the field Operation Result Code of the
     * Persistent BerTLV
     */
    private enum ResultCode {
        /**
         * These codes are sent as the first byte of every response, so changing them changes the
         * wire format.
         */
        SUCCESS((byte) 0x0),
        GENERIC_ERROR((byte) 0x1),
        NOT_FOUND((byte) 0x02);

        // attributes
        private byte code;

        /**
         * Sets the code for the result of the operation
         *
         * @param code the byte value of the result code
         */
        ResultCode(byte code) {
            this.code = code;
        }

        /**
         * Returns the result code
         *
         * @return the byte value of the result code
         */
        public byte getCode() {
            return code;
        }
    }

    private class StateHandler extends Operation {

    }

    /**
     * Possible states of the connection
     */
    private enum LayerState implements Named {
        READY,
        CONNECTED
    }

    /**
     * Events that trigger a state transition within the Stack layer
     */
    private enum ConnectionEvent implements Event {
        onOpen,
        onClose
    }
}
