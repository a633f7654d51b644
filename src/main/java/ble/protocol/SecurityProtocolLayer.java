/*
 * Sits between a peer and a ProtocolLayer transport. processPacket decrypts and CRC-checks
 * incoming packets whose header has bit 0x02 set. It then routes control packets (header bit 0x01)
 * through a two-step session handshake or a key update, and passes data packets to
 * transport.processCommand. Replies get a CRC, 0x80 padding and AES-CBC encryption under
 * sessionKey. One iv field chains both directions: it starts as zero bytes and, after every
 * decryption or encryption, becomes the last ciphertext block, so packets must be handled in the
 * order they travel. A state machine attached to sessionState decides which opcodes are accepted.
 */
package ble.protocol;

import java.security.SecureRandom;
import java.util.Arrays;

public class SecurityProtocolLayer {
    /**
     * CRC trailer length in bytes; computeCrc emits the low byte first, then the high byte.
     */
    private static final int CRC_SIZE = 2;
    private static final int CCITT_SEED = 0x6363;
    private static final int AES_BLOCK_SIZE = 16;

    /**
     * machine performs the transitions; sessionState is its attached context, whose getState()
     * each control opcode checks before acting.
     */
    private StateMachine<SessionState> machine;
    private SessionState sessionState;
    /**
     * Key used by both encrypt and decrypt: the transport's Kn from handshake step 1, then a key
     * derived from both randoms after step 2, then whatever a SetKeyValue packet supplies.
     */
    private byte[] sessionKey;
    /**
     * randomB is generated locally in step 1 and randomA arrives from the peer in step 2; both
     * feed the derived session key.
     */
    private byte[] randomA, randomB;
    private  Logger log = LoggerFactory.getLogger(SecurityProtocolLayer.class);
    public ProtocolLayer transport;
    private byte[] iv;
    /**
     * Public and reassignable; it is used only to generate randomB.
     */
    public SecureRandom random;

    private enum SessionEvent implements Event {
        openSessStep1,
        openSessCompleted,
        openSessError;
    }

    private enum SessionStatus implements Named {
        READY,
        AUTH_STEP_1,
        IN_SESSION;
    }

    private class SessionState extends Operation {

    }

    /**
     * The state machine is built first, and the IV starts as 16 zero bytes for the first encrypted
     * exchange.
     */
    public SecurityProtocolLayer(ProtocolLayer transport) {
        log.debug("Initializing Acme Security Protocol layer");
        initStateMachine();

        this.transport = transport;
        this.iv = new byte[AES_BLOCK_SIZE];
        Arrays.fill(iv, (byte) 0);

        random = new SecureRandom();
        log.debug("Acme Security Protocol layer initialized");
    }

    /**
     * Builds the handshake graph: READY moves to AUTH_STEP_1 on openSessStep1. From there, as
     * chained onto step1, openSessError returns to READY and openSessCompleted ends in the final
     * IN_SESSION state. sessionState is attached as the context whose getState() the handlers
     * read.
     */
    private void initStateMachine() {
        Transition step1 = PipelineBuilder
                .builderFor(SessionEvent.openSessStep1)
                .to(SessionStatus.AUTH_STEP_1);
        Transition sessionError = PipelineBuilder
                .builderFor(SessionEvent.openSessError)
                .to(SessionStatus.READY);
        step1.chain(
                sessionError,
                PipelineBuilder
                        .builderFor(SessionEvent.openSessCompleted)
                        .toFinal(SessionStatus.IN_SESSION));
        machine = PipelineBuilder
                .<SessionState>create(SessionStatus.READY)
                .build(step1);
        machine.setExecutor(new SerialExecutor());
        sessionState = new SessionState();
        machine.attach(sessionState);
    }

    /**
     * Header bit 0x02 clear means plaintext; for example, header 0x03 is an encrypted control
     * packet and 0x01 is a plaintext one.
     */
    private boolean isUnencrypted(byte[] packet) {
        return (packet[0] & 0x02) != 0x02;
    }

