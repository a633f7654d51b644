/*
 * Runs a BLE handshake with a connected device as an event-driven state machine: listeners write
 * GATT characteristics and a broadcast receiver turns incoming intents into the next event.
 * onEvent stores the key store, registers the receiver, resets the shared StateHolder and
 * dispatches enableIndication. The descriptor-written broadcast triggers the IDD write, and the
 * device's 03-prefixed reply supplies a random. The encrypted random is then written, and the
 * 05-prefixed reply becomes a status frame. The StateHolder carries the random and the frame
 * between steps. PROCESS_OK, or a disconnect while running, returns to IDLE and reports to the
 * OperationListener.
 */
package ble.protocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.common.base.Optional;
import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import exception.StatusException;
import keystore.TagKeyStore;
import result.ResultCodes;

public class BleSessionHandler extends BaseBleSession {

	/**
	 * Receives each outcome: onSuccess with the ResponseFrame, or onFailure with a StatusException
	 * and a flag. The flag is isConnected() for a 406 and false in every other call here.
	 */
	private OperationListener callback;
	
	/**
	 * Built once in the constructor; its listeners are keyed by ProtocolState, plus one keyed by
	 * the disconnect event.
	 */
	private StateMachine<StateHolder> stateMachine;
	/**
	 * Shared by the listeners and the broadcast receiver: it holds the current ProtocolState, the
	 * device's random between the two writes, and the ResponseFrame read in PROCESS_OK.
	 */
	private StateHolder currentSession;
	
	private Logger log = LoggerFactory.getLogger(BleSessionHandler.class);
	
	public BleSessionHandler(Context context, JustinBleService service, OperationListener callback, ConnectionState connectionState) {
		super(context, service, connectionState);
		this.callback = callback;
		
		// The machine must exist before registerCallbacks adds listeners to it; currentSession is
		// only attached to the machine later, in onEvent.
		buildStateMachine();
		
		registerCallbacks();
		
		currentSession = new StateHolder();
	}
	
