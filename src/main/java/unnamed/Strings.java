package unnamed;

public final class Strings 
{
    public final static boolean isEmpty(String str)
    {
        return str==null || str.length()==0;
    }
    
    public final static boolean isNotEmpty(String str)
    {
        return str!=null && str.length()>0;
    }

    public final static String 
    formatSingle(String message, String value)
    {
        return format(message,new String[] { value });
    }
    
    public final static String 
    format(String message, String[] valueArray)
    {
        int item = 0;
        int next = 0;
        int prev = 0;
        final StringBuffer stringBuf = new StringBuffer();
        final char[] posChars = message.toCharArray();
        while(item < valueArray.length 
              && (next = message.indexOf("%s",prev)) >= 0)
        {
            //1.  Write the chars up to the next '%s' thingy
            stringBuf.append(posChars,prev,next - prev);
            //2.  Write the value corresponding to next '%s'. 
            stringBuf.append(valueArray[item++]);
            //3.  Update the values.
            prev = next + "%s".length();	
        }
        if(prev < message.length()) { 
            stringBuf.append(posChars,prev,message.length()-prev);
        }
        return stringBuf.toString();
    }
    
    public final static String nullToEmpty(String target)
    {
        return target == null ? "" : target;	
    }
    
    public final static String substringBefore(String str, String separator) 
    {
       	if (Strings.isEmpty(str) || separator == null) {
            return str;
    	}
        if (separator.length() == 0) {
            return "";
        }
        int pos = str.indexOf(separator);
        if (pos == -1) {
            return str;
        }
        return str.substring(0, pos);
    }
    
    public final static String substringAfter(String str, String separator) 
    {
        if (isEmpty(str)) {
            return str;
        }
        if (separator == null) {
            return "";
        }
        final int pos = str.indexOf(separator);
        if (pos == -1) {
            return "";
        }
        return str.substring(pos + separator.length());
    }
    
    /** Check equality of two strings, inc. checking for nulls */
    public static final boolean equalsNullSafe(String lhs, String rhs) {        
        if (lhs == null) {
            return rhs==null;
        } else {
            return lhs.equals(rhs);
        }
    }
    
    /** Check same-ness of two strings, ignoring case and inc. checking for nulls */
    public static final boolean 
    equalsIgnoreCaseNullSafe(String lhs , String rhs) 
    {     
        if (lhs==null) {
            return rhs==null;
        } else {
            return lhs.equalsIgnoreCase(rhs);
        }
    }
    
    /**
     * Determines if a character is whitespace, including the control,
     * separator and no-break space characters listed below.
     */
    public static final boolean isWhitespace(char c) 
    {
        boolean result = false;
        switch (c) {
            //Control Characters
            case '\t':
            case '\n':
            case '\u000B':
            case '\f':
            case '\r':
            //The C1 control raw values (hhhh)
            case '\u001C':
            case '\u001D':
            case '\u001E':
            case '\u001F':
            //Other space charaters
            case ' ':
            case '\u00A0':
            case '\u2007':
            case '\u202F':
                result = true;
        }
        return result;    
    }        
    
    
    /** True if the first strongly directional character is right-to-left */
    public final static boolean isRtl(String string)
    {
        if (string == null) {
            return false;
        }
        int rtl = 0;
        for (int ii = 0; rtl == 0 && ii < string.length(); ii++) {
            final char ch = string.charAt(ii);
            if ((ch >= '\uFB1D' && ch <= '\uFEFF')
                || (ch >= '\u0591' && ch <= '\u08FF')) {
                
                   rtl = -1; 
            } else if ((ch >= '\u2000' && ch <= '\u27FF')
                       || ch < '\u0041'
                       || (ch > '\u005A' && ch < '\u0061')
                       || (ch > '\u007A' && ch < '\u007F')) {
                   
                   rtl = 0; 
            } else {
                 rtl = 1; 
            }
        }
        return rtl < 0;
    }

}