    /**
     * Dispatches on the opcode in packet[1]. When isEncrypted is true, the packet has already been
     * decrypted, unpadded and CRC-stripped. Each handshake case checks the current state and the
     * encryption flag before acting, and every rejection is a StackException.
     */
    private byte[] processControlPacket(byte[] packet, boolean isEncrypted) {
        byte[] res;

        byte opCode = packet[1];
        switch (opCode) {
            case 0x01:
                if(sessionState.getState() != SessionStatus.READY) {
                    throw new StackException("SSP Error - Inconsistent machine state");
                }

                if(isEncrypted) {
                    throw new StackException("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted");
                }

                // The step 1 reply is encrypted with the transport's Kn, because no derived
                // session key exists yet.
                sessionKey = transport.getKn();

                randomB = new byte[16];
                random.nextBytes(randomB);
                log.debug("SSP layer, Step 1, RandomB generated");

                // Reply layout: opcode 0x01 plus the 16-byte randomB, then a 2-byte CRC. These 19
                // bytes pad to 32 (with 0x80 at index 19), so with the header the reply is 33
                // bytes.
                byte[] payload1 = new byte[17];
                payload1[0] = 0x01;
                System.arraycopy(randomB, 0, payload1, 1, randomB.length);

                byte[] crc_1 = this.computeCrc(payload1);
                log.debug("SSP layer, Step 1, crc: " + ByteUtils.toHexString(crc_1));

                byte[] payloadCrc_1 = new byte[19];
                System.arraycopy(payload1, 0, payloadCrc_1, 0, 17);
                System.arraycopy(crc_1, 0, payloadCrc_1, 17, crc_1.length);

                byte[] encPacket1 = this.encrypt(this.padToBlock(payloadCrc_1));

                // The last ciphertext block becomes the IV that decrypts the next incoming packet.
                System.arraycopy(encPacket1, encPacket1.length - AES_BLOCK_SIZE, this.iv, 0, AES_BLOCK_SIZE);
                log.debug("SSP layer, Step 1, IV is now: " + ByteUtils.toHexString(this.iv));

                res = new byte[33];
                // Header 0x03 sets both the control bit 0x01 and the encrypted bit 0x02.
                res[0] = 0x03;
                System.arraycopy(encPacket1, 0, res, 1, encPacket1.length);

                // The state advances only after the reply is built, so an earlier exception in
                // step 1 leaves the machine in READY.
                try {
                    machine.process(SessionEvent.openSessStep1, sessionState);
                } catch (Exception e) {
                    throw new StackException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }
                break;
            case 0x02:
                if(sessionState.getState() != SessionStatus.AUTH_STEP_1) {
                    throw new StackException("SSP Error - Inconsistent machine state");
                }

                if(!isEncrypted) {
                    throw new StackException("SSP Error - SSPOpenSessionStep2 should've been encrypted");
                }

                // The step 2 body holds the opcode at index 1, randomA at indexes 2-17 and
                // randomB' at indexes 18-33.
                randomA = new byte[16];
                System.arraycopy(packet, 2, randomA, 0, 16);
                log.debug("SSP layer, Step 2, RandomA received");

                byte[] randomBp = new byte[16];
                System.arraycopy(packet, 18, randomBp, 0, 16);
                log.debug("SSP layer, Step 2, RandomB' received");

                // randomB' must equal randomB rotated by ByteUtils.rotate with Direction.RIGHT;
                // any byte mismatch aborts before the state changes.
                byte[] tempRB = ByteUtils.rotate(randomB, Direction.RIGHT);
                for(int i = 0; i < 16; i++) {
                    if(tempRB[i] != randomBp[i]) {
                        throw new StackException("SSP Error - RandomB' mismatch");
                    }
                }

                // The reply returns randomA, rotated the same way.
                byte[] randomAp = ByteUtils.rotate(randomA, Direction.RIGHT);
                log.debug("SSP layer, Step 2, built RandomA'");

                byte[] payload2 = new byte[17];
                payload2[0] = 0x02;
                System.arraycopy(randomAp, 0, payload2, 1, randomAp.length);

                byte[] crc_2 = this.computeCrc(payload2);
                log.debug("SSP layer, Step 2, crc: " + ByteUtils.toHexString(crc_2));

                byte[] payloadCrc_2 = new byte[19];
                System.arraycopy(payload2, 0, payloadCrc_2, 0, 17);
                System.arraycopy(crc_2, 0, payloadCrc_2, 17, crc_2.length);

                // This reply is still encrypted under Kn, because sessionKey is replaced only
                // below; moving the key derivation above this line would encrypt the reply under
                // the new key instead.
                byte[] encPacket2 = this.encrypt(this.padToBlock(payloadCrc_2));

                System.arraycopy(encPacket2, encPacket2.length - AES_BLOCK_SIZE, this.iv, 0, AES_BLOCK_SIZE);
                log.debug("SSP layer, Step 2, IV is now: " + ByteUtils.toHexString(this.iv));

                res = new byte[33];
                res[0] = 0x03;
                System.arraycopy(encPacket2, 0, res, 1, encPacket2.length);

                try {
                    machine.process(SessionEvent.openSessCompleted, sessionState);
                } catch (Exception e) {
                    throw new StackException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }

                // The new key is bytes 0-3 of randomA, bytes 0-3 of randomB, bytes 12-15 of
                // randomA and bytes 12-15 of randomB. For example, A=a0..a15 and B=b0..b15 give a0
                // a1 a2 a3 b0 b1 b2 b3 a12 a13 a14 a15 b12 b13 b14 b15.
                sessionKey = new byte[16];
                System.arraycopy(randomA, 0, sessionKey, 0, 4);
                System.arraycopy(randomB, 0, sessionKey, 4, 4);
                System.arraycopy(randomA, 12, sessionKey, 8, 4);
                System.arraycopy(randomB, 12, sessionKey, 12, 4);

                log.debug("SSP layer, Step 2, SessionKey set");

                break;
            case 0x03:
                // SetKeyValue is accepted only inside a session and only when encrypted.
                if(sessionState.getState() != SessionStatus.IN_SESSION) {
                    throw new StackException("SSP Error - Inconsistent machine state");
                }

                if(!isEncrypted) {
                    throw new StackException("SSP Error - SSPSetKeyValue should've been encrypted");
                }

                //Directly update session key!
                System.arraycopy(packet, 3, sessionKey, 0, 16);
                // The new key is taken from packet bytes 3-18 and copied over the existing key
                // array, so the acknowledgement below is encrypted under the new key.
                log.debug("SSP layer, SetKeyValue, key set");

                byte[] payload3 = new byte[1];
                payload3[0] = 0x03;

                byte[] crc_3 = this.computeCrc(payload3);

                // The acknowledgement is the opcode plus the CRC, 3 bytes, padded to one 16-byte
                // block, so res is 17 bytes.
                byte[] payloadCrc_3 = new byte[3];
                System.arraycopy(payload3, 0, payloadCrc_3, 0, 1);
                System.arraycopy(crc_3, 0, payloadCrc_3, 1, crc_3.length);

                byte[] encPacket3 = this.encrypt(this.padToBlock(payloadCrc_3));

                System.arraycopy(encPacket3, encPacket3.length - AES_BLOCK_SIZE, this.iv, 0, AES_BLOCK_SIZE);
                log.debug("SSP layer, SetKeyValue, IV is now: " + ByteUtils.toHexString(this.iv));

                res = new byte[encPacket3.length + 1];
                res[0] = 0x03;
                System.arraycopy(encPacket3, 0, res, 1, encPacket3.length);

                break;
            case 0x04:
                // Opcode 0x04 is answered in plaintext in any session state, with a fixed 4-byte
                // reply returned without a CRC or encryption.
                if(isEncrypted) {
                    throw new StackException("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }

                byte[] payload4 = new byte[4];
                payload4[0] = (byte) 0x01;
                payload4[1] = (byte) 0x04;
                payload4[2] = (byte) 0x01;
                payload4[3] = (byte) 0x02;

                res = payload4;

                break;
            // A peer error opcode and an unknown opcode both end processing with an exception, and
            // no reply is produced.
            case 0x00:
                throw new StackException("SSP Error - Received SSPError Control packet");
            default:
                throw new StackException("SSP Error - Unknown Control OpCode 0x" + ByteUtils.toHex(opCode));
        }
        return res;
    }

    /**
     * Header bit 0x01 set marks a control packet; otherwise the packet is treated as data.
     */
    private boolean isControlPacket(byte[] packet) {
        return (packet[0] & 0x01) == 0x01;
    }

    /**
     * Data packets go to the transport without their header byte, and the reply goes back under
     * the same header. Encrypted data requires IN_SESSION, while plaintext data is accepted in any
     * state.
     */
    private byte[] processDataPacket(byte[] packet, boolean isEncrypted) {
        byte[] processedPacket = null;
        if(!isEncrypted || sessionState.getState() == SessionStatus.IN_SESSION) {
            if(isEncrypted) {
                byte header = packet[0];
                byte[] data = new byte[packet.length - 1];
                System.arraycopy(packet, 1, data, 0, packet.length - 1);

                data = this.transport.processCommand(data, true);

                // The encrypted reply is the transport output plus a CRC, padded and encrypted;
                // for example, 10 output bytes become 12 with the CRC and pad to 16, which gives a
                // 17-byte packet with the header.
                byte[] dataPacket = new byte[data.length + CRC_SIZE];
                System.arraycopy(data, 0, dataPacket, 0, data.length);

                byte[] crc = this.computeCrc(data);
                System.arraycopy(crc, 0, dataPacket, data.length, crc.length);

                byte[] encPacket = this.encrypt(this.padToBlock(dataPacket));

                System.arraycopy(encPacket, encPacket.length - AES_BLOCK_SIZE, this.iv, 0, AES_BLOCK_SIZE);
                log.debug("SSP layer, encrypted data processing, IV is now: " + ByteUtils.toHexString(this.iv));

                processedPacket = new byte[encPacket.length + 1];
                processedPacket[0] = header;
                System.arraycopy(encPacket, 0, processedPacket, 1, encPacket.length);
            } else {
                byte header = packet[0];
                byte[] data = new byte[packet.length - 1];
                System.arraycopy(packet, 1, data, 0, packet.length - 1);

                data = this.transport.processCommand(data, false);

                processedPacket = new byte[data.length + 1];
                processedPacket[0] = header;
                System.arraycopy(data, 0, processedPacket, 1, data.length);
            }
        } else {
            throw new StackException("SSP Error - Encrypted data received without a session in progress");
        }

        return processedPacket;
    }

    /**
     * The packet here is decrypted and unpadded, with its header still at index 0. The CRC covers
     * bytes 1 to length-3 and sits in the last two bytes, low byte first; for example, a 20-byte
     * packet checks bytes 1-17 against bytes 18 and 19.
     */
    private boolean isValidCrc(byte[] packet) {
        byte[] receivedCrc = new byte[CRC_SIZE];
        System.arraycopy(packet, packet.length - CRC_SIZE, receivedCrc, 0, CRC_SIZE);
        log.debug("SSP layer, isValidCRC - receivedCRC': " + ByteUtils.toHexString(receivedCrc));

        byte[] slice = new byte[packet.length - 1 - CRC_SIZE];
        System.arraycopy(packet, 1, slice, 0, packet.length - 1 - CRC_SIZE);
        log.debug("SSP layer, isValidCRC - receivedContent length: " + slice.length);

        byte[] computedCrc = this.computeCrc(slice);
        log.debug("SSP layer, isValidCRC - calculatedCRC': " + ByteUtils.toHexString(computedCrc));

        for(int j = 0; j < CRC_SIZE; j++) {
            if(receivedCrc[j] != computedCrc[j]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Folds in each byte low nibble first, then high nibble; each step shifts the register right
     * by 4 and XORs in q*0x1081. The 0x0f masks keep q in 0..15, so sign extension of negative
     * bytes never enters, and the register stays within 16 bits.
     */
    private byte[] computeCrc(byte[] data) {
        int crc = CCITT_SEED;
        int q;

        for(int i = 0; i < data.length; i++) {
            q = (crc ^ data[i]) & 0x0f;
            crc = (crc >> 4) ^ (q * 0x1081);
            q = ((crc ^ (((int)data[i]) >> 4)) & 0xf);
            crc = (crc >> 4) ^ (q * 0x1081);
        }

        crc = crc & 0xFFFF;

        // The result is little-endian: the low byte comes first.
        return new byte[] { (byte) (crc & 0xff), (byte) ((crc >> 8) & 0xff) };
    }

    /**
     * With CBC and no padding, the input must be whole 16-byte blocks; otherwise the cipher call
     * fails and is rethrown as a StackException.
     */
    private byte[] decrypt(byte[] encryptedData) {
        try {
            return AesCipher.decrypt(encryptedData, sessionKey, iv, AesCipher.CipherMode.CBC, AesCipher.CipherPadding.NoPadding);
        } catch (Exception e) {
            throw new StackException("SSP Error - decrypt error");
        }
    }

    /**
     * Decrypts everything after the header with the current IV and keeps the header byte. It then
     * sets the IV to the last 16 bytes of the received ciphertext for the next encryption. The
     * update must follow decryption because decrypt reads iv, and if decryption throws, the IV
     * stays unchanged.
     */
    private byte[] decryptPacket(byte[] data) {
        byte[] slice = new byte[data.length - 1];
        System.arraycopy(data, 1, slice, 0, data.length - 1);

        byte[] decryptedPacket;
        try {
            byte[] decrypted = this.decrypt(slice);

            decryptedPacket = new byte[data.length];
            decryptedPacket[0] = data[0];
            System.arraycopy(decrypted, 0, decryptedPacket, 1, decrypted.length);
        } catch (Exception ex) {
            throw new StackException("SSP Error - Cannot decrypt package");
        }

        System.arraycopy(data, data.length - AES_BLOCK_SIZE, iv, 0, AES_BLOCK_SIZE);

        return decryptedPacket;
    }

    private byte[] encrypt(byte[] data) {
        try {
            return AesCipher.encrypt(data, sessionKey, iv, AesCipher.CipherMode.CBC, AesCipher.CipherPadding.NoPadding);
        } catch (Exception e) {
            throw new StackException("SSP Error - encrypt error");
        }
    }

    /**
     * Always appends 0x80 and then zeros up to a block boundary, adding a whole block when the
     * input is already aligned. For example, 19 bytes become 32 with 0x80 at index 19, and 16
     * bytes become 32 with 0x80 at index 16. Because the marker is always present, trailing zero
     * bytes of real content survive stripPadding.
     */
    private byte[] padToBlock(byte[] buffer) {
        if(buffer.length % AES_BLOCK_SIZE != 0) {
            int r = buffer.length % AES_BLOCK_SIZE;
            byte[] padded = new byte[buffer.length + (AES_BLOCK_SIZE - r)];
            Arrays.fill(padded, (byte)0);
            System.arraycopy(buffer, 0, padded, 0, buffer.length);
            padded[buffer.length] = (byte) 0x80; //1000 0000b
            return padded;
        }
        byte[] paddingBuffer = new byte[AES_BLOCK_SIZE];
        Arrays.fill(paddingBuffer, (byte)0);
        paddingBuffer[0] = (byte) 0x80; //1000 0000b
        buffer = ByteUtils.concat(buffer, paddingBuffer);
        return buffer;
    }

    private byte[] stripCrc(byte[] decryptedPacket) {
        byte[] stripped = new byte[decryptedPacket.length - CRC_SIZE];
        System.arraycopy(decryptedPacket, 0, stripped, 0, decryptedPacket.length - CRC_SIZE);
        return stripped;
    }

    /**
     * Walks back over trailing zero bytes, then drops a single 0x80 only if it sits right before
     * them; for example, [h, x, y, 0x80, 0, 0] becomes [h, x, y].
     */
    private byte[] stripPadding(byte[] decryptedPacket) {
        int i = decryptedPacket.length - 1;
        while(i >= 0) {
            if(decryptedPacket[i] == 0x00) {
                i--;
            } else {
                break;
            }
        }

        if(decryptedPacket[i] == (byte)0x80) {
            i--;
        }

        i++; //Offset i to point just one after the last meaningful byte in the decrypted packet

        return Arrays.copyOf(decryptedPacket, i);
    }

    /**
     * Requires at least 2 bytes, a header plus one more. Encrypted packets are decrypted,
     * unpadded, CRC-checked and CRC-stripped before dispatch, and a CRC mismatch throws before any
     * state change or transport call. The returned bytes are the reply to send back.
     */
    public byte[] processPacket(byte[] packet) {
        log.debug("SSP layer, treating packet: " + ByteUtils.toHexString(packet));

        if(packet.length < 2) {
            throw new StackException("SSP Error - Invalid SSP packet size");
        }

        boolean isEncrypted = !isUnencrypted(packet);

        if(isEncrypted) {
            byte[] decryptedPacket = this.stripPadding(this.decryptPacket(packet));
            if(!this.isValidCrc(decryptedPacket)) {
                throw new StackException("SSP Error - Invalid CRC");
            } else {
                packet = this.stripCrc(decryptedPacket);
            }
        }

        byte[] processed;
        if(this.isControlPacket(packet)) {
            processed = this.processControlPacket(packet, isEncrypted);
        } else {
            processed = this.processDataPacket(packet, isEncrypted);
        }

        log.debug("SSP layer, responding packet: " + ByteUtils.toHexString(processed));
        return processed;
    }
}
