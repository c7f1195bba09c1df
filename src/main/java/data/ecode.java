/*
 * Holds one event code: its primary, secondary and tertiary keys, short name, icon name, the
 * feature flags read from the codes file, and one required-field flag per event field. The full
 * constructor works out the code's level from which keys are "-1". eCodes sets the long name, the
 * 3D-view name and the texture and weight-coat flags after loading. The MND fields start as
 * OPTIONAL and eCodes.loadMandatoryCodes overwrites them.
 */
package data;

import java.awt.Image;

import utils.dvCore;

/** Class holds information about an event code.
 */

public class ecode
{
	private String  name;
	private String  longname;
	private String  name3Dview;
	private String  icon;
	private Image   bitmap;
	private boolean isSpan;
	private boolean isExposure;
	private boolean isBurial;
	private boolean isStabilisation;
	private boolean isWeightcoat;
	private boolean isMovement;
	private boolean isVideo;
	private boolean hasTexture;
	private boolean isDamage;
	private boolean isDebris;
	private String pri;
	private String sec;
	private String ter;
	private boolean isStart;
	private boolean isEnd;
	/**
	 * Set only when the short name contains "continuing" in any case; otherwise it stays false.
	 */
	private boolean isContinuing;
	
	private boolean isPrimary;
	private boolean isSecondary;
	private boolean isTertiary;

	/**
	 * The values the MND fields hold. They are instance finals, so each code carries its own copy.
	 */
	public final byte NEEDED = 0;
	public final byte OPTIONAL = 1;
	public final byte NEVER = 2;
	
	/**
	 * Every MND field starts as OPTIONAL until a mandatory-codes spreadsheet row for this code
	 * overwrites it.
	 */
	public byte MNDtime = OPTIONAL;
	public byte MNDen = OPTIONAL;
	public byte MNDkp = OPTIONAL;
	public byte MNDendkp = OPTIONAL;
	public byte MNDsideofpipe = OPTIONAL;
	public byte MNDdist = OPTIONAL;
	public byte MNDx = OPTIONAL;
	public byte MNDy = OPTIONAL;
	public byte MNDz = OPTIONAL;
	public byte MNDspanleng = OPTIONAL;
	public byte MNDspanhgt = OPTIONAL;
	public byte MNDdepth = OPTIONAL;
	public byte MNDdob = OPTIONAL;
	public byte MNDclock = OPTIONAL;
	public byte MNDcp = OPTIONAL;
	public byte MNDphStart = OPTIONAL;
	public byte MNDphEnd = OPTIONAL;
	public byte MNDcomments = OPTIONAL;
	public byte MNDextraEN = OPTIONAL;
			
	
	public ecode(String priCode, String secCode, String terCode, String nameText, String iconName, boolean span, boolean exposure,
				 boolean burial, boolean damage, boolean debris, boolean stabilisation, boolean movement, boolean start, boolean end, boolean video)
	{
		pri           = priCode;
		sec           = secCode;
		ter           = terCode;
		// A null name or icon name throws here.
		name          = new String(nameText);
		icon          = new String(iconName);
		bitmap        = null;
		isSpan        = span;
		isExposure    = exposure;
		isBurial      = burial;
		isDamage      = damage;
		isDebris      = debris;
		isWeightcoat  = false;
		isStabilisation = stabilisation;
		isMovement    = movement;
		isStart       = start;
		isEnd         = end;
		isVideo       = video;
		hasTexture    = false;
		longname      = null;
		
		String lower    = nameText.toLowerCase();
		if(lower.contains("continuing")) isContinuing = true;
		
		isPrimary     = false;
		isSecondary   = false;
		isTertiary    = false;
		
		// Exactly one level flag ends up true: primary for "-1"/"-1", secondary when only ter is
		// "-1", and tertiary whenever ter is not "-1", even if sec is "-1".
		if(sec.equals("-1") && ter.equals("-1")) isPrimary = true;
		if(!sec.equals("-1") && ter.equals("-1")) isSecondary = true;
		if(!ter.equals("-1")) isTertiary = true;
	}
	
	/**
	 * Leaves the names and all flags unset, so every level test reports false. The MND fields
	 * still start at OPTIONAL because their initialisers run for every constructor.
	 */
	public ecode(String priCode, String secCode, String terCode)
	{
		pri = priCode;
		sec = secCode;
		ter = terCode;
	}
	
	/**
	 * Needs the long name that eCodes sets after loading. Returns true when that name contains
	 * both "survey" and "section", in any case.
	 */
	public boolean isSurveySection()
	{
		if (longname.toLowerCase().contains("survey"))
		{
			if(longname.toLowerCase().contains("section")) return true; 
		}
		return false;
	}
	
	public boolean isPrimary()
	{
		return isPrimary;
	}
	
	public boolean isSecondary()
	{
		return isSecondary;
	}
	
	public boolean isTertiary()
	{
		return isTertiary;
	}
	
	public String getPri()
	{
		return pri;
	}
	
	public String getSec()
	{
		return sec;
	}
	
	public String getTer()
	{
		return ter;
	}
	
	public String shortName()
	{
		return name;
	}
	
	public String longName()
	{
		return longname;
	}
	
	public String name3D()
	{
		return name3Dview;
	}
	
	public void setFullName(String fn)
	{
		longname = fn;
	}
	
	public void set3Dname(String fn)
	{
		name3Dview = fn;
	}
	
	public String tellIcon()
	{
		return icon;
	}
	
	/**
	 * Returns the cached bitmap when one is set; otherwise it asks dvCore for the image by icon
	 * name on each call.
	 */
	public Image getIcon()
	{
		if (bitmap != null) return bitmap;
		return dvCore.getImage(icon);
	}
	
	public boolean isSpan()
	{
		return isSpan;
	}
	
	public boolean isExposure()
	{
		return isExposure;
	}
	
	public boolean isBurial()
	{
		return isBurial;
	}
	
	public boolean isDamage()
	{
		return isDamage;
	}
	
	public boolean isDebris()
	{
		return isDebris;
	}
	
	public boolean isVideo()
	{
		return isVideo;
	}
	
	public boolean isMovement()
	{
		return isMovement;
	}
	
	public boolean hasTexture()
	{
		return hasTexture;
	}
	
	/**
	 * A navigation marker is any code whose primary key is exactly "0".
	 */
	public boolean isNavMarker()
	{
		if (pri.equals("0")) return true;
		return false;
	}
	public boolean isStabilisation()
	{
		return isStabilisation;
	}
	
	public boolean isWeightcoat()
	{
		return isWeightcoat;
	}
	
	public void setWeightcoat(boolean val)
	{
		isWeightcoat = val;
	}
	
	public void setTexture(boolean val)
	{
		hasTexture = val;
	}
	
	public boolean isStart()
	{
		return isStart;
	}
	
	public boolean isEnd()
	{
		return isEnd;
	}
	
	public boolean isContinuing()
	{
		return isContinuing;
	}
	
	/**
	 * These replace the start and end flags read from the file. eCodes.getNumPairs keeps the count
	 * it made at load time.
	 */
	public void setStart(boolean st)
	{
		isStart = st;
	}
	
	public void setEnd(boolean st)
	{
		isEnd = st;
	}
}
