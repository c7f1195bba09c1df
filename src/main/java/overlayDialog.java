/*
 * Modal Swing dialog that collects display options and a primary-event-code filter for one of
 * three views. Each constructor passes its view's settings to init, which builds an options panel
 * on the left, a table of primary codes from eCodes on the right and an OK/Cancel row, and shows
 * or hides each option for that view. Because the dialog is modal, showing it blocks until it is
 * hidden. OK copies every control's state into fields, and for the multibeam view also into prefs.
 * Cancel leaves the fields at their declared initial values, so callers check okPressed before
 * reading the getters and getCode.
 */
import data.eCodes;
import data.ecode;
import data.multibeam;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import utils.prefs;

public class overlayDialog extends JDialog implements ActionListener
{
	/**
	 * Results read by the getters after the dialog closes. They keep these declared values unless
	 * OK is pressed, so after Cancel getSea returns true and getCompass returns false, whatever
	 * the constructor was given.
	 */
	private boolean 		okPressed=false,
						doCP=false,
						doPig=false,
						doKPZ=false,
						doSnap3D=false,
						doMbeam=false,
						doBars=false,
						doCompass=false,
						closedAnoms=true,
						showSea=true,
						showSeabed=true,
						showTextures=false,
						useEventBathy=false,
						showPipes=false,
						showzJumps=false,
						showScale=false,
						show3Dlabels=true,
						showExposedPipes=false,
						mbeamForm=false;
	/**
	 * Folder the KP file chooser opens in.
	 */
	private String 		dirName="";
	/**
	 * Files picked with the Additional KP files button; null until a selection is approved.
	 */
	private File[]		extraKPfiles=null;
	private JTable 		codeTable;		
	private DefaultTableModel codesModel;	
	
	private JButton 		okBtn, cancelBtn, manualBtn, selectAllBtn;				
	private ButtonGroup 	btnGroup,mapGroup;
	private JRadioButton 	noneBox,cpBox,pigBox,barsBox,OSmapBox,GoogleBox,apemChk,noColourChk,falseColourChk,geotiffChk;
	private JCheckBox 		kpzBox,compassChk,seaChk,seabedChk,closedAnomsChk,effectsChk,evtBathyChk,zJumpChk,
						showPipeChk,scaleChk,snap3Dchk,label3Dchk,exposePipesChk;
	private JPanel 		leftPanel,rightPanel,btnsPanel;
	/**
	 * Overwritten on OK from the selected map/colour radio button. The structure constructor also
	 * passes its initial value into init as the display mode to preselect.
	 */
	private multibeam.displayModes mbeamDisplayMode=multibeam.displayModes.NoColour;
	
	/* Alternate table row background colour */
	private final Color 	tableAlternate=new Color(233,233,233);
	/**
	 * Background for selected code rows; selected text is drawn white on it.
	 */
	private final Color 	tableSelected=new Color(57,105,138);
	
	/* Constructor with the structure display options */
	overlayDialog(boolean compass,boolean showSea,boolean showSeabed,boolean structures,String directory,String[][] codes,boolean snap3D,boolean codesOnly){
		// showScale, show3Dlabels and mbeamDisplayMode here are the fields' initial values (false,
		// true, NoColour), since the fields are set before the constructor body runs.
		init(false,false,false,false,compass,showSea,showSeabed,structures,directory,codes,false,false,false,false,showScale,false,snap3D,show3Dlabels,codesOnly,false,false,mbeamDisplayMode,false);
	}
	/* Constructor for the multibeam view */
	overlayDialog(String[][] codes,boolean zJumps,boolean showPipe,boolean showScale,boolean showTexture,boolean show3Dlabels,boolean evtBathy,boolean exposePipes,multibeam.displayModes displayMode){
		// Sets mbeamMode true and structures false, which shows the multibeam-only controls and
		// hides the pipe sheet ones.
		init(false,false,false,false,false,false,false,false,"",codes,false,true,zJumps,showPipe,showScale,showTexture,false,show3Dlabels,false,evtBathy,exposePipes,displayMode,false);
	}
	/* Constructor with the pipe sheet overlay options */
	overlayDialog(boolean cp,boolean pig,boolean bars,boolean kpz,String directory,String[][] codes,boolean showClosedAnoms,boolean geoTiffBackground,multibeam.displayModes displayMode,boolean TerraDV){
		// A true geoTiffBackground replaces the given display mode with GeoTiff, so the GeoTIFF
		// radio button starts selected.
		init(cp,pig,bars,kpz,false,false,false,false,directory,codes,showClosedAnoms,false,false,false,false,false,false,false,false,false,false,geoTiffBackground?multibeam.displayModes.GeoTiff:displayMode,TerraDV);
	}
	