	private void registerCallbacks() {
		// Expects exactly one GATT service; a null list or any other count dispatches disconnect.
		// On success nothing is dispatched here: the run continues when the receiver sees the
		// descriptor-written broadcast and dispatches writeIddAndAt.
		stateMachine.addListener(ProtocolState.ENABLE_INDICATION, new StateListener<StateHolder>(){
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override public void onState(StateHolder holder) {
				log.debug(String.format("CALLBACK RANDOM NONCE READ: %s", holder.random));
				
				Optional<List<BluetoothGattService>> listOptional = Optional.fromNullable(service.getSupportedGattServices());
				if(listOptional.isPresent() && listOptional.get().size() == 1) {
					// Indications are enabled on the B6E60002 characteristic, while both writes
					// below go to B6E60003.
					BluetoothGattCharacteristic at = listOptional.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
					boolean isNotificationOk = service.setCharacteristicIndication(at, true);
					
					if(!isNotificationOk) {
						log.debug("Impossible to enable indications, disconnecting...");
						holder.dispatch(ProtocolEvent.disconnect);
					}
					else {
						log.debug("NOTIFICATION SUCCESSFULLY ENABLED");
					}
				}
				else {
					log.debug("GATT services not found, disconnecting...");
					holder.dispatch(ProtocolEvent.disconnect);
				}
			}
		});
		// Writes a 0x02 byte followed by the key store's IDD value, so a 4-byte IDD gives a 5-byte
		// write. A missing IDD, a service list that is null or not of size one, or a failed write
		// dispatches disconnect. The device's answer arrives as ACTION_DATA_AVAILABLE while in
		// this state.
		stateMachine.addListener(ProtocolState.WRITE_IDD_AND_AT, new StateListener<StateHolder>() {

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override
			public void onState(StateHolder holder) {
				Optional<List<BluetoothGattService>> listOptional = Optional.fromNullable(service.getSupportedGattServices());
				
				CharacteristicUuid uuid = new CharacteristicUuid(CharacteristicUuid.IDD);
				GattCharacteristic localIdd = key.get(uuid);
				if(listOptional.isPresent() && listOptional.get().size() == 1 && localIdd != null) {
					BluetoothGattCharacteristic at = listOptional.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
					at.setValue(ByteUtils.prepend(util.bytes.ByteUtils.hexToByte("02"), localIdd.getValue()));

					boolean result = service.writeCharacteristic(at);
					if(!result) {
						holder.dispatch(ProtocolEvent.disconnect);
					}

					log.debug("WROTE IDD AND AT: " + holder.getState().name());
				}
				else {
					holder.dispatch(ProtocolEvent.disconnect);
				}
			}
			
		});
		stateMachine.addListener(ProtocolState.READ_RANDOM_NONCE, new StateListener<StateHolder>() {

			@Override
			public void onState(StateHolder holder) throws ProtocolException {
				holder.perform(ProtocolEvent.writeRandomSigned);
			}
			
		});
		// Entered on writeIddAndAtAck after the receiver has stored the device's random, 32 hex
		// characters. The random is AES-CBC encrypted with the NONCE value and the default IV,
		// prefixed with 0x04 and written. The 05-prefixed reply is parsed by the receiver. A
		// missing NONCE, a bad service list or a failed write dispatches disconnect.
		stateMachine.addListener(ProtocolState.WRITE_SIGNED_RANDOM, new StateListener<StateHolder>() {

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override
			public void onState(StateHolder holder) {
				log.debug("NOTIFICATION WROTE CALLBACK RECEIVED");
				
				Optional<List<BluetoothGattService>> listOptional = Optional.fromNullable(service.getSupportedGattServices());
				if(listOptional.isPresent() && listOptional.get().size() == 1) {
					BluetoothGattCharacteristic at = listOptional.get().get(0).getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
					
					CharacteristicUuid charUuid = new CharacteristicUuid(CharacteristicUuid.NONCE);
					GattCharacteristic localNonce = key.get(charUuid);
					if(localNonce == null) {
						holder.dispatch(ProtocolEvent.disconnect);
						return;
					}
					
					byte[] localNonceBytes = localNonce.getValue();
					// hexToBytes turns the 32-character random into 16 bytes before encryption.
					byte[] toEncrypt = AesCipher.encrypt(util.bytes.ByteUtils.hexToBytes(holder.random), localNonceBytes, AesCipher.getDefaultIv(), AesCipher.CipherMode.CBC);
					
					byte[] writable = ByteUtils.prepend(util.bytes.ByteUtils.hexToByte("04"), toEncrypt);
					at.setValue(writable);
					
					boolean result = service.writeCharacteristic(at);
					if(!result) {
						holder.dispatch(ProtocolEvent.disconnect);
					}
					log.debug("ENCRYPTED RANDOM WROTE");
				}
				else {
					holder.dispatch(ProtocolEvent.disconnect);
				}
			}
			
		});
		stateMachine.addListener(ProtocolState.PROCESS_OK, new StateListener<StateHolder>() {
			@Override
			public void onState(StateHolder holder) {
				log.debug("ENTER PROCESS_OK");
				ResultCodes.Result status = ResultCodes.fromByte(holder.data.getStatus().byteValue());
				// ACCEPTED and REJECTED both count as a completed exchange and go to onSuccess.
				// Any other status byte is a failure: 0x01 gives 414, 0x05 gives 402, anything
				// else 400.
				if(status == ResultCodes.Result.ACCEPTED || status == ResultCodes.Result.REJECTED) {
					callback.onSuccess(holder.data);
				}
				else {
					byte errorCode = holder.data.getStatus();
					switch(errorCode) {
						case 0x01:
							callback.onFailure(new StatusException(414), false);
							break;
						case 0x05:
							callback.onFailure(new StatusException(402), false);
							break;
						default:
							callback.onFailure(new StatusException(400), false);
					}
				}
				// Cleanup runs for success and failure alike. Setting IDLE makes a following
				// GATT-disconnected broadcast a no-op in handleDisconnect. Clearing key means a
				// new run needs onEvent.
				unregisterReceiver();
				connectionState.setRunning(false);
				currentSession.setState(ProtocolState.IDLE);
				
				key = null;
			}
		});
		// Keyed by the disconnect event rather than a state, so it runs whatever state dispatched
		// it; key is cleared even when handleDisconnect finds the session already IDLE.
		stateMachine.addListener(ProtocolEvent.disconnect, new StateListener<StateHolder>() {

			@Override
			public void onState(StateHolder holder) {
				handleDisconnect();
				key = null;
			}
			
		});
	}
	
