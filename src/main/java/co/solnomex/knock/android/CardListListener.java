/*
 * Subclasses the TESA messaging service so TESAManager can hand it push payloads; its three
 * lock-list callbacks are empty, so add, register and remove events do nothing here.
 */
package co.solnomex.knock.android;

import com.solravex.tesalocklibrary.SiteInfo;
import com.solravex.tesalocklibrary.TesaMessagingService;

import java.util.ArrayList;

public class CardListListener extends TesaMessagingService {
  @Override
  public void onLocksAdded(ArrayList<SiteInfo> locks) {

  }

  @Override
  public void onLocksRegistered(ArrayList<SiteInfo> locks) {

  }

  @Override
  public void onLocksRemoved(ArrayList<SiteInfo> locks) {

  }
}
