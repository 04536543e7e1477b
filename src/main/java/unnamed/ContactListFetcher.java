package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * Downloads the contact list over HTTP, reads the returned array one object at a time, and stores
 * each contact and its groups.
 */
public final class ContactListFetcher extends HttpTask implements Task {

  /**
   * "%2B" is a percent-encoded '+'. A raw '+' in a query string would be decoded as a space.
   */
  private static String encodedPlus = "%2B";
  private static String encodedMinus = "%2D";

  // group names already reported during the current download
  private Hashtable groupNames = null;

  public final void runTask() throws InterruptedException {

    // a resumed session skips the contact list download once and only
    // refreshes what is already known.
    //
    boolean resuming =
        session.settings.isResumeSession();
    // This branch needs rejoined as well as the resume setting. Clearing rejoined means
    // the next run downloads normally.
    if (session.rejoined && resuming) {
      Log.info("<<< Resume Session is suppressing contact list download");
      session.rejoined = false;

      session.app.onListsLoaded();
      session.app.onListsRefreshed();
      session.startAsync();
      return;
    }

    /* reset global variables */
    session.rejoined = false;
    session.settings.setBusy(false);
    session.connected = false;
    Runtime.getRuntime().gc();

    /* do download */
    try {
      download();
    }
    /* re-authentication is needed: queue this task again */
    catch (CookiesRefreshedException ae) {
      session.enqueueFront(this);
    }
    catch (OutOfMemoryError oome) {
      Runtime.getRuntime().gc();
      Log.info("<<< Contact List failed to download: " + oome.getMessage());
      /* slap an error */
      session.loggedIn = true;
      session.app.onStatusError(29, oome.getMessage());
    }
    catch (Exception e) {
      Runtime.getRuntime().gc();
      Log.info("<<< Contact List failed to download: " + e.getMessage());
      /* slap an error */
      session.loggedIn = true;
      session.app.onStatusError(22, e.getMessage());
    }
  }

  public final void notifyStatus(int code, String msg) {
    session.loggedIn = true;
    session.app.onStatusError(ErrorCode.fromApiCode(code), msg);
  }

  // Downloads the contact list and stores every contact and group it contains.
  public final void download() throws InterruptedException, CookiesRefreshedException {

    HttpConnection con = null;
    InputStream in = null;
    InputStreamReader reader = null;
    boolean locked = false;
    try {

      // 1) create an HTTP connection to the desired destination and
      // at the end of the try{..} do not forget to close it.
      //
      String path = "/v1/contacts";
      // The string starts with '&', so these fields are added to an existing query. '+' and '-' in
      // front of a field name are sent encoded.
      String params = "&fields=" + encodedPlus + "groups" +
                      "&fields=" + encodedPlus + "addressbook" +
                      "&fields=" + encodedPlus + "presence" +
                      "&fields=" + encodedMinus + "uri";

      con = HttpRequests.openGet(session, path, params);

      // 2) create a reader for the input just received and read the
      // data that is coming *as it comes in*
      //
      checkResponse(con);

      try {
        // Every beginBatch here is followed by endBatch on success. locked records that the batch
        // began, so the IOException handler reports to contactList only in that case.
        session.contactList.beginBatch();
        session.groupDatabase.markAllStale();
        locked = true;

        in = con.openInputStream();
        reader = new InputStreamReader(in, "UTF-8");

        // 3) read the objects of the returned array one by one and
        //    process each contact.
        //
        ObjectArrayReader or = new ObjectArrayReader(reader);
        String s;

        // The set is cleared for each download, so each group is saved and announced at most once
        // per download.
        if (groupNames == null) {
          groupNames = new Hashtable(11);
        } else {
          groupNames.clear();
        }

        // next() returns null at the end of the array and also when the stream ends inside an
        // object.
        while ((s = or.next()) != null) {

          // Array elements without a "contact" member are skipped.
          JsonObject o = (new JsonObject(s))
              .optObject("contact");

          if (o != null) {
            processContact(o);
          }
        }

        // Groups and contacts that the reply did not name are dropped.
        session.groupDatabase.removeStale();
        session.contactList.endBatch();

        // close all
        reader.close();
        reader = null;
        if (in != null) {
          in.close();
          in = null;
        }
        if (con != null) {
          try {
            con.close();
            con = null;
          }
          // nothing we can do if this fails
          catch (IOException ee) {
          }
        }

        // This is reached only after every object has been read and the stream closed.
        session.connected = true;
        session.retryPending();
        session.requestStatus();

      } finally {
        if (reader != null) {
          reader.close();
        }
        if (in != null) {
          in.close();
        }
      }
    }
    // network exceptions are handled here
    catch (IOException ioe) {
      session.loggedIn = true;
      if (locked) {
        session.contactList.reportError(22,
                                         "Bad message from server. Error: " + ioe.getMessage());
      }
      session.app.onStatusError(1, "Network error. Failed to refresh lists because: " + ioe.getMessage());
      Log.error(ioe.toString(), ioe);
    }
    // api exceptions are handled here
    catch (ApiException ae) {
      session.loggedIn = true;
      session.contactList.reportError(22,
                                       "Bad message from server. Error: " + ae.getMessage());
      session.app.onStatusError(22, "Bad message from server. Error: " + ae.getMessage());
      Log.error(ae.getMessage(), ae);
    } finally {
      // make sure connection is closed
      if (con != null) {
        try {
          con.close();
        } catch (IOException e) {
          //couldn't close
        }
      }
      // The finally block runs on success and on every caught failure, so the busy flag and
      // startAsync always happen.
      session.settings.setBusy(true);
      session.startAsync();
    }
  }

