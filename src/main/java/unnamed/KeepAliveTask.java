package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public final class KeepAliveTask extends HttpTask implements Task
{
   /**
    * Interruption is re-flagged on the thread before it is rethrown. Every other failure except
    * CookiesRefreshedException is logged and not rethrown.
    */
   public final void runTask() throws InterruptedException
   {
      try
      {
         this.sendKeepAlive();
      }
      catch(CookiesRefreshedException ex)
      {
         this.session.enqueueFront(this);
      }
      catch(InterruptedException e)
      {
         Thread.currentThread().interrupt();
         throw e;
      }
      catch(SecurityException se)
      {   
         Log.log("1- SecurityException - KeepAliveCommand: "+se.getMessage());
         Log.logException(se);
      }
      catch(Exception e)
      {
         Log.log("Failed to send keepalive command."+e.getMessage());
         Log.logException(e);
      }
   }

   public final void sendKeepAlive() throws IOException,ApiException,InterruptedException, CookiesRefreshedException
   {
      // A null session id means there is no session, so nothing is sent and no error is raised.
      if(this.session.sessionId==null)
      {
         Log.log("Failed to do keep alive because session is not available.");
         return;
      }
      
      HttpConnection httpc=null;
      try
      {
         String path="/v1/session/keepalive";
         String extraQuery="&notifyServerToken=1";
         httpc=HttpRequests.openPut(this.session,path,extraQuery);
         this.checkResponse(httpc); 

         // The session's IM cookie is replaced only when the response carries an IM= cookie.
         // Otherwise the old value is kept.
         String imCookie=this.findSessionCookie(httpc);
         if(Strings.isEmpty(imCookie))
         {
            return;
         }

         this.session.setImCookie(imCookie);         
      }
      catch(SecurityException se)
      { 
         String urlstr="";
         if(httpc!=null)
         {
            urlstr=httpc.getURL();
            Log.log("SecurityException - KeepAlive ("+se.getMessage()+"): Could not access URL: "+urlstr);
            Log.logException(se);
         }         
         // The exception is rethrown after logging, and runTask logs it once more.
         throw se;
      }
      finally
      {
         if(httpc!=null)
         {
            try
            {
               httpc.close();
            }
            catch(IOException ignore)
            {}
         } 
      }     
   }
   
   // returns the "IM=" cookie from the response headers, without its attributes
   private String findSessionCookie(HttpConnection httpc) throws IOException
   {
     int index=0;     
     String c=null;
     // Header indexes are walked until both the key and the value are null. The header name match
     // ignores case, but the "IM=" prefix match does not. The first matching cookie wins, e.g.
     // "IM=abc; Path=/" gives "IM=abc".
     while(true)
     {
         String key=httpc.getHeaderFieldKey(index);
         String value=httpc.getHeaderField(index);

         Log.log(key+" : "+value);         
         if(key==null && value==null)
           return null;
         
         if("set-Cookie".equalsIgnoreCase(key))
         {
            c=value;
            if(!Strings.isEmpty(c) && c.startsWith("IM="))
            {      
              int idx=c.indexOf(';');
              if(idx>=0)
                c=c.substring(0,idx);

              return c;
            }
         }
         index++;
     }
   }
}
