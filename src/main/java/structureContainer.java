/*
 * Opens a 1000x850 dialog at a random offset with a single structureViewer filling it, titled from
 * the sheet name and the optional long name, and selectAnomaly passes a selection through to that
 * viewer.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

public class structureContainer extends JDialog
{
	structureViewer       dsv;

  public structureContainer( String asset, 
                             int year, 
							               String ourSheet, 
                             String longName)
	{
	  	GridBagLayout gridBag=new GridBagLayout();
	    GridBagConstraints c=new GridBagConstraints();

	    setLayout(gridBag);

		  setSize(1000,850);
		  setLocation
       (100+(int)(Math.random()*100), 
        100+(int)(Math.random()*100));

      // A null long name becomes empty so that the title does not show the word null.
      if(longName==null)
       longName="";
   
     setTitle("DataVerse "+ourSheet+" "+longName);
			
      	c.fill=c.BOTH;
		    c.weightx=1;
	      c.weighty=1;
  		  c.gridheight=c.REMAINDER;
  		  c.gridwidth=c.REMAINDER;
			
        dsv=new structureViewer(this,asset,year, ourSheet); 

         gridBag.setConstraints(dsv,c);
         add(dsv);
  		  
  }

	public void selectAnomaly(String anomStr)
  { 
    if(dsv!=null)
 	    dsv.selectAnomaly(anomStr);
  }
}
