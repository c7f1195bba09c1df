/*
 * Holds a list of pipe cross-section profiles (xprofile). It reads them from several comma,
 * semicolon and fixed-width text layouts and from one spreadsheet layout, and writes them back as
 * fixed-width or comma text. Each reader replaces the shared profiles vector, except readTPDSfile
 * in append mode, which adds to it. The read* methods reset the min/max KP, top depth and DoB
 * ranges and update them line by line. Feature points are kept as short centimetre offsets in
 * xyPt, and msb/bott depths come from the mean y of the left and right points. After loading,
 * callers look profiles up by index or KP, run doQC, or thin and smooth the list with filterKP and
 * smoothNav.
 */
package data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import utils.dvCore;

public class xprofileList{
    /**
     * Shared by every reader and query. Most readers replace it with a new Vector. freeResources
     * sets it to null, after which getProfile returns null but getSize and the loops would throw.
     */
    private Vector<xprofile> profiles;
	/**
	 * Pipe diameter. readVisualSoft and read8ptFile overwrite it on every parsed line, so the last
	 * line's value is the one kept. import5pt sets it only from the first row it reads.
	 */
	private double diameter=0.5;
	/**
	 * Each minimum starts high and each maximum starts low, so the first parsed value replaces
	 * both ends. If no line is parsed, they keep these starting values.
	 */
	private double minBathy=10000,maxBathy=-100000;
	private double minDoB=10000,maxDoB=-100000;
	private double minKP=10000,maxKP=-10000;
    /**
     * Set by readSitrasXPs to the file name, cut to its last 13 characters when the name is
     * longer.
     */
    private Object[] errorData;
	/**
	 * Set by getInt, getShort and getFloat when their text does not parse. readTPDSfile clears it
	 * at the start of each line and drops the line if it is set before the scan points.
	 */
	private boolean parseError=false;
	/**
	 * True after readTPDSfile has parsed the original (non-revised) fixed-width layout. It is
	 * reported through hasIntegerNav.
	 */
	private boolean integerNav=false;
	/**
	 * Used by saveTPDS both as the output file name and as the source of the first eight
	 * characters of every record.
	 */
	private String name;
	private int year;
    
    /**
     * Starts with an empty list and an empty name. year stays 0 until a reader or setNameYear sets
     * it.
     */
    public xprofileList(){
    	profiles=new Vector<xprofile>();
    	name="";
    }
    
    /**
     * Discards any loaded profiles as well as setting the name and year. addASCIIprofile only
     * appends, so this call is how a fresh list is started.
     */
    public void setNameYear(String filename, int yr){
      	profiles=new Vector<xprofile>();
    	year=yr;
    	name=filename;
    }

    
    /**
     * Parses one comma line by fixed column positions and appends it. KP in column 2 is divided by
     * 1000, so 12500 becomes 12.5. Feature and scan points are stored as centimetre offsets from
     * the top point (x in column 20, y in column 19). For example, column 22 = 2.5 with topX = 2.0
     * gives toc.x = 50. Short lines or non-numeric fields throw out of this method. The min/max
     * ranges are not updated.
     */
    public void addASCIIprofile(String str){
        xprofile xp=new xprofile();
        String bits[]=str.split(",");
        
        xp.kp=getDouble(bits[2])/1000D;
        xp.e=getDouble(bits[6]);
        xp.n=getDouble(bits[7]);
        double rovDepth=getDouble(bits[8]);
        xp.dob=getDouble(bits[11]);
        xp.gyro=(short)getDouble(bits[12]);
        double topY=getDouble(bits[19]);
        double topX=getDouble(bits[20]);
        // The top depth is the depth in column 8 plus the top point's y offset.
        xp.top_depth=rovDepth+topY;
        // Each feature pair is read y-column first and x-column second, so column 22 feeds x and
        // column 21 feeds y. The cast to short truncates toward zero.
        xp.toc=new xyPt((short)(100D*(getDouble(bits[22])-topX)),(short)(100D*(getDouble(bits[21])-topY)));
        xp.tl=new xyPt((short)(100D*(getDouble(bits[24])-topX)),(short)(100D*(getDouble(bits[23])-topY)));
        xp.tr=new xyPt((short)(100D*(getDouble(bits[26])-topX)),(short)(100D*(getDouble(bits[25])-topY)));
        xp.msbl=new xyPt((short)(100D*(getDouble(bits[28])-topX)),(short)(100D*(getDouble(bits[27])-topY)));
        xp.msbr=new xyPt((short)(100D*(getDouble(bits[30])-topX)),(short)(100D*(getDouble(bits[29])-topY)));
        // The count in column 31 decides how many pairs follow. Scan point i has y at column 32+2i
        // and x at 33+2i, so a count larger than the line holds throws
        // ArrayIndexOutOfBoundsException.
        xp.numScanPoints=(int)getDouble(bits[31]);
        xp.points=new short[xp.numScanPoints][2];
        for (int lp=0; lp<xp.numScanPoints; lp++){
           xp.points[lp][0]=(short)(100D*(getDouble(bits[33+lp*2])-topX));
           xp.points[lp][1]=(short)(100D*(getDouble(bits[32+lp*2])-topY));
        }

        profiles.add(xp);
    }
    
    /**
     * Unlike getInt, getShort and getFloat, a failed parse here is not caught. The exception
     * reaches the caller, and parseError is left unchanged.
     */
    private double getDouble(String str){
        Double d=new Double(str);
        return(d.doubleValue());
    }
    
    /**
     * Writes one fixed-width record per profile to the XPS directory that dvCore gives for this
     * asset and year, using name as the file name. The field widths match what readTPDSfile reads
     * in its original layout, and scan y values are negated on both read and write. Any exception
     * is logged and gives false, for example a name shorter than eight characters or a null
     * botl/botr point. Records already written may stay in the file.
     */
    public boolean saveTPDS(String asset){
        String directory=dvCore.getDirectory(asset, dvCore.filetypes.XPS, year,"",true);
        String str;
        BufferedWriter bw=null;
        try{
            FileWriter fw=new FileWriter(new File(directory+name));
            bw=new BufferedWriter(fw);
            
            for (int lp=0; lp<profiles.size(); lp++){
                xprofile xp=profiles.elementAt(lp);
                // The first eight characters hold the name. readTPDSfile skips the same eight
                // characters by starting its field offset at 8.
                str=name.substring(0,8);
                // KP in kilometres is written as whole metres in seven digits. For example, 1.2345
                // becomes 1234, written as "0001234".
                str+=padString((int)(xp.kp*1000D),7);
                str+="000000010119";
                str+=padString((int)xp.e,7);
                str+=padString((int)xp.n,7);
                str+=padString(xp.gyro,3);
                // Top depth in metres is written in centimetres. For example, 12.34 becomes 1234,
                // written as "01234".
                str+=padString((int)(xp.top_depth*100D),5);
                str+=padString((int)xp.dob,3);
                str+="00000000";
                str+=padString(xp.msbl.x,4);
                str+=padString(xp.msbl.y,4);
                str+=padString(xp.botl.x,4);
                str+=padString(xp.botl.y,4);
                str+=padString(xp.msbr.x,4);
                str+=padString(xp.msbr.y,4);
                str+=padString(xp.botr.x,4);
                str+=padString(xp.botr.y,4);
                str+=padString(xp.numScanPoints,4);
                for (int pts=0; pts<xp.numScanPoints; pts++){
                	str+=padString(xp.points[pts][0],5);
                	// Scan y is negated here because readTPDSfile negates it when reading. The two
                	// sign changes cancel over a save and load.
                	str+=padString(-xp.points[pts][1],5);
                }
                // CRLF line ends are written on every platform.
                str+="\r\n";
                bw.write(str);
            }
            // Closing flushes the buffer. Without it the last records would stay unwritten.
            bw.close();
            return(true);
        }catch (Exception e){
            dvCore.logger.log(Level.SEVERE,"Error saving "+name,e);
            if (bw!=null) try{bw.close();}catch(Exception e2){}
            return(false);
        }
    }
    
    /**
     * Left-pads with zeros to the given width. A negative value takes one position for the '-'.
     * Values that are too long keep only their leading digits. For example, (-42,4) gives "-042",
     * and (123456,4) gives "1234".
     */
    private String padString(int value, int width){
        String str="";

        if (value<0){
            str="-";
            width--;
        }
        
        String val=""+Math.abs(value);
        int leng=val.length();
        if (leng==width)return(str+val);
        if (leng>width)return(str+val.substring(0,width));
        for (int lp=0; lp<width-leng; lp++){
            val="0"+val;
        }
        return(str+val);
    }

