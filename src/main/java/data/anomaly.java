/*
 * Holds one pipeline anomaly record as public text fields and converts it to and from a line-based
 * text format. readBPline parses the comma-separated header line, and saveBPformat writes that
 * header, then one '#NN'-tagged line per populated field, then a closing blank line. The risk
 * string drives several views. When it contains colons it is split on ':', with the third part
 * read as a number and the fourth as a colour name; otherwise it is matched as Low, Medium or High
 * text. getRiskNumber, getRiskDisplay, both getRiskColour methods and getRiskIndex each parse risk
 * on their own and map it onto the shared colour constants or a list index.
 */
package data;

import java.awt.Color;
import java.io.BufferedWriter;
import java.util.Calendar;

public class anomaly
{
	public String pipename;
	public String anomaly;
	
	public String status;
	public String recommendedStatus;
	public String source;
	public String description;
	public String assessment;
	public String subAssess;
	public String apprBy;
	public String apprDate;
	public String assessor;
	public String reviewDate;
	public String modifiedDate;
	/**
	 * Left null by the constructor, unlike the other text fields; saveBPformat skips the #14 line
	 * while it is null or empty.
	 */
	public String kp;
	public String risk;			// the risk level, text string
	public String reportRef;
	public String assessRef;
	public String anomCat;
	public String attachments;
	public String picNames;
	public String lastChanged;
	/**
	 * Zero in this field, firstReportedYear or surveyYear means unset, so saveBPformat writes #18,
	 * #20 and #21 only for non-zero values.
	 */
	public int sequenceNumber;		// the assessment sequence number for this anomaly
	public int firstReportedYear;     // when first reported
	public int surveyYear;            // what was the year of this survey
	public String serialNumber;       // the serial number around the pipe
	public String contractorAnom;     // the contractors anomaly name/number
	public String originalAnom;       // the original anomaly name/number (if different to the anomaly name)

	/**
	 * Colours chosen by the colour name in the fourth ':'-separated part of risk; backgroundColour
	 * is returned when no risk colour applies.
	 */
	public static final Color darkGreenColour = new Color(10,140,10);
	public static final Color backgroundColour = new Color(214,217,223);
	public static final Color greenColour = new Color(153,204,0);
	public static final Color yellowColour = new Color(255,255,0);
	public static final Color amberColour = new Color(255,192,0);	
	public static final Color redColour = new Color(255,0,0);	
	
	/**
	 * Colours for plain risk text containing Low, Medium or High.
	 */
	public static final Color premierLowColour = new Color(255,255,153);
	public static final Color premierMedColour = new Color(255,192,0);	
	public static final Color premierHighColour = new Color(255,0,0);	
	
	
	public anomaly()
	{
		pipename = "";
		anomaly = "";
		status = "";
		source = "";
		recommendedStatus = "";
		description = "";
		assessment = "";
		subAssess = "";
		apprBy = "";
		apprDate = "";
		assessor = "";
		reviewDate = "";
		reportRef = "";
		assessRef = "";
		anomCat = "";
		attachments = "";
		picNames = "";
		lastChanged = "";
		// Same layout that setModDateToday produces: eight date digits, a space, then six time
		// digits.
		modifiedDate = "20160101 000000";
		risk = "";
		serialNumber = "";
		originalAnom = "";
		contractorAnom = "";
	}
	
	
	/**
	 * A null status counts as open; only the word closed, in any letter case, makes it closed, so
	 * any other value, including an empty one, is open.
	 */
	public boolean isStatusOpen()
	{
		if (status==null) return true;
		if (status.toLowerCase().equals("closed")) return false;
		
		return true;
	}


	/**
	 * Same rule as isStatusOpen, applied to recommendedStatus.
	 */
	public boolean isRecStatusOpen()
	{
		if (recommendedStatus==null) return true;
		if (recommendedStatus.toLowerCase().equals("closed")) return false;
		
		return true;
	}

	
	/**
	 * Builds the local current time as year, month and day, a space, then hour, minute and second,
	 * padding each part after the year to two digits with a leading zero.
	 */
	public void setModDateToday()
	
	{
		Calendar cal = Calendar.getInstance();
		String dateStr = cal.get(Calendar.YEAR) + "";
		// Calendar months run from 0, so 1 is added to get 1 to 12.
		int month = cal.get(Calendar.MONTH)+1;
		if (month<10) dateStr = dateStr + "0";
		dateStr = dateStr + month;
		int day = cal.get(Calendar.DATE);
		if (day<10)  dateStr = dateStr + "0";
		dateStr = dateStr + day + " ";
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (hour<10)  dateStr = dateStr + "0";
		dateStr = dateStr + hour;
		int min = cal.get(Calendar.MINUTE);
		if (min<10) dateStr = dateStr + "0";
		dateStr = dateStr + min;
		int sec = cal.get(Calendar.SECOND);
		if (sec<10)  dateStr = dateStr + "0";
		dateStr += sec;
		
		modifiedDate = dateStr;
	}
	
	
	/**
	 * Counts the space-separated picture names; null or empty picNames gives 0.
	 */
	public int getNumPics()
	{
		if (picNames==null) return 0;
		if (picNames.length()<1) return 0;
		
		String names = picNames.trim();
		// Turns each run of spaces into one, so "a.jpg  b.jpg" counts 2 rather than 3.
		names = names.replaceAll(" {2,}"," ");
		String[] bits = names.split(" ");
		return bits.length;
	}
	
