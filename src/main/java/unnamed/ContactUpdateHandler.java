package unnamed;

import java.io.IOException;

public final class ContactUpdateHandler extends BaseHandler
{  
    public final void handle(CometMessage item)
    {
      JsonObject payload=null;
      ContactList userContactList=null;
       try
       {
          payload=item.payload;             
          String senderId=payload.getString("sender");                        
          userContactList=this.session.contactList;          
          ContactEntry c=userContactList.find(senderId.toLowerCase());
          if(c==null)
            return;
          
          String checksum=payload.optString("checksum");         
          // The icon hash changes only when a checksum is sent. An icon hash that is already set still
          // triggers an icon load below.
          if(!Strings.isEmpty(checksum))
            c.setIconHash("2:"+checksum);

          userContactList.update(c);

          if(!Strings.isEmpty(c.iconHash))
            this.updateContactIcon(c);
          
          System.out.println("<<< onContactUpdated("+c.getUsername()+", DisplayImagePrefsHandler("+c.iconHash+")");
          this.session.app.onContactChanged(c);
       }
       catch(ApiException ae)
       {
          Log.error(ae.getMessage(),ae);
       }
     }     
    
    private void updateContactIcon(ContactEntry contact)
    {
      // Once iconsStopped is set, no further icons are loaded. It is set on full storage or
      // OutOfMemoryError, and only the full-storage case is reported.
      if(this.session.iconsStopped)
        return;
      
      boolean stopped=false;
      boolean full=false;
      try
      {
         ContactIconLoader loader=new ContactIconLoader();
         loader.session=this.session;
         loader.updateContactIcon(contact);
      }
      catch(IOException e)
      {
         // I/O failures are reported with code Integer.MAX_VALUE and do not stop later loads.
         this.session.app.onStatusError(Integer.MAX_VALUE,"updateContactIcon: "+e.getMessage());
         Log.logError(e.getMessage(),e);
      }
      catch(IconStorageException iex)
      {
         this.session.app.onStatusError(24,"Contact icon not stored for \""+contact.getUsername()+"\" "+"(ICF) "+iex.getMessage());
      }
      catch(StorageFullException sfex)
      {
         stopped=true;
         full=true;
      }
      catch(OutOfMemoryError oome)
      {
         stopped=true;        
      }
      
      if(stopped)
      {
         this.session.iconsStopped=true;
         if(full)
          this.session.app.onStatusError(24,"Contact icon not stored for \""+contact.getUsername()+"\" (RSF)");
      }
   }    
}