    /**
     * Reads a fixed-width profile file in one of two layouts. The revised layout is used when the
     * caller asks for it or when the first line contains EPSG. Otherwise the original layout is
     * used. It returns false if the file is missing or on any exception, and true otherwise. With
     * append, existing profiles and ranges are kept, but the diameter is still recomputed from
     * this file's name.
     */
    public boolean readTPDSfile(String directory, String filename, int Year, boolean isRevisedFormat, boolean doScanPoints, boolean append){
        int linesRead=0;
        
        year=Year;
        name=filename;
       	// The directory and file name are joined without a separator, so the directory must
       	// already end with one.
       	File fl=new File(directory+filename);
       	if (!fl.exists())return(false);
        if (!append){
			minBathy=10000;
			maxBathy=-100000;
			minDoB=10000;
			maxDoB=-100000;
			minKP=10000;
			maxKP=-100000;
        	profiles=new Vector<xprofile>();
        }
        
        int l=filename.length();
        // Names starting with "pl" take the diameter from their last three characters, multiplied
        // by 25.4/1000. For example, "012" gives 0.3048. If those characters do not parse, the
        // fallback below is used.
        if (filename.toLowerCase().startsWith("pl")){ // it's an internal file
	        try{
	            String size_str=filename.substring(l-3);
	            Double dval=new Double(size_str);
	            diameter=dval*25.4/1000D;
	        } catch (Exception e){ // just to be on the safe side	
	            diameter=.3048D;
	        }
        } else {	// it's JC_3600_30
        	try {
        		// Other names take the two characters that end seven characters before the end.
        		// For example, "10" gives 0.254. Unparsable text falls back to 0.243.
        		String size_str=filename.substring(l-9, l-7);
        		Double dval=new Double(size_str);
        		diameter=dval*25.4/1000D;
        	} catch (Exception e) { // just to be on the safe side
        	    diameter=0.243D;
        	}
        }
        
        // Any diameter above 0.920 is replaced by 0.330 and a warning is logged.
        if (diameter>0.920D){ // above extremity of usual range
        	diameter=0.330D; // m
            dvCore.logger.warning(name+" has an invalid pipe diameter.");
        }
       	
        BufferedReader is=null;
        try{
            FileReader fr=new FileReader(directory+filename);
            is=new BufferedReader(fr);
            String line;

            // Marking lets the reader return to the start of the file after the first line has
            // been inspected. The header inspection must stay within the 40000-character
            // read-ahead limit, or reset throws and the read returns false.
            is.mark(40000);
            line=is.readLine();

            // In the revised layout, header lines are skipped up to a line containing EndText or
            // End Text. If neither is found, readLine returns null and the resulting exception
            // ends the read with false.
            if (line.indexOf("EPSG")!=-1) { // found new style of tpds header
    			isRevisedFormat=true;

            	boolean finished=false;
            	do {
       				line=is.readLine();
       				if (line.indexOf("EndText")!=-1 || line.indexOf("End Text")!=-1) {
       					finished=true;
       				}
            	} while (finished==false);
       			// The first data line is only peeked at for the length warning. reset returns the
       			// reader to the mark so the main loop reads that line again.
       			is.mark(40000);
       			line=is.readLine();
       			if (line.length()<40) dvCore.logger.severe(filename+", bad header: ignoring");
       			is.reset();
            } else {
            	if (line.length()<40) dvCore.logger.severe(filename+", bad header: ignoring");
       			// In the original layout, the reset goes back to before the first line, so that
       			// line is parsed as data if it is long enough.
       			is.reset();
            }
            
            integerNav=!isRevisedFormat;
            
            while (is.ready()){
                xprofile xprof=new xprofile();
                line=is.readLine();
                // Field parsing starts after the eight-character name prefix, and mark advances
                // past each fixed-width field in turn.
                int mark=8;
                parseError=false;
                // Lines of 50 characters or fewer and lines starting with '#' are skipped. A
                // longer line that is still shorter than the fields need makes substring throw,
                // which ends the whole read with false.
                if (line.length()<=50)continue;
                if (line.startsWith("#"))continue;
				
                if (isRevisedFormat){
                    // The revised KP has 9 characters in hundredths, then both layouts divide by
                    // 1000. For example, "000123456" becomes 1234.56 and then 1.23456, and an
                    // original "0001234" becomes 1.234.
                    xprof.kp=getFloat(line.substring(mark,mark+9))/100F;
                	mark+=9;
                } else {
                    xprof.kp=getFloat(line.substring(mark,mark+7));
                	mark+=7;
                }
             
                // -999 is the value getFloat returns for unparsable text. When the KP equals it,
                // reading stops and the remaining lines are treated as blank.
                if (xprof.kp==-999)break; // trailing blanks
                xprof.kp/=1000D;
                if (xprof.kp>maxKP)maxKP=xprof.kp;
                if (xprof.kp<minKP)minKP=xprof.kp;
                // Time is hhmmss. The revised layout has two more characters after the seconds,
                // which are skipped.
                int hh=getInt(line.substring(mark,mark+2));
                mark+=2;
                int mm=getInt(line.substring(mark,mark+2));
                mark+=2;
                int ss=getInt(line.substring(mark,mark+2));
                mark+=2;
				if (isRevisedFormat)
				{
				  mark+=2;
				}             
                int dd=getInt(line.substring(mark,mark+2));
                mark+=2;
                // Month is reduced by one because the Date constructor counts months from zero.
                int mn=getInt(line.substring(mark,mark+2))-1;
                mark+=2;
                int yy;
                if (isRevisedFormat){
                    yy=getInt(line.substring(mark,mark+4));
                    mark+=4;
                } else {
                    yy=getInt(line.substring(mark,mark+2));
                    mark+=2;
                    // Two-digit years below 50 map to 20xx and those from 50 to 99 map to 19xx.
                    // For example, 07 becomes 2007 and 98 becomes 1998.
                    if (yy<50)yy+=2000;
                    else if (yy<100)yy+=1900;
                }
                // The deprecated Date constructor takes the year minus 1900 and uses the local
                // time zone.
                xprof.dateTime=new Date(yy-1900,mn,dd,hh,mm,ss);
                if (isRevisedFormat){
                    // Revised easting and northing are in hundredths (9 and 10 characters).
                    // Original values are whole units of 7 characters each.
                    xprof.e=getFloat(line.substring(mark,mark+9))/100F;
                	mark+=9;
                    xprof.n=getFloat(line.substring(mark,mark+10))/100F;
                	mark+=10;
                } else {
                    xprof.e=getFloat(line.substring(mark,mark+7));
                	mark+=7;
                    xprof.n=getFloat(line.substring(mark,mark+7));
                	mark+=7;
                }
                xprof.gyro=getShort(line.substring(mark,mark+3));
                mark+=3;
                 
                if (isRevisedFormat){
                    // Top depth is in centimetres in both layouts, with 7 or 5 characters. For
                    // example, "01234" becomes 12.34.
                    xprof.top_depth=getFloat(line.substring(mark,mark+7))/100F;
                	mark+=7;
                } else {
                    xprof.top_depth=getFloat(line.substring(mark,mark+5))/100F;
                	mark+=5;
                }
                if (xprof.top_depth>maxBathy)maxBathy=xprof.top_depth;
                if (xprof.top_depth<minBathy)minBathy=xprof.top_depth;
                if (isRevisedFormat){
                    // DoB is stored without scaling, and doQC later divides it by 100.
                    xprof.dob=getShort(line.substring(mark,mark+4));
                	mark+=4;
                } else {
                    xprof.dob=getShort(line.substring(mark,mark+3));
                	mark+=3;
                }
                if (xprof.dob>maxDoB)maxDoB=xprof.dob;
                if (xprof.dob<minDoB)minDoB=xprof.dob;
                
                // Integer nav
                mark+=4;
                // skip width
                mark+=4;
				                
				// The four points are read as x then y for msbl, botl, msbr and botr, using
				// 6-character fields in the revised layout and 4-character fields in the original.
				if (isRevisedFormat){
                    xprof.msbl=new xyPt(getShort(line.substring(mark,mark+6)),
                    getShort(line.substring(mark+6,mark+12)));
                	mark+=12;
                    xprof.botl=new xyPt(getShort(line.substring(mark,mark+6)),
                    getShort(line.substring(mark+6,mark+12)));
                	mark+=12;
                    xprof.msbr=new xyPt(getShort(line.substring(mark,mark+6)),
                    getShort(line.substring(mark+6,mark+12)));
                	mark+=12;
                    xprof.botr=new xyPt(getShort(line.substring(mark,mark+6)),
                    getShort(line.substring(mark+6,mark+12)));
                	mark+=12;
                } else {
                    xprof.msbl=new xyPt(getShort(line.substring(mark,mark+4)),
                    getShort(line.substring(mark+4,mark+8)));
                	mark+=8;
                    xprof.botl=new xyPt(getShort(line.substring(mark,mark+4)),
                    getShort(line.substring(mark+4,mark+8)));
                	mark+=8;
                    xprof.msbr=new xyPt(getShort(line.substring(mark,mark+4)),
                    getShort(line.substring(mark+4,mark+8)));
                	mark+=8;
                    xprof.botr=new xyPt(getShort(line.substring(mark,mark+4)),
                    getShort(line.substring(mark+4,mark+8)));
                	mark+=8;
                }
                
                // Each depth is the top depth plus the mean of two centimetre offsets, which is
                // why the sum is divided by 200. The revised layout adds the mean and the original
                // layout subtracts it. For example, msbl.y = -40 and msbr.y = -60 give a mean of
                // -0.5, so the original layout gets msb = top + 0.5.
                if (isRevisedFormat){
                	xprof.msb=xprof.top_depth+(xprof.msbl.y+xprof.msbr.y)/200F;
                	xprof.bott=xprof.top_depth+(xprof.botl.y+xprof.botr.y)/200F;
                } else {
                	xprof.msb=xprof.top_depth-(xprof.msbl.y+xprof.msbr.y)/200F;
                	xprof.bott=xprof.top_depth-(xprof.botl.y+xprof.botr.y)/200F;
                }
                
 				// If any field on this line failed to parse, the profile is dropped and reading
 				// continues with the next line.
 				if(!parseError){
	                // The points array is allocated even when doScanPoints is false, and it then
	                // keeps default zeros. An unparsable count returns -999, the allocation
	                // throws, and the read ends with false.
	                xprof.numScanPoints=getInt(line.substring(mark,mark+4));
	            	mark+=4;
	                xprof.points=new short[xprof.numScanPoints][2];
	                if (doScanPoints){
	                    if (isRevisedFormat){
	                        for (int lp=0; lp<xprof.numScanPoints; lp++){
	                            xprof.points[lp][0]=getShort(line.substring(mark,mark+7));
	                        	mark+=7;
	                            // Scan y is negated on reading, and saveTPDS negates it again on
	                            // writing.
	                            xprof.points[lp][1]=(short)(-getShort(line.substring(mark,mark+7)));
	                        	mark+=7;
	                        }
	                    } else {
							// A failure while reading original-layout scan points stops only this
							// line's points. Unread points stay zero and the profile is still
							// added.
							try {
								for (int lp=0; lp<xprof.numScanPoints; lp++){
									xprof.points[lp][0]=getShort(line.substring(mark,mark+5));
									mark+=5;
									xprof.points[lp][1]=(short)(-getShort(line.substring(mark,mark+5)));
									mark+=5;
								}
							} catch(Exception ee){
								System.out.println("tpds read error "+linesRead+" points "+xprof.numScanPoints);
							}
	                    }
	                }
	                profiles.add(xprof);
	                linesRead++;
				} else { // Bad line
					parseError=false;
					System.out.println("bad line "+linesRead);
				}         
            }
            // is is set to null after closing so the catch block does not close it a second time.
            is.close();
            is=null;
            return(true);
        }catch (Exception e){
            e.printStackTrace();
            dvCore.logger.severe(filename+" error reading line "+linesRead);
            if (is!=null) try{is.close();}catch(Exception e2){}
            return(false);
        }
        
    }
    
