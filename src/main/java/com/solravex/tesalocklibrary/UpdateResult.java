package com.solravex.tesalocklibrary;

import app.action.ActionTask;

/** This class represents all information of the attempt to update a door's firmware */
public final class UpdateResult {

  public enum ResultCode {
    FAILED,
    SUCCESS,
    INVALID_VERSION_FILE,
    /** Incorrect format */
    INVALID_UPDATE_FORMAT,
    /** Authentication with the door failed */
    AUTHENTICATION_FAILED,
    /** The file transfer to the door could not be completed */
    COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN,
    TIMED_OUT
  }

  private final ActionTask.Status status;
  private final String doorId;
  private final String cardId;
  private final ResultCode code;
  private final String doorName;

  /**
   * Used when the outcome is known in detail. The other constructor can only produce SUCCESS or
   * FAILED.
   */
  UpdateResult(ActionTask.Status status, ResultCode code, String doorId, String doorName, String cardId) {
    this.status = status;
    this.doorId = doorId;
    this.doorName = doorName;
    this.cardId = cardId;
    this.code = code;
  }

  /**
   * Creates an instance of UpdateResult with the default outcome depending on the type of ActionTask.Status
   *
   * @param status status of the door opening
   * @param doorId id of the door
   * @param doorName name of the door
   * @param cardId id of the card
   */
  UpdateResult(ActionTask.Status status, String doorId, String doorName, String cardId) {
    this.status = status;
    this.doorId = doorId;
    this.doorName = doorName;
    this.cardId = cardId;
    // Only COMPLETED maps to SUCCESS. Every other status, including null, becomes FAILED.
    if (status == ActionTask.Status.COMPLETED) {
      code = ResultCode.SUCCESS;
    } else {
      code = ResultCode.FAILED;
    }
  }

  /**
   * Returns the current status of the door opening
   *
   * @return door status
   */
  public ActionTask.Status getStatus() {
    return status;
  }

  /**
   * Returns the door id associated with this result
   *
   * @return id of this door
   */
  public String getDoorId() {
    return doorId;
  }

  public ResultCode getCode() {
    return code;
  }

  /**
   * Returns the id of the card used to open the door
   *
   * @return card id
   */
  public String getCardId() {
    return cardId;
  }

  public String getDoorName() {
    return doorName;
  }

}
