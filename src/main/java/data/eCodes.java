/*
 * Loads a table of hierarchical event codes from a comma-separated file into a static list that
 * the whole program shares, then lets callers look codes up by their primary, secondary and
 * tertiary keys or by name. The constructor resets every static field and reads the file. Loading
 * places each secondary or tertiary beside the others of its primary, then gives each code a long
 * name, a 3D-view name and texture and weight-coat flags, and finally builds a per-primary start
 * index that shortens lookups. loadMandatoryCodes then reads a spreadsheet and sets required-field
 * flags on codes that are already loaded, so it depends on the constructor having run first. All
 * state is static, so a second construction replaces the first table.
 */
package data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Vector;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import utils.dvCore;

/** Class holds hierarchical event codes. They may be sorted how we like,
 *  as long as each "primary" code is followed by its "secondary" codes, and
 *  each "secondary" code is followed by its "tertiaries".
 *  This list is loaded from an external file.
 */

public class eCodes
{
	/**
	 * Every loaded code, in the loose block order that getInsertPosition keeps; all the static
	 * lookups read this list.
	 */
	private static Vector<ecode> codeVec;
	
	/**
	 * Company name taken from the file's first line, or empty when that line gives none.
	 */
	private static String client;
	/**
	 * Count of loaded codes whose secondary and tertiary are both "-1".
	 */
	private static int primaries;
	/**
	 * Count of loaded codes whose start flag is set.
	 */
	private static int numPairs;
	
	private static final int maxPrimary = 50;
	/**
	 * index[p] holds the list position of the first non-primary code whose primary is p; only
	 * numeric primaries 0 to 49 can be indexed, and unset entries stay 0, so lookups for them scan
	 * from the start.
	 */
	private static int [] index;
	
	public static eCodes codes;

	/**
	 * Resets the shared static state before loading, so codes from an earlier construction are
	 * dropped.
	 */
	public eCodes(String fileName)
	{
		codeVec = new Vector<ecode>();
		primaries = 0;
		numPairs = 0;
		client = "";
		index = new int[maxPrimary];
		loadCodes(fileName);
	}
	
