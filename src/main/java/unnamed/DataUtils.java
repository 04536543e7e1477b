/*
 * Static helpers whose only fields are constant tables. The write methods pack integers big-endian
 * into byte arrays. The read methods unpack them through readBytesAsLong, so a value written at an
 * offset reads back from the same offset. Other helpers split strings on a delimiter, fill "%s"
 * patterns, and stream string vectors as a count followed by UTF entries. The rest render
 * timestamps with localized weekday and AM/PM text, join or truncate byte arrays, and detect CJK
 * ideographs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class DataUtils {

    /**
     * Stores the value big-endian in buffer[k..k+7], most significant byte first, and writes only
     * the bytes that differ. It returns true when at least one byte changed; for example, writing
     * 1 over eight zero bytes changes only buffer[k+7]. The caller must leave eight bytes of room
     * from k, or the array access throws.
     */
    public static final boolean writeLong(long value, byte[] buffer, int k) {
        boolean changed = false;

        byte by = (byte) (value >>> 56);
        if (buffer[k] != by) {
            buffer[k] = by;
            changed = true;
        }

        by = (byte) (value >>> 48);
        if (buffer[k+1] != by) {
            buffer[k+1] = by;
            changed = true;
        }

        by = (byte) (value >>> 40);
        if (buffer[k+2] != by) {
            buffer[k+2] = by;
            changed = true;
        }

        by = (byte) (value >>> 32);
        if (buffer[k+3] != by) {
            buffer[k+3] = by;
            changed = true;
        }

        by = (byte) (value >>> 24);
        if (buffer[k+4] != by) {
            buffer[k+4] = by;
            changed = true;
        }

        by = (byte) (value >>> 16);
        if (buffer[k+5] != by) {
            buffer[k+5] = by;
            changed = true;
        }

        by = (byte) (value >>> 8);
        if (buffer[k+6] != by) {
            buffer[k+6] = by;
            changed = true;
        }

        by = (byte) (value);
        if (buffer[k+7] != by) {
            buffer[k+7] = by;
            changed = true;
        }
        return changed;
    }

    /**
     * Four-byte big-endian counterpart of writeLong, with the same change report; readInt reverses
     * it.
     */
    public static final boolean writeInt(int value, byte[] buffer, int k) {
        boolean changed = false;

        byte by = (byte) (value >>> 24);
        if (buffer[k] != by) {
            buffer[k] = by;
            changed = true;
        }

        by = (byte) (value >>> 16);
        if (buffer[k+1] != by) {
            buffer[k+1] = by;
            changed = true;
        }

        by = (byte) (value >>> 8);
        if (buffer[k+2] != by) {
            buffer[k+2] = by;
            changed = true;
        }

        by = (byte) (value);
        if (buffer[k+3] != by) {
            buffer[k+3] = by;
            changed = true;
        }
        return changed;
    }

    /**
     * Stores the UTF-16 code unit as two big-endian bytes, high byte first, and reports whether
     * either byte changed.
     */
    public static final boolean writeChar(char c, byte[] buffer, int k) {
        boolean changed = false;

        byte by = (byte) (c >>> 8);
        if (buffer[k] != by) {
            buffer[k] = by;
            changed = true;
        }
        by = (byte) c;
        if (buffer[k+1] != by) {
            buffer[k+1] = by;
            changed = true;
        }
        return changed;
    }
    
    public static final long readLong(byte[] buffer, int pos) {
    	return readBytesAsLong(buffer, pos, 8);
    }
    
    /**
     * Reads up to the given number of bytes big-endian, clipped to the bytes left in the buffer,
     * and returns them right-aligned. With a 10-byte buffer, pos 8 and bytes 4, the shift starts
     * at 8, so only two bytes are combined and the result is at most 0xFFFF. When pos is at or
     * past the end, the loop never runs and 0 is returned.
     */
    public static final long readBytesAsLong(byte[] buffer, int pos, int bytes) {
        long ret = 0;
        int shift = Math.min((buffer.length - pos) * 8, bytes * 8) - 8;
        while(shift >= 0) {
        	// Masking with 0xff keeps a negative byte from sign-filling the upper bits.
        	ret |= (long)(buffer[pos] & 0xff) << shift;
        	shift -= 8; pos++;
        }
        return ret;
    }
    
    public static final int readInt(byte[] buffer, int pos) {
    	// The cast keeps the low 32 bits, so stored bytes FF FF FF FF read as 0xFFFFFFFFL come
    	// back as -1.
    	return (int) readBytesAsLong(buffer, pos, 4);
    }
    
    public static final char readChar(byte[] buffer, int pos) {
    	return (char) readBytesAsLong(buffer, pos, 2);
    }

    // Splits a string on a delimiter; a trailing delimiter adds no empty part.
    public static final String[] split(String s, char delim) {
    	// Parts are taken between successive delimiters, so leading or consecutive delimiters give
    	// empty strings. For "a,b," the count is 2 and no third part is added, giving {"a", "b"}.
    	// A string with no delimiter, including the empty string, comes back as a one-element
    	// array holding it; null comes back as {null}.
    	String[] ret = null;
    	int count, pos1 = 0, pos2 = 0, len;
    	count = countChar(s, delim);
    	if (count > 0) {
    		len = s.length();
    		boolean last_empty = (s.charAt(len - 1) == delim);
    		
    		if (!last_empty) {
    			count++;
    		}
    		
    		ret = new String[count];
    		pos1 = 0;
    		pos2 = s.indexOf(delim);
    		if (pos2 == -1) {
    			pos2 = len;
    		}
    		
    		// Each pass cuts from pos1 to the next delimiter, or to the end once none remains. The
    		// array length fixed above decides how many parts are taken.
    		for (int i = 0; i < ret.length; i++) {
    			ret[i] = s.substring(pos1, pos2);
    			pos1 = pos2 + 1;
    			pos2 = s.indexOf(delim, pos1);
    			if (pos2 == -1) {
    				pos2 = len;	
    			}	
    		}
    		
    	} else {
    		ret = new String[] {s};
    	} 
    	return ret;
    }

	/**
	 * Converts a string to an array of ints separated by a delimiter.
	 * @param s - ints string
	 * @param delim - Delimiter
	 * @param default_value - value used for parts that are not numbers
	 */
	public static final int[] splitToInts(String s, char delim, int default_value) {
        // Every part that Integer.parseInt rejects, including an empty part, is logged and
        // replaced by the default. So "1,,x" with default -1 gives {1, -1, -1}.
        String[] chunks = split(s, delim);
        int[] ret = null;
	    if (chunks != null) {
	       ret = new int[chunks.length];

	        for (int i = 0; i < ret.length; i++) {
	            try {
	                ret[i] = Integer.parseInt(chunks[i]);
	            } catch (Exception e) {
	                Log.error(e);
	                ret[i] = default_value;
	            }
	        }
	        
	    }
	    return ret;
	}
    
    // Replaces each "%s" in the pattern with the next argument.
    public static final String format(String pattern, String argument) {
    	return formatArgs(pattern, new String[] {argument});    	
    }
    
    /**
     * Replaces each "%s" in order with the next argument, stopping when either the arguments or
     * the tags run out. Extra arguments are dropped and extra tags stay literal: "%s-%s" with
     * {"a"} gives "a-%s". Text after the last replaced tag is appended at the end.
     */
    public static final String formatArgs(String pattern, String[] arguments) {
    	char[] patternChars = pattern.toCharArray();
    	String tag = "%s";
    	StringBuffer buf = new StringBuffer();
    	int start = 0, pos = 0;
    	
   		for (int i = 0; i < arguments.length && (pos = pattern.indexOf(tag, start)) >= 0; i++) {
   			buf.append(patternChars, start, pos - start);

   			buf.append(arguments[i]);
   			start = pos + tag.length();
   		}
   		
   		if (start < pattern.length()) {
   			buf.append(patternChars, start, pattern.length() - start);
   		}
   		return buf.toString();
    }
    
    /**
     * Scans from the end; a null string counts as 0, which is why split treats null as having no
     * delimiter.
     */
    public static final int countChar(String s, char c) {
    	int ret = 0;
    	if (s == null) {
    		return 0;
    	} 
    	
    	for (int i = s.length() - 1; i > -1; i--) {
    		if (s.charAt(i) == c)	ret++;	
    	}
    	return ret;
    }

    /**
     * Reads the format writeStringVector produces: an int count, then that many UTF strings.
     * Entries written as null come back as empty strings.
     */
    public final static Vector readStringVector(DataInputStream in) throws IOException {
        int count = in.readInt();
        Vector ret = new Vector(count);
        for(int i = 0; i < count; i++) {
        	ret.addElement(in.readUTF());
        }
        return ret;
    }
    
    /**
     * A null vector is written as count 0, so it reads back as an empty vector. A non-String entry
     * throws IOException after the count and the earlier entries are already in the stream.
     */
    public final static void writeStringVector(DataOutputStream out, Vector vector) throws IOException {
        if (vector == null) {
            out.writeInt(0);
        } else {
            int len = vector.size();
            out.writeInt(len);
            Object item;
            for(int i = 0; i < len; i++) {
                item = vector.elementAt(i);
                if (item == null)    out.writeUTF("");
                else {
		            if (item instanceof String) { 
		            	out.writeUTF((String)item);
		            } else {
		            	throw new IOException();
		            }
                }
            }
        }
    }
    
    /**
     * A null value is written as the empty string, so a reader cannot tell null from ""; a null
     * stream raises IOException.
     */
    public final static void writeNullableString(DataOutputStream out, String value) throws IOException {
        if (out == null) {
            throw new IOException();
        } else if (value == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(value);
        }
    }
    
    /**
     * Formats a timestamp as its time of day, prefixed with the weekday
     * and month/day when it is not today.
     */
    public final static String formatDate(long value) {
        // MONTH is zero-based, hence +1.
        Calendar cal1 = Calendar.getInstance();
        boolean am = false;
        cal1.setTime(new Date(value));
        int month1 = cal1.get(Calendar.MONTH) + 1;
        int day = cal1.get(Calendar.DAY_OF_MONTH);
        int year1 = cal1.get(Calendar.YEAR);
        // HOUR is the 12-hour field, 0 to 11; noon and midnight read 0 and are shown as 12 below.
        int hour = cal1.get(Calendar.HOUR);
        int minute = cal1.get(Calendar.MINUTE);
        int second = cal1.get(Calendar.SECOND);
        int millis = cal1.get(Calendar.MILLISECOND);
        int amPm = cal1.get(Calendar.AM_PM);
        if (amPm == Calendar.AM) {
            am = true;
        }
        int weekday = cal1.get(Calendar.DAY_OF_WEEK);
        // The same Calendar is reused for the current time, so every field of the timestamp must
        // be read before this line.
        cal1.setTime(new Date(System.currentTimeMillis()));
        int month2 = cal1.get(Calendar.MONTH) + 1;
        int day2 = cal1.get(Calendar.DAY_OF_MONTH);
        int year2 = cal1.get(Calendar.YEAR);
        String amPmText = am ? LocalStrings.getString(34)
                : LocalStrings.getString(35);
        String s_minute = minute + "";
        if (s_minute.length() == 1) {
            s_minute = '0' + s_minute;
        }
        String s_second = second + "";
        if (s_second.length() == 1) {
            s_second = '0' + s_second;
        }
        // Millis are padded only to two digits: 5 gives "05", while 50 and 500 stay as they are.
        String s_millis = millis + "";
        if (s_millis.length() == 1) {
            s_millis = '0' + s_millis;
        }

 		if (hour == 0) {
            hour = 12;
        }
        
        if (day2 == day && month2 == month1 && year2 == year1) {
            // For today at 3:07:09.005 PM this gives "3:07:09:05" followed directly by the PM
            // text, with no space added.
            return hour + ":" + s_minute + ":" + s_second + ":" + s_millis + amPmText;
        } else {
            return dayName(weekday) + " " + month1 + "/" + day + " " + hour
                    + ":" + s_minute + ":" + s_second + ":" + s_millis +  amPmText;
        }
    }

    /**
     * Maps Calendar.SUNDAY through SATURDAY to localized names; any other value gives the empty
     * string.
     */
    public final static String dayName(int dayOfTheWeek) {
        switch (dayOfTheWeek) {
            case Calendar.SUNDAY:
                return LocalStrings.getString(38);
            case Calendar.MONDAY:
                return LocalStrings.getString(39);
            case Calendar.TUESDAY:
                return LocalStrings.getString(40);
            case Calendar.WEDNESDAY:
                return LocalStrings.getString(41);
            case Calendar.THURSDAY:
                return LocalStrings.getString(42);
            case Calendar.FRIDAY:
                return LocalStrings.getString(43);
            case Calendar.SATURDAY:
                return LocalStrings.getString(44);
            default:
                return "";
        }
    }

    /**
     * When either array is null or empty, the other array itself is returned, not a copy, so later
     * writes to the result change that input. When both are null, the result is null.
     */
    public static final byte[] concat(byte[] temp, byte[] extra) {
        if (temp == null || temp.length == 0) {
            return extra;
        } else if (extra == null || extra.length == 0) {
            return temp;
        }
        byte[] ret = new byte[temp.length + extra.length];
        int i = 0, j = 0;
        for (i = 0; i < temp.length; i++) {
            ret[i] = temp[i];
        }

        for (j = 0; j < extra.length; i++, j++) {
            ret[i] = extra[j];
        }

        return ret;
    }

    /**
     * @return the first "count" bytes of "data", or null.
     */
    public static final byte[] copyPrefix(byte[] data, int count) {
        // A null or empty input, or a count below 1, gives null rather than an empty array.
        if (data == null || data.length == 0 || count < 1) {
            return null;
        }

        // Input shorter than count is copied whole.
        int length = Math.min(data.length, count);
        byte[] prefix = new byte[length];

        for (int i = 0; i < length; i++) {
            prefix[i] = data[i];
        }
        return prefix;
    }

    /**
     * Tests three Basic Multilingual Plane ideograph ranges. A supplementary-plane character
     * arrives as two surrogate chars, which fall outside every range and never match.
     */
    public final static boolean isCjk(char c) {
        if ((c >= 0x4e00 && c <= 0x9fff)
                || (c >= 0x3400 && c <= 0x4dff)
                || (c >= 0xf900 && c <= 0xfaff)) {
            return true;
        }
        return false;
    }

    /**
     * Stops at the first match; a null or empty string gives false.
     */
    public final static boolean containsCjk(String value) {
        boolean cjk = false;
        if (value != null) {
            for (int i = 0, len = value.length(); i < len; i++) {
                if (isCjk(value.charAt(i))) {
                    cjk = true;
                    break;
                }
            }
        }

        return cjk;
    }

    /**
     * Twelve emoticons in text form; the doubled backslash in the last one is a single backslash.
     */
    private static final String[] smileys = new String[]{
        ":-)",
        ":-(",
        ":-D",
        "B-)",
        ":-O",
        ";-)",
        ":'-(",
        ":-*",
        ":-P",
        ":-3",
        ">:-@",
        ":-\\",
    };
    private static final int[] STRING_SMILEY_TRANSLATOR = new int[]{
        1056,
        1011
    };
    private static final char[] P2_CHARS = new char[]{
        '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.',
        '/', ':', ';', '<', '=', '>', '?', '@', '[', '\\', ']', '^', '_', '`', '{', '|', '}', '~', '¡', '¿',
        'Á', 'Ä', 'Ã', 'É', 'Ë', 'Í', 'Î', 'Ó', 'Ö', 'Õ', 'Ñ', 'Ú', 'Ü',
        'á', 'à', 'â', 'ä', 'ã', 'ß', 'æ', 'é', 'è', 'ê', 'ë', 'í', 'ñ',
        'ó', 'ö', 'õ', 'ú', 'û', 'ü', 'ç',
    };

}