	/**
	 * Builds every control for every view, then sets visibility flags so that only the current
	 * view's options show. Hidden controls still hold their initial selection, and actionPerformed
	 * reads them on OK. Example: the structure view passes showClosedAnoms false, so
	 * getShowClosedAnoms returns false after OK, not the field's initial true.
	 */
	private void init(boolean cp,boolean pig,boolean bars,boolean kpz,boolean compass,boolean showSea,boolean showSeabed,boolean structures,
				String directory,String[][] codes,boolean showClosedAnoms,boolean mbeamMode,boolean zJumps,boolean showPipe,boolean showScale,
				boolean showTexture,boolean snap3D,boolean show3Dlabels,boolean codesOnly,boolean evtBathy,boolean exposePipes,
				multibeam.displayModes displayMode,boolean terraDV){
		
		// One GridBagLayout serves the dialog and all three panels. This works because it keeps
		// constraints per component, and setConstraints stores a copy of c, so changing c later
		// does not move components already added.
		GridBagLayout 		gridBag=new GridBagLayout();
	 	GridBagConstraints 	c=new GridBagConstraints();
		setLayout(gridBag);
		setResizable(false);
		// Modal, so the caller's setVisible(true) returns only after OK or Cancel hides the
		// dialog.
		setModal(true);
		setTitle("DataVerse");
		setSize(466,500);
		setLocation(300, 200);
		dirName=directory;
		mbeamForm=mbeamMode;
	
		// Zero margins keep the buttons compact in the fixed 466x500 window.
		Insets marg=new Insets(0,0,0,0);		
		c.weightx=1.0;
		c.weighty=1.0;
		c.fill=GridBagConstraints.BOTH;
		// REMAINDER puts each option on its own row of the panel.
		c.gridwidth=GridBagConstraints.REMAINDER; 
		c.gridheight=1;
				
		leftPanel=new JPanel();
		leftPanel.setLayout(gridBag);
		
		rightPanel=new JPanel();
		rightPanel.setLayout(gridBag);
	
		btnsPanel=new JPanel();
		btnsPanel.setLayout(gridBag);
		
		noneBox=new JRadioButton("No pipesheet overlay");
		gridBag.setConstraints(noneBox,c);
	 	noneBox.setMargin(marg);
		// None is preselected only when no overlay was requested.
		noneBox.setSelected(!cp&&!bars&&!pig);
		noneBox.addActionListener(this);
		// Pipe sheet overlay choices appear only in the pipe sheet view, and not when terraDV is
		// set.
		noneBox.setVisible(!structures&&!mbeamMode&&!terraDV);
		leftPanel.add(noneBox);			
	
		cpBox=new JRadioButton("Show CP data");
		gridBag.setConstraints(cpBox,c);
	 	cpBox.setMargin(marg);
		cpBox.setSelected(cp);
		cpBox.addActionListener(this);		
		cpBox.setVisible(!structures&&!mbeamMode&&!terraDV);
				
		leftPanel.add(cpBox);
	
		pigBox=new JRadioButton("Show Pigging data");
		gridBag.setConstraints(pigBox,c);
	 	pigBox.setMargin(marg);
		pigBox.setSelected(pig);
		pigBox.addActionListener(this);
		pigBox.setVisible(!structures&&!mbeamMode&&!terraDV);
		leftPanel.add(pigBox);		
		
		barsBox=new JRadioButton("Show pipe sheet bars");
		gridBag.setConstraints(barsBox,c);
	 	barsBox.setMargin(marg);
		barsBox.setSelected(bars);
		barsBox.addActionListener(this);
		barsBox.setVisible(!structures&&!mbeamMode&&!terraDV);
		leftPanel.add(barsBox);
		
		JLabel hSpaceLbl=new JLabel(" ");
		gridBag.setConstraints(hSpaceLbl,c);
		leftPanel.add(hSpaceLbl);
	
		// Model colouring is offered only in the multibeam view.
		apemChk=new JRadioButton("Colour from model (LAS)");
		gridBag.setConstraints(apemChk,c);
		apemChk.setMargin(marg);
		apemChk.setVisible(!structures&&mbeamMode);
		apemChk.setSelected(displayMode==multibeam.displayModes.DataColour);
		apemChk.addActionListener(this);
		leftPanel.add(apemChk);
		
		OSmapBox=new JRadioButton("UK Ordnance Survey map");
		gridBag.setConstraints(OSmapBox,c);
		OSmapBox.setMargin(marg);
		OSmapBox.addActionListener(this);	
		OSmapBox.setVisible(!structures);
		OSmapBox.setSelected(displayMode==multibeam.displayModes.OSmaps);
		leftPanel.add(OSmapBox);
					
		GoogleBox=new JRadioButton("Google maps");
		gridBag.setConstraints(GoogleBox,c);
		GoogleBox.setMargin(marg);
		GoogleBox.setVisible(mbeamMode);
		GoogleBox.setSelected(displayMode==multibeam.displayModes.GoogleMaps);
		GoogleBox.addActionListener(this);
		GoogleBox.setVisible(!structures);
		leftPanel.add(GoogleBox);		
		
		// GeoTIFF background is offered only in the pipe sheet view.
		geotiffChk=new JRadioButton("Transparent GeoTIFF background");
		gridBag.setConstraints(geotiffChk,c);
		geotiffChk.setMargin(marg);			
		geotiffChk.setSelected(displayMode==multibeam.displayModes.GeoTiff);
		geotiffChk.addActionListener(this);
		geotiffChk.setVisible(!structures&&!mbeamMode);
		leftPanel.add(geotiffChk);
				
		falseColourChk=new JRadioButton("Show false colours");
		gridBag.setConstraints(falseColourChk,c);
		falseColourChk.setMargin(marg);
		falseColourChk.setVisible(!structures&&mbeamMode);
		falseColourChk.setSelected(displayMode==multibeam.displayModes.FalseColour);
		falseColourChk.addActionListener(this);
		leftPanel.add(falseColourChk);
		
		noColourChk=new JRadioButton("No false colouring");
		gridBag.setConstraints(noColourChk,c);
		noColourChk.setMargin(marg);
		noColourChk.setVisible(!structures);
		noColourChk.setSelected(displayMode==multibeam.displayModes.NoColour);
		noColourChk.addActionListener(this);
		leftPanel.add(noColourChk);
		
		JLabel hSpaceLbl0=new JLabel(" ");
		gridBag.setConstraints(hSpaceLbl0,c);
		leftPanel.add(hSpaceLbl0);
			
		closedAnomsChk=new JCheckBox("Label closed anomalies");
		gridBag.setConstraints(closedAnomsChk,c);
	 	closedAnomsChk.setMargin(marg);
		closedAnomsChk.setSelected(showClosedAnoms);
		closedAnomsChk.addActionListener(this);
		closedAnomsChk.setVisible(!structures&&!mbeamMode&&!terraDV);
		leftPanel.add(closedAnomsChk);				
		
		JLabel hSpaceLbl9=new JLabel(" ");
		gridBag.setConstraints(hSpaceLbl9,c);
		leftPanel.add(hSpaceLbl9);
		
		kpzBox=new JCheckBox("Overlay KP files on nav screen");
		gridBag.setConstraints(kpzBox,c);
	 	kpzBox.setMargin(marg);
		kpzBox.setSelected(kpz);
		kpzBox.addActionListener(this);
		kpzBox.setVisible(!structures&&!mbeamMode&&!terraDV);
		leftPanel.add(kpzBox);				
		
		manualBtn=new JButton("Additional KP files");				
		c.weighty=1.0;gridBag.setConstraints(manualBtn,c);
		manualBtn.setMargin(marg);
		manualBtn.addActionListener(this);
		manualBtn.setVisible(!structures&&!mbeamMode&&!terraDV);
		leftPanel.add(manualBtn);	

		// No listener is attached to this or the other plain checkboxes; their state is read only
		// when OK is pressed.
		compassChk=new JCheckBox("Show compass rose",compass);
		gridBag.setConstraints(compassChk,c);
	 	compassChk.setMargin(marg);
		compassChk.setVisible(structures);
		leftPanel.add(compassChk);				
		
		snap3Dchk=new JCheckBox("Auto-rotate to snapped event",snap3D);
		gridBag.setConstraints(snap3Dchk,c);
	 	snap3Dchk.setMargin(marg);
		snap3Dchk.setVisible(structures);
		leftPanel.add(snap3Dchk);	
		
		seaChk=new JCheckBox("Show sea level",showSea);
		gridBag.setConstraints(seaChk,c);
	 	seaChk.setMargin(marg);
		seaChk.setVisible(structures);
		leftPanel.add(seaChk);				
		
		seabedChk=new JCheckBox("Show seabed",showSeabed);
		gridBag.setConstraints(seabedChk,c);
	 	seabedChk.setMargin(marg);
		seabedChk.setVisible(structures);
		leftPanel.add(seabedChk);				

		// This checkbox and the ones after it, down to the exposed-pipes box, are shown only in
		// the multibeam view.
		zJumpChk=new JCheckBox("Shade over Z jumps",zJumps);
		gridBag.setConstraints(zJumpChk,c);
	 	zJumpChk.setMargin(marg);
		zJumpChk.setVisible(mbeamMode);
		leftPanel.add(zJumpChk);
		
		showPipeChk=new JCheckBox("Show Pipe/Cable DoB",showPipe);
		gridBag.setConstraints(showPipeChk,c);
	 	showPipeChk.setMargin(marg);
		showPipeChk.setVisible(mbeamMode);
		leftPanel.add(showPipeChk);
		
		label3Dchk=new JCheckBox("Show 3D event labels",show3Dlabels);
		gridBag.setConstraints(label3Dchk,c);
	 	label3Dchk.setMargin(marg);
		label3Dchk.setVisible(mbeamMode);
		leftPanel.add(label3Dchk);
		
		effectsChk=new JCheckBox("Texture effects",showTexture);
		gridBag.setConstraints(effectsChk,c);
	 	effectsChk.setMargin(marg);
		effectsChk.setVisible(mbeamMode);
		leftPanel.add(effectsChk);
				
		scaleChk=new JCheckBox("Show scale",showScale);
		gridBag.setConstraints(scaleChk,c);
	 	scaleChk.setMargin(marg);
		scaleChk.setVisible(mbeamMode);
		leftPanel.add(scaleChk);
		
		JLabel btmSpacerLbl=new JLabel(" ");
		gridBag.setConstraints(btmSpacerLbl,c);
		leftPanel.add(btmSpacerLbl);

		evtBathyChk=new JCheckBox("Bathy from events",evtBathy);
		gridBag.setConstraints(evtBathyChk,c);
	 	evtBathyChk.setMargin(marg);
		evtBathyChk.setVisible(mbeamMode);
		leftPanel.add(evtBathyChk);
		
		exposePipesChk=new JCheckBox("Show pipelines exposed",exposePipes);
		gridBag.setConstraints(exposePipesChk,c);
	 	exposePipesChk.setMargin(marg);
		exposePipesChk.setVisible(mbeamMode);
		leftPanel.add(exposePipesChk);
		
		JLabel btmSpacerLbl2=new JLabel();									/* Stick everything to the top */
		// Weight 100 against the controls' weight of 1 gives this empty label nearly all the spare
		// height.
		c.weighty=100.0;
		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(btmSpacerLbl2,c);
		leftPanel.add(btmSpacerLbl2);
		
		c.weighty=100.0;
		c.gridheight=1;
		// Width 1 leaves the row open, so the right panel sits beside the left panel instead of
		// below it.
		c.gridwidth=1;
		c.insets=new Insets(10,10,10,10);
		gridBag.setConstraints(leftPanel,c);
		
		// In codes-only mode the options panel is built but never added, so the dialog shows just
		// the code table and the buttons.
		if(!codesOnly)
			add(leftPanel);
		
		/* Button groups */
		btnGroup=new ButtonGroup();
		// Adding a button that is already selected to a group that has a selection deselects it.
		// So if cp and pig were both true, cp stays selected and pig is cleared, because cp is
		// added first.
		btnGroup.add(noneBox);
		btnGroup.add(cpBox);
		btnGroup.add(pigBox);
		btnGroup.add(barsBox);
		
		mapGroup=new ButtonGroup();
		// Each radio button was preselected only when the display mode matched its own mode, so at
		// most one starts selected.
		mapGroup.add(GoogleBox);
		mapGroup.add(OSmapBox);
		mapGroup.add(falseColourChk);
		mapGroup.add(noColourChk);
		mapGroup.add(geotiffChk);
		mapGroup.add(apemChk);
		
		/* Right hand panel, code table */
		c.weighty=1.0;								/* Reset GridBagLayout to populate table panel */
		c.weightx=1.0;
		c.gridwidth=GridBagConstraints.REMAINDER; 
		c.insets=new Insets(2,2,2,2);
		c.gridheight=1;
		
		codeTable=new JTable();
		codeTable.setFillsViewportHeight(true);
		codeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);		
		// Cells are never editable, so clicks only change the row selection that getCode reports.
		codesModel=new DefaultTableModel(){			
			@Override
			public boolean isCellEditable(int row, int column){				
				return false;
			}
		};
		
