package co.solnomex.knock.android;

import com.solravex.tesalocklibrary.f_2;
import com.solravex.tesalocklibrary.j_2;

import java.util.ArrayList;

/**
 * The list callbacks do nothing. TESAManager uses this class only to pass received messages to
 * onMessageReceived.
 */
public class CardListListener extends f_2 {
  @Override
  public void a(ArrayList<j_2> locks) {

  }

  @Override
  public void b(ArrayList<j_2> locks) {

  }

  @Override
  public void c(ArrayList<j_2> locks) {

  }
}