	/**
	 * Works in three passes: it parses and inserts every data line, then builds each code's names
	 * from its parents, then indexes the first child of each numeric primary.
	 */
	private void loadCodes(String filename)
	{
		ecode    code;
		int      i;
		String   line = "";
		String[] bits;
		FileReader  fr = null;
		BufferedReader br = null;
		
		try
		{
			fr     = new FileReader(filename);
			br  = new BufferedReader(fr);
			
			// An empty file makes readLine return null, so the split fails and the load ends in
			// the logged error below. The first line is split here and then goes through the loop
			// as well, where a leading "#" makes it skipped.
			line = br.readLine();
			bits = line.split(",");
			if (bits[0].toLowerCase().startsWith("#company")) {
				// "#company" is 8 characters, so substring(9) also drops the character after it,
				// e.g. "#company Acme" gives "Acme".
				client = bits[0].substring(9).trim();
			} else if(bits[0].startsWith("#") && !(bits[0].toLowerCase().contains("primary"))) {
				client = bits[0].substring(1).trim();
			}
			
			// Lines starting with "#" are skipped, and so are lines with fewer than the 14
			// comma-separated fields of a data line, such as a blank line.
			while(true)
			{
				if (!bits[0].startsWith("#") && bits.length >= 14) {
					String  pri = bits[0].trim();
					String  sec = bits[1].trim();
					String  ter = bits[2].trim();
					String  icon = bits[3].trim();
					// Each flag column counts as set when its text contains a "1" anywhere, so "1"
					// and "10" both give true.
					boolean is_span = bits[4].contains("1");
					boolean is_exposure = bits[5].contains("1");
					boolean is_burial = bits[6].contains("1");
					boolean is_damage = bits[7].contains("1");
					boolean is_debris = bits[8].contains("1");
					boolean is_stabil = bits[9].contains("1");
					boolean is_move = bits[10].contains("1");
					boolean is_start = bits[11].contains("1");
					boolean is_end = bits[12].contains("1");
					// The test is a substring test, so "13" and "113" both set the video flag.
					boolean is_video = pri.contains("13");
					String  name = bits[13].trim();
				
					if (sec.equals("-1") && ter.equals("-1")) primaries++;
					if (is_start) numPairs ++;
					
					code = new ecode(pri, sec, ter, name, icon, is_span, is_exposure, is_burial, is_damage, is_debris, is_stabil, is_move, is_start, is_end, is_video);
					
					// Inserting at this position keeps the children of one primary together
					// whatever order they appear in the file.
					int insertPosn = getInsertPosition(code);
					codeVec.insertElementAt(code, insertPosn);
					
					line = br.readLine();
					if (line == null) break;
					bits = line.split(",");
				} else {
					line = br.readLine();
					if (line == null) break;
					bits = line.split(",");
				}
			}
			
			br.close();
			fr.close();
			fr = null;
			br = null;
			
		} catch (Exception e)
		{
			// Any read or parse failure stops loading here and skips the naming and index passes,
			// so codes read before it stay in the list without long names.
			dvCore.logger.severe("error reading "+filename+", "+line);
			try { if (br != null) br.close(); else if (fr != null) fr.close(); } catch (Exception e2) {}
			return;
		}
		
		
		// Each long name is its parents' short names joined with ", ", e.g. primary
		// "Stabilisation", secondary "Grout" and tertiary "Bag" give "Stabilisation, Grout, Bag".
		// A primary's long name is just its own short name.
		for(i=0; i<codeVec.size(); i++)
		{
			code = codeVec.elementAt(i);
			
			// we're building a showable multi-level menu where each sub-level
			// option is of the form "primarycode, secondarycode, tertcode" so we
			// now have to re-iterate the methods and go lookin' to find the short
			// names
			String longName;
			if(!code.isPrimary()) {
				String priPart = null;
				for(int j=0; j<codeVec.size(); j++)
				{
					ecode pricode = codeVec.elementAt(j);
					
					if(pricode.isPrimary()) {
						if (pricode.getPri().equals(code.getPri()))
						{
							priPart = pricode.shortName();
							break;
						}
					}
				}
				
				if(priPart == null) {
					dvCore.logger.severe("No primary code for "+code.getPri()+" "+code.getSec()+" "+code.getTer());
				}
				
				String secPart;
				// A tertiary finds its secondary by matching both the primary and secondary keys,
				// because secondary keys repeat under different primaries.
				if(!code.isSecondary()) {
					secPart = null;
					for(int j=0; j<codeVec.size(); j++)
					{
						ecode seccode = codeVec.elementAt(j);
	
						if(seccode.isSecondary()) {
							if(seccode.getSec().equals(code.getSec()) && 
							   seccode.getPri().equals(code.getPri())) {
								secPart = seccode.shortName();
								break;
							}
						}
					}
					if(secPart == null) {
						dvCore.logger.severe("No secondary code for "+code.getPri()+" "+code.getSec()+" "+code.getTer());
					}
				} else {
					secPart = code.shortName();
				}

				longName = priPart + ", " + secPart;
				if(code.isTertiary()) longName += ", " + code.shortName();
				if(code.isStabilisation()) {
					String lower = longName.toLowerCase();
					// Matching is on the lower-cased long name, e.g. "Stabilisation, Grout, Bag"
					// has "grout" and "bag" and so gets texture.
					boolean hasTexture = (lower.contains("mattres")) || ((lower.contains("grout") && (lower.contains("bag")))) || 
							((lower.contains("rock") || lower.contains("gravel")) && lower.contains("dump"));
					code.setTexture(hasTexture);
				}
			} else {
				longName = code.shortName();
			}
			
			String name3d = longName;
			// prepare a smaller name for the 3d view
			if(name3d.startsWith("Measurement, ")) {
				name3d = name3d.substring(13);
			} else if(name3d.startsWith("Other fixed, ")) {
				name3d = name3d.substring(13);
			} else if(name3d.startsWith("Other moveable feature, ")) {
				name3d = name3d.substring(24);
			} else if(name3d.startsWith("Anode, Bar, ")) {
				name3d = name3d.substring(12);
			} else if(name3d.startsWith("Stabilisation, ")) {
				name3d = name3d.substring(15);
			} else if(name3d.startsWith("Debris, ")) {
				name3d = name3d.substring(8);
			} else if(name3d.startsWith("Condition, ")) {
				name3d = name3d.substring(11);
			} else if(name3d.contains("Field Joint")) {
				name3d = "Field Joint";
			}
			
			code.setFullName(longName);
			code.set3Dname(name3d);
			// The test uses the whole long name, so for a child it is the primary's name that must
			// start with "weightcoat".
			boolean isCoat = longName.toLowerCase().startsWith("weightcoat");
			code.setWeightcoat(isCoat);
		}
		
		
		// finally we build an index into the codes - slightly risky as this assumes the list is contiguous
		// and will break if it is not
		for(int lp=0; lp<codeVec.size(); lp++) {
			code = codeVec.elementAt(lp);
			if(!code.isPrimary()) continue;
			
			try {
				String pri = code.getPri();
				// A non-numeric primary throws here, and one outside 0 to 49 throws on the array
				// store. Both are swallowed and leave that primary unindexed.
				Integer priNum = new Integer(code.getPri());	
				for(int lp2=0; lp2<codeVec.size(); lp2++) {
					ecode seccode = eCodes.getCode(lp2);
					if(seccode.isPrimary()) continue;
					
					if(seccode.getPri().equals(pri)) {
						index[priNum.intValue()] = lp2;
						break;
					}
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Example: the list [P1, 1a, 1b, P2, 2a] and a new 1c. Entries 1a and 1b match, P2 is skipped,
	 * and 2a does not match, so the method returns 4-1 = 3. 1c goes in before P2, at the end of
	 * the block for primary 1.
	 */
	private int getInsertPosition(ecode insCode) {
		// Primaries are simply appended; lookups for them search the whole list.
		if(insCode.isPrimary()) return codeVec.size();
		
		
		boolean secFound = false;
		String  priCode = insCode.getPri();
		
		for(int lp=0; lp<codeVec.size(); lp++) {
			ecode code = codeVec.elementAt(lp);
			if(code.isPrimary()) continue;
			if(code.getPri().equals(priCode)) {
				secFound = true; // we found a match to the primary
			} else if (secFound) {
				// if we pass the primary once, and then start to get secondaries
				// that don't match up then we've ended up with the right block
				// and by definition the primary was the last in the block
				// and that's where the insert belongs on our loose order scheme
				return lp-1; 
			}
		}
		
		// Reached when no child of this primary is stored yet, or when its block runs to the end
		// of the list; the code is then appended.
		return codeVec.size();
	}
	
	/**
	 * Returns the first code whose three keys equal the given ones, or null. Keys are compared as
	 * strings, so "05" never matches "5".
	 */
	public static ecode getCode(String pri, String sec, String ter)
	{
		int startPosn = 0;
		
		// A null or "0" secondary or tertiary means "-1", e.g. getCode("5", "0", null) asks for
		// primary 5 itself.
		if (sec == null) sec = "-1";
		if (ter == null) ter = "-1";
		if (sec.equals("0")) sec = "-1";
		if (ter.equals("0")) ter = "-1";
		
		// Only child lookups use the index. A non-numeric or negative primary throws and falls
		// back to position 0.
		if(!sec.equals("-1")) {
			try {
				Integer i = new Integer(pri);
				if(i.intValue() < maxPrimary) startPosn = index[i.intValue()];
			} catch (Exception e) {
				startPosn = 0;
			}
		}
		
		
		for(int lp=startPosn; lp<codeVec.size(); lp++) {
			ecode code = codeVec.elementAt(lp);
			if (!code.getPri().equals(pri)) continue;			
			
			if (code.getSec().equals(sec) && code.getTer().equals(ter))
			{
				return code;
			}
		}
		
		return null;
	}
	
	/**
	 * Position in load order, from 0 to getSize()-1; Vector.elementAt throws for any other value.
	 */
	public static ecode getCode(int index)
	{
		return codeVec.elementAt(index);
	}
	
	public static int getNumPrimaries()
	{
		return primaries;
	}
	
	public static int getNumPairs()
	{
		return numPairs;
	}
	
	public static int getSize()
	{
		return codeVec.size();
	}
	
	public static String getClient()
	{
		return client;
	}
	
	
	/**
	 * Returns the key of the first primary whose short name contains name, ignoring case, or "-1";
	 * e.g. "stab" matches "Stabilisation".
	 */
	public static String findPrimaryCode(String name)
	{
		for (int lp=0; lp<codeVec.size(); lp++)
		{
			ecode code = codeVec.elementAt(lp);

			if (code.isPrimary() && code.shortName().toLowerCase().contains(name.toLowerCase())) {
				return code.getPri();
			}
		}
		return "-1";
	}
	
	/**
	 * Unlike the primary and tertiary searches, this one needs the whole short name to match,
	 * ignoring case.
	 */
	public static String findSecondary(String pri, String name)
	{
		for (int lp=0; lp<codeVec.size(); lp++)
		{
			ecode code = codeVec.elementAt(lp);
			
			if (code.isSecondary() && code.getPri().equals(pri) && code.shortName().toLowerCase().equals(name.toLowerCase())) {
				return code.getSec();
			}
		}
		return "-1";
	}
	
	/**
	 * Matches on part of the name, ignoring case, and only among the tertiaries of the given
	 * primary and secondary.
	 */
	public static String findTertiary(String pri, String sec, String name)
	{
		for (int lp=0; lp<codeVec.size(); lp++)
		{
			ecode code = codeVec.elementAt(lp);

			if (code.isTertiary() && code.getPri().equals(pri) && 
				code.getSec().equals(sec) && code.shortName().toLowerCase().contains(name.toLowerCase())) {
				return code.getTer();
			}
		}
		return "-1";
	}
	
	public static boolean hasSecondaries(String pri)
	{
		for (int lp=0; lp<codeVec.size(); lp++)
		{
			ecode code = codeVec.elementAt(lp);
			
			if (code.isSecondary() && code.getPri().equals(pri))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean hasTertiaries(String pri, String sec)
	{
		for (int lp=0; lp<codeVec.size(); lp++)
		{
			ecode code = codeVec.elementAt(lp);
			
			if (code.isTertiary() && code.getPri().equals(pri) && code.getSec().equals(sec))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns false when the file is missing or any row fails; otherwise true. It reads only the
	 * first sheet.
	 */
	public static boolean loadMandatoryCodes(String filename)
	{
		int    rowNum = 1;
		File   fl = new File(filename);
		
		if (!fl.exists()) return false;
		FileInputStream fis = null;
		Workbook workbook = null;
		
		try {
			fis = new FileInputStream(filename);
			workbook = WorkbookFactory.create(fis);
			Sheet sheet = workbook.getSheetAt(0);
			
			while(true) {
				// Row 0 is taken as a header. Reading stops at the first absent or empty row, so a
				// blank row hides every row after it.
				Row row = sheet.getRow(rowNum++);
				if (row == null || row.getPhysicalNumberOfCells() == 0) break;
				
				String pri = getCellString(row.getCell(0));
				String sec = getCellString(row.getCell(1));
				String ter = getCellString(row.getCell(2));
				
				ecode code = getCode(pri, sec, ter);
				if(code == null) {
					// rowNum has already been advanced, so it equals the sheet's 1-based row
					// number.
					dvCore.logger.severe("error reading mandatory codes bad event code line "+rowNum);
					continue;
				}
				// Column 3 is not read. Columns 4 to 22 each set one flag, with values 0, 1 or 2
				// as in ecode's NEEDED, OPTIONAL and NEVER.
				for(int cellNum = 4; cellNum <=22; cellNum++) {
					Cell cell = row.getCell(cellNum);
					switch(cellNum) {
					case 4: code.MNDtime = getCellByte(cell); break;
					case 5: code.MNDen = getCellByte(cell); break;
					case 6: code.MNDkp = getCellByte(cell); break;
					case 7: code.MNDendkp = getCellByte(cell); break;
					case 8: code.MNDsideofpipe = getCellByte(cell); break;
					case 9: code.MNDdist = getCellByte(cell); break;
					case 10: code.MNDx = getCellByte(cell); break;
					case 11: code.MNDy = getCellByte(cell); break;
					case 12: code.MNDz = getCellByte(cell); break;
					case 13: code.MNDspanleng = getCellByte(cell); break;
					case 14: code.MNDspanhgt = getCellByte(cell); break;
					case 15: code.MNDdepth = getCellByte(cell); break;
					case 16: code.MNDdob = getCellByte(cell); break;
					case 17: code.MNDclock = getCellByte(cell); break;
					case 18: code.MNDcp = getCellByte(cell); break;
					case 19: code.MNDphStart = getCellByte(cell); break;
					case 20: code.MNDphEnd = getCellByte(cell); break;
					case 21: code.MNDcomments = getCellByte(cell); break;
					case 22: code.MNDextraEN = getCellByte(cell); break;
					}
				}
			}
			workbook.close();
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			dvCore.logger.severe("error reading mandatory codes line "+rowNum);
			try { if (workbook != null) workbook.close(); } catch (Exception e2) {}
			try { if (fis != null) fis.close(); } catch (Exception e2) {}
			return false;
		}
	}
	
	/**
	 * Returns null for an absent, blank or boolean cell. Numbers, including formula results, are
	 * truncated to int text, e.g. 3.0 gives "3".
	 */
	private static String getCellString(Cell cell) throws Exception {
		if (cell == null) return null;
		int cellType = cell.getCellType();
		if(cellType == Cell.CELL_TYPE_STRING) { 
			return cell.getStringCellValue();
		} else if (cellType == Cell.CELL_TYPE_NUMERIC) {
			int cellval = (int) cell.getNumericCellValue();
			return ""+cellval;
		} else if (cellType == Cell.CELL_TYPE_FORMULA) {
			int cellval = (int) cell.getNumericCellValue();
			return ""+cellval;
		}
		
		return null;
	}
	
	/**
	 * Text is parsed as an integer and numbers are truncated, then the value is narrowed to a
	 * byte, e.g. 2.0 gives 2. A null cell or any other cell type throws, which fails the whole
	 * load.
	 */
	private static byte getCellByte(Cell cell) throws Exception {
		int cellType = cell.getCellType();
		if(cellType == Cell.CELL_TYPE_STRING) { 
			String cellval = cell.getStringCellValue();
			Integer i = new Integer(cellval);
			return (byte) i.intValue();
		} else if (cellType == Cell.CELL_TYPE_NUMERIC) {
			double cellval = cell.getNumericCellValue();
			return (byte) cellval;
		} else if (cellType == Cell.CELL_TYPE_FORMULA) {
			double cellval = cell.getNumericCellValue();
			return (byte) cellval;
		}
		
		throw new Exception();
	}
}