		codeTable.setDefaultRenderer(Object.class,new DefaultTableCellRenderer() {		/* Code table cell renderer */			
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
													boolean hasFocus, int row, int column) {
							
		        // The default renderer returns one shared component for every cell. Both branches
		        // therefore set foreground and background, or colours from one cell would carry
		        // over to the next. Example: unselected row 3 gets grey and row 4 gets white.
		        Component c=super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);		        
		        if(!isSelected){
		        	c.setForeground(Color.black);
		        	c.setBackground((row%2==0)?Color.white:tableAlternate);
		        }else{		        
		        	c.setForeground(Color.white);
		        	c.setBackground(tableSelected);
		        }		 		        
		        return c;		 
		    }
		});		
		
		codeTable.setModel(codesModel);

		// The single column must exist before populateCodesTable adds rows.
		codesModel.addColumn("Primary Codes");
		populateCodesTable();
		// Each code starts as the given filter has it (all selected when none is given), so getCode
		// returns it again for each row the user leaves alone.
		for(int lp=0;lp<codesModel.getRowCount();lp++)
			if(codes==null||lp>=codes.length||"true".equals(codes[lp][1])) codeTable.addRowSelectionInterval(lp,lp);
		
		JScrollPane scrollPane2=new JScrollPane(codeTable);			
		// A tiny preferred size stops the table's row count from setting the panel size; fill and
		// weighty 1000 stretch the pane instead.
		scrollPane2.setPreferredSize(new Dimension(1,1));			
		c.weightx=1.0;			
		// Almost all spare height in the right panel goes to the table rather than to Select All.
		c.weighty=1000;
		c.gridheight=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(scrollPane2,c);
		rightPanel.add(scrollPane2);		
						
		selectAllBtn=new JButton(" Select All ");
		c.weighty=1.0;
		gridBag.setConstraints(selectAllBtn,c);
		selectAllBtn.setMargin(marg);
		selectAllBtn.addActionListener(this);
		rightPanel.add(selectAllBtn);
		
		c.weightx=40.0;					/* Right hand panel wider */
		c.weighty=100.0;
		c.gridheight=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.insets=new Insets(10,10,10,10);
		gridBag.setConstraints(rightPanel,c);
		add(rightPanel);		
		
		okBtn=new JButton("  OK  ");
		c.weighty=1.0;
		c.weightx=1.0;
		c.gridwidth=1;
		c.insets=new Insets(2,2,2,2);
		// OK has width 1 and Cancel has REMAINDER, so the two share one row.
		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(okBtn,c);
		okBtn.setMargin(marg);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);
		
		cancelBtn=new JButton("Cancel");
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(cancelBtn,c);
		cancelBtn.setMargin(marg);
		cancelBtn.addActionListener(this);
		btnsPanel.add(cancelBtn);
		
		// Added after the right panel ended its row, so the buttons form the bottom row of the
		// dialog.
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(btnsPanel,c);
		add(btnsPanel);
	}
	
	/**
	 * Radio buttons and the KP checkbox also send events here, but they match no branch. Options
	 * are only copied out when OK is pressed.
	 */
	public void actionPerformed(ActionEvent evt){
		
		if(evt.getSource()==cancelBtn){				/* Cancel 		*/			
			// okPressed stays false, so callers keep their own settings.
			setVisible(false);
			dispose();
			return;
		}					
		
		if(evt.getSource()==okBtn){					/* OK button pressed */
			// Starts at NoColour and is changed by whichever map/colour button is selected. The
			// group allows only one, so the order of these checks does not matter. If none of them
			// is selected, the mode stays NoColour.
			mbeamDisplayMode=multibeam.displayModes.NoColour;
			if(falseColourChk.isSelected())
				mbeamDisplayMode=multibeam.displayModes.FalseColour;
			if(OSmapBox.isSelected())
				mbeamDisplayMode=multibeam.displayModes.OSmaps;
			if(GoogleBox.isSelected())
				mbeamDisplayMode=multibeam.displayModes.GoogleMaps;
			if(apemChk.isSelected())
				mbeamDisplayMode=multibeam.displayModes.DataColour;
			if(geotiffChk.isSelected())
				mbeamDisplayMode=multibeam.displayModes.GeoTiff;
											
			okPressed=true;
	
			// Reads the controls hidden in this view too; these return the values init gave them.
			doCP=cpBox.isSelected();
			doBars=barsBox.isSelected();
			doKPZ=kpzBox.isSelected();
			doPig=pigBox.isSelected();
			doCompass=compassChk.isSelected();
			doSnap3D=snap3Dchk.isSelected();
			showSea=seaChk.isSelected();
			showPipes=showPipeChk.isSelected();
			showzJumps=zJumpChk.isSelected();
			showSeabed=seabedChk.isSelected();
			closedAnoms=closedAnomsChk.isSelected();
			showScale=scaleChk.isSelected();
			showTextures=effectsChk.isSelected();
			show3Dlabels=label3Dchk.isSelected();
			useEventBathy=evtBathyChk.isSelected();
			showExposedPipes=exposePipesChk.isSelected();
			// Only these settings go to prefs, and only from the multibeam form, the one that shows
			// their boxes. prefs.falseColour is true only for the false colour mode, not for the map
			// or GeoTIFF modes.
			if (mbeamForm) {
				prefs.showzJumps=zJumpChk.isSelected();
				prefs.falseColour=falseColourChk.isSelected();
				prefs.showPipes=showPipeChk.isSelected();
				prefs.showScale=scaleChk.isSelected();
				prefs.showTextures=effectsChk.isSelected();
				prefs.show3Dlabels=label3Dchk.isSelected();
				prefs.useEventBathy=useEventBathy;
			}
			// Runs on OK in every view, including those that changed no prefs values above.
			prefs.savePreferences();											/* Preserve all changes */
										
			setVisible(false);
			dispose();
			return;
		}
		
		if(evt.getSource()==manualBtn){
			JFileChooser jfc=new JFileChooser(dirName);					/* In current directory */
			jfc.setDialogTitle("Load KP files");
			jfc.setMultiSelectionEnabled(true);
			// Each approved use replaces the previous list instead of adding to it. Before the button is
			// used this stays null.
			if(jfc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION)
				extraKPfiles=jfc.getSelectedFiles();					
			return;
		}
		
		if(evt.getSource()==selectAllBtn){
			// Selecting every row makes getCode return "true" for every row index.
			codeTable.selectAll();
			return;
		}		
	}
	
	/* Populates the codes table with the primary event codes */
	private void populateCodesTable(){
		
		// addRow copies the array's values into the model, so the same one-element array is reused
		// for each row.
		String[] row=new String[1];										
		codesModel.setRowCount(0);
		
		// Only non-null primary codes get a row, so table row numbers count primary codes only.
		// Example: if codes 0 and 2 are primary and code 1 is not, table rows 0 and 1 show codes 0
		// and 2.
		for(int lp=0;lp<eCodes.getSize();lp++){
			ecode code=eCodes.getCode(lp);
			if(code!=null&&code.isPrimary()){
				row[0]=code.shortName();
				codesModel.addRow(row);
			}	
		}			
	}
					
	/**
	 * Returns "true" or "false" as text, in the same form as the codes filter the constructor
	 * reads. Indexes count table rows, that is primary codes only, not eCodes positions. Any index
	 * below 0 or at or past the row count gives "false". The table's selection is still readable
	 * after the dialog is disposed.
	 */
	public String getCode(int codeNum){
		if(codeNum>=0&&codeNum<codesModel.getRowCount())
			return codeTable.isRowSelected(codeNum)+"";			
		else
			return "false";
	}
	
	/**
	 * True only if the dialog closed through OK. If it is false, the other getters hold their
	 * initial values.
	 */
	public boolean okPressed()	{return okPressed;}
	public boolean doCP()			{return doCP;}
	public boolean doKPZ()		{return doKPZ;}
	public boolean doBars()		{return doBars;}
	public boolean doPIG()		{return doPig;}
	/**
	 * NoColour unless OK was pressed with a different map/colour button selected.
	 */
	public multibeam.displayModes getDisplayMode()	{return mbeamDisplayMode;}
	public boolean doMbeam()		{return doMbeam;}
	public boolean getCompass()	{return doCompass;}
	public boolean getSnap3D()    {return doSnap3D;}
	public boolean getSea()		{return showSea;}
	public boolean getSeabed()	{return showSeabed;}
	public boolean getShowClosedAnoms()	{return closedAnoms;}
	public boolean getZjumps()	{return showzJumps;}
	public boolean getTextures()	{return showTextures;}
	public boolean getShowPipe()	{return showPipes;}	
	public boolean getShowScale()	{return showScale;}
	public boolean getShow3Dlabels()	{return show3Dlabels;}
	public boolean getUseEventBathy()	{return useEventBathy;}
	public boolean getExposePipes()	{return showExposedPipes;}
	/**
	 * Null unless the chooser was approved at least once; otherwise the files from the last
	 * approved pick.
	 */
	public File[] getExtraKPZ()	{return extraKPfiles;}	
}