    // PRF;09/06/2005;011523;0.0000;8.7844;2.5572;1528021.5411;3616267.7520;12.0621;12.1307;0.0000;67.25;2.4384;2420.07;
    //     -0.73;-0.51;0.07;0.47;0.25;0.51;0.45;;;0.0000;0.0000;0.0000;0.0000;410458.4906;6012338.0621;0.0000;0.0000;
    //     0.0000;0.0000;0.0000;0.0000;0.0000;0.0000;410462.0340;6012333.0124;410457.6732;6012338.8764;;;;;
    //     1528021.5411;3616267.7520;0;
    
    public boolean readSitrasXPs(String filename, int Year, boolean doPoints){
        // Counts data lines after the three header lines, starting at 1, for use in log messages.
        int linesRead=1;
        double lastKP=-10000D;
        Date lastTime=null;
        boolean dateAscending=false;
        // The local year shadows the field after assigning it, so years parsed from each line do
        // not change the stored year.
        int year=this.year=Year;
        name=new File(filename).getName();
        errorData=new Object[4];
        errorData[0]=filename;
        if (filename.length()>13)errorData[0]=filename.substring(filename.length()-13);
        
		minKP=10000;
		maxKP=-100000;
		minDoB=10000;
		maxDoB=-100000;
		minBathy=10000;
		maxBathy=-100000;
        // Unlike readTPDSfile, this method always starts a new list.
        profiles=new Vector<xprofile>();
                Object errorData[]=new Object[3];
                errorData[0]=filename;
                if (filename.length()>13)errorData[0]=filename.substring(filename.length()-13);
        BufferedReader is=null;
        try{
            FileReader fr=new FileReader(filename);
            is=new BufferedReader(fr);
            // Three header lines come first. The third holds the diameter after '=', divided by
            // 100, so "=20" gives 0.2. A missing or unparsable value falls back to 8 × 0.0254,
            // which is 0.2032.
            String line=is.readLine(); // ignore header line
			line=is.readLine();
			line=is.readLine(); // diameter setting
			try {
			 	int eqpos=line.indexOf("=");
				Double dval=new Double(line.substring(eqpos+1));
				diameter=dval/100D;
			} catch (Exception e){// just to be on the safe side
				diameter=8D*0.0254D;
			}
			line=is.readLine(); // first data line

            while (line!=null){
                xprofile xprof=new xprofile();
                // String.split drops trailing empty strings. Lines ending in empty fields
                // therefore count fewer parts, and any line under 240 parts is logged and skipped.
                String parts[]=line.split(";");
                if (parts.length<240){
                    dvCore.logger.severe("line only has "+parts.length+" columns"+", line: "+linesRead);
                } else {
                    // A first column other than PRF is only logged, and the line is still parsed.
                    if (!parts[0].equals("PRF")){
                        dvCore.logger.severe("column one isn't PRF"+", line: "+linesRead);
                    }
                    try {
                        // Date is dd/mm/yyyy and time is hhmmss, both read at fixed positions. For
                        // example, "09/06/2005" and "011523" give 9 June 2005, 01:15:23.
                        Integer i=new Integer(parts[1].substring(0,2).trim());
                        int day=i.intValue();
                        i=new Integer(parts[1].substring(3,5).trim());
                        int mnth=i.intValue();
                        i=new Integer(parts[1].substring(6,10).trim());
                        year=i.intValue();
                        i=new Integer(parts[2].substring(0,2).trim());
                        int hour=i.intValue();
                        i=new Integer(parts[2].substring(2,4).trim());
                        int min=i.intValue();
                        i=new Integer(parts[2].substring(4,6).trim());
                        int secs=i.intValue();
                    	// Years before 1990 are logged but kept.
                    	if (year<1990){
                            dvCore.logger.severe("bad year"+", line: "+linesRead);
                    	}
                        xprof.dateTime=new Date(year-1900,mnth-1,day,hour,min,secs);
                    } catch (Exception e){
                        dvCore.logger.severe("bad date"+", line: "+linesRead);
                    }
                    // The expected direction is fixed once, when the second data line is compared
                    // with the first. Each later line is checked against that direction only.
                    if(linesRead==2 && lastTime!=null && xprof.dateTime!=null){ // at the first record, get the ascending/decending date order
                    	if(lastTime.before(xprof.dateTime))
                    		dateAscending=true;
                    	else
                    		dateAscending=false;
                    }

                    if(lastTime!=null && xprof.dateTime!=null){
                    	boolean tError=false;
                    	if(dateAscending){
                        	if(xprof.dateTime.before(lastTime))
                        		tError=true;
                    	}else{
                        	if(xprof.dateTime.after(lastTime))
                        		tError=true;
                    	}
	                    if(tError){ // XP time is out of order
	                        dvCore.logger.severe("XP times out of order"+", line: "+linesRead);
	                    }
                    }
                    lastTime=xprof.dateTime;

                    try {
                        // KP is taken as written, with no scaling. The gap is the KP step times
                        // 100000, truncated and divided by 100, which gives metres to two
                        // decimals. A step of 0.003 gives about 3.0 m and is logged.
                        Float f=new Float(parts[3]);
                        xprof.kp=f.floatValue();
                        if (xprof.kp>maxKP)maxKP=xprof.kp;
                        if (xprof.kp<minKP)minKP=xprof.kp;
                        if(lastKP!=-10000D) {
                        	if(xprof.kp<lastKP) { // KP going in reverse
                        		dvCore.logger.severe("KP not in ascending order"+", line: "+linesRead);
                        	}
                        	double gapM=(int)(java.lang.Math.abs(xprof.kp-lastKP)*100000D)/100D;
                        	if(gapM>1D){
                        		dvCore.logger.severe("KP gap > 1m ("+gapM+"m)"+", line: "+linesRead);
                        	}
                        }
                        lastKP=xprof.kp;
                        Double d=new Double(parts[6]);
                        xprof.e=d.doubleValue();
                        d=new Double(parts[7]);
                        xprof.n=d.doubleValue();
                        // Several columns here are parsed but not kept. They still have to parse,
                        // because any failure throws and drops the whole line.
                        d=new Double(parts[8]); // water depth
                        f=new Float(parts[9]);  // tpos
                        float depth=f.floatValue();
                        f=new Float(parts[10]); // pitch
                        f.floatValue();
                        f=new Float(parts[12]); // dob
                        // DoB is given in metres and stored ×100. For example, 2.4384 becomes
                        // 243.84.
                        xprof.dob=f.floatValue()*100D;
                        if (xprof.dob>maxDoB)maxDoB=xprof.dob;
                        if (xprof.dob<minDoB)minDoB=xprof.dob;
                        f=new Float(parts[13]); // gyro
                        xprof.gyro=(short)f.floatValue();
                        d=new Double(parts[16]); // tps e
                        Integer i=new Integer(parts[17]); // tps ref
                        f=new Float(parts[18]); // tps x
                        f.floatValue();
                        f=new Float(parts[19]); // tps y
                        f.floatValue();
                        f=new Float(parts[20]); // tps z
                        float topZ=f.floatValue();
                        // Top depth is the column 9 depth minus the z in column 20.
                        xprof.top_depth =depth-topZ;
                        if (xprof.top_depth>maxBathy)maxBathy=xprof.top_depth;
                        if (xprof.top_depth<minBathy)minBathy=xprof.top_depth;
                        // Each feature pair is z then x, made relative to the top point and stored
                        // as truncated centimetres. Only toc has its y negated.
                        f=new Float(parts[21]); // ToP x
                        float topX=f.floatValue();
                        f=new Float(parts[22]); // ToP y
                        float tocZ=f.floatValue()-topZ;
                        f=new Float(parts[23]);
                        float tocX=f.floatValue()-topX;
                        xprof.toc=new xyPt((short)(tocX*100F),-(short)(tocZ*100F));
                        f=new Float(parts[24]); // right two
                        float tlZ=f.floatValue()-topZ;
                        f=new Float(parts[25]);
                        float tlX=f.floatValue()-topX;
                        xprof.botl=new xyPt((short)(tlX*100F),(short)(tlZ*100F));
                        f=new Float(parts[26]);
                        float trZ=f.floatValue()-topZ;
                        f=new Float(parts[27]);
                        float trX=f.floatValue()-topX;
                        xprof.botr=new xyPt((short)(trX*100F),(short)(trZ*100F));
                        f=new Float(parts[28]); // left two
                        float msblZ=f.floatValue()-topZ;
                        f=new Float(parts[29]);
                        float msblX=f.floatValue()-topX;
                        xprof.msbl=new xyPt((short)(msblX*100F),(short)(msblZ*100F));
                        f=new Float(parts[30]);
                        float msbrZ=f.floatValue()-topZ;
                        f=new Float(parts[31]);
                        float msbrX=f.floatValue()-topX;
                        xprof.msbr=new xyPt((short)(msbrX*100F),(short)(msbrZ*100F));
                        
                        // These use the same average-of-two-centimetre-offsets rule as the
                        // original layout in readTPDSfile.
                        xprof.msb=xprof.top_depth - (xprof.msbl.y+xprof.msbr.y)/200F;
                        xprof.bott=xprof.top_depth - (xprof.botl.y+xprof.botr.y)/200F;
                        
                        // Columns 40 and 41 replace the e and n values parsed from columns 6 and
                        // 7.
                        d=new Double(parts[40]); // bed X
                        xprof.e=d.doubleValue();
                        d=new Double(parts[41]); // bedZ
                        xprof.n=d.doubleValue();
                        i=new Integer(parts[42]); // num scan points
                        xprof.numScanPoints=i.intValue();
                        
                        // Adding 0.5 before the short cast rounds positive values but moves
                        // negative values toward zero. For example, 12.3 becomes 12, and -12.3
                        // gives -11.8, which becomes -11. Without doPoints, points is left as
                        // xprofile sets it.
                        if (doPoints){
                            xprof.points=new short[xprof.numScanPoints][2];
                            for (int lp=0; lp<xprof.numScanPoints; lp++){
                            	f=new Float(parts[43+lp*2]); // tops at
                            	xprof.points[lp][0]=(short)((f.floatValue()-topX)*100F+0.5);
                            	f=new Float(parts[44+lp*2]);
                            	xprof.points[lp][1]=(short)(-(f.floatValue()-topZ)*100F+0.5);
                            }
                        }
                        
                        profiles.add(xprof);
                    } catch (Exception e){
                        dvCore.logger.severe("error parsing line: "+linesRead);
                    }
                }
                line=is.readLine();
                linesRead++;
            }
            is.close();
            is=null;
            return(true);
        }catch (Exception e){
            dvCore.logger.severe("error reading line: "+linesRead);
            if (is!=null) try{is.close();}catch(Exception e2){}
        }
        return(true);
    }
    
