/*
 * Base class for HTTP tasks. It records when a task first and last ran, so isActive and isRecent
 * can time re-runs, and it checks responses. checkResponse turns every non-200 status into an
 * exception: a JSON error body is parsed first and its code and description go to notifyStatus,
 * which subclasses may override. Error code 4 makes it refresh the session's cookies and crumb and
 * throw CookiesRefreshedException so the caller can requeue the task. readJsonBody reads a JSON
 * body to its end without keeping it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.HttpConnection;

public class HttpTask
{
   /**
    * isRecent is true only within this many milliseconds of the first run, two minutes by default.
    */
   public long timeoutMillis=120000;
   /**
    * Set once, by the first runTask call, and read by both isActive and isRecent.
    */
   private long firstTime=0;
   private long lastTime=0;
   private int count=0;
   public ImSession session;

   public final boolean isActive()
   {
      // lastTime stays 0 until runTask has run once, so a task that has never run is not active.
      if(this.lastTime==0)
        return false;
      
      // The allowed gap grows by 10 seconds for each started minute since the first run. At 30 s
      // after it, delay is 0 + 1 = 1 and the window is 10 s; at 150 s, delay is 2 + 1 = 3 and the
      // window is 30 s.
      int delay=(int)((System.currentTimeMillis()-this.firstTime)/60000);
      delay++;      
      if(System.currentTimeMillis()-this.lastTime>(10000L*delay))
        return false;
      
      return true;
   }
   
   /**
    * A task that ran within the window of isActive waits before it runs again.
    */
   public boolean isDeferred()
   {
      return isActive();
   }

   public final boolean isRecent()
   {
     // Before the first run firstTime is 0, so the difference is the whole clock value and this
     // returns false.
     if(System.currentTimeMillis()-this.firstTime<this.timeoutMillis)
       return true;
     
     return false;
   }

   public void runTask() throws InterruptedException
   {  
      if(this.firstTime==0)
        this.firstTime=System.currentTimeMillis();
      
      this.lastTime=System.currentTimeMillis();
      this.count++;
   }

   /**
    * Status 999 is reported and then handled like any other non-200 status. Every non-200 status
    * ends in an exception: CookiesRefreshedException for a retry, otherwise RuntimeException.
    */
   public final void checkResponse(HttpConnection httpc) throws IOException, ApiException, InterruptedException, CookiesRefreshedException
   {
      int statusCode=httpc.getResponseCode();
      if(statusCode==999)
         this.session.handleError(statusCode,"Try logging in from a web browser.");
              
      if(statusCode!=HttpConnection.HTTP_OK)
      {
         if(this.isJsonResponse(httpc))
         {
            InputStream is=null;
            InputStreamReader isr=null;
            try
            {
               is=httpc.openInputStream();
               isr=new InputStreamReader(is,"UTF-8");
               StringBuffer errorDetail=new StringBuffer();
               int cc;
               while((cc=isr.read())!=-1)
                  errorDetail.append((char)cc);
               isr.close();
               isr=null;
               is.close();
               is=null;
                  
               JsonObject error=new JsonObject(errorDetail.toString());
               // The error may come wrapped in an "error" object or sit at the top level. Without
               // the wrapper, the whole body is parsed again and read directly.
               error=error.optObject("error");
                  
               if(error==null)
                  error=new JsonObject(errorDetail.toString());

               int errorCode=error.getInt("code");

               if(errorCode==4)
               {
                 // refresh the cookies and the crumb, then have the task retried
                 AuthCookies cookies=null;

                 // Any failure while fetching the cookies or the crumb, an empty crumb included,
                 // is swallowed here; what happens next depends only on whether cookies were
                 // obtained.
                 try
                 {
                   cookies=this.session.fetchCookies();
                   String crumb=new CrumbFetcher().fetchCrumb(cookies,this.session.getServerHost());
                   if(!Strings.isEmpty(crumb))
                   {
                     this.session.setCookies(cookies);
                     this.session.setCrumb(crumb);                     
                   }
                   else
                   {
                     throw new Exception("Failed to get new crumb");
                   }
                 }
                 catch(Exception ignore)
                 {
                 }

                 // Fresh cookies are enough for a retry even when the crumb fetch failed, in which
                 // case only the cookies are stored. With no cookies, the code falls through to
                 // notifyStatus like any other error.
                 if(cookies!=null)
                 {
                    this.session.setCookies(cookies);
                    throw new CookiesRefreshedException();
                 }
               }

               String msg=error.getString("description");
               // After notifyStatus returns, the finally block closes any stream still open and
               // the RuntimeException below is thrown.
               this.notifyStatus(errorCode,msg);
            }
            finally
            {
               if(isr!=null)
                 isr.close();
               if(is!=null)
                 is.close();
            }
            throw new RuntimeException("Received http status code "+statusCode);
         }
         else
         {
            // A non-JSON error goes to the session as code 2 with the status and message, for
            // example "404: Not Found".
            String msg=httpc.getResponseMessage();
            String errorDetail=httpc.getResponseCode()+": "+msg;
            this.session.handleError(2,errorDetail);
            throw new RuntimeException(msg+": "+statusCode);
         }
      }
   }
   
   public void notifyStatus(int errorCode,String msg)
   {
      // Exceptions from handleError are swallowed so that checkResponse still reaches its own
      // exception.
      try
      {
           this.session.handleError(errorCode,msg);
      }
      catch(Exception ignore)
      {}
   }

   public final boolean isJsonResponse(HttpConnection httpc) throws IOException
   {
      String contentType=httpc.getHeaderField("content-type");
      // The match ignores case and allows parameters after the media type, such as
      // "Application/JSON; charset=utf-8".
      if(Strings.isNotEmpty(contentType))
      {
         contentType=contentType.toLowerCase();
         if(contentType.startsWith("application/json"))
           return true;
      }
      return false;
   }

   public final void readText(InputStream is) throws IOException
   {
      // Reads the stream to its end as UTF-8. The text is discarded, so the only effect is that
      // the body is consumed.
      InputStreamReader isr=new InputStreamReader(is,"UTF-8");
      try
      {
         StringBuffer sb=new StringBuffer();
         int cc;
         while((cc=isr.read())!=-1) 
            sb.append((char)cc);

         isr.close();
         isr=null;
      }
      finally
      {
         if(isr!=null)
           isr.close();      
      }
   }

   public final void readJsonBody(HttpConnection httpc) throws IOException
   {
      InputStream is=null;
      // Unlike isJsonResponse, this test is case-sensitive, and a missing content-type header
      // skips reading entirely.
      String contentType=httpc.getHeaderField("content-type");
      if(contentType==null)
        return;

      if(contentType.startsWith("application/json"))
      {
         try 
         {
            is=httpc.openInputStream();
            this.readText(is);
         }
         finally 
         {
            if(is!=null) 
              is.close();
         }
      }     
   }
}