	/**
	 * Handle disconnect state.
	 */
	private void handleDisconnect() {
		// Whichever call first finds a non-IDLE session sets IDLE, unregisters and reports 406.
		// Any later call does nothing, whether it comes from the disconnect event, the
		// GATT-disconnected broadcast, or after PROCESS_OK or disconnect() set IDLE.
		if(currentSession.getState() != ProtocolState.IDLE) {
			currentSession.setState(ProtocolState.IDLE);
			unregisterReceiver();
			callback.onFailure(new StatusException(406), isConnected());
		}
	}
	
	/**
	 * Builds the state machine.
	 */
	private void buildStateMachine() {
		//Build the state machine if needed
		if(stateMachine != null) {
			return;
		}
		PipelineBuilder builder = PipelineBuilder.create(ProtocolState.IDLE);
		// Each chain call links a transition to the ones that may follow it. This gives IDLE,
		// ENABLE_INDICATION, WRITE_IDD_AND_AT, WRITE_SIGNED_RANDOM, PROCESS_OK, with disconnect to
		// IDLE chained after every step and unexpectedResponse also chained after the IDD
		// acknowledgement.
		Transition enableIndication = PipelineBuilder.builderFor(ProtocolEvent.enableIndication).to(ProtocolState.ENABLE_INDICATION);
		Transition writeIddAndAt = PipelineBuilder.builderFor(ProtocolEvent.writeIddAndAt).to(ProtocolState.WRITE_IDD_AND_AT);
		Transition writeIddAndAtAck = PipelineBuilder.builderFor(ProtocolEvent.writeIddAndAtAck).to(ProtocolState.WRITE_SIGNED_RANDOM);
		Transition writeRandomSignedAck = PipelineBuilder.builderFor(ProtocolEvent.writeRandomSignedAck).to(ProtocolState.PROCESS_OK);
		writeRandomSignedAck.chain(PipelineBuilder.builderFor(ProtocolEvent.disconnect).to(ProtocolState.IDLE));
		writeIddAndAtAck.chain(
				writeRandomSignedAck,
				PipelineBuilder.builderFor(ProtocolEvent.unexpectedResponse).to(ProtocolState.IDLE),
				PipelineBuilder.builderFor(ProtocolEvent.disconnect).to(ProtocolState.IDLE));
		writeIddAndAt.chain(
				writeIddAndAtAck,
				PipelineBuilder.builderFor(ProtocolEvent.disconnect).to(ProtocolState.IDLE));
		enableIndication.chain(
				writeIddAndAt,
				PipelineBuilder.builderFor(ProtocolEvent.disconnect).to(ProtocolState.IDLE));
		// enableIndication is the root passed to build, so a run starts with that event from IDLE.
		stateMachine = builder.build(enableIndication);
		stateMachine.setExecutor(new SerialExecutor());
	}
	
