/*
 * Resets a contact's presence when a push message names it in "buddy": the contact is found in the
 * session's contact list, given a presence object if it lacks one, cleared, saved back to the list
 * and then reported to the listener.
 */
package unnamed;

public final class BuddyOfflineHandler extends BaseHandler
{   
   public final void handle(CometMessage item)
   {
            JsonObject payloadJo;
           try
           {
               String senderId;
               payloadJo=item.payload;             
               // The id is lowercased before lookup, and a buddy that is not in the list is
               // dropped without any callback.
               senderId=payloadJo.getString("buddy").toLowerCase();

               ContactList userContactList=this.session.contactList;              
               ContactEntry c=userContactList.find(senderId);
               if(c==null)
                 return;

               PresenceStatus p=c.presence;
               if(p==null)
               {
                  p=new PresenceStatus(-1);
                  c.setPresence(p);
               }
               
               p.setPresenceStatus(-1);
               p.setCustomMessage("");
               p.setDoNotDisturb(false);
               
               // The list is updated before the listener is told. A missing "buddy" field ends the
               // handler, and is logged.
               userContactList.update(c); 
               this.session.app.onContactChanged(c);
           }
           catch(ApiException ae)
           {
              Log.error(ae.getMessage(),ae);
           }
   }
}