    public boolean readVisualSoft(String directory, String filename, int Year, boolean doPoints){
        // Counts physical lines from 1, including the first one, for log messages.
        int linesRead=1;
        name=filename;
        int year=this.year=Year;
        minBathy=10000;
        maxBathy=-100000;
        minDoB=10000;
        maxDoB=-100000;
        minKP=10000;
        maxKP=-100000;
        profiles=new Vector<xprofile>();
        try{
        	// A missing file gives false before anything is read. Profiles and ranges have already
        	// been reset by then.
        	File fl=new File(directory+filename);
        	if (!fl.exists())return(false);
            FileReader fr=new FileReader(fl);
            BufferedReader is=new BufferedReader(fr);
            String line=is.readLine();

            while (line!=null){
                xprofile xprof=new xprofile();
                String parts[]=line.split(",");
                // Lines with more than 50 comma fields use the new layout, where the first field
                // is yyyymmddhhmmss, for example "20050609011523". Shorter lines use the old
                // layout, with dd/mm/yyyy and hh:mm:ss in two fields.
                if (parts.length>50){ // new style header
                	try {
   		            	Integer i=new Integer(parts[0].substring(6,8).trim());
   		            	int day=i.intValue();
   		            	i=new Integer(parts[0].substring(4,6).trim());
   		            	int mnth=i.intValue();
   		            	i=new Integer(parts[0].substring(0,4).trim());
   		            	year=i.intValue();
   		            	i=new Integer(parts[0].substring(8,10).trim());
   		            	int hour=i.intValue();
   		            	i=new Integer(parts[0].substring(10,12).trim());
   		            	int min=i.intValue();
   		            	i=new Integer(parts[0].substring(12,14).trim());
   		            	int secs=i.intValue();
   		            	xprof.dateTime=new Date(year-1900,mnth-1,day,hour,min,secs);
                	} catch (Exception e){
    					dvCore.logger.severe("bad xp date at line "+linesRead);
                	}
                	try {
                		Float f=new Float(parts[2].trim());
                		xprof.kp=f.floatValue();
                		if (xprof.kp>maxKP)maxKP=xprof.kp;
                		if (xprof.kp<minKP)minKP=xprof.kp;
                        Double d=new Double(parts[3].trim());
                        xprof.e=d.doubleValue();
                        d=new Double(parts[4].trim());
                        xprof.n=d.doubleValue();
                        f=new Float(parts[5].trim()); // wd
                        float depth=f.floatValue();
                        f=new Float(parts[6].trim()); // gyro
                        xprof.gyro=(short)f.floatValue();
                        d=new Double(parts[7].trim()); // diameter
                        diameter=d.doubleValue();
                        f=new Float(parts[8].trim()); // tx
                        float topX=f.floatValue();
                        // The tx offset moves the position along the gyro heading, converted from
                        // degrees to radians. For example, gyro 90 and tx 2 leave e almost
                        // unchanged and add 2 to n.
                        xprof.e +=(float)(topX*Math.cos((double)xprof.gyro*Math.PI/180D));
                        xprof.n +=(float)(topX*Math.sin((double)xprof.gyro*Math.PI/180D));
                        f=new Float(parts[9].trim());
                        float topZ=f.floatValue();
                        // Top depth is the water depth in column 5 plus the z in column 9.
                        xprof.top_depth =depth+topZ;
                        if (xprof.top_depth>maxBathy)maxBathy=xprof.top_depth;
                        if (xprof.top_depth<minBathy)minBathy=xprof.top_depth;
                        f=new Float(parts[11].trim());  // dob
                        xprof.dob=f.floatValue()*100D;
                        if (xprof.dob>maxDoB)maxDoB=xprof.dob;
                        if (xprof.dob<minDoB)minDoB=xprof.dob;
                        
                        // The feature list is found from the scan count whether or not doPoints is
                        // set. Only the allocation and filling of points depend on doPoints.
                        Integer i=new Integer(parts[12].trim()); // number of scan points
                        int size=i.intValue();
                        
                        if (doPoints){
                            xprof.points=new short[size][2];
                            for (int lp=0; lp<size; lp++){
                            	f=new Float(parts[13+lp*2].trim());
                            	xprof.points[lp][0]=(short)((f.floatValue()-topX)*100F+0.5);
                            	f=new Float(parts[14+lp*2].trim());
                            	// Unlike readSitrasXPs, scan y is not negated here.
                            	xprof.points[lp][1]=(short)((f.floatValue()-topZ)*100F+0.5);
                            }
                        }
                        
                        // The feature list follows the scan pairs. It starts with a count, then
                        // has one triple (code, x, z) per feature. For example, a scan count of 3
                        // fills fields 13–18, puts the feature count at 19 and the first triple at
                        // 20.
                        int field=13+size*2;
                        
                        i=new Integer(parts[field++].trim());  // number of features
                        int features=i.intValue();
                        for (int lp=0; lp<features; lp++){
                        	// Each known code sets one point from x minus topX and topZ minus z.
                        	// TB and unknown codes are skipped, because field advances by three
                        	// for every triple.
                        	if (parts[field].equals("PS")){
                        		f=new Float(parts[field+2].trim());
                        		float msblZ=-f.floatValue()+topZ;
                        		f=new Float(parts[field+1].trim());
                        		float msblX=f.floatValue()-topX;
                        		xprof.msbl=new xyPt((short)(msblX*100F),(short)(msblZ*100F));
                    		} else if (parts[field].equals("PT")){
                        		f=new Float(parts[field+2].trim());
                        		float tlZ=-f.floatValue()+topZ;
                        		f=new Float(parts[field+1].trim());
                        		float tlX=f.floatValue()-topX;
                        		xprof.botl=new xyPt((short)(tlX*100F),(short)(tlZ*100F));
                    		} else if (parts[field].equals("PA")){
                        		f=new Float(parts[field+2].trim());
                        		float tlZ=-f.floatValue()+topZ;
                        		f=new Float(parts[field+1].trim());
                        		float tlX=f.floatValue()-topX;
                        		xprof.tl=new xyPt((short)(tlX*100F),(short)(tlZ*100F));
                    		} else if (parts[field].equals("TB")){
                        	} else if (parts[field].equals("SA")){
                        		f=new Float(parts[field+2].trim());
                        		float trZ=-f.floatValue()+topZ;
                        		f=new Float(parts[field+1].trim());
                        		float trX=f.floatValue()-topX;
                        		xprof.tr=new xyPt((short)(trX*100F),(short)(trZ*100F));
                    		} else if (parts[field].equals("ST")){
                        		f=new Float(parts[field+2].trim());
                        		float trZ=-f.floatValue()+topZ;
                        		f=new Float(parts[field+1].trim());
                        		float trX=f.floatValue()-topX;
                        		xprof.botr=new xyPt((short)(trX*100F),(short)(trZ*100F));
                    		} else if (parts[field].equals("SS")){
                        		f=new Float(parts[field+2].trim());
                        		float msbrZ=-f.floatValue()+topZ;
                        		f=new Float(parts[field+1].trim());
                        		float msbrX=f.floatValue()-topX;
                        		xprof.msbr=new xyPt((short)(msbrX*100F),(short)(msbrZ*100F));
                        	}
                        	field+=3;
                        }
                       
                        // When no PT feature set botl, the PA and SA points move into botl and
                        // botr and tl and tr are cleared. If PA was also missing, botl stays null.
                        if(xprof.botl == null){ //  in case of Visualsoft
            				xprof.botl = xprof.tl;
            				xprof.botr = xprof.tr;
            				xprof.tl = null;
            				xprof.tr = null;
                        }
                        // msb needs both PS and SS points. If either is missing, this throws, and
                        // the line is logged and skipped. bott is computed only when both bottom
                        // points exist.
                        xprof.msb=xprof.top_depth - (xprof.msbl.y+xprof.msbr.y)/200F;
                        if(xprof.botl != null && xprof.botr != null)
                        	xprof.bott=xprof.top_depth - (xprof.botl.y+xprof.botr.y)/200F;
                        profiles.add(xprof);
                	} catch (Exception e){
                		dvCore.logger.severe("error reading VisualSoft xp line "+linesRead);
                	}
                } else { // old style header
                	try {
   		            	Integer i=new Integer(parts[0].substring(0,2).trim());
   		            	int day=i.intValue();
   		            	i=new Integer(parts[0].substring(3,5).trim());
   		            	int mnth=i.intValue();
   		            	i=new Integer(parts[0].substring(6,10).trim());
   		            	year=i.intValue();
   		            	i=new Integer(parts[1].substring(0,2).trim());
   		            	int hour=i.intValue();
   		            	i=new Integer(parts[1].substring(3,5).trim());
   		            	int min=i.intValue();
   		            	i=new Integer(parts[1].substring(6,8).trim());
   		            	int secs=i.intValue();
   		            	xprof.dateTime=new Date(year-1900,mnth-1,day,hour,min,secs);
                	} catch (Exception e){
    					dvCore.logger.severe("bad xp date at line "+linesRead);
                	}
                	try {
                		// The old layout has no scan data.
                		xprof.points=null;	// prevents Scan view from showing - no data available
                	 	Double d=new Double(parts[2]);
                	 	xprof.e=d.doubleValue();
                	 	d=new Double(parts[3]);
                	 	xprof.n=d.doubleValue();
                	 	Float f=new Float(parts[4]);
                	 	xprof.kp=f.floatValue();
                	 	if (xprof.kp>maxKP)maxKP=xprof.kp;
                	 	if (xprof.kp<minKP)minKP=xprof.kp;
                	 	d=new Double(parts[7]); // toc depth
                	 	xprof.top_depth=d.doubleValue();
                	 	if (xprof.top_depth>maxBathy)maxBathy=xprof.top_depth;
                	 	if (xprof.top_depth<minBathy)minBathy=xprof.top_depth;
                	 	d=new Double(parts[9]); // diameter
                	 	diameter=d.doubleValue();
                	 	Double y=new Double(parts[10]); // top right
                	 	Double x=new Double(parts[11]);
                	 	// Offsets are x ×100 and y measured down from the top depth. For example,
                	 	// top 12.0 with y 12.5 gives -50.
                	 	xprof.botl=new xyPt((short)(x.doubleValue()*100),(short)(100*(xprof.top_depth-y.doubleValue())));
                	 	y=new Double(parts[12]); // right two (bottoms)
                	 	x=new Double(parts[13]);
                	 	xprof.botr=new xyPt((short)(x.doubleValue()*100),(short)(100*(xprof.top_depth-y.doubleValue())));
                	 	y=new Double(parts[14]); // msbl
                	 	x=new Double(parts[15]);
                	 	xprof.msbl=new xyPt((short)(x.doubleValue()*100),(short)(100*(xprof.top_depth-y.doubleValue())));
                	 	y=new Double(parts[16]); // msbr
                	 	x=new Double(parts[17]);
                	 	xprof.msbr=new xyPt((short)(x.doubleValue()*100),(short)(100*(xprof.top_depth-y.doubleValue())));
                	 	xprof.msb=xprof.top_depth - (xprof.msbl.y+xprof.msbr.y)/200F;
                	 	xprof.bott=xprof.top_depth - (xprof.botl.y+xprof.botr.y)/200F;
                	 	// DoB is derived from the computed bottom depth instead of being read. For
                	 	// example, top 12.0 and bott 12.3 give -30.
                	 	xprof.dob=(xprof.top_depth - xprof.bott)*100D;
                	 		
                        profiles.add(xprof);
                	} catch (Exception e){
                		// Failures on the first line are not logged, so a header line there is
                		// dropped silently.
                		if (linesRead>1){
                			dvCore.logger.severe("error reading VisualSoft xp line "+linesRead);
                		}
                	}
                }
                line=is.readLine();
                linesRead++;
            }
            is.close();
            is=null;
            return(true);
        }catch (Exception e){
           // Only exceptions outside the per-line try blocks reach here, for example a failing
           // readLine. They give false.
           dvCore.logger.severe("fatal error reading VisualSoft xp line "+linesRead);
        }
        return(false);
    }
    
