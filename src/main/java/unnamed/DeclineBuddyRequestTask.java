/*
 * Declines a buddy request by sending an HTTP DELETE for buddyId, with a JSON body that names the
 * session's own id and, when one is set, a reason. The response goes through
 * HttpTask.checkResponse. A cookie refresh during that check puts the task back at the front of
 * the session queue, and I/O and API failures reach the listener's onAuthError.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

public final class DeclineBuddyRequestTask extends HttpTask implements Task
{
   public String buddyId;
   public String requestReason="";

   /**
    * CookiesRefreshedException is thrown by checkResponse after the session cookies were refreshed. The task
    * is put back at the front of the queue so it is retried with them.
    */
   public final void runTask() throws InterruptedException
   {  
      try
      {
         this.sendRequest();
      }
      catch(CookiesRefreshedException ex)
      {
         this.session.enqueueFront(this);
      }
   }

   public final void sendRequest() throws InterruptedException, CookiesRefreshedException
   {
      HttpConnection httpc=null;
      OutputStream outputStream=null;
      try
      {
         String path="/v1/buddyrequest/yahoo/"+this.buddyId;
         httpc=HttpRequests.openDelete(this.session,path,null);
         
         StringBuilderWriter sw=new StringBuilderWriter();
         JsonWriter jw=new JsonWriter(sw);         
         // With the default empty reason the body holds only "authAs" with the session's id; a
         // non-empty reason adds "authReason".
         if(Strings.isEmpty(this.requestReason))
           jw.beginObject().key("authAs").value(this.session.yid).endObject();
         else
           jw.beginObject().key("authAs").value(this.session.yid).key("authReason").value(Strings.nullToEmpty(this.requestReason)).endObject();
            
         String body=sw.toString();
         outputStream=httpc.openOutputStream();
         outputStream.write(body.getBytes("UTF-8"));
         outputStream.close();
         // Nulling the stream after it is closed keeps the finally block from closing it a second
         // time.
         outputStream=null;
         
         this.checkResponse(httpc);
         // A JSON success body is read to its end and dropped; nothing in it is used here.
         this.readJsonBody(httpc);
      }
      catch(IOException e)
      {  
         this.session.app.onAuthError(this.buddyId,this.requestReason,1,e.getMessage());
      }
      catch(ApiException ax)
      {
          this.session.app.onAuthError(this.buddyId,this.requestReason,22,ax.getMessage());
          Log.logError(ax.getMessage(),ax);
      }
      finally
      {  
         if(outputStream!=null)
         {
            try
            {
               outputStream.close();
            }
            catch(IOException ex)
            { }
         }
         if(httpc!=null)
         {
            try
            {
               httpc.close();
            }
            catch(IOException ex)
            { }
         }
      }
   }

   public final void notifyStatus(int code,String message) 
   {
     // This overrides HttpTask.notifyStatus, so server error codes found by checkResponse reach
     // the listener, mapped through ErrorCode, instead of going to session.handleError.
     this.session.app.onAuthError(this.buddyId,this.requestReason,ErrorCode.fromApiCode(code),message);
   }
}
