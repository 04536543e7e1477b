package unnamed;

public final class StringTable
{
   public static final StringTable getInstance()
   {
      return InstanceLoader.instance();
   }

   public final String getOnOffLabel(boolean b)
   {
      int code=0;
      if(b)
        code=36;
      else
        code=37;
      
      return LocalStrings.getString(code);
   }

   public final String getAmPmLabel(boolean am)
   {
      int code=0;
      if(am)
        code=34;
      else
        code=35;

      return LocalStrings.getString(code);
   }

   /**
    * Days are 1-based: day 1 reads string 38 and day 2 reads string 39.
    */
   public final String getWeekdayLabel(int day)
   {
      int code=day-1;
      return LocalStrings.getString(38+code);
   }

   /**
    * This returns the same string as getWeekdayLabel for the same day.
    */
   public final String getWeekdayHint(int day)
   {
      int code=day-1;
      return LocalStrings.getString(38+code);
   }

   public final String getBlankLabel(int ignore)
   {
      return "";
   }
   
   public final String getBlankHint(int ignore)
   {
      return "";
   }
}