    /**
     * Builds a report of "kp;message;" pairs and returns an empty string when nothing is flagged.
     * xpMaxDoB and xpMaxDepthChange are in metres, and DoB is compared after dividing by 100. The
     * KP gap is in metres, because KP is multiplied by 1000. A scan count of zero is not reported.
     */
    public String doQC(double xpKPgap, double xpMaxDoB, double xpMaxDepthChange, int xpMinPts, boolean checkScans){
    	double lastKP=0D;
    	double lastToP=0D;
    	double gap;
    	String retval="";
    	
    	NumberFormat form=NumberFormat.getInstance();
    	form.setMinimumFractionDigits(2);
    	form.setMaximumFractionDigits(2);
    	
    	for (int lp=0; lp<profiles.size(); lp++){
    		xprofile xp=profiles.elementAt(lp);
    		
    		if (xp.dob/100D>xpMaxDoB){
    			retval+=xp.kp+";DoB "+form.format(xp.dob/100D)+"m;";
    		}

    		if (xp.numScanPoints<xpMinPts && xp.numScanPoints>0){ // can be zero points but msb will still be set
    			retval+=xp.kp+";Only "+xp.numScanPoints+" scan points;";
    		}

    		// lastKP and lastToP hold the previous profile's values. They are set at the end of
    		// each pass through the loop.
    		if (lp>1) { // not interested in first one
				gap=Math.abs(lastKP-xp.kp)*1000D;
				if(gap>xpKPgap){
	    			retval+=xp.kp+";KP gap "+form.format(gap)+"m;";
				}
				gap=Math.abs(lastToP-xp.top_depth); 
				if(gap>xpMaxDepthChange) {
	    			retval+=xp.kp+";ToP depth change "+form.format(gap)+"m;";
				}
    		}


    		// Scan y has the opposite sign to feature y, so a match makes the sum near zero, and
    		// 50 is 0.5 m in centimetres. botl and botr must be set. A bottom with no scan point
    		// within 70 cm gets 100000 from findScanDepth and is reported.
    		if (checkScans){ //verify scan data comes to bottoms at least
	    		boolean scanError=false;
	    		float scanDepth=findScanDepth(xp, xp.botl.x);
	    		if (Math.abs(scanDepth+xp.botl.y)>50F) { // > 0.5m different
	    			scanError=true;
	    		}
	    		scanDepth=findScanDepth(xp, xp.botr.x);
	    		if (Math.abs(scanDepth+xp.botr.y)>50F) { // > 0.5m different
	    			scanError=true;
	    		}
	    		if (scanError) {
	    			retval+=xp.kp+";Scan data doesn't match edited points;";
	    		}
    		}
    		lastKP=xp.kp;
    		lastToP=xp.top_depth;
    	}
    	return retval;
    }
    
