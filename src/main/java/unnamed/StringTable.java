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

   public final String getYesNoLabel(boolean b)
   {
      int code=0;
      if(b)
        code=34;
      else
        code=35;

      return LocalStrings.getString(code);
   }

   /**
    * Rows are 1-based: row 1 reads string 38 and row 2 reads string 39.
    */
   public final String getRowLabel(int row)
   {
      int code=row-1;
      return LocalStrings.getString(38+code);
   }

   /**
    * This returns the same string as getRowLabel for the same row.
    */
   public final String getRowHint(int row)
   {
      int code=row-1;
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
