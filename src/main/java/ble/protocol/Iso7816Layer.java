/*
 * Serves an ISO-7816-4 APDU exchange on top of HceStackCoordinator. transceive classifies each
 * command APDU and gathers request data that may arrive split across several MULTI_REQ parts. It
 * hands the complete command data to transport.handleData and returns the reply with a status
 * word. Replies longer than maxLe are split into chunks that the reader fetches one APDU at a
 * time. A state machine (SELECTED, MULTI_RECV, PROCESS, MULTI_SEND) tracks the exchange, and the
 * buffer fields carry data between calls. Any parse or protocol error releases the stack, resets
 * to SELECTED and answers 6F 00.
 */
package ble.protocol;

public class Iso7816Layer implements Channel {

    private Logger log = LoggerFactory.getLogger(Iso7816Layer.class);
    private Iso7816Operation operation;
    /**
     * Created once in the constructor. finishOperation, setDefaultErrorCode and close all delegate
     * to it.
     */
    public HceStackCoordinator transport;

    /**
     * pendingData holds the MULTI_REQ parts collected so far, pendingResponse holds reply bytes
     * not yet sent, and commandData holds the complete request passed to handleData.
     */
    private byte[] pendingData;
    private byte[] pendingResponse;
    private byte[] commandData;

    /**
     * The largest number of reply data bytes per response, taken from the request's Le and capped
     * at 196. It is -1 until a request sets it.
     */
    private int maxLe = -1;

    private enum StateEvent implements Event {
        onDisconnected, onSelect, onMultiReq, onSimpleReq, onMultiRsp, onSimpleRsp
    }

    private enum LayerState implements Named {
        SELECTED, MULTI_RECV, PROCESS, MULTI_SEND
    }

    private enum ApduType {
        GET_RESP,
        SIMPLE_REQ,
        MULTI_REQ
    }

    /**
     * The attached instance holds the current LayerState, which transceive reads at the top of
     * each loop pass.
     */
    private class Iso7816Operation extends Operation {
    }

    /**
     * buildStateMachine must run before resetState, because it assigns operation and resetState
     * dereferences it.
     */
    public Iso7816Layer(StackVersionDetector.StackVersion stackVersion) {
        log.debug("Initializing ISO-7816-4 layer");
        buildStateMachine();
        this.transport = new HceStackCoordinator(stackVersion);
        this.resetState();
        log.debug("ISO-7816-4 layer initialized");
    }

    @Override
    public void finishOperation() {
        transport.finishOperation();
    }

    @Override
    public void setDefaultErrorCode(int errorCode) {
        this.transport.setDefaultErrorCode(errorCode);
    }

    /**
     * The buffers are not cleared here. Every path out of SELECTED reassigns the buffer it later
     * reads, so stale contents are never consumed.
     */
    @Override
    public void close() {
        log.info("ISO-7816-4 layer, performing full-stack cleanUp");
        this.transport.releaseStack();
        operation.setState(LayerState.SELECTED);
    }

