/*
 * Background worker that long-polls a push channel over HTTP and turns each JSON response entry
 * into a CometMessage put on queue. processOnce runs one iteration: it waits out any error
 * backoff, then does a plain notifications poll when the session has no comet host, idles while
 * stopped, or does a comet poll. Both polls go through handleResponse, which renews cookies and
 * crumb on 403 and otherwise uses checkResponse to turn non-200 codes into exceptions that
 * processOnce counts in consecutiveErrors. client and queue must be set before the worker starts.
 * The open comet connection is kept in a field so onStopping and dropConnection can close it from
 * another thread.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class CometPoller extends StoppableWorker {
  
  /**
   * One hour in milliseconds; refreshCrumbIfStale enqueues a crumb fetch once this much time has
   * passed since the last one.
   */
  private long crumbRefreshMillis = 3600000L;
  /**
   * Reset to zero after any iteration that throws nothing; computeBackoff turns it into a delay.
   */
  private int consecutiveErrors = 0;
  /**
   * Zero means no refresh yet, so the first comet poll with an IM cookie triggers one.
   */
  private long lastCrumbRefresh = 0;
  public ImSession client;
  public BoundedQueue queue;
  /**
   * Holds the comet poll's connection until checkResponse passes, so another thread can close it
   * to break a blocked read.
   */
  private HttpConnection connection;
  /**
   * Set when each poll request starts; both the backoff check and lastPollDuration measure from
   * it.
   */
  public long lastRequestTime = 0;
  public long lastPollDuration = 0;
  /**
   * Set by a disconnect command or by onStopping; while true and a comet host exists, iterations
   * wait one second instead of polling. onStart clears it.
   */
  private boolean stopped = false;
  private long startTime;
  private long lastPollStart = 0;
  private boolean inBlockingPoll = false;

  public CometPoller() {
    super("AsyncNotificationProcessor");
  }

  public final void processOnce() throws InterruptedException, Exception  {
    long startTimeForPoll = System.currentTimeMillis();
    try {
      // A missing queue or client calls stop(); both must be assigned before the worker starts.
      if (queue == null) {
        stop();
        Log.debug("queue must be set before starting AsyncNotificationProcessor");
      }

      if (client == null) {
        stop();
        Log.debug("yahooImClient must be set before starting AsyncNotificationProcessor");
      }
      
      if (isThrottled()) {
        Thread.sleep(10000L);
      } else {
        long backoff;
        // The delay applies only when the last request began less than backoff ago, and then the
        // full backoff is slept: with 3 errors, backoff is 7000 ms.
        if ((backoff = computeBackoff()) != 0) {
          if ((System.currentTimeMillis() - lastRequestTime) < backoff) {
            Thread.sleep(backoff);
            lastPollDuration += backoff;
          }
        }
        
        if (client.cometHost == null) {
          // no comet host yet: fall back to the plain notification poll
          Thread.sleep(5500L);
          lastPollDuration += 5500L;
          doNotificationPoll();
        } else if (stopped)  {
          synchronized (this) {
            this.wait(1000L) ;
          }
        } else {
          doCometPoll();  
        }
      }
      
      // must have worked if we made it here...
      consecutiveErrors = 0;
    } catch (AuthException t) {
      // checkResponse throws this after fetching fresh cookies for error code 4; it counts toward
      // backoff but is logged as a recovery.
      consecutiveErrors ++;
      Log.log("<<< AsyncNotificationProcessor - RecoveredFromStaleCookies", 21);
    } catch (IOException t) {
      long timeSpentInPoll = System.currentTimeMillis() - startTimeForPoll;
      // A failure after 30 s or more is taken as a long poll that timed out normally and is not
      // counted.
      if (timeSpentInPoll < 30000L) {
        ++consecutiveErrors;
        t.printStackTrace();
        Log.debug(t.getMessage() + ": in AsyncNotificationProcessor. Will delay next comet request. consecutiveErrors=" + consecutiveErrors);
        Log.exception(t);
      }
    } catch (RuntimeException t) {
      // a 504 only counts as an error when the poll returned quickly
      final String errorString = "504";
      // checkResponse puts "504" in the message for every non-JSON 4xx or 5xx reply, so all of
      // those get the same 30-second rule.
      final String message = t.getMessage();
      if ( Strings.isNotEmpty(message) && (message.indexOf(errorString) >= 0) ) {
        Log.debug("Comet: HTTP Response Code is not 200 (" + t.getMessage() + ")");
        long timeSpentInPoll = System.currentTimeMillis() - startTimeForPoll;
        if (timeSpentInPoll < 30000L) {
          ++consecutiveErrors;        
        } 
      } else { 
        ++consecutiveErrors;
        t.printStackTrace();
        Log.debug(t.getMessage() + ": in AsyncNotificationProcessor. Will delay next comet request. consecutiveErrors=" + consecutiveErrors);
        Log.exception(t);
      } 
    } catch (InterruptedException t) {
      ++consecutiveErrors;
      // Restores the interrupt flag that Thread.sleep or wait cleared.
      Thread.currentThread().interrupt();
      Log.debug("AsyncNotificationProcessor InterruptedException(" + t.getMessage() + ")");
    } catch (Exception t) {
      ++consecutiveErrors;
      t.printStackTrace();
      Log.debug(client.yid + " Oops! exception caught in AsyncNotificationProcessor::runLoop. Will delay next comet request. consecutiveErrors=" + consecutiveErrors);
      Log.exception(t);
    }
    Log.debug("Poll duration in millis = " + (System.currentTimeMillis() - startTimeForPoll));
  }

  private boolean isThrottled() {
    return false;
  }

  private long computeBackoff() {
    /* grows by half a second per consecutive error, capped at one minute */
    long backoff = 0;
    if (consecutiveErrors > 1) {
      // 0 or 1 errors give no delay; 2 give 5500 + 1000 = 6500 ms; the 60000 ms cap is reached at
      // 109 errors.
      backoff = Math.min(5500 + (500 * consecutiveErrors), 60000);
    }
    return backoff;
  }

  private void doCometPoll() throws InterruptedException, IOException, ApiException, AuthException {
    HttpConnection connection = null;
    try {
      // While polling is suspended, each call sleeps 5.5 s and returns without a request.
      if (AppConfig.pollingSuspended) {
        Thread.sleep(5500L);
        return;
      }
      lastRequestTime = System.currentTimeMillis();
      
      refreshCrumbIfStale();
      String cometPath = "/v1/pushchannel/" + client.yid;
      // Requests at most two responses from the current command sequence, in JSON, with an idle
      // value of 300.
      String cometQuery = "&seq=" + client.getCommandSeq() + "&count=2&format=json&idle=300";
      String u = CometPoller.buildCometUrl(client, cometPath, cometQuery);

      connection = openConnection(u);

      /* REDIRECTION FOR WAP */
      connection.setRequestProperty("X-Wap-Proxy-Cookie", "none");
      CometPoller.setCookies(client, connection);
      
      // Stored before reading so onStopping or dropConnection can close it while handleResponse
      // blocks.
      this.connection = connection;
      /* handleResponse also calls checkResponse() */
      handleResponse(connection);
    } finally {
      if (connection != null) {
        try { connection.close(); } catch (IOException e){}
      }
    }
  }

  private HttpConnection openConnection(String u) throws IOException {
    // The third argument of Connector.open asks for timeout exceptions, enabled only while the
    // session is active or pending.
    return (HttpConnection)Connector.open(u, Connector.READ, client.isActive() || client.isPending());
  }

  /**
   * Used when the session has no comet host: asks the server host for up to 100 notifications.
   * This connection is not stored in the connection field, so onStopping and dropConnection do not
   * close it.
   */
  private void doNotificationPoll() throws InterruptedException, IOException, ApiException, AuthException {
    HttpConnection connection = null;
    try {
      if (AppConfig.pollingSuspended) {
        Thread.sleep(5500L);
        return;
      }
      lastRequestTime = System.currentTimeMillis();      
      String u = "http://" + client.getServerHost() + "/v1/notifications";
      u += "?c=" + UrlEncoder.encode(client.crumb);
      u += "&sid=" + UrlEncoder.encode(client.sessionId);
      u += "&seq=" + client.getCommandSeq();
      u += "&count=100";
      u += "&.rand=" + System.currentTimeMillis();

      connection = openConnection(u);
      HttpRequests.applyUserAgent(connection);
      connection.setRequestProperty("Cookie", client.getCookies().toCookieHeader());
      handleResponse(connection);
    } finally {
      if (connection != null) {
        try { connection.close(); } catch (IOException e){}
      }
    }  
  }

  private void handleResponse(HttpConnection httpCon) throws IOException, ApiException, InterruptedException, AuthException {
    lastPollStart = System.currentTimeMillis() ;
    inBlockingPoll = true ;
    inBlockingPoll = false ;
    // On 403 the body is not read: cookies and crumb are renewed, a crumb task runs at once on
    // this thread, and the next iteration retries the poll.
    if (httpCon.getResponseCode() == HttpConnection.HTTP_FORBIDDEN) {
      // let's get fresh cookies
      httpCon.close();
      connection = null;
      renewCrumb();
      // grab a new crumb
      CrumbFetchTask job = new CrumbFetchTask();
      job.client = client;
      job.runTask();
      // let the next comet poll do the work
      return;
    }
    // Any non-200 code throws here; only 200 replies go on to parsing.
    checkResponse(httpCon);
    connection = null;
    
    // A zero-length or non-JSON body is a valid reply with nothing to queue.
    if (httpCon.getLength() == 0) {
      return;
    } else if (!isJsonResponse(httpCon)) {
      return;
    }

    final long len = httpCon.getLength();
    if (len == 0) {
      return; // this is valid, we didn't have any responses to send back
    }
    
    InputStream inputStream = null;
    InputStreamReader reader = null;
    try {
      inputStream = httpCon.openInputStream();
      // read the body as UTF-8 text
      reader = new InputStreamReader(inputStream, "UTF-8");
      StringBuffer buf = new StringBuffer();
      int ch;
      while ( (ch=reader.read()) != -1 ) {
        buf.append((char)ch);
      }
      reader.close();
      reader = null;
      inputStream.close();
      inputStream = null;

      if (buf.length() == 0) { // redundant check
        return;
      }
      boolean needToLog = false;
      String newSequence = null;
      JsonArray jsonArray = null;
      JsonObject jsonObj = new JsonObject(buf.toString());
      // To check the sync server status.
      if( jsonObj.optInt("@syncStatus") != 0) {
        client.requestKeepAlive();
      }
      jsonArray = jsonObj.getArray("responses");
      int jsonArraySize = jsonArray.size();
      Log.debug("Parsing " + jsonArraySize + " comet responses.");
      for (int i=0; i<jsonArraySize; i++) {
        needToLog = true;
        JsonObject jsonMsg = jsonArray.getObject(i);
        Enumeration commandsIterator = jsonMsg.keys();
        // Each response entry is taken to have its command name as its first key, with the payload
        // object stored under that key.
        String commandName = (String)commandsIterator.nextElement();
        // a disconnect command stops further comet polling
        if( "disconnect".equalsIgnoreCase(commandName)) {
          stopped = true;          
        }
        CometMessage incomingMsg = new CometMessage();
        incomingMsg.name = commandName;
        JsonObject msgObj = jsonMsg.getObject(commandName);
        incomingMsg.payload = msgObj;
        incomingMsg.sid = client.sessionId;
        // Each message with a sequence overwrites newSequence, so the last one wins: sequence 41
        // gives "42", which becomes the seq parameter of the next poll.
        String seqStr = msgObj.optString("sequence"); 
        if(!Strings.isEmpty(seqStr)) {
          int seq = msgObj.getInt("sequence");
          newSequence = Integer.toString(seq + 1);
        }
        queue.put(incomingMsg);
      }
      // The sequence advances only after every message is queued, and stays unchanged when no
      // entry carried one.
      if (Strings.isNotEmpty(newSequence)) {
        client.setCommandSeq(newSequence);
      }

      if (needToLog)  {
        buf.toString();
      }
    } finally {
      inBlockingPoll = false ;
      if (reader != null) { reader.close(); }
      if (inputStream != null) {inputStream.close(); }
    }
  }
  
  private void refreshCrumbIfStale() {
    // Needs an IM cookie; the first call, or one an hour after the last, enqueues a crumb task on
    // the client rather than running it, and the time is stamped at enqueue.
    if (client.imCookie == null) {
      return;
    }
    long now = System.currentTimeMillis();
    if (lastCrumbRefresh == 0 ||     now-lastCrumbRefresh >= crumbRefreshMillis ) {
      CrumbFetchTask job = new CrumbFetchTask();
      job.client = client;
      client.enqueueCommand(job);
      lastCrumbRefresh = System.currentTimeMillis();     
    }
  }
  
  private void renewCrumb() {
    // let's get fresh cookies
    AuthCookies cookies = null;
    // Cookies and crumb are stored together only when a non-empty crumb comes back; any failure is
    // swallowed and the old credentials stay.
    try {
      cookies = client.fetchCookies();
      // grab a new crumb
      String newCrumb = new CrumbFetcher().fetchCrumb(cookies, client.getServerHost());
      if (Strings.isEmpty(newCrumb)) {
        throw new Exception("Failed to get new crumb");
      }
      // if we get this far, we have good credentials, store them in the same place
      // as before, could be replaced later by a cache
      client.setCookies(cookies);
      client.setCrumb(newCrumb);
    } catch (Exception e) {
    }
  }

  public static final String buildCometUrl(ImSession client, String path, String cometTail) {
    StringBuffer buf = new StringBuffer();
    String host = client.cometHost;
    String u = "http://" + host + path;
    buf.append(u);
    buf.append("?c=").append(UrlEncoder.encode(client.crumb));
    if (!Strings.isEmpty(client.sessionId)) {
      buf.append("&sid=").append( UrlEncoder.encode(client.sessionId) );
    }
    if (!Strings.isEmpty(cometTail)) {
      buf.append(cometTail);
    }
    buf.append("&.rand=").append(System.currentTimeMillis());
    return buf.toString();
  }

  /** Sets the user agent and the session cookies on the connection. */
  private static void setCookies(ImSession client, HttpConnection connection)
                  throws IOException {
    // The session cookie header and the IM cookie are joined with ";" into one Cookie header; the
    // IM cookie is added only when non-empty.
    HttpRequests.applyUserAgent(connection);
    StringBuffer fullCookieStr = new StringBuffer();
    fullCookieStr.append(client.getCookies().toCookieHeader() );
    if (Strings.isNotEmpty(client.imCookie)) {
      fullCookieStr.append(";" + client.imCookie);
    }
    connection.setRequestProperty("Cookie", fullCookieStr.toString());
  }
  
  private boolean isJsonResponse(HttpConnection httpCon) throws IOException {
    // Matches the content type case-insensitively by prefix, so "application/json; charset=utf-8"
    // counts; a missing header counts as not JSON.
    boolean isJSON = false;
    String contentType = httpCon.getHeaderField("content-type");
    if(Strings.isNotEmpty(contentType)) {
      contentType = contentType.toLowerCase();
      if(contentType.startsWith("application/json")) {
        isJSON = true;
      }
    }
    return isJSON;
  }

  /** Throws exception based on response code 
   * @throws InterruptedException */
  public final void checkResponse(HttpConnection httpCon)
      throws IOException, ApiException, InterruptedException, AuthException {
    // lastPollDuration is updated from lastRequestTime even on success.
    int respCode = httpCon.getResponseCode();
    lastPollDuration = System.currentTimeMillis() - lastRequestTime;
    if (respCode == HttpConnection.HTTP_OK) {
      return;
    }

    // Code 999 is reported to the client and then thrown as an IOException, which processOnce
    // handles with its 30-second rule.
    if (respCode == 999) {
      client.handleError(respCode, "Try logging in from a web browser.");
      throw new IOException(httpCon.getResponseCode() + ": " + httpCon.getResponseMessage());
    } else if (respCode != HttpConnection.HTTP_OK) {
      if (!isJsonResponse(httpCon)) {
        // Can't recognize the returned error object - just use the HTTP Response Code.
        if ((respCode >= 400) && ( respCode <= 599) ) {
          final String msg = httpCon.getResponseMessage() +
              " mapped to Gateway Timed Out HTTP Response Code: (" + 504 +
              "). Actual Response Code: (" + httpCon.getResponseCode() + ")";
          throw new RuntimeException(msg);
        } else {
          final String msg = httpCon.getResponseMessage();
          client.handleError(2, httpCon.getResponseCode() + ": " + msg);
          throw new RuntimeException(msg + ": " + respCode);
        }
      }
      // We have error json object in the returned response.
      DataInputStream dataInput = null;
      try {
        dataInput = httpCon.openDataInputStream();
        StringBuffer buf = new StringBuffer();
        int ch;
        while ( (ch=dataInput.read()) != -1 ) {
          buf.append((char)ch);
        }
        dataInput.close();
        dataInput = null;
        JsonObject jsonObj = new JsonObject(buf.toString());
        JsonObject errorObj = jsonObj.optObject("error");
        // The JSON body must hold an error object with a numeric code.
        int errorCode = errorObj.getInt("code");
        if (errorCode == 4) {
          // reconnect with fresh cookies
          AuthCookies cookies = null;
          try {
              // let's get fresh cookies
              cookies = client.fetchCookies();
              // grab a new crumb
              String newCrumb = new CrumbFetcher().fetchCrumb(cookies, client.getServerHost());
              if (Strings.isEmpty(newCrumb)) {
                throw new Exception("Failed to get new crumb");
              }
              // if we get this far, we have good credentials, store them in the same place
              // as before, could be replaced later by a cache
              client.setCookies(cookies);
              client.setCrumb(newCrumb);
          } catch (Exception e) {
          }
          // AuthException is thrown whenever fetchCookies returned a value, even if the crumb
          // fetch then failed; otherwise the description is reported and a RuntimeException
          // follows.
          if (cookies != null) {
            client.setCookies(cookies);
            throw new AuthException();
          }
        }
        String message = errorObj.optString("description");
        client.handleError(errorCode, message);
        throw new RuntimeException(message + ": " + respCode);
      } finally {
        if (dataInput != null) {
          dataInput.close();
        }
        
      }
    }
  }

  public final void onStart() throws InterruptedException, Exception  {
    // Clears a stop left by an earlier run or by a disconnect command, so a restarted worker polls
    // again.
    stopped = false;
    startTime = System.currentTimeMillis();
  }

  public final void onStopping() throws InterruptedException, Exception {
    stopped = true;
    Log.log("AsyncNotificationProcessor - STOPPING", 21);
    Log.debug("Comet Stop requested after " + (System.currentTimeMillis() - startTime) + "ms");
    try  {
      // Closing the current comet connection unblocks a read that is waiting on it.
      if (connection == null) {
        return;
      }
      connection.close();
    } catch (Exception e)  {
      
    }
  }

  public final void onStopped() throws InterruptedException, Exception {
    Log.debug("AsyncNotificationProcessor - FINISHED");
    // Leftover messages are polled off and logged one by one before the queue is cleared.
    if (queue.size() > 0) {
      Log.debug("!!!! Command queue size is " + queue.size() + "but should be " + queue.size());
      try {
        while (queue.size() > 0) {
          Log.debug("    ----> Queued Message is: " + queue.poll(100L));
        }
      } catch (Exception e) {
        
      }
      queue.clear();
    }
    Log.debug("Comet stopped after " + (System.currentTimeMillis() - startTime) + "ms");
  }

  /** Closes the open poll, which then ends with an error; the thread goes on polling. */
  public final void dropConnection() {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (IOException e) {
    }
  }

  public final String getStatus() {
    String status = null;
    // Reports whether the blocking flag is set and, if so, the time since lastPollStart.
    if (!inBlockingPoll) {
      status = "Not in blocking commet poll.";
    } else {
      status = "Current blocking poll duration is " + (System.currentTimeMillis() - lastPollStart) + " mSec";
    }
    return status;
  }
}