  private void processContact(JsonObject obj) {

    try {

      // Lookup and username use the lower-cased id, while setIconKey keeps the trimmed id in its
      // original case.
      String id = obj.getString("id").trim();
      ContactEntry contact = session.contactList.find(id.toLowerCase());
      JsonArray arr;
      JsonObject contactObj;
      String name;

      // Any exception thrown in this method is caught below. A bad contact reports error 22 and
      // the download loop goes on with the next one.
      if (Strings.isEmpty(id)) {
        throw new ApiException("Got an empty contactID [" + obj + "]");
      }

      if (contact == null) {
        contact = session.contactList.newContact();
        contact.setUsername(id.toLowerCase());
      } else {
        // An existing contact loses its old groups, so afterwards it holds only the groups in this
        // response.
        contact.clearGroups();
      }

      contact.setFriend(true);
      contact.setIconKey(id);

      // groups
      // store groups
      if ((arr = obj.optArray("groups")) != null) {
        int s = arr.size();

        for (int i = 0; i < s; i++) {

          ContactGroup group;
          String groupName;

          contactObj = arr.getObject(i);

          groupName = contactObj.getString("name");
          GroupDatabase groups = session.groupDatabase;

          // Groups are matched by lower-cased name. A new group gets a lower-cased display name,
          // and its name keeps the original case.
          group = groups.findByName(groupName.toLowerCase());

          // if group not found; add it
          //
          if (group == null) {
            group = groups.newGroup();
            group.setDisplayName(groupName.toLowerCase());
            group.setName(groupName);
          }

          // notify UI about new group so we can add it
          //
          if (!groupNames.contains(groupName)) {
            // check this filter to avoid duplicate group
            // when contact is saved to several groups.
            groupNames.put(groupName, groupName);
            // Hashtable.contains() checks values, and each value equals its key. Names that differ
            // only in case are saved and reported separately.
            groups.save(group);
            session.app.onGroupChanged(group);
          }

          // add current contact to the group matching
          // contact group name
          //
          contact.addGroup(groupName.toLowerCase());
        }
      }

      // addressbook
      if ((contactObj = obj.optObject("addressbook")) != null) {
        if (Strings.isNotEmpty(name = contactObj.optString("nickname"))) {
          contact.setDisplayName(name);
        }
      }

      // presence
      contactObj = obj.getObject("presence");
      // Presence is read with get* calls, unlike the opt* reads above. If one throws, this contact
      // is not saved.
      int cstate = contactObj.getInt("presenceState");
      String cpublicMessage = contactObj.optString("presenceMessage");

      PresenceStatus ps = contact.presence;

      if (ps == null) {
        ps = new PresenceStatus(cstate);
      } else {
        ps.setPresenceStatus(cstate);
      }

      ps.setCustomMessage(cpublicMessage);

      // client type
      int clientType = obj.optInt("clientType");
      // Types 1 and 2 both map to device type 1; any other value maps to 0.
      if (clientType == 1) {
        // set status to mobile
        ps.setDeviceType(1);
      } else if (clientType == 2) {
        // set status to mobile
        ps.setDeviceType(1);
      } else {
        ps.setDeviceType(0);
      }

      contact.setPresence(ps);
      session.contactList.update(contact);
      session.app.onContactChanged(contact);

    } catch (Throwable e) {
      // class cast, out of memory and such are caught here.
      /* slap an error */
      session.loggedIn = true;
      session.app.onStatusError(22, e.getMessage());
    }
    // Runs after every contact, including failed ones.
    Runtime.getRuntime().gc();
  }

}