    @Override
    public byte[] transceive(byte[] data) {

        byte[] returnValue = this.unknownInsResponse();

        boolean finished = false;
        // Normally the body runs once. When a request becomes complete, continue skips finished =
        // true and reruns the body in PROCESS with the same APDU. That APDU therefore delivers the
        // last request bytes and receives the first reply chunk.
        while (!finished) {
            LayerState state = (LayerState) operation.getState();

            ApduType apduType;
            try {
                // Parsing comes before the state switch, so even while sending reply chunks a
                // malformed APDU takes the error path and discards the remaining reply.
                apduType = this.parseApduType(data);

                switch (state) {

                    case SELECTED:
                        log.debug("ISO-7816-4 layer (SELECTED), treating data: " + ByteUtils.toHexString(data));
                        switch (apduType) {
                            case MULTI_REQ:
                                log.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ");
                                // parseApduType has already checked that the length is exactly 5 +
                                // Lc, so the copy from offset 5 stays in bounds. The 90 00 reply
                                // acknowledges the part.
                                int lc1 = data[4] & 0xFF;
                                if (lc1 < 1) {
                                    throw new StackException("Invalid Lc size!");
                                }
                                this.pendingData = new byte[lc1];
                                System.arraycopy(data, 5, this.pendingData, 0, lc1);
                                returnValue = this.successResponse();
                                operation.perform(StateEvent.onMultiReq);
                                break;
                            case SIMPLE_REQ:
                                log.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ");
                                // Le is the last byte. For example, Le 0xFF (255) becomes 196 and
                                // Le 0x20 gives 32. Le 0, which ISO 7816 reads as 256, is
                                // rejected.
                                int le = data[data.length - 1] & 0xFF;
                                if (le < 1) {
                                    throw new StackException("Invalid Le size!");
                                }
                                this.maxLe = le < 196 ? le : 196;
                                this.commandData = this.extractData(data);
                                operation.perform(StateEvent.onSimpleReq);
                                // Loop again to process the request in the PROCESS state
                                continue;
                            case GET_RESP:
                                log.debug("ISO-7816-4 layer (SELECTED), got GET_RESP");
                                throw new StackException("Invalid command!");
                        }
                        break;
                    case MULTI_RECV:
                        log.debug("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteUtils.toHexString(data));
                        switch (apduType) {
                            case MULTI_REQ:
                                log.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ");
                                int lc2 = data[4] & 0xFF;
                                if (lc2 < 1) {
                                    throw new StackException("Invalid Lc size!");
                                }
                                // Appends the new part. For example, 100 pending bytes plus Lc 50
                                // gives a 150-byte buffer, and the state stays MULTI_RECV.
                                byte[] newPendingData = new byte[pendingData.length + lc2];
                                System.arraycopy(pendingData, 0, newPendingData, 0, pendingData.length);
                                System.arraycopy(data, 5, newPendingData, pendingData.length, lc2);
                                pendingData = newPendingData;
                                returnValue = this.successResponse();
                                break;
                            // A simple request received while collecting is the final part. Its
                            // data is appended, the assembled buffer becomes commandData, and
                            // pendingData is dropped.
                            case SIMPLE_REQ:
                                log.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE");
                                int lc3 = data[4] & 0xFF;
                                if (lc3 < 1) {
                                    throw new StackException("Invalid Lc size!");
                                }
                                int le2 = data[data.length - 1] & 0xFF;
                                if (le2 < 1) {
                                    throw new StackException("Invalid Le size!");
                                }
                                this.maxLe = le2 < 196 ? le2 : 196;
                                byte[] newData2 = new byte[pendingData.length + lc3];
                                System.arraycopy(pendingData, 0, newData2, 0, pendingData.length);
                                System.arraycopy(data, 5, newData2, pendingData.length, lc3);
                                this.commandData = newData2;
                                this.pendingData = null;
                                operation.perform(StateEvent.onSimpleReq);
                                // Loop again to process the request in the PROCESS state
                                continue;
                            // GET RESPONSE is not accepted while a request is still being
                            // collected.
                            case GET_RESP:
                                log.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP");
                                throw new StackException("Invalid command!");
                        }
                        break;
                    // Reached only through the continue above, and the APDU is not read again
                    // here. If the reply exceeds maxLe, the first maxLe bytes go out with 61 xx,
                    // where xx is the remaining count capped at 255, and the rest waits in
                    // pendingResponse. For example, a 500-byte reply with maxLe 196 sends 196
                    // bytes plus 61 FF, and keeps 304 bytes.
                    case PROCESS:
                        log.debug("ISO-7816-4 layer (PROCESS), treating data: " + ByteUtils.toHexString(data));
                        byte[] response = this.transport.handleData(this.commandData);
                        if (response.length > this.maxLe) {
                            byte[] chunk = new byte[this.maxLe];
                            System.arraycopy(response, 0, chunk, 0, this.maxLe);
                            this.pendingResponse = new byte[response.length - this.maxLe];
                            System.arraycopy(response, this.maxLe, this.pendingResponse, 0, response.length - this.maxLe);
                            returnValue = this.appendGetResponse(chunk, response.length - this.maxLe);
                            operation.perform(StateEvent.onMultiRsp);
                        } else {
                            returnValue = this.appendSuccess(response);
                            operation.perform(StateEvent.onSimpleRsp);
                        }
                        log.debug("ISO-7816-4 layer (PROCESS), responding data: " + ByteUtils.toHexString(returnValue));
                        break;
                    // Serves the next chunk for any well-formed APDU, not only GET RESPONSE.
                    // Continuing the example: 304 pending bytes give 196 bytes plus 61 6C (108
                    // left), then 108 bytes plus 90 00 and a return to SELECTED. Exactly maxLe
                    // remaining bytes go out with 90 00.
                    case MULTI_SEND:
                        log.debug("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteUtils.toHexString(data));
                        if (this.pendingResponse.length > this.maxLe) {
                            byte[] chunk = new byte[this.maxLe];
                            System.arraycopy(this.pendingResponse, 0, chunk, 0, this.maxLe);
                            byte[] newPending = new byte[this.pendingResponse.length - this.maxLe];
                            System.arraycopy(this.pendingResponse, this.maxLe, newPending, 0, this.pendingResponse.length - this.maxLe);
                            returnValue = this.appendGetResponse(chunk, this.pendingResponse.length - this.maxLe);
                            this.pendingResponse = newPending;
                        } else {
                            returnValue = this.appendSuccess(this.pendingResponse);
                            operation.perform(StateEvent.onSimpleRsp);
                        }
                        log.debug("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteUtils.toHexString(returnValue));
                        break;
                }
            } catch (ProtocolException ex) {
                log.error("ISO-7816-4 layer, event logic violation: " + ex.getLocalizedMessage());
                this.transport.releaseStack();
                this.resetState();
                returnValue = this.unknownInsResponse();
            } catch (StackException ex) {
                log.error("ISO-7816-4 layer, runtime exception: " + ex.getLocalizedMessage());
                this.transport.releaseStack();
                this.resetState();
                returnValue = this.unknownInsResponse();
            }
            finished = true;
        }

        return returnValue;
    }

    /**
     * Classifies by the first byte. 00 with INS C0 is GET RESPONSE, which needs P1 and P2 of 0 and
     * Le of at least 1; its total length is not checked. 00 with any other INS is a simple
     * request. 10 must carry INS C2 and is a request part. Any other first byte throws.
     */
    private ApduType parseApduType(byte[] data) {

        //Invalid packet size
        if (data.length < 5) {
            throw new StackException("Invalid ISO-7816-4 packet length");
        }

        //Multi-part: GET RESPONSE
        if (data[0] == (byte) 0x00) {
            if (data[1] == (byte) 0xC0) {
                if (data[2] != (byte) 0x00) {
                    throw new StackException("Invalid ISO-7816-4 GET_REST P1 byte");
                }
                if (data[3] != (byte) 0x00) {
                    throw new StackException("Invalid ISO-7816-4 GET_REST P2 byte");
                }

                int le = data[4] & 0xFF;
                if (le < 1) {
                    throw new StackException("Invalid ISO-7816-4 GET_REST Le byte");
                }

                return ApduType.GET_RESP;
            }

            //Single-part: SIMPLE REQ
            int lc = data[4] & 0xFF;
            if (lc < 1) {
                throw new StackException("Invalid ISO-7816-4 SIMPLE_REQ Lc byte");
            }
            // A simple request is a 5-byte header, Lc data bytes and one Le byte. For example, 00
            // A0 00 00 03 11 22 33 40 has 9 bytes, which is 3 + 6.
            if (data.length == lc + 6) {
                return ApduType.SIMPLE_REQ;
            }
            throw new StackException("Unknown ISO-7816-4 command");
        }

        //Multi-part: MULTI REQ
        if (data[0] == (byte) 0x10) {
            if (data[1] != (byte) 0xC2) {
                throw new StackException("Invalid ISO-7816-4 MULTI_REQ INS byte");
            }
            if (data[2] != (byte) 0x00) {
                throw new StackException("Invalid ISO-7816-4 MULTI_REQ P1 byte");
            }
            if (data[3] != (byte) 0x00) {
                throw new StackException("Invalid ISO-7816-4 MULTI_REQ P2 byte");
            }

            int lc = data[4] & 0xFF;
            if (lc < 1) {
                throw new StackException("Invalid ISO-7816-4 MULTI_REQ Lc byte");
            }
            // A request part carries no Le byte, so its length must be exactly the header plus Lc.
            if (data.length != 5 + lc) {
                throw new StackException("Invalid ISO-7816-4 MULTI_REQ packet length");
            }

            return ApduType.MULTI_REQ;
        }

        //Unknown type
        throw new StackException("Invalid ISO-7816-4 packet");
    }

    private byte[] unknownInsResponse() {
        return new byte[]{(byte) 0x6F, (byte) 0x00};
    }

    /**
     * The remaining count fits in one byte, so any count above 255 is reported as 255. The reader
     * keeps asking until it gets 90 00.
     */
    private byte[] appendGetResponse(byte[] data, int le) {
        byte[] codes = new byte[]{(byte) 0x61, (byte) (le > 255 ? 255 : le)};
        byte[] result = new byte[data.length + codes.length];
        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(codes, 0, result, data.length, codes.length);
        return result;
    }

    private byte[] appendSuccess(byte[] data) {
        byte[] codes = new byte[]{(byte) 0x90, (byte) 0x00};
        byte[] result = new byte[data.length + codes.length];
        System.arraycopy(data, 0, result, 0, data.length);
        System.arraycopy(codes, 0, result, data.length, codes.length);
        return result;
    }

    private byte[] successResponse() {
        return new byte[]{(byte) 0x90, (byte) 0x00};
    }

    private byte[] extractData(byte[] data) {
        if (data.length < 6) {
            throw new StackException("Trying to extract data but it's not long enough to have data!");
        }
        int lc = data[4] & 0xFF;
        if (lc < 1) {
            throw new StackException("Trying to extract data but size is invalid!");
        }
        byte[] result = new byte[lc];
        System.arraycopy(data, 5, result, 0, lc);
        return result;
    }

    /**
     * A static 66 00 status word for callers. transceive itself reports errors with 6F 00.
     */
    public static byte[] errorResponse() {
        return new byte[]{(byte) 0x66, (byte) 0x00};
    }

    /**
     * Returns to SELECTED and forgets collected parts, unsent reply bytes and the Le limit.
     */
    private void resetState() {
        operation.setState(LayerState.SELECTED);
        this.pendingData = null;
        this.pendingResponse = null;
        this.maxLe = -1;
    }

    /**
     * Starts in SELECTED, which leads to MULTI_RECV on onMultiReq and to PROCESS on onSimpleReq.
     * Each chain call links a transition to the ones listed after it. After multiReq come
     * onSimpleReq to PROCESS or onDisconnected back. After simpleReq come onSimpleRsp to SELECTED,
     * onMultiRsp to MULTI_SEND, or onDisconnected. After multiRsp come onSimpleRsp or
     * onDisconnected back to SELECTED.
     */
    private void buildStateMachine() {

        PipelineBuilder builder = PipelineBuilder.create(LayerState.SELECTED);

        Transition multiReq = PipelineBuilder.builderFor(StateEvent.onMultiReq).to(LayerState.MULTI_RECV);
        Transition multiRecvSimpleReq = PipelineBuilder.builderFor(StateEvent.onSimpleReq).to(LayerState.PROCESS);
        Transition multiRecvDisconnected = PipelineBuilder.builderFor(StateEvent.onDisconnected).to(LayerState.SELECTED);
        multiReq.chain(multiRecvSimpleReq, multiRecvDisconnected);

        Transition simpleReq = PipelineBuilder.builderFor(StateEvent.onSimpleReq).to(LayerState.PROCESS);
        Transition simpleRsp = PipelineBuilder.builderFor(StateEvent.onSimpleRsp).to(LayerState.SELECTED);
        Transition multiRsp = PipelineBuilder.builderFor(StateEvent.onMultiRsp).to(LayerState.MULTI_SEND);
        Transition multiSendSimpleRsp = PipelineBuilder.builderFor(StateEvent.onSimpleRsp).to(LayerState.SELECTED);
        Transition multiSendDisconnected = PipelineBuilder.builderFor(StateEvent.onDisconnected).to(LayerState.SELECTED);
        multiRsp.chain(multiSendSimpleRsp, multiSendDisconnected);
        Transition processDisconnected = PipelineBuilder.builderFor(StateEvent.onDisconnected).to(LayerState.SELECTED);
        simpleReq.chain(simpleRsp, multiRsp, processDisconnected);

        StateMachine stateMachine = builder.build(multiReq, simpleReq);

        // SerialExecutor runs submitted work on the calling thread, one task at a time in order.
        stateMachine.setExecutor(new SerialExecutor());

        // Also assigns the operation field that transceive, resetState and close use.
        stateMachine.attach(operation = new Iso7816Operation());

    }

}
