package data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;
import java.util.logging.Level;

import utils.dvCore;

/**
 * Code translation table loaded from a comma-separated text file. Each row maps a source code to
 * the pri, sec and ter parts passed to eCodes.getCode.
 */
public class clut
{
	private class clutEntry
	{
		// a lookup table entry
		String code, code2, code3;
		String pri,sec,ter;
		String comment;
		
		public clutEntry(String codeStr,String priStr,String secStr,String terStr)
		{
			code = codeStr;
			code3 = null;
			code2 = null;
			pri = priStr;
			sec = secStr;
			ter = terStr;
		}
		public clutEntry(String codeStr,String priStr,String secStr,String terStr,String comments)
		{
			code = codeStr;
			code3 = null;
			code2 = null;
			pri = priStr;
			sec = secStr;
			ter = terStr;
			comment = comments;
		}	
		
		/**
		 * Six-field rows fill code2 and code3, which only lookup(ecode) and reverseLookup read.
		 */
		public clutEntry(String codeStr,String code2Str,String code3Str,String priStr,String secStr,String terStr)
		{
			code = codeStr;
			code2 = code2Str;
			code3 =code3Str;
			pri = priStr;
			sec = secStr;
			ter = terStr;
		}
	}
	private Vector<clutEntry> codes = new Vector<clutEntry>();

	/**
	 * Shared instance; nothing in this class assigns it.
	 */
	public static clut clutTable;
	
	/**
	 * Appends to any rows already held, and every lookup returns the first match, so earlier rows
	 * win.
	 */
	public void load(String filename)
	{
		try
		{
			FileReader fr = new FileReader(filename);
			BufferedReader reader = new BufferedReader(fr);
			String line;
			
			do
			{
				// read the text file a line at a time and process
				line = reader.readLine();
				
				if (line!= null)
				{
					if (!line.startsWith("#"))
					{
						// comment lines starts with a '#', so only process non-comment lines
						String[] bits = line.toLowerCase().split(",");
						// Lines are lowercased before splitting, so all stored fields are
						// lowercase. Rows with any other field count are dropped, so a comma
						// inside a field loses the row.
						if (bits.length==4)
						{
							clutEntry ce = new clutEntry(bits[0].trim(),bits[1].trim(),bits[2].trim(),bits[3].trim());
							codes.add(ce);
						}
						else if (bits.length==6)
						{
							clutEntry ce = new clutEntry(bits[0].trim(),bits[1].trim(),bits[2].trim(),bits[3].trim(),bits[4].trim(),bits[5].trim());
							codes.add(ce);
						}
						else if (bits.length==5)
						{
							// comment version
							clutEntry ce = new clutEntry(bits[0].trim(),bits[1].trim(),bits[2].trim(),bits[3].trim(),bits[4].trim());
							codes.add(ce);
						}
					}
				}
			}
			while (line != null);
			
			reader.close();
			fr.close();
			reader = null;
			fr = null;
		}

		catch (Exception e)
		{
			// Rows read before the failure stay in the table.
			utils.dvCore.logger.log(Level.SEVERE, "error reading " + filename);		
			e.printStackTrace();
		}
	}
	
	
	/**
	 * lookup a code from the primary code
	 * 
	 * @param codeStr - string code to lookup
	 * @return (ecode) - return the matching ecode, NULL if not found
	 */
	public ecode lookup(String codeStr)
	{
		// Linear scan; codeStr is lowercased to match the stored rows, and a null codeStr throws.
		for (int lp=0;lp<codes.size();lp++)
		{
			clutEntry ce = codes.elementAt(lp);
			if (codeStr.toLowerCase().equals(ce.code))
			{
				return eCodes.getCode(ce.pri, ce.sec, ce.ter);
			}
		}

		// not found
		return null;
	}
	
	
	/**
	 * lookup the primary code string
	 * 
	 * @param codeStr - string code to lookup the primary string for
	 * @return (string) - return the matching a string for the "primary" code, NULL if not found
	 */
	public String lookupPrimary(String codeStr)
	{
		for (int lp=0;lp<codes.size();lp++)
		{
			clutEntry ce = codes.elementAt(lp);
			if (codeStr.toLowerCase().equals(ce.code))
			{
				// lookup the code and return the primary string
				ecode code = eCodes.getCode(ce.pri, ce.sec, ce.ter);
				// A row whose code is not primary is passed over and the scan goes on.
				if (code.isPrimary()) return code.getPri();
			}
		}

		// not found
		return null;
	}
	
	
	/**
	 * lookup a code from the primary code
	 * 
	 * @param priStr - primary code
	 * @param codeStr - string code to lookup
	 * @return (ecode) - return the matching ecode
	 */
	public ecode lookup(String priStr,String codeStr)
	{
		for (int lp=0;lp<codes.size();lp++)
		{
			clutEntry ce = codes.elementAt(lp);
			if (codeStr.toLowerCase().equals(ce.code))
			{
				// found, check the primary code matches
				ecode code = eCodes.getCode(ce.pri, ce.sec, ce.ter);
				// On a primary mismatch the scan goes on, so one code can appear in several rows
				// with different primaries.
				if (code.getPri().equals(priStr))
				{
					return code;
				}
				
			}
		}

		// not found
		return null;
	}
	
	
	/**
	 * lookup a comment from the primary code
	 * 
	 * @param codeStr - string code to lookup
	 * @return (String) - return the matching comment string, or null if no comment found
	 */
	public String lookupComment(String codeStr)
	{
		for (int lp=0;lp<codes.size();lp++)
		{
			clutEntry ce = codes.elementAt(lp);
			// Prefix match: the first row whose code starts codeStr wins, so row order matters.
			// Four- and six-field rows give a null comment.
			if (codeStr.toLowerCase().startsWith(ce.code))
			{
				// found
				return ce.comment;
			}
		}

		// not found
		return null;
	}
	
	
	public ecode lookup(ecode code)
	{
		// secondary lookup:
		// lookup a code while knowing pri, sec and ter codes already - return NULL on fail:
		for (int lp=0;lp<codes.size();lp++)
		{
			clutEntry ce = codes.elementAt(lp);
			// Compares the code's parts without lowercasing, against lowercase table fields.
			if (code.getPri().equals(ce.code))
			{
				if (code.getSec().equals(ce.code2))
				{
					if (code.getTer().equals(ce.code3))
					{
						// FOUND the code, return translation:
						return eCodes.getCode(ce.pri, ce.sec, ce.ter);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * look up the source code for a translated code
	 * 
	 * @param code input code matching a translated pri,sec,ter entry
	 * @return either the complementing source code, or a null
	 */
	public ecode reverseLookup(ecode code)
	{
		// reverse lookup:
		// lookup a code while knowing pri, sec and ter codes already - return NULL on fail:
		for (int lp=0;lp<codes.size();lp++)
		{
			clutEntry ce = codes.elementAt(lp);
			// Matches the translated side of a row and returns the source side, the inverse of
			// lookup(ecode).
			if (code.getPri().equals(ce.pri))
			{
				if (code.getSec().equals(ce.sec))
				{
					if (code.getTer().equals(ce.ter))
					{
						// FOUND the code, return translation:
						return eCodes.getCode(ce.code, ce.code2, ce.code3);
					}
				}
			}
		}

		return null;
	}
}