	/**
	 * Finds the scan point whose x is nearest the given x, accepting only errors under 70 cm, and
	 * returns its y. For example, x = 100 with point x values 40, 95 and 160 picks 95. It returns
	 * 100000 when points is null or nothing is close enough.
	 */
	float findScanDepth(xprofile xp, float x) { // returns depth of point with least x error
        if (xp.points==null)return(100000F);

        float minxerr=100000F;
		int bestX=-1;
		for(int idx=0; idx<xp.points.length; idx++){
			float xerr=java.lang.Math.abs(x-xp.points[idx][0]);
			if ((xerr < minxerr) && (xerr < 70F)) { // remove effects of scan points due to big deflection... 
				bestX=idx;
				minxerr = xerr;
			}
		}
		if (bestX==-1) return 100000F;
		return xp.points[bestX][1];
    }    

    
    /**
     * Applies a 15-point moving average to e and n. A ring buffer keeps the running totals, and
     * each average is written to the profile 7 places behind the newest. The buffer holds raw
     * positions, so values already smoothed do not feed later averages. The first 7 profiles, the
     * last profiles and lists of 15 or fewer are left unchanged.
     */
    public void smoothNav(){
        double eTot=0D, nTot=0D;
        int filterSize=15;
        int midPoint=(int)(((float)filterSize)/2F);
        double eVals[]=new double[filterSize];
        double nVals[]=new double[filterSize];
        
        for (int lp=0; lp<profiles.size()-1; lp++){
            xprofile xph=profiles.elementAt(lp);
            // Slot (lp-15)%15 is the same slot as lp%15. The oldest value is removed from the
            // totals just before the slot is overwritten, so the window always covers lp-14 to lp.
            if (lp>=filterSize){
                eTot-=eVals[(lp-filterSize)%filterSize];
                nTot-=nVals[(lp-filterSize)%filterSize];
            }
            eVals[lp%filterSize]=xph.e;
            nVals[lp%filterSize]=xph.n;
            eTot+=xph.e;
            nTot+=xph.n;
            if (lp>=filterSize){
                xprofile xph3=profiles.elementAt(lp-midPoint);
                xph3.e=eTot/(double)filterSize;
                xph3.n=nTot/(double)filterSize;
            }
        }
    }
    
    
    /**
     * Thins the list toward one profile per separation metres, converted here to KP kilometres. A
     * profile below the target is kept only when the next one passes the target. Otherwise it is
     * removed and the next profile is tested in its place. The first and last profiles are never
     * removed, and lists of fewer than 3 are left as they are.
     */
    public void filterKP(double separation){
        if (profiles.size()<3)return;
        separation/=1000D;
        double deskp=profiles.elementAt(0).kp+separation;
        
        int posn=1;
        do{
            // For example, with separation 1 m and KPs 0, 0.0003, 0.0006, 0.0011, the target is
            // 0.001. 0.0003 is removed because 0.0006 does not pass the target. 0.0006 is kept
            // because 0.0011 does, and the target moves to 0.002.
            if (profiles.elementAt(posn).kp<deskp){
                if (profiles.elementAt(posn+1).kp>deskp){
                    deskp+=separation;
                    posn++;
                } else {
                    if (posn<profiles.size()-1)profiles.remove(posn);
                }
            } else {
                deskp+=(float)separation;
                posn++;
            }
        } while (posn<profiles.size()-1);
    }
    
