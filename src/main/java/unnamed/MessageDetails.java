/*
 * Holds one chat message: sender, recipients, ids and times, attached string lists, text, read
 * flags, send state and a cache of two laid-out values keyed by width. getDisplayText builds the
 * text to show, with an optional localized prefix, a cut at 150 characters and an ellipsis for
 * truncated messages. serialize writes a binary record tagged version 3. deserialize accepts
 * versions up to 3 and reads the fields added in versions 2 and 3 only when the record has them.
 * Equality goes by messageId alone.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MessageDetails
{
   public String from;
   private String[] recipients;
   public long messageId;
   public long lastUpdate;
   public long timestamp;
   public boolean hasPrefix;
   public boolean flagged;
   private String[] tagList;
   private String[] linkList;
   private String[] imageList;
   private String[] mentionList;
   private String[] fileList;
   public String text;
   public long threadId;

   // cooked text cache
   private int cookedPort;
   private int cookedLand;
   /**
    * cookedKey is the width the two cached values belong to; the constructor sets it to -1,
    * meaning nothing is cached.
    */
   private int cookedKey;   
   
   public boolean tempPushMessage;

   // message was truncated
   public boolean truncated;
   
   // bit 0: read
   public short flags;

   // detail level, 0 to 2
   public byte level;

   // hidden message
   public boolean hidden;

   /**
    * Starts at -1, outside SENDING, SENT and FAILED (0, 1 and 2), until a send state is assigned.
    */
   public int sendState;

   public String getSummary()
   {
      // Passes false, so the 150-character cut applies to the summary.
      return this.getDisplayText(false);
   }

   public String getDisplayText(boolean fullMessage)
   {
      String result=null;
      String prefix=null;
      // A null text yields "" with no prefix and no ellipsis.
      if(this.text==null)
         return "";

      int textLength=this.text.length();
      // The prefix counts toward the 150 limit, but the cut is taken from the text alone. With a
      // 10-character prefix, a 145-character text gives 155 > 150, yet substring(0, 145) keeps the
      // whole text.
      if(this.hasPrefix)
      {
         String messagePrefix=LocalStrings.getString(1094)+" ";
         textLength+=messagePrefix.length();
         prefix=messagePrefix;
      }

      if(textLength>150 && !fullMessage)
         result=this.text.substring(0,Math.min(150,this.text.length()));
      else
         result=this.text;
      
      // The ellipsis follows the truncated flag, not the cut above, so a cut summary of a message
      // that is not truncated gets none.
      if(this.truncated)
        result+="...";
      
      if(prefix!=null)
        result=prefix+result;
      
      return result;      
   }

   public boolean isRead()
   {
      return ((this.flags & 0x0001)==0x0001);
   }

   public void setFlags(short newFlags)
   {
      if(newFlags!=this.flags)       
        this.flags=newFlags;
   }

   public static int SENDING=0;   
   public static int SENT=1;
   public static int FAILED=2;

   public void setLevel(byte newLevel)
   {
      // A value outside 0 to 2 is ignored and the old level is kept.
      if(newLevel>=0 && newLevel<=2)
        this.level=newLevel;      
   }

   public void setFrom(String newFrom)
   {
      // Senders are stored lowercased; null clears the field.
      if(newFrom!=null)
       this.from=newFrom.toLowerCase();
      else
       this.from=null;   
    }

   public boolean equals(Object object)
   {
        if(object instanceof MessageDetails)
        {
            MessageDetails messagedetails = (MessageDetails)object;
            // Only messageId is compared, so any two messages that both still have id 0 count as
            // equal.
            if(messagedetails.messageId==this.messageId)
                return true;
        }
        return false;
   }

   public int hashCode()
   {
      // Equal messages hash alike. Only a message with no id yet hashes its content, which
      // MessageStore takes as its new id.
      if(this.messageId!=0)
        return (int)(this.messageId^(this.messageId>>>32));

      // For example, from "bob", text "hi" and timestamp 5 hash the string "bobhi5".
      String hashString="";
      if(this.from!=null)
        hashString+=this.from;
      
      if(this.text!=null)
        hashString+=this.text;
      
      hashString+=this.timestamp;
      
      return hashString.hashCode();
   }

   public MessageDetails()
   {
      from = null;
      recipients = null;
      messageId = 0L;
      lastUpdate = 0L;
      timestamp = 0L;
      tagList = null;
      linkList = null;
      imageList = null;
      mentionList = null;
      fileList = null;
      text = null;
      threadId = 0L;

      this.cookedPort=0;
      this.cookedLand=0;
      this.cookedKey=-1;
      
      this.tempPushMessage=false;
      this.truncated=false;
      this.flags=0;
      // level starts at 2, the top of the range that setLevel accepts.
      this.level=2;
      this.hidden=false;
      this.sendState=-1;
   }

   // the cached values are only valid for the width they were stored with
   public int getCookedValue(int width,int orientation)
   {
      int result=0;
      // A different width returns 0, the same value as an empty slot.
      if(width!=this.cookedKey)
        return result;

      // Orientation 0 reads cookedPort; any other value reads cookedLand.
      if(orientation==0)
        result=this.cookedPort;
      else
        result=this.cookedLand;
      
      return result;
   }

   public void setCookedValue(int width,int orientation,int value)
   {
      // Switching to a new width clears both slots first, so a value stored for the other
      // orientation at the old width cannot be read back at the new one.
      this.setCookedKey(width);
      if(orientation==0)
        this.cookedPort=value;
      else
        this.cookedLand=value;      
   }

   private void setCookedKey(int width)
   {
      if(width!=this.cookedKey)
      {
         this.cookedPort=0;
         this.cookedLand=0;
         this.cookedKey=width;
      }
   }

   private static void writeStringArray(DataOutputStream dos,String[] strArray) throws IOException
   {
      if(strArray!=null)
      {
        Log.log("storeArrayToDos len = "+strArray.length);
        // The layout is an int count followed by the strings. A null array is written as count 0,
        // so it reads back as an empty array, not null.
        dos.writeInt(strArray.length);
        for(int i=0,len=strArray.length;i<len;i++)
        {
           if(strArray[i]!=null)
             DataUtils.writeNullableString(dos,strArray[i]);
        }
      }
      else
      {
        dos.writeInt(0);   
      }
   }

   private static String[] readStringArray(DataInputStream dis) throws IOException
   {
      int len=dis.readInt();
      // A negative count from corrupt data makes this allocation throw, and deserialize catches
      // that.
      String[] result=new String[len];
      for(int i=0;i<len;i++)
        result[i]=dis.readUTF();

      return result;
   }

   public byte[] serialize()
   {
      ByteArrayOutputStream baos=null;
      DataOutputStream dos=null;
      byte[] buffer=null;
      try 
      {
         //in version 3 added tempMessageNotification condition and truncation flag.
         baos=new ByteArrayOutputStream();
         dos=new DataOutputStream(baos);
         // The fields below form the record format, and deserialize reads them in exactly this
         // order. A new field must go at the end, with a higher version number and a matching
         // version-guarded read.
         dos.writeInt(3);
         DataUtils.writeNullableString(dos,this.from);
         MessageDetails.writeStringArray(dos,this.recipients);
         dos.writeLong(this.messageId);
         dos.writeLong(this.lastUpdate);
         dos.writeLong(this.timestamp);
         dos.writeBoolean(this.hasPrefix);
         dos.writeBoolean(this.flagged);
         MessageDetails.writeStringArray(dos,this.tagList);
         MessageDetails.writeStringArray(dos,this.linkList);
         MessageDetails.writeStringArray(dos,this.imageList);
         MessageDetails.writeStringArray(dos,this.mentionList);
         MessageDetails.writeStringArray(dos,this.fileList);
         DataUtils.writeNullableString(dos,this.text);
         dos.writeShort(this.flags);
         dos.writeByte(this.level);
         dos.writeBoolean(this.hidden);
         // The cached values and their width are stored with the message, so a reloaded message
         // keeps its cache.
         dos.writeInt(this.cookedPort);
         dos.writeInt(this.cookedLand);
         dos.writeInt(this.cookedKey);
         dos.writeBoolean(this.tempPushMessage);
         dos.writeBoolean(this.truncated);
         
         dos.flush();         
         buffer=baos.toByteArray();
      }
      catch(IOException e)
      {
         Log.log("IOException occurs: "+e.toString());
         // On failure null is returned instead of a partial record.
         buffer=null;
      }
      finally
      {
         try
         {
            if(dos!=null)
              dos.close();
         }
         catch(IOException ioex)
         {
            Log.log("IOException occurs: "+ioex.toString());
         }       
         
         try
         {
            if(baos!=null)
              baos.close();
         }
         catch(IOException ioex)
         {
            Log.log("IOException occurs: "+ioex.toString());
         }
      }
      return buffer;
   }

   public static final MessageDetails deserialize(byte[] data)
   {
      MessageDetails result=null;
      DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
      try 
      {
         result=new MessageDetails();
         int version=dis.readInt(); 
         // Versions above 3 are rejected. An older record leaves the later fields at the
         // constructor defaults: for example, a version 1 record keeps cookedKey at -1 and
         // truncated at false.
         if(version>3)
           throw new IOException();

         result.from=dis.readUTF();
         result.recipients=readStringArray(dis);
         result.messageId=dis.readLong();
         result.lastUpdate=dis.readLong();
         result.timestamp=dis.readLong();
         result.hasPrefix=dis.readBoolean();
         result.flagged=dis.readBoolean();
         result.tagList=readStringArray(dis);
         result.linkList=readStringArray(dis);
         result.imageList=readStringArray(dis);
         result.mentionList=readStringArray(dis);
         result.fileList=readStringArray(dis);
         result.text=dis.readUTF();
         result.flags=dis.readShort();
         result.level=dis.readByte();
         result.hidden=dis.readBoolean();
         if(version>=2)
         {
            result.cookedPort=dis.readInt();
            result.cookedLand=dis.readInt();
            result.cookedKey=dis.readInt();
            if(version>=3)
            {
              result.tempPushMessage=dis.readBoolean();
              result.truncated=dis.readBoolean();
            }
         }
      }
      catch(Exception e) 
      {
         Log.logError("Failed to internalize MessageDetails exception = ",e);
         // Any failure, including running out of bytes, yields null rather than a half-filled
         // message.
         result=null;
      }
      finally 
      {
         try
         {
           dis.close();
         }
         catch(IOException ex)
         {
           Log.logException(ex);  
         }   
      }
      return result;
   }
    
    
   public String toString()
   {
     StringBuffer sb=new StringBuffer();
     sb.append("MessageDetails[");
     sb.append("threadId=").append(this.threadId);
     sb.append(", from=").append(this.from);
     // Only the first recipient is shown, or "!!empty!!" when there is none.
     sb.append(", m_to[0]=").append(this.recipients!=null && this.recipients.length>0?this.recipients[0]:"!!empty!!");
     sb.append(", messageId=").append(this.messageId);
     sb.append(", isTempPushMessage=").append(this.tempPushMessage);
     sb.append(", timestamp=").append(this.timestamp);
     sb.append(", cookedTextHLand=").append(this.cookedLand);
     sb.append(", cookedTextHPort=").append(this.cookedPort);
     sb.append("]");
     return sb.toString();
   }
}
