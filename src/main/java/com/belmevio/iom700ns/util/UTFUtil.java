/*
 * Converts between strings and the Korean-related charsets EUC-KR, KSC5601 and ISO-8859-1, and
 * checks whether bytes form UTF-8. When a charset name is unsupported, the exception is swallowed
 * and a fallback is returned instead.
 */
package com.belmevio.iom700ns.util;

import java.io.UnsupportedEncodingException;

public class UTFUtil 
{
	 /**
	  * ISO-8859-1 turns each char below 256 into one byte, so a string holding bytes read as
	  * Latin-1 is checked byte for byte.
	  */
	 public static boolean isUTF8(String str) throws Exception
	 {
		 byte bytes[] = str.getBytes("ISO-8859-1");
		 return isUTF8(bytes, 0, bytes.length);
	 }
	 
	 
	 /**
	  * Decodes with KSC5601; an unsupported charset leaves "ERROR".
	  */
	 public static String getUTF8(byte[] buf)
	 {
		String str = "ERROR";
		try 
		{
			str = new String(buf, "KSC5601");
		} 
		catch (UnsupportedEncodingException e)	{}
		return str;
	 }
	 
	 /**
	  * Recovers EUC-KR text that was decoded one byte per char as Latin-1.
	  */
	 public static String getEucKR(String str)
	 {
		 String result = "";

		 if(str.equals(""))	return result;

		 try 
		 {
			 byte[] raws = str.getBytes("8859_1");
			 result = new String(raws,"euc-kr");
		 }
	     catch(UnsupportedEncodingException e)	{}
		 return result;
	 }
	
	 public static byte[] getEucKR(byte[] fromUTF8Byte)
	 {
		String result = "";

		try 
		{
			result = new String(fromUTF8Byte,"euc-kr");
		} 
		catch (UnsupportedEncodingException e)	{}	
		// The decoded text is re-encoded with the platform default charset.
		return result.getBytes();
	 }
	 
	 public static byte[] getEucKRBytes(String str)
	 {
		byte[] result = null;

		if(str.equals("")) 
		{
			result = "".getBytes();
			return result;
		}

		try 
		{
			result = str.getBytes("euc-kr");
		}
		catch(UnsupportedEncodingException e)	
		{
			String msg = e.getMessage();
			result = msg.getBytes();
		}
		return result;
	 }
	 
	 /**
	  * nBytes counts leading one bits, e.g. 1110xxxx gives 3, and a 110xxxxx lead returns false.
	  * Each lead needs that many 10xxxxxx bytes after it, and three-byte values below 0x800 are
	  * rejected. Returns true only after at least one valid sequence, so plain ASCII gives false.
	  */
	 public static boolean isUTF8( byte[] buf, int offset, int length ) {

		boolean yesItIs = false;

		for ( int i=offset; i< offset + length; i++ ) 
		{
			if ( (buf[i] & 0xc0) == 0xc0 ) 
			{
				int nBytes = 2;
				for ( ; nBytes<8; nBytes++ ) 
				{
					int mask = 1 << 7 - nBytes;
					if ( (buf[i] & mask) == 0 )	break;
				}
				if ( nBytes == 2 )				return false;

				for (int j=1; j<nBytes; j++) {
					if ( i+j >= length )	return false;
						if ( (buf[i+j] & 0xc0) != 0x80 )	return false;
				}
				if ( nBytes == 3 ) {
					char c = (char) (((buf[i] & 0xf) << 12) + ((buf[i+1] & 0x3f) << 6) + (buf[i+2] & 0x3f));
					if ( c < 0x800 || c > 0xffff ) 	return false;
				}

				yesItIs = true;
			}
	 	}
		return yesItIs;
	 }
	 
	 /**
	  * Logs every ordered pair of distinct names, 30 lines in all, encoding with the first and
	  * decoding with the second; unsupported pairs are skipped.
	  */
	 public static void charSet(String str_kr) 
	 {
		String[] charset = 
		{ 
			"euc-kr",
			"ksc5601",
			"iso-8859-1", 
			"8859_1",
			"ascii",
			"UTF-8"
 		};
		
		for (int i=0; i<charset.length; i++) 
		{
			for (int j=0; j<charset.length; j++) 
			{
				if(i==j)
					continue;
				try {
					CommonUtil.LogI("TEST", charset[i]+" : "+charset[j]+" :"+new String(str_kr.getBytes(charset[i]), charset[j]));
				} catch (UnsupportedEncodingException e) {					
				}
			}		 
		}
	}
}