    /**
     * Reads a semicolon file and then writes its profiles as comma text into the XPS directory,
     * under the input file's name. The column order written matches what read8ptFile parses. A
     * read failure is logged and writing still goes ahead. The return value is 0 if writing fails,
     * otherwise the line counter.
     */
    public int import8pt(String asset, File inputFile, int Year){
        int linesRead=1;
        year=Year;
        profiles=new Vector<xprofile>();
        xprofile xprof;
        diameter=0.3D;
        
        try{
            FileReader fr=new FileReader(inputFile);
            BufferedReader is=new BufferedReader(fr);
            // The first readLine result is discarded. The loop then starts with the line from the
            // second readLine.
            String line=is.readLine(); // ignore header line 1
			line=is.readLine(); // ignore header line 2

            while (line!=null){
                xprof=new xprofile();
                String parts[]=line.split(";");
                if (parts.length<12){
                    dvCore.logger.severe("line only has "+parts.length+" columns"+", line: "+linesRead);
                } else {
                    try {
                        // Date is yyyymmdd in the first field and time is hhmmss in the second.
                        Integer i=new Integer(parts[0].substring(0,4).trim());
                        int yy=i.intValue();
                        i=new Integer(parts[0].substring(4,6).trim());
                        int mnth=i.intValue();
                        i=new Integer(parts[0].substring(6,8).trim());
                        int day=i.intValue();
                        i=new Integer(parts[1].substring(0,2).trim());
                        int hour=i.intValue();
                        i=new Integer(parts[1].substring(2,4).trim());
                        int min=i.intValue();
                        i=new Integer(parts[1].substring(4,6).trim());
                        int secs=i.intValue();
                        xprof.dateTime=new Date(yy-1900,mnth-1,day,hour,min,secs);
                    } catch (Exception e){
                        dvCore.logger.severe("bad date"+", line: "+linesRead);
                    }
                    try {
                        Double d=new Double(parts[2]);
                        xprof.e=d.doubleValue();
                        d=new Double(parts[3]);
                        xprof.n=d.doubleValue();
                        Float f=new Float(parts[4]);
                        xprof.kp=f.floatValue();
                        f=new Float(parts[7]); // toc
                        xprof.top_depth=f.floatValue();
                        f=new Float(parts[8]); // left dc
                        // DoB is the top depth minus the column 8 depth, in centimetres. For
                        // example, 10.0 and 9.6 give 40.
                        xprof.dob=(xprof.top_depth-f.floatValue())*100F;
                        xprof.toc=new xyPt(0,-(int)xprof.dob);
                        xprof.gyro=0;
                        f=new Float(parts[9]); // right two
                        // Each z is made relative to the top depth and then negated. Each x is
                        // used as given, scaled to centimetres.
                        float tlZ=f.floatValue()-(float)xprof.top_depth;
                        f=new Float(parts[10]);
                        float tlX=f.floatValue();
                        xprof.botl=new xyPt((short)(tlX*100F),-(short)(tlZ*100F));
                        f=new Float(parts[11]);
                        float trZ=f.floatValue()-(float)xprof.top_depth;
                        f=new Float(parts[12]);
                        float trX=f.floatValue();
                        xprof.botr=new xyPt((short)(trX*100F),-(short)(trZ*100F));
                        f=new Float(parts[13]); // msb left two
                        float msblZ=f.floatValue()-(float)xprof.top_depth;
                        f=new Float(parts[14]);
                        float msblX=f.floatValue();
                        xprof.msbl=new xyPt((short)(msblX*100F),-(short)(msblZ*100F));
                        f=new Float(parts[15]);
                        float msbrZ=f.floatValue()-(float)xprof.top_depth;
                        f=new Float(parts[16]);
                        float msbrX=f.floatValue();
                        xprof.msbr=new xyPt((short)(msbrX*100F),-(short)(msbrZ*100F));
                        f=new Float(parts[17]); // tl right two
                        float botlZ=f.floatValue()-(float)xprof.top_depth;
                        f=new Float(parts[18]);
                        float botlX=f.floatValue();
                        xprof.tl=new xyPt((short)(botlX*100F),-(short)(botlZ*100F));
                        f=new Float(parts[19]);
                        float botrZ=f.floatValue()-(float)xprof.top_depth;
                        f=new Float(parts[20]);
                        float botrX=f.floatValue();
                        xprof.tr=new xyPt((short)(botrX*100F),-(short)(botrZ*100F));

                        // This layout has no scan data.
                        xprof.numScanPoints=0;
                        profiles.add(xprof);
                    } catch (Exception e){
                        dvCore.logger.severe("error parsing line: "+linesRead);
                    }
                }
                line=is.readLine();
                linesRead++;
            }
            is.close();
            is=null;
         }catch (Exception e){
            dvCore.logger.severe("error reading line: "+linesRead);
        }
        try{
       		name=inputFile.getName();
        	String outPath = dvCore.getDirectory(asset, dvCore.filetypes.XPS, year, "", true);
        	FileWriter fw=new FileWriter(new File(outPath+name));
            BufferedWriter bw=new BufferedWriter(fw);

            for (int lp=0; lp<profiles.size(); lp++){
                xprofile xp=getProfile(lp);
                bw.write(dvCore.getYYYYMMDD(xp.dateTime)+","+dvCore.getHHMMSS(xp.dateTime)
                		+", "+xp.e+","+xp.n+","+xp.kp+", "+xp.top_depth+","+diameter+","+xp.dob+", "+xp.gyro
                		+", "+xp.toc.x+", "+xp.toc.y +", "+xp.tl.x +", "+xp.tl.y +", "+xp.tr.x +", "+xp.tr.y
                		+", "+xp.botl.x +", "+xp.botl.y +", "+xp.botr.x +", "+xp.botr.y
                		+", "+xp.msbl.x +", "+xp.msbl.y +", "+xp.msbr.x +", "+xp.msbr.y+"\n");
            }
            bw.close();
            fw.close();
        } catch (Exception e){
        	dvCore.logger.severe("Error writing XPs "+inputFile.getName());
        	return 0;
        }
        return(linesRead);
    }
    
    /**
     * Reads comma lines with more than 12 fields in the order import8pt writes. The seven point
     * pairs are stored as read, without any scaling. Missing file or a failure outside the
     * per-line handling gives false.
     */
    public boolean read8ptFile(String directory, String filename, int Year){
        int linesRead=1;
        name=filename;
        int year=this.year=Year;
        minBathy=10000;
        maxBathy=-100000;
        minDoB=10000;
        maxDoB=-100000;
        minKP=10000;
        maxKP=-100000;
        profiles=new Vector<xprofile>();
        try{
        	File fl=new File(directory+filename);
        	if (!fl.exists())return(false);
            FileReader fr=new FileReader(fl);
            BufferedReader is=new BufferedReader(fr);
            String line=is.readLine();

            while (line!=null){
                xprofile xprof=new xprofile();
                String parts[]=line.split(",");
                if (parts.length>12){ // new style header
                	try {
   		            	year=getInt(parts[0].substring(0,4).trim());
   		            	// Years before 2000 are replaced by 2000.
   		            	if (year<2000)year=2000;
   		            	int mnth=getInt(parts[0].substring(4,6).trim());
   		            	int day=getInt(parts[0].substring(6,8).trim());
   		            	int hour=getInt(parts[1].substring(0,2).trim());
   		            	int min=getInt(parts[1].substring(2,4).trim());
   		            	int secs=getInt(parts[1].substring(4,6).trim());
   		            	xprof.dateTime=new Date(year-1900,mnth-1,day,hour,min,secs);
                	} catch (Exception e){
    					dvCore.logger.severe("bad xp date at line "+linesRead);
                	}
                	try {
                		xprof.points=null;	// not used
                		// getFloat and getShort do not throw on bad text. They store -999, so such
                		// a field is kept as -999 instead of rejecting the line. getDouble fields
                		// still throw and drop the line.
                		xprof.e=getDouble(parts[2]);
                		xprof.n=getDouble(parts[3]);
                		xprof.kp=getFloat(parts[4]);
                		if (xprof.kp>maxKP)maxKP=xprof.kp;
                		if (xprof.kp<minKP)minKP=xprof.kp;
                        xprof.top_depth=getDouble(parts[5]); // wd
                        diameter=getFloat(parts[6]); // diameter
                        if (xprof.top_depth>maxBathy)maxBathy=xprof.top_depth;
                        if (xprof.top_depth<minBathy)minBathy=xprof.top_depth;
                        xprof.dob=getFloat(parts[7]);  // dob
                        xprof.gyro=getShort(parts[8]); // gyro
                        short x=getShort(parts[9]); short y=getShort(parts[10]); // toc
                        xprof.toc=new xyPt(x,y);
                        x=getShort(parts[11]); y=getShort(parts[12]); // tl
                        xprof.tl=new xyPt(x,y);
                        x=getShort(parts[13]); y=getShort(parts[14]); // tr
                        xprof.tr=new xyPt(x,y);
                        x=getShort(parts[15]); y=getShort(parts[16]); //bl
                        xprof.botl=new xyPt(x,y);
                        x=getShort(parts[17]); y=getShort(parts[18]); // br
                        xprof.botr=new xyPt(x,y);
                        x=getShort(parts[19]); y=getShort(parts[20]); // msbl
                        xprof.msbl=new xyPt(x,y);
                        x=getShort(parts[21]); y=getShort(parts[22]); // msbr
                        xprof.msbr=new xyPt(x,y);
                        xprof.msb=xprof.top_depth - (xprof.msbl.y+xprof.msbr.y)/200F;
                        xprof.bott=xprof.top_depth - (xprof.botl.y+xprof.botr.y)/200F;
                        profiles.add(xprof);
                	} catch (Exception e){
                		// Failures on the first line are not logged, so a header there is skipped
                		// silently.
                		if (linesRead>1){
                			dvCore.logger.severe("error reading 8pt line "+linesRead);
                			e.printStackTrace();
                		}
                	}
                }
                line=is.readLine();
                linesRead++;
            }
            is.close();
            is=null;
            return(true);
        }catch (Exception e){
           dvCore.logger.severe("fatal error reading 8pt line "+linesRead);
        }
        return(false);
    }

