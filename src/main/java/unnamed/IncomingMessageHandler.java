/*
 * Adds each message of an incoming batch to the message history, passing its sender, its text and
 * its timestamp multiplied by 1000.
 */
package unnamed;

public final class IncomingMessageHandler extends BaseHandler {

  public final void handle(CometMessage e) {
    // A message that fails is logged and skipped; the others of the batch are added.
    try {
      JsonObject message;

      JsonArray messages = e.payload.getArray("messages");
      int currentMessage, size = messages.size();

      for (currentMessage = 0; currentMessage < size; currentMessage++) {
        try {
          message = messages.getObject(currentMessage).
                    getObject("message");
          // The scaling is done in long arithmetic, so 1500 becomes 1500000 without overflow.
          long date = message.getLong("timeStamp") * 1000;
          MessageHistory.add(message.getString("sender"), message.getString("msg"), session, date, true);
        }
        catch (Exception err) {
          Log.error("message " + currentMessage + " of the batch: " + err, err);
        }
      }
    }
    catch (Exception err) {
      // Catches failures outside the per-message loop, such as reading the messages array.
      Log.error("messages: " + err, err);
    }
  }
}