	/**
	 * read an anomaly header line: asset, pipename, anomaly [, picture names]
	 * 
	 * @param line a comma separated anomaly header line
	 */
	public void readBPline(String line)
	{
		// Field 0 is the asset name and is not stored, and a line with fewer than three fields
		// throws an index exception. Only picNames and risk are reset, so the other fields keep
		// their earlier values.
		String[] parts = line.split(",");
		
		pipename = parts[1].trim();
		// The anomaly name is always stored lower-cased.
		anomaly = parts[2].trim().toLowerCase();
		picNames = "";
		risk = "";
		
		if (parts.length > 3)
		{
			// Only the fourth field is kept, so any text after a further comma is dropped.
			picNames = parts[3].trim();
		}
	}
	
	
	public void saveBPformat(BufferedWriter writer,String asset) throws Exception
	{
		// save as:
		//		 assetNme, pipename, anomaly
		//			#code text (only if not null)
		//			
		
		writer.write(asset + ", " + pipename + ", " + anomaly);
		// Picture names are appended only when they are longer than one character.
		if (picNames.length() > 1)
			writer.write(", "  + picNames);
		writer.newLine();
		
		// Each populated field gets its own line: a two-digit tag followed directly by the text
		// with no separator, in tag order from #01 to #23.
		if (description!=null&&description.length()>0)
		{
			writer.write("#01" + description); writer.newLine();
		}
		if (source!=null&&source.length()>0)
		{
			writer.write("#02" + source); writer.newLine();
		}
		if (status!=null&&status.length()>0)
		{
			writer.write("#03" + status); writer.newLine();
		}
		if (assessment!=null&&assessment.length()>0)
		{
			writer.write("#04" + assessment); writer.newLine();
		}
		if (subAssess!=null&&subAssess.length()>0)
		{
			writer.write("#05" + subAssess); writer.newLine();
		}
		if (reportRef!=null&&reportRef.length()>0)
		{
			writer.write("#06" + reportRef); writer.newLine();
		}
		if (reviewDate!=null&&reviewDate.length()>0)
		{
			writer.write("#07" + reviewDate); writer.newLine();
		}
		if (apprBy!=null&&apprBy.length()>0)
		{
			writer.write("#08" + apprBy); writer.newLine();
		}
		if (apprDate!=null&&apprDate.length()>0)
		{
			writer.write("#09" + apprDate); writer.newLine();
		}
		if (assessRef!=null&&assessRef.length()>0)
		{
			writer.write("#10" + assessRef); writer.newLine();
		}
		if (assessor!=null&&assessor.length()>0)
		{
			writer.write("#11" + assessor); writer.newLine();
		}
		if (recommendedStatus!=null&&recommendedStatus.length()>0)
		{
			writer.write("#12" + recommendedStatus); writer.newLine();
		}
		if (anomCat!=null&&anomCat.length()>0)
		{
			writer.write("#13" + anomCat); writer.newLine();
		}		
		if (kp!=null&&kp.length()>0)
		{
			writer.write("#14" + kp); writer.newLine();
		}
		if (modifiedDate!=null&&modifiedDate.length()>0)
		{
			writer.write("#15" + modifiedDate); writer.newLine();
		}
		if (attachments!=null&&attachments.length()>0)
		{
			writer.write("#16" + attachments); writer.newLine();
		}
		
		// risk, contractorAnom and originalAnom are tested for length without a null check, so
		// they must be non-null, as the constructor leaves them.
		if (risk.length()>0)
		{
			writer.write("#17" + risk); writer.newLine();
		}
		if (sequenceNumber!=0)
		{
			// The numeric tags #18, #20 and #21 have a space before the value, unlike the text
			// tags.
			writer.write("#18 " + sequenceNumber); writer.newLine();
		}
		// Only null is tested here, so an empty serialNumber still writes a bare #19 line.
		if (serialNumber!=null)
		{
			writer.write("#19" + serialNumber); writer.newLine();
		}
		if (firstReportedYear!=0)
		{
			writer.write("#20 " + firstReportedYear); writer.newLine();
		}
		if (surveyYear!=0)
		{
			writer.write("#21 " + surveyYear); writer.newLine();
		}
		if (contractorAnom.length()>0)
		{
			writer.write("#22" + contractorAnom); writer.newLine();
		}
		if (originalAnom.length()>0)
		{
			writer.write("#23" + originalAnom); writer.newLine();
		}
		
		// The blank line ends this anomaly's record.
		writer.newLine();
	}
	
	
	/**
	 * Returns -1 for anything that cannot be read, including risk shorter than three characters.
	 * In colon form the third part is parsed as an integer, so A:B:12:amber gives 12. Plain text
	 * maps Low, Medium and High to 1, 2 and 3 by exact match.
	 */
	public int getRiskNumber()
	{
		if (risk.length()<3) return -1;
		
		if (risk.contains(":"))
		{
			try
			{
				String[] bits = risk.split(":");
				return new Integer(bits[2]);
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		else
		{
			if (risk.equals("Low")) return 1;
			if (risk.equals("Medium")) return 2;
			if (risk.equals("High")) return 3;
			return -1;
		}
	}
	
	
	/**
	 * In colon form the parts are reordered as third, first, second, with the colour in brackets
	 * when doColour is set: A:B:12:amber gives 12 A B (amber). Too few parts gives an empty
	 * string, and text without a colon is returned as is.
	 */
	public String getRiskDisplay(boolean doColour)
	{
		if (risk.length()<1) return "";
	
		if (risk.contains(":"))
		{
			try
			{
				String[] bits = risk.split(":");
				if (!doColour) return bits[2] + " " + bits[0] + " " + bits[1];
				return bits[2] + " " + bits[0] + " " + bits[1] + " (" + bits[3] + ")";
			}
			catch (Exception e)
			{
				return "";
			}
		}
		else
		{
			return risk;
		}
	}
	
	/**
	 * get the risk colour for a colour string
	 * 
	 * @param colourStr a colour string - "darkgreen", "green" etc, or "Low", "Medium" etc
	 * @return colour
	 */
	public static Color getRiskColour(String colourStr)
	{
		// darkgreen is tested before green because contains("green") also matches darkgreen.
		// Colour names are tested before the risk words, and null comes back when nothing matches.
		if (colourStr.contains("darkgreen")) return darkGreenColour;
		if (colourStr.contains("green")) return greenColour;
		if (colourStr.contains("red")) return redColour;
		if (colourStr.contains("amber")) return amberColour;
		if (colourStr.contains("yellow")) return yellowColour;
		
		// Low / Medium / High risk categories
		if (colourStr.contains("Low")) return premierLowColour;
		if (colourStr.contains("Medium")) return premierMedColour;
		if (colourStr.contains("High")) return premierHighColour;
		
		return null;
	}
	
	
	/**
	 * Colon form compares the fourth part exactly, while plain text uses contains, so Medium-High
	 * gives the Medium colour. Missing parts or unknown names give backgroundColour.
	 */
	public Color getRiskColour()
	{
		if (risk.length()<1) return backgroundColour;

		try
		{
			if (risk.contains(":"))
			{	
				String[] bits = risk.split(":");
				String colourStr = bits[3];
				if (colourStr.equals("darkgreen")) return darkGreenColour;
				if (colourStr.equals("green")) return greenColour;
				if (colourStr.equals("red")) return redColour;
				if (colourStr.equals("amber")) return amberColour;
				if (colourStr.equals("yellow")) return yellowColour;
			}	
			else
			{
				if (this.risk.contains("Low")) return premierLowColour;
				if (this.risk.contains("Medium")) return premierMedColour;
				if (this.risk.contains("High")) return premierHighColour;
			}
			return backgroundColour;
		}
		catch (Exception e)
		{
			return backgroundColour;
		}
	}
	
	
	public int getRiskIndex()
	{
		// returns the risk index, an index for selecting from a drop down list
		// 0 = none category, 1 = darkgreen, 2 = green, 3 = yellow, 4 = amber, 5=red
		if (risk==null) return 0;
		if (risk.length()<1) return 0;
		
		try
		{		
			// A colon form with fewer than four parts throws on bits[3] and falls to the catch,
			// giving 0.
			if (risk.contains(":"))
			{	
				String[] bits = risk.split(":");
				String colourStr = bits[3];
				if (colourStr.equals("darkgreen")) return 1;
				if (colourStr.equals("green")) return 2;
				if (colourStr.equals("yellow")) return 3;
				if (colourStr.equals("amber")) return 4;
				if (colourStr.equals("red")) return 5;
				return 0;
			}	
			else
			{
				// Plain text only reaches 1 to 3, so Low, Medium and High share indexes with
				// darkgreen, green and yellow.
				if (risk.contains("Low")) return 1;
				if (risk.contains("Medium")) return 2;
				if (risk.contains("High")) return 3;
				return 0;
			}
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
