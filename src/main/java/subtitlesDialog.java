/*
 * Shows a modal form for video overlay settings: output directory, title, video height, font size,
 * hex colour and eight field selectors arranged as two lines of four. The caller builds the
 * dialog, shows it, then checks okPressed() and reads the values through the getters. Browse opens
 * a directory chooser that starts at prefs.videoLoadDir and writes the chosen path into the output
 * field. Text getters trim their input, and the two number getters return -1 when the text does
 * not parse as an integer.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.prefs;

public class subtitlesDialog extends JDialog implements ActionListener
	{
		/**
		 * Only OK sets this to true, so Cancel or closing the window leaves it false.
		 */
		private boolean                         okPressed=false;
        private JPanel                        topPane;
		private JPanel                        bottomPane;
		private JButton                        okBtn;
		private JButton                        cancelBtn;
		private JButton                        browseBtn;
		
		private JTextField                    colourTxt;
		private JTextField                    titleTxt;
		private JTextField                    sizeTxt;
		private JTextField                    vidPixTxt;
		private JTextField                    outputTxt;
		
		
	    private JComboBox[]                   colSel=new JComboBox[8];
	
	  /**
	   * sels must hold at least eight entries, each from -1 to 11; a shorter array throws
	   * ArrayIndexOutOfBoundsException and an out-of-range index makes setSelectedIndex throw
	   * IllegalArgumentException.
	   */
	  subtitlesDialog(String dirName, String titleStr, String colour, int hgt, int vidPix, int[] sels)
	    {
	    	GridBagLayout    gridBag=new GridBagLayout();
	    	GridBagConstraints c=new GridBagConstraints();

	    	setLayout(gridBag);
	    	setResizable(false);
	        setModal(true);
	    	setTitle("Video Overlay");
	    	setSize(680,300);
	    	setLocationRelativeTo(null);		
	    	
	    	Insets   margin=new Insets(0,0,0,0);										
	    	
	    	topPane=new JPanel();
	    	topPane.setLayout(gridBag);
	    	
	    	bottomPane=new JPanel();
	    	bottomPane.setLayout(gridBag);
	    	
	        c.weightx=1;
	        c.weighty=1;
		    c.fill=c.BOTH;
		    c.gridheight=1;

	        c.weightx=1;
	        c.weighty=1;
		    c.fill=c.BOTH;
		    c.gridheight=1;
			
	        JLabel s1=new JLabel(" ");
    	  	// Components with gridwidth REMAINDER end a row, so the blank labels here and below
    	  	// work as row terminators and vertical spacers.
    	  	c.gridwidth=c.REMAINDER;
         	gridBag.setConstraints(s1,c);
         	topPane.add(s1); 
			
     		JLabel l1                  =new JLabel(" Output directory "); 
	    	c.gridwidth=1;
	    	gridBag.setConstraints(l1,c);
			topPane.add(l1); 
			
			outputTxt                  =new JTextField(dirName);
			// The text field spans four columns, so the label, the field and the Browse button
			// make up one row.
			c.gridwidth=4;
			gridBag.setConstraints(outputTxt,c);
			topPane.add(outputTxt);
			
			browseBtn                  =new JButton("Browse");
			c.gridwidth=c.REMAINDER;
			browseBtn.addActionListener(this);
            browseBtn.setMargin(margin);
			gridBag.setConstraints(browseBtn,c);
			topPane.add(browseBtn);
			
     		JLabel l4                  =new JLabel(" Title "); 
	    	c.gridwidth=1;
	    	gridBag.setConstraints(l4,c);
			topPane.add(l4); 
			
			titleTxt                  =new JTextField(titleStr);
			c.gridwidth=4;
			gridBag.setConstraints(titleTxt,c);
			topPane.add(titleTxt);

			JLabel l5                  =new JLabel(" "); 
    		c.gridwidth=c.REMAINDER;
    		gridBag.setConstraints(l5,c);
    		topPane.add(l5); 
			
     		JLabel l2                  =new JLabel(" Video height "); 
	    	c.gridwidth=1;
	    	gridBag.setConstraints(l2,c);
			topPane.add(l2); 
			
			vidPixTxt                  =new JTextField(""+vidPix);
			gridBag.setConstraints(vidPixTxt,c);
			topPane.add(vidPixTxt);
			
     		JLabel l3                  =new JLabel("pixels "); 
	    	c.gridwidth=c.REMAINDER;
	    	gridBag.setConstraints(l3,c);
			topPane.add(l3); 
     		// Font size, the colour label and the colour field all keep gridwidth 1 and share one
     		// row, which the hint label l8b then ends.
     		JLabel l7                  =new JLabel(" Font size "); 
	    	c.gridwidth=1;
	    	gridBag.setConstraints(l7,c);
			topPane.add(l7); 
			
			sizeTxt                  =new JTextField(""+hgt);
			gridBag.setConstraints(sizeTxt,c);
			topPane.add(sizeTxt);
			
			JLabel l8                  =new JLabel("  Colour #",JLabel.RIGHT); 
			gridBag.setConstraints(l8,c);
			topPane.add(l8); 
			
			colourTxt                  =new JTextField(colour);
			gridBag.setConstraints(colourTxt,c);
			topPane.add(colourTxt);
			
			JLabel l8b                  =new JLabel(" use FFFFFF for white, 000000 for black ");
			c.gridwidth=c.REMAINDER;
			gridBag.setConstraints(l8b,c);
			topPane.add(l8b); 
			
     		JLabel l7b                  =new JLabel(" Line 1 "); 
			c.gridwidth=1;
			gridBag.setConstraints(l7b,c);
			topPane.add(l7b); 
			
		    for(int lp=0;lp<8;lp++)
		    	{
			   	   colSel[lp]=new JComboBox();

      	  	colSel[lp].addItem("blank");
      	  	colSel[lp].addItem("Date/Time");
	      	  colSel[lp].addItem("E/N ");
      	  	colSel[lp].addItem("Lat/Long");
	      	  colSel[lp].addItem("KP");
      	  	colSel[lp].addItem("DCC");
	      	  colSel[lp].addItem("Height");
      	  	colSel[lp].addItem("Depth");
      	  	colSel[lp].addItem("Speed km/h");
      	  	colSel[lp].addItem("Speed mph");
      	  	colSel[lp].addItem("Speed m/s");
      	  	colSel[lp].addItem("Heading");
      	  	gridBag.setConstraints(colSel[lp],c);
		      }
		      
               for(int lp=0;lp<4;lp++)
				   	{
					   topPane.add(colSel[lp]);
					   colSel[lp].setSelectedIndex(sels[lp]);
					}
		      
 			JLabel l8c                  =new JLabel(" ");
 			c.gridwidth=c.REMAINDER;
			gridBag.setConstraints(l8c,c);
			topPane.add(l8c); 

			JLabel l9b                  =new JLabel(" Line 2 ");
			c.gridwidth=1;
			gridBag.setConstraints(l9b,c);
			topPane.add(l9b);
		      
              for(int lp=4;lp<8;lp++)
				   	{
					   topPane.add(colSel[lp]);
					   colSel[lp].setSelectedIndex(sels[lp]);
					}
 			JLabel l9c                  =new JLabel(" ");
 			c.gridwidth=c.REMAINDER;
			gridBag.setConstraints(l9c,c);
			topPane.add(l9c); 	
			
			JLabel s4                  =new JLabel(" Generating video overlay can take a long time, likely longer than the video duration."); 
			gridBag.setConstraints(s4,c);
			topPane.add(s4);
			
			okBtn                      =new JButton("  OK  ");
	        // In the bottom pane OK takes one column and Cancel, with REMAINDER, finishes the same
	        // row.
	        c.weighty=1;
	        c.weightx=1;
    	  	c.gridheight=1;
			c.gridwidth=1;
	        gridBag.setConstraints(okBtn,c);
	        okBtn.setMargin(margin);
	        okBtn.addActionListener(this);
	        bottomPane.add(okBtn);
			
			cancelBtn                  =new JButton("Cancel");
			c.gridwidth=c.REMAINDER;
			c.gridheight=c.REMAINDER;
		    gridBag.setConstraints(cancelBtn,c);
		    cancelBtn.setMargin(margin);
			cancelBtn.addActionListener(this);
			bottomPane.add(cancelBtn);
			
			// The top pane gets weighty 100 against 1 for the button pane, so the form takes
			// almost all spare height.
			c.weighty=100;
			c.weightx=1;
		    c.gridheight=1;
			c.gridwidth=c.REMAINDER;
			gridBag.setConstraints(topPane,c);
		    add(topPane);  		

			c.weighty=1;
		    c.gridheight=c.REMAINDER;			
	    	c.gridwidth=c.REMAINDER;
		    gridBag.setConstraints(bottomPane,c);
		    add(bottomPane);  		
		    
  }

  public void actionPerformed(ActionEvent evt) 
    {
      
      // Cancel closes the dialog without setting okPressed, so the caller sees false.
      if(evt.getSource()==cancelBtn)
        {
          setVisible(false);
          dispose();
          return;
        }

      if(evt.getSource()==okBtn)
        { 
          okPressed=true;
          setVisible(false);
          dispose();
          return;
        }

      if(evt.getSource()==browseBtn)
        {
        	// The chooser accepts directories only, and if the user cancels it the output field
        	// keeps its current text.
        	JFileChooser jfc=new JFileChooser(new File(prefs.videoLoadDir));
   	        jfc.setDialogTitle("Select output directory");
   	        jfc.setFileSelectionMode(jfc.DIRECTORIES_ONLY);
      		jfc.setMultiSelectionEnabled(false);
  	      	int returnVal = jfc.showOpenDialog(this);
     	    if(returnVal != jfc.APPROVE_OPTION) 
     	      return;
      	
 			 outputTxt.setText(jfc.getSelectedFile().getAbsolutePath());
 			 return;
        }
    }
   public boolean okPressed()
     {
       return okPressed;
     }
	/**
	 * colnum must be from 0 to 7, and the result uses the same item numbering as the constructor's
	 * sels.
	 */
	public  int getSelection(int colnum)
	{
		return colSel[colnum].getSelectedIndex();
	}
	public  String getTitl()
	{
		return titleTxt.getText().trim();
	}
	public String getOutputDir()
	{
		return outputTxt.getText().trim();
	}
	public String getColour()
	{
		// The colour is trimmed and upper-cased but not checked, so " ffffff " comes back as
		// "FFFFFF".
		return colourTxt.getText().trim().toUpperCase();
	}
	public int getFontSize()
	{
		try {
			// The trimmed text is parsed as a decimal integer, so " 24 " gives 24 while "24px" or
			// an empty field gives -1; a typed -1 cannot be told apart from invalid input.
			return new Integer(sizeTxt.getText().trim());
		}
		
		catch(Exception e)
		{
			return -1;
		}
	}
	public int getVideoSize()
	{
		try {
			// The same parsing applies here: "1080" gives 1080 and anything that does not parse
			// gives -1.
			return new Integer(vidPixTxt.getText().trim());
		}
		
		catch(Exception e)
		{
			return -1;
		}
	}
}