    /**
     * Reads the first sheet of a workbook from zero-based row 11 until a missing or empty row. It
     * writes the profiles as comma text with a header line, and returns 0 on any read or write
     * failure. The year parameter shadows the field, which stays unchanged.
     */
    public int import5pt(String asset, File inputFile, int year){
    	int rowNum=11;
        diameter=0D;
        FileInputStream fis = null;
        XSSFWorkbook workbook = null;
        try {
            fis = new FileInputStream(inputFile);
            workbook = new XSSFWorkbook(fis);
            XSSFSheet worksheet = workbook.getSheetAt(0);

            xprofile xp;
            
        	while (true) {
        		XSSFRow row=worksheet.getRow(rowNum++);
        		if(row == null || row.getPhysicalNumberOfCells() == 0){
    				break;
        		}
        		try {
        			xp = new xprofile();
        			XSSFCell cell; 
        			cell = row.getCell(3); xp.kp = cell.getNumericCellValue();
        			cell = row.getCell(5); xp.e = cell.getNumericCellValue();
        			cell = row.getCell(6); xp.n = cell.getNumericCellValue();
        			cell = row.getCell(7); xp.top_depth = cell.getNumericCellValue();
        			// The diameter comes from the first row that reaches this point, as the column
        			// 8 depth minus the top depth. It is then kept for the rest of the rows.
        			if(diameter == 0D){
            			cell = row.getCell(8); double bop = cell.getNumericCellValue();
            			diameter = bop-xp.top_depth;
          			}
        			// Depths in metres become truncated centimetres. The bottom points sit at
        			// fixed x = ±50 and the msb points at fixed x = ±900.
        			cell = row.getCell(12); int Ycm = (int)(100D*cell.getNumericCellValue());
        			xp.botl = new xyPt(-50,Ycm);
        			cell = row.getCell(13); Ycm = (int)(100D*cell.getNumericCellValue());
            		xp.botr = new xyPt(50,Ycm);
        			cell = row.getCell(9); Ycm = (int)(100D*cell.getNumericCellValue());
        			xp.msbl = new xyPt(-900,Ycm);
        			cell = row.getCell(10); Ycm = (int)(100D*cell.getNumericCellValue());
        			xp.msbr = new xyPt(900,Ycm);
        			int toc = 0;
        			// A missing or non-numeric DoB cell leaves DoB at 0. toc y is DoB ×100 only
        			// when DoB is positive.
        			try {
            			cell = row.getCell(15); xp.dob = cell.getNumericCellValue(); 
        			} catch (Exception ee2) {
        				xp.dob = 0;
        			}
        			if (xp.dob > 0) toc = (int)(100D*xp.dob);
        			xp.toc = new xyPt(0,toc);
        			// Rows with a top depth of zero or less are read but not kept. Row-level
        			// exceptions are printed and the row is skipped.
        			if(xp.top_depth > 0D)
        				profiles.add(xp);
        		} catch(Exception ee){
        			ee.printStackTrace();
        			System.out.println("bad profile "+rowNum);
        		}
        	}
        	fis.close();
        	workbook.close();
         }catch (Exception e){
          	dvCore.logger.severe("Error importing XPs "+inputFile.getName()+" "+profiles.size());
          	if (workbook!=null) try{workbook.close();}catch(Exception e2){}
          	if (fis!=null) try{fis.close();}catch(Exception e2){}
        	return 0;
        }
        try{
			String outPath = dvCore.getDirectory(asset, dvCore.filetypes.XPS, year, "", true);
			// The output name drops the first 19 characters of the input name and replaces
			// "_Position.xlsx" with ".xp". Shorter names throw and the method returns 0.
			String xpName = inputFile.getName().substring(19);
			xpName=xpName.replace("_Position.xlsx",".xp");
        	FileWriter fw=new FileWriter(new File(outPath+xpName));
            BufferedWriter bw=new BufferedWriter(fw);
            
            bw.write("Date,Time,Pipe.East,Pipe.North,Pipe.KP,Pipe.DCC,Pipe.1=Detected,Pipe Top.Depth,"+
            		"Pipe Bottom.Depth,Pipe.Diameter,Adjacent Left.Depth,Adjacent Left.X,Adjacent Right."+
            		"Depth,Adjacent Right.X,Seabed Left.Depth,Seabed Left.X,Seabed Right.Depth,Seabed Right.X\n");

            for (int lp=0; lp<profiles.size(); lp++){
                xprofile xp=getProfile(lp);
                // Date and time are fixed text, and the X columns are fixed at ±1.0 and ±9.0. Only
                // the depth columns vary per profile.
                bw.write("01/01/"+year+",01:01:00.00,"+xp.e+","+xp.n+","+xp.kp+","+"0.00"+",1,"+
                xp.top_depth+","+(xp.top_depth+diameter)+","+diameter+","+
                xp.botl.y/100D+",-1.0,"+xp.botr.y/100D+",1.0,"+
                xp.msbl.y/100D+",-9.0,"+xp.msbr.y/100D+",9.0\n");
                
            }
            bw.close();
        	fw.close();
        	System.out.println("saved "+xpName);
        } catch (Exception e){
        	dvCore.logger.severe("Error writing XPs "+inputFile.getName());
        	return 0;
        }
       	// rowNum is one past the empty row that stopped the loop, so the value returned is that
       	// row's index. For example, data in rows 11 to 20 returns 21.
       	return rowNum-1;
    }
    
    /**
     * Returns null for a null list or an index out of range, instead of throwing.
     */
    public xprofile getProfile(int index){
        if (profiles==null)return(null);
        if (index<0 || index>=profiles.size())return(null);
        return(profiles.elementAt(index));
    }
    
    /**
     * Returns the index of the nearest KP, or -1 for an empty list. The scan stops at the first
     * profile that is both closer than all earlier ones and at or beyond kp, which assumes KP
     * rises through the list. With KPs 1.0, 1.2, 1.4, target 1.15 returns 1 straight away, and
     * target 1.25 also ends at 1.
     */
    public int getByKP(double kp){
        int best_profile=-1;
        double dist;
        double closest_dist=100000D;
        
        for (int lp=0; lp<profiles.size(); lp++){
            dist=Math.abs(kp-getProfile(lp).kp);
            if (dist<closest_dist){
                closest_dist=dist;
                best_profile=lp;
                if (getProfile(lp).kp>=kp)return(lp);
            }
        }
        return(best_profile);
    }
    
    /**
     * Counts profiles whose bottom is more than 1.5 m below the top, and reports valid when they
     * are under 2% of the list. With 100 profiles, 1 such profile passes and 2 fail. An empty list
     * gives 0/0, which is NaN, so it returns false.
     */
    public boolean isBathyValid(){
    	xprofile xp;
    	double inst=0D;
    	
    	for (int lp=0; lp<profiles.size(); lp++){
            xp=profiles.elementAt(lp);
            if (xp.bott-xp.top_depth>1.5D)inst++;
    	}
    	if (inst/(double)profiles.size()<0.02D)return true;
    	return false;
    }
    
    public int getSize(){
        return(profiles.size());
    }

    public double getDiameter(){
        return(diameter);
    }       
    
    public void setDiameter(double diam){
         diameter=diam;
    }
    
    /**
     * All the range getters return the starting values until a read* method has parsed a line.
     */
    public double getMinBathy(){
        return(minBathy);
    }

    public double getMaxBathy(){
        return(maxBathy);
    }
    
    public double getMinDoB(){
    	return(minDoB);
    }
    public double getMaxDoB(){
    	return(maxDoB);
     }
   public double getMinKP(){
        return(minKP);
    }

    public double getMaxKP(){
        return(maxKP);
    }
    
    /**
     * Trims the text first. On failure it sets parseError, prints the text and returns -999, so
     * callers must check parseError or test for the sentinel.
     */
    private int getInt(String str){
    	try {
    		Integer n=new Integer(str.trim());
    		
    		return(n.intValue());
    	} catch (Exception e){
    		parseError=true;
            System.out.println("i: >"+str+"<");
    		return(-999);
    	}
    }
    
    /**
     * Also fails for values outside the short range, such as "40000", which sets parseError and
     * returns -999.
     */
    private short getShort(String str){
    	try {
    		Short n=new Short(str.trim());
    		
    		return(n.shortValue());
    	} catch (Exception e){
            System.out.println("s: >"+str+"<");
    		parseError=true;
    		return((short)-999);
    	}
    }

    private float getFloat(String str){
    	try {
    		Float n=new Float(str.trim());
    		
    		return(n.floatValue());
    	} catch (Exception e){
    		parseError=true;
            System.out.println("f: >"+str+"<");
    		return(-999F);
    	}
    }
    
    public boolean hasIntegerNav(){
      return(integerNav);
    }
    /**
     * After this call profiles is null, so calling it a second time throws on clear.
     */
    public void freeResources() {
        profiles.clear();
        profiles = null;
    }
    

    /**
     * Lets garbage collection run freeResources when the object is finalized.
     */
    @Override
    public void finalize(){
    	freeResources();
    }
    
	public String getName(){
		return(name);
	}

	/**
	 * Holds the year set by the last reader or by setNameYear. readSitrasXPs stores its parameter
	 * here, not the years parsed from its lines.
	 */
	public int getYear(){
		return(year);
	}
	
}