	/**
	 * Registers the broadcast receiver that implements the event data available given by the Bluetooth Service Application.
	 */
	private void registerReceiver() {
        // The receiver instance is created once and reused; onEvent unregisters it before each
        // call here, so every run re-registers the same object.
        if(receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // While the connection is not marked running, a broadcast of any action only
                    // produces a 407 failure.
                    if(!connectionState.getRunning()) {
                        callback.onFailure(new StatusException(407), false);
                    }
                    else {
                        final String action = intent.getAction();
                        if ("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
                            connectionState.setConnected(true);
                        } else if ("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                            log.debug("ACTION_GATT_DISCONNECTED received");
                            connectionState.setConnected(false);
                            // Both connection flags are cleared before handleDisconnect runs.
                            connected = false;
                            handleDisconnect();
                        } else if ("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR".equals(action)) {
                            log.debug("ACTION_GATT_WROTE_DESCRIPTOR received");
                            // A completed descriptor write ends indication setup, so this moves
                            // the session from ENABLE_INDICATION to WRITE_IDD_AND_AT.
                            currentSession.dispatch(ProtocolEvent.writeIddAndAt);
                        } else if ("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
                            String data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                            log.debug("ACTION_DATA_AVAILABLE: " + data);
                            // Replies are interpreted by the current state; in any other state
                            // ACTION_DATA_AVAILABLE is only logged.
                            if (currentSession.getState() == ProtocolState.WRITE_IDD_AND_AT) {
                                // Only 34 hex characters starting with 03 are accepted: "03" plus
                                // 32 hex digits stores those 32 digits as random. Any other length
                                // or prefix dispatches unexpectedResponse.
                                if (data.length() == 34 && (data.substring(0, 2).compareTo("03") == 0)) {
                                    currentSession.random = data.substring(2);
                                    currentSession.dispatch(ProtocolEvent.writeIddAndAtAck);
                                } else {
                                    currentSession.dispatch(ProtocolEvent.unexpectedResponse);
                                }
                            } else if (currentSession.getState() == ProtocolState.WRITE_SIGNED_RANDOM) {
                                // NOTIFICATION RECEIVED
                                String random = currentSession.random;
                                // The random is taken and cleared before parsing, so this one
                                // reply consumes it whatever the outcome.
                                currentSession.random = null;
                                // Needs 05 plus a two-digit status: "0500" gives status 0x00 with
                                // no audit data. Anything shorter or with another prefix
                                // disconnects.
                                if (data.length() >= 4 && (data.substring(0, 2).compareTo("05") == 0)) {
                                    String statusByte = data.substring(2, 4);
                                    Byte status = null;
                                    // A non-hex status pair leaves status null, which disconnects
                                    // below.
                                    if (util.bytes.ByteUtils.isHex(statusByte)) {
                                        status = util.bytes.ByteUtils.hexToByte(statusByte);
                                    }
                                    if (status == null) {
                                        currentSession.dispatch(ProtocolEvent.disconnect);
                                        return;
                                    }
                                    byte[] res = null;

                                    List<TlvItem> tag = new ArrayList<>();
                                    // Process audits if available
                                    try {
                                        // Audits are parsed only when at least one byte follows
                                        // the status. Any exception is logged, and the frame is
                                        // built from the status plus whatever res already holds.
                                        if (data.length() >= 6) {
                                            List<TlvItem> items = (new BerCodec()).decode(util.bytes.ByteUtils.hexToBytes(data.substring(4)));
                                            for (TlvItem item : items) {
                                                // Each item with tag 1 and size 16 is appended with
                                                // a new tag-2 item. That item holds the first 26 hex
                                                // characters of the random, 13 bytes. res is
                                                // re-encoded from the whole list, so several matches
                                                // accumulate.
                                                if (item.getValue() == 1) {
                                                    if (random.length() >= 26 && item.size() == 16) {
                                                        TlvItem audit = new TlvItem(2, util.bytes.ByteUtils.hexToBytes(random.substring(0, 26)));
                                                        tag.add(item);
                                                        tag.add(audit);

                                                        res = (new BerCodec()).encode(tag);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        log.error("Error parsing audits: " + e.getLocalizedMessage());
                                    }

                                    // Frame layout is the status byte followed by the encoded
                                    // audit list when one was built; status 0x00 with no audits
                                    // gives a one-byte frame.
                                    currentSession.data = res == null ?
                                            new ResponseFrame(new byte[]{status.byteValue()}) :
                                            new ResponseFrame(ByteUtils.prepend(status.byteValue(), res));
                                    currentSession.dispatch(ProtocolEvent.writeRandomSignedAck);
                                } else {
                                    currentSession.dispatch(ProtocolEvent.disconnect);
                                }
                            }
                        } else if ("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED".equals(action)) {
                            // A finished write only clears the connected flag; no event is
                            // dispatched.
                            connected = false;
                            log.debug("ACTION_DATA_WRITE_FINISHED");
                        }
                    }
                }
            };
        }
		
		IntentFilter filter = ProtocolUtils.createIntentFilter();
		context.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onEvent(TagKeyStore key) {
		// Starts a run: this key store supplies the IDD and NONCE the listeners write.
		this.key = key;
		
		connected = true;
		
		// Unregistering first keeps the receiver registered once even when onEvent repeats.
		unregisterReceiver();
		registerReceiver();
		
		// Resetting clears leftovers such as random and data from a previous run before the holder
		// is attached and enableIndication fires from IDLE.
		currentSession.reset();
		currentSession.setState(ProtocolState.IDLE);
		stateMachine.attach(currentSession);
		
		this.currentSession.dispatch(ProtocolEvent.enableIndication);
	}

	@Override
	public void disconnect() {
		super.disconnect();
		// Setting IDLE after the base disconnect makes a later disconnect broadcast or event find
		// IDLE, so a caller-initiated disconnect reports no 406.
		currentSession.setState(ProtocolState.IDLE);
	}

}
