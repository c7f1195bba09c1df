import data.geotiff;
import data.multibeam;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Vector;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import utils.dvCore;

/**
 * Panel that builds and hosts the event viewer. It is its own listener for every button, menu
 * item, scrollbar and mouse event it creates, so actionPerformed and adjustmentValueChanged must
 * tell the sources apart.
 */
public class visualiser extends JPanel implements ActionListener,AdjustmentListener,MouseMotionListener,MouseListener,MouseWheelListener{
	private boolean showAlphaPanel=true;
	private boolean editable=false;
	private boolean GoogleMapMode=false;
	private String mbeamTable1;
	private double squareSize=5;
	private Vector<Point> squares;
	private int boxNum=0;
	private String startkps;
	private String startfiles;
	private String asset;		
	private JPanel canvas;
	private JPanel topP;
	private JScrollBar xscroll,yscroll;
	/**
	 * Static, so every visualiser shares one texture, and each createGUI call replaces it for all
	 * of them.
	 */
	private static BufferedImage texture;
	private geotiff geoTiff=null;
	private boolean simple=false;	
	private JButton zoominBtn,zoomoutBtn,anomsBtn,gotoBtn,xpBtn,nextBtn,prevBtn,videoBtn,overlayBtn,structureBtn,fnBtn;
	private JButton mbeamBtn,pictureBtn,timeBtn,latLongBtn,w3wBtn;
	private JCheckBox detailChk;
	private JComboBox heightChoice,speedChoice;
	private JPanel controlsPanel,speedPanel,speedCanvas;
	private JRadioButton pipeSel,navSel,barSel;
	private enum dMode{PIPE,NAV,BAR,RISER};
	private dMode displayMode=dMode.NAV;
	private JPopupMenu popMenu;
	private JMenuItem popNth,popCP,popBathyTime,popBathyKP,popTime,popLatLong,popW3W,popRecomputeEN,popRecomputeKPDCC,popFillGaps,popMergeNav;
	private JTextField kpText,eText,nText,depthText,dccText,dobText;
	private JTextField dateText,timeText,clocalText,cmsbText,cp1Text,cp2Text,anomText;
	private JTextField xText,yText,zText,distText,spanhText,spanlText,commentText,latText,longText;
	private JComboBox location;
	private JComboBox vchannelSel;
	private JLabel vchanLbl;
	private JPanel alphaPanel;
	private JButton codeBtn,nextAnomBtn,commitBtn,deleteBtn,insertBtn;
	private JPanel editPanel;
	/**
	 * Builds the whole component tree once, from the current values of simple, editable,
	 * displayMode, showAlphaPanel and boxNum. Components are added only when those flags allow, so
	 * changing a flag after this runs does not add or remove controls. The data loads at the end
	 * run only after every listener target exists.
	 */
	private void createGUI(){
		GridBagLayout gridBag=new GridBagLayout();
		GridBagConstraints c=new GridBagConstraints();
		// One GridBagConstraints object is reused for every component. setConstraints stores a
		// copy, so each component keeps the values c held when it was registered. The order of
		// edits to c before each setConstraints call decides the layout.
		c.weightx=1000;
		c.weighty=1000;
		c.fill=GridBagConstraints.BOTH;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER;
		

		// The same GridBagLayout instance is set on several panels. Its constraints are kept per
		// component, so each component needs its own setConstraints call before it is added.
		setLayout(gridBag);	
		gridBag.setConstraints(this,c);
		this.addMouseWheelListener(this);
		this.addMouseMotionListener(this);
		this.addMouseListener(this);				

		Insets margin=new Insets(0,0,0,0);
		// Negative side insets pull the icon buttons tighter than their default margin. Simple
		// mode uses positive insets for larger buttons.
		Insets btnMargin=new Insets(0,-4,0,-4);
		if (simple) btnMargin=new Insets(2,4,2,4);
		topP=new JPanel();
		topP.setLayout(gridBag);
		c.weightx=1000;
		c.weighty=1000;
		c.fill=GridBagConstraints.BOTH;
		// RELATIVE in both directions gives the canvas every column and row but the last. That
		// leaves the last column for yscroll, the last row for xscroll, and the corner for the
		// empty spacer panel.
		c.gridwidth=GridBagConstraints.RELATIVE;
		c.gridheight=GridBagConstraints.RELATIVE;
		
		canvas=new JPanel();
	
		gridBag.setConstraints(canvas,c);
		topP.add(canvas);
		
		// weightx is dropped to 1 so the vertical scrollbar stays narrow and the canvas (1000)
		// takes the spare width.
		c.weightx=1;
		c.fill=GridBagConstraints.VERTICAL;
		c.gridwidth=GridBagConstraints.REMAINDER;
		yscroll=new JScrollBar(JScrollBar.VERTICAL,1,1,0,2);
		yscroll.setBackground(Color.lightGray);
		yscroll.addAdjustmentListener(this);
		gridBag.setConstraints(yscroll,c);
		topP.add(yscroll);

		c.weightx=1000;
		// weighty 0 keeps the horizontal scrollbar row at its preferred height.
		c.weighty=0;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridheight=1;
		c.gridwidth=GridBagConstraints.RELATIVE;
		xscroll=new JScrollBar(JScrollBar.HORIZONTAL,1,1,0,2);
		xscroll.addAdjustmentListener(this);
		xscroll.setBackground(Color.lightGray);
		gridBag.setConstraints(xscroll,c);
		topP.add(xscroll);

		c.weightx=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		JPanel space=new JPanel();
		gridBag.setConstraints(space,c);
		topP.add(space);

			



		// The popup is only built here. Nothing in this method attaches it to a component.
		popMenu=new JPopupMenu();
		popNth=new JMenuItem("Filter every Nth");
		popNth.addActionListener(this);
		popMenu.add(popNth);
		popFillGaps=new JMenuItem("Fill Gaps");
		popFillGaps.addActionListener(this);
		popMenu.add(popFillGaps);
		popCP=new JMenuItem("Merge CP");
		popCP.addActionListener(this);
		popMenu.add(popCP);
		popBathyKP=new JMenuItem("Merge Bathy by KP");
		popBathyKP.addActionListener(this);
		popMenu.add(popBathyKP);
		popBathyTime=new JMenuItem("Merge Bathy by time");
		popBathyTime.addActionListener(this);
		popMenu.add(popBathyTime);
		
		popMergeNav=new JMenuItem("Merge Nav by KP");
		popMergeNav.addActionListener(this);
		popMenu.add(popMergeNav);
		popRecomputeEN=new JMenuItem("Recompute E/N");
		popRecomputeEN.addActionListener(this);
		popMenu.add(popRecomputeEN);
		popRecomputeKPDCC=new JMenuItem("Recompute KP/DCC");
		popRecomputeKPDCC.addActionListener(this);
		popMenu.add(popRecomputeKPDCC);
		popTime=new JMenuItem("Adjust start time");
		popTime.addActionListener(this);
		popMenu.add(popTime);
		
		popLatLong=new JMenuItem("Generate lat/long");
		popLatLong.addActionListener(this);
		popMenu.add(popLatLong);
		popW3W=new JMenuItem("Gen. What 3 Words");
		popW3W.addActionListener(this);
		popMenu.add(popW3W);
			
		c.fill=GridBagConstraints.HORIZONTAL;
		c.weighty=1;
		c.weightx=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER;
		
		alphaPanel=new JPanel();
		alphaPanel.setLayout(gridBag);	
		gridBag.setConstraints(alphaPanel,c);
		alphaPanel.setVisible(showAlphaPanel);

	
		
	
		codeBtn=new JButton(" ");
		codeBtn.setToolTipText("Select event code");
		c.gridheight=1;
		// The code button spans 6 columns in the full form and 3 in simple mode. Each label/field
		// pair below uses 1 + 2 columns, and the last field in a row uses REMAINDER to end the
		// row.
		c.gridwidth=6;
		if (simple) c.gridwidth=3;
		gridBag.setConstraints(codeBtn,c);
		codeBtn.addActionListener(this);
		codeBtn.setMargin(margin);
		alphaPanel.add(codeBtn);
		
	
		JLabel kpLabel=new JLabel(" KP ");
		kpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(kpLabel,c);
		alphaPanel.add(kpLabel);
		kpText=new JTextField("",7);
		kpText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(kpText,c);
		alphaPanel.add(kpText);
	
		JLabel dateLabel=new JLabel(" Date ");
		dateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(dateLabel,c);
		alphaPanel.add(dateLabel);
		dateText=new JTextField("",7);
		dateText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(dateText,c);
		alphaPanel.add(dateText);

		JLabel timeLabel=new JLabel(" Time ");
		timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(timeLabel,c);
		alphaPanel.add(timeLabel);
		timeText=new JTextField("",7);
		timeText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(timeText,c);
		alphaPanel.add(timeText);
	
		JLabel eLabel=new JLabel(" E ");
		eLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(eLabel,c);
		alphaPanel.add(eLabel);
		eText=new JTextField("",7);
		eText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(eText,c);
		alphaPanel.add(eText);

		JLabel nLabel=new JLabel(" N ");
		nLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(nLabel,c);
		alphaPanel.add(nLabel);
		nText=new JTextField("",7);
		nText.setEditable(editable);
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(nText,c);
		alphaPanel.add(nText);

		c.gridwidth=1;

		// && binds tighter than ||, so this reads (!dpUser && !imUser) || simple. Only dp or im
		// users outside simple mode get the Next Anom# button. Everyone else gets a plain label,
		// which is not added in simple mode.
		if (!dvCore.dpUser() && !dvCore.imUser() || simple){
			JLabel anomLabel=new JLabel("Anomaly ");
			anomLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			gridBag.setConstraints(anomLabel,c);
			if (!simple) alphaPanel.add(anomLabel);
		}	else{
			nextAnomBtn=new JButton("Next Anom#");
			nextAnomBtn.addActionListener(this);
			nextAnomBtn.setMargin(margin);
			gridBag.setConstraints(nextAnomBtn,c);
			if (!simple) alphaPanel.add(nextAnomBtn);
		}
		anomText=new JTextField("",7);
		anomText.setToolTipText("Allocate next unused numeric anomaly number");
		anomText.setEditable(false);
		// The anomaly number can be typed only by dp or im users, and only when boxNum is 0. For
		// everyone else it stays read-only whatever editable is.
		if ((dvCore.dpUser() || dvCore.imUser()) && boxNum==0) anomText.setEditable(true);
	
		c.gridwidth=2;
		gridBag.setConstraints(anomText,c);
		if (!simple) alphaPanel.add(anomText);
		
		JLabel depthLabel=new JLabel(" Depth ");
		if (simple) depthLabel.setText(" Height ");
		depthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(depthLabel,c);
		alphaPanel.add(depthLabel);
	
		depthText=new JTextField("",7);
		depthText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(depthText,c);
		alphaPanel.add(depthText);
		
		JLabel dobLabel=new JLabel(" Dp.DoB ");
		dobLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(dobLabel,c);
		// In simple mode many fields are created and registered but never added. Their constraints
		// are then unused, but the fields are non-null for code that reads or writes them.
		if (!simple) alphaPanel.add(dobLabel);
	
		dobText=new JTextField("",7);
		dobText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(dobText,c);
		if (!simple) alphaPanel.add(dobText);
		
		JLabel clocalLabel=new JLabel(" Dp.Cover ");
		clocalLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(clocalLabel,c);
		if (!simple) alphaPanel.add(clocalLabel);
		clocalText=new JTextField("",7);
		clocalText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(clocalText,c);
		if (!simple) alphaPanel.add(clocalText);

		JLabel cmsbLabel=new JLabel(" Dp.MSB ");
		cmsbLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(cmsbLabel,c);
		if (!simple) alphaPanel.add(cmsbLabel);
		cmsbText=new JTextField("",7);
		cmsbText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(cmsbText,c);
		if (!simple) alphaPanel.add(cmsbText);
		
		JLabel cp1Label=new JLabel(" CP1 ");
		cp1Label.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(cp1Label,c);
		if (!simple) alphaPanel.add(cp1Label);
		cp1Text=new JTextField("",7);
		cp1Text.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(cp1Text,c);
		if (!simple) alphaPanel.add(cp1Text);

		JLabel cp2Label=new JLabel(" CP2 ");
		cp2Label.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(cp2Label,c);
		if (!simple) alphaPanel.add(cp2Label);
		cp2Text=new JTextField("",7);
		cp2Text.setEditable(editable);
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(cp2Text,c);
		if (!simple) alphaPanel.add(cp2Text);



		JLabel spanhLabel=new JLabel("Span height ");
		spanhLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(spanhLabel,c);
		if (!simple) alphaPanel.add(spanhLabel);
		spanhText=new JTextField("",7);
		spanhText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(spanhText,c);
		if (!simple) alphaPanel.add(spanhText);

		JLabel spanlLabel=new JLabel("Span length ");
		spanlLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(spanlLabel,c);
		if (!simple) alphaPanel.add(spanlLabel);
		spanlText=new JTextField("",7);
		spanlText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(spanlText,c);
		if (!simple) alphaPanel.add(spanlText);



		JLabel dccLabel=new JLabel(" DCC ");
		dccLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(dccLabel,c);
		if (!simple) alphaPanel.add(dccLabel);
		dccText=new JTextField("",7);
		dccText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(dccText,c);
		if (!simple) alphaPanel.add(dccText);

		JLabel distLabel=new JLabel("Distance ");
		distLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(distLabel,c);
		if (!simple) alphaPanel.add(distLabel);
		distText=new JTextField("",7);
		distText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(distText,c);
		if (!simple) alphaPanel.add(distText);
		
		JLabel xLabel=new JLabel("X ");
		if (simple) xLabel.setText("Speed ");
		xLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(xLabel,c);
		alphaPanel.add(xLabel);
		xText=new JTextField("",7);
		xText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(xText,c);
		alphaPanel.add(xText);
		
		JLabel yLabel=new JLabel("Y ");
		if (simple) yLabel.setText("Heart ");
		yLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(yLabel,c);
		alphaPanel.add(yLabel);
		yText=new JTextField("",7);
		yText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(yText,c);
		alphaPanel.add(yText);
	
		JLabel zLabel=new JLabel("Z ");
		if (simple) zLabel.setText("Cadence ");
		zLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(zLabel,c);
		alphaPanel.add(zLabel);
		zText=new JTextField("",7);
		zText.setEditable(editable);
		c.gridwidth=2;
		// The Z field ends the row only in the full form. In simple mode the row carries on to Lat
		// and Long, and Long ends it.
		if (!simple) c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(zText,c);
		alphaPanel.add(zText);
		
		JLabel latLabel=new JLabel("Lat ");
		latLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(latLabel,c);
		// Lat/Long are always added but shown only in simple mode. The grid cells they occupy in
		// the full form are hidden, so they take no space.
		latLabel.setVisible(simple);
		alphaPanel.add(latLabel);
		latText=new JTextField("",7);
		latText.setEditable(editable);
		c.gridwidth=2;
		gridBag.setConstraints(latText,c);
		latText.setVisible(simple);
		alphaPanel.add(latText);
	
		JLabel longLabel=new JLabel("Long ");
		longLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(longLabel,c);
		longLabel.setVisible(simple);
		alphaPanel.add(longLabel);
		longText=new JTextField("",7);
		longText.setEditable(editable);
		c.gridwidth=2;
		if (simple) c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(longText,c);
		longText.setVisible(simple);
		alphaPanel.add(longText);	
			
		JLabel locLabel=new JLabel("Location ");
		locLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(locLabel,c);
		if (!simple) alphaPanel.add(locLabel);
		location=new JComboBox();
		location.addItem("not set");
		location.addItem("North");
		location.addItem("South");
		location.addItem("East");
		location.addItem("West");
		location.addItem("Above");
		location.addItem("Under");
		location.addItem("Around");
		location.addItem("On track");
		location.addItem("Both sides");
		location.setEnabled(editable);
		c.gridwidth=2;
		gridBag.setConstraints(location,c);
		if (!simple) alphaPanel.add(location);			

		vchanLbl=new JLabel(" Video channel");
		c.gridwidth=1;
		vchanLbl.setHorizontalAlignment(SwingConstants.RIGHT);
		gridBag.setConstraints(vchanLbl,c);
		vchannelSel=new JComboBox();
		vchannelSel.addItem("0");
		vchannelSel.addItem("1");
		vchannelSel.addItem("2");
		vchannelSel.addItem("3");
		c.gridwidth=2;
		gridBag.setConstraints(vchannelSel,c);
		// The channel selector always exists, but only dp users outside simple mode see it.
		if (dvCore.dpUser() && !simple){
			alphaPanel.add(vchanLbl);
			alphaPanel.add(vchannelSel);
		}


		JLabel commentLabel=new JLabel(" Comment ");
		commentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		c.gridwidth=1;
		gridBag.setConstraints(commentLabel,c);
		alphaPanel.add(commentLabel);
		commentText=new JTextField("",30);
		commentText.setEditable(editable);
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(commentText,c);
		alphaPanel.add(commentText);
		
		c.fill=GridBagConstraints.BOTH;
		c.weighty=1;
		c.weightx=1;
		c.gridheight=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		editPanel=new JPanel();
		editPanel.setLayout(gridBag);	
		gridBag.setConstraints(editPanel,c);
		// The edit panel's visibility is set again after its buttons are added, to follow
		// showAlphaPanel. The later call is the one that applies.
		editPanel.setVisible(editable || (dvCore.imUser() && boxNum==0));


		insertBtn=new JButton("Insert");
		insertBtn.setToolTipText("Create new event after current");
		insertBtn.addActionListener(this);
		insertBtn.setMargin(margin);
		gridBag.setConstraints(insertBtn,c);
		insertBtn.setVisible(editable);
		editPanel.add(insertBtn);
		
		// Commit is always added, even when Insert and Delete are hidden because the panel is not
		// editable. In that case the edit panel holds just Commit for im users on boxNum 0.
		commitBtn=new JButton(" Commit ");
		commitBtn.setToolTipText("Save changes to current event");
		commitBtn.addActionListener(this);
		commitBtn.setMargin(margin);
		commitBtn.setBackground(new Color(0,160,0));
		commitBtn.setForeground(Color.white);
		gridBag.setConstraints(commitBtn,c);
		
editPanel.add(commitBtn);
		
		deleteBtn=new JButton("Delete");
		deleteBtn.setToolTipText("Delete current event. Doesn't save file.");
		deleteBtn.addActionListener(this);
		deleteBtn.setMargin(margin);
		deleteBtn.setVisible(editable);
		deleteBtn.setBackground(new Color(160,0,0));
		deleteBtn.setForeground(Color.white);
		// REMAINDER height makes Delete the last row of the edit panel.
		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(deleteBtn,c);
		editPanel.add(deleteBtn);
		editPanel.setVisible(showAlphaPanel);

		
		c.fill=GridBagConstraints.BOTH;
		c.weighty=1;
		c.weightx=1;
		c.gridwidth=1;
		c.gridheight=1;
		
		controlsPanel=new JPanel();
		controlsPanel.setLayout(gridBag);	
		gridBag.setConstraints(controlsPanel,c);
		
		speedPanel=new JPanel();
		speedPanel.setLayout(gridBag);	
		speedPanel.setMinimumSize(new Dimension(60,60));
		gridBag.setConstraints(speedPanel,c);
		
		

		zoominBtn=new JButton("");
		zoominBtn.setToolTipText("Zoom in, also done by holding down mouse thumbwheel and scrolling");
		zoominBtn.setIcon(dvCore.getIcon("zoomIn.png"));
		zoominBtn.addActionListener(this);
		zoominBtn.setMargin(btnMargin);
		// gridheight stays REMAINDER for every control that follows, so the whole controls panel
		// is one row.
		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(zoominBtn,c);
		controlsPanel.add(zoominBtn);

		zoomoutBtn=new JButton("");
		zoomoutBtn.setToolTipText("Zoom out, also done by holding down mouse thumbwheel and scrolling");
		zoomoutBtn.setIcon(dvCore.getIcon("zoomOut.png"));
		zoomoutBtn.addActionListener(this);
		zoomoutBtn.setMargin(btnMargin);
		gridBag.setConstraints(zoomoutBtn,c);
		controlsPanel.add(zoomoutBtn);

		anomsBtn=new JButton("Anomalies");
		anomsBtn.setToolTipText("View anomalies for selected event file");
		anomsBtn.addActionListener(this);
		anomsBtn.setMargin(btnMargin);
		gridBag.setConstraints(anomsBtn,c);
		if (!simple) controlsPanel.add(anomsBtn);

		pictureBtn=new JButton("Pictures 0");
		pictureBtn.setToolTipText("View any still images for selected event");
		pictureBtn.addActionListener(this);
		pictureBtn.setMargin(btnMargin);
		gridBag.setConstraints(pictureBtn,c);
		if (!simple) controlsPanel.add(pictureBtn);

		videoBtn=new JButton("Video");
		videoBtn.setToolTipText("View video for selected event");
		videoBtn.addActionListener(this);
		videoBtn.setMargin(btnMargin);
		gridBag.setConstraints(videoBtn,c);
		controlsPanel.add(videoBtn);
		
		xpBtn=new JButton("Profiles");
		xpBtn.setToolTipText("View long and transverse profiles for selected event file");
		xpBtn.addActionListener(this);
		xpBtn.setMargin(btnMargin);
		gridBag.setConstraints(xpBtn,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(xpBtn);
		
		mbeamBtn=new JButton("Multibeam");
		mbeamBtn.setToolTipText("View multibeam data centred on selected event");
		mbeamBtn.addActionListener(this);
		mbeamBtn.setMargin(btnMargin);
		gridBag.setConstraints(mbeamBtn,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(mbeamBtn);

		structureBtn=new JButton("Structure");
		structureBtn.setToolTipText("View associated structure / 360 image");
		structureBtn.addActionListener(this);
		structureBtn.setMargin(btnMargin);
		gridBag.setConstraints(structureBtn,c);
		if (displayMode!=dMode.RISER) controlsPanel.add(structureBtn);
		
		overlayBtn=new JButton("Overlay");
		overlayBtn.setToolTipText("Set viewing overlays such as maps and event codes");
		overlayBtn.addActionListener(this);
		overlayBtn.setMargin(btnMargin);
		gridBag.setConstraints(overlayBtn,c);
		controlsPanel.add(overlayBtn);
		
		gotoBtn=new JButton("GoToKP");
		gotoBtn.setToolTipText("Move to event at desired KP");
		gotoBtn.addActionListener(this);
		gotoBtn.setMargin(btnMargin);
		gridBag.setConstraints(gotoBtn,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(gotoBtn);
		

		timeBtn=new JButton("Start time");
		timeBtn.setToolTipText("Adjust start time of event file");
		timeBtn.addActionListener(this);
		timeBtn.setMargin(btnMargin);
		gridBag.setConstraints(timeBtn,c);
		if (simple) controlsPanel.add(timeBtn);
		
		latLongBtn=new JButton("Gen. Lat/Long");
		latLongBtn.setToolTipText("Generate lat/long for events");
		latLongBtn.addActionListener(this);
		latLongBtn.setMargin(btnMargin);
		gridBag.setConstraints(latLongBtn,c);
		if (simple) controlsPanel.add(latLongBtn);
		

		w3wBtn=new JButton("Gen. W3W");
		w3wBtn.setToolTipText("Generate What Three Words for events");
		w3wBtn.addActionListener(this);
		w3wBtn.setMargin(btnMargin);
		gridBag.setConstraints(w3wBtn,c);
		if (simple) controlsPanel.add(w3wBtn);
		
				
		prevBtn=new JButton("");
		prevBtn.setToolTipText("Move to previous event, also by mouse thumbwheel");	
		prevBtn.setIcon(dvCore.getIcon("left.png"));
		prevBtn.addActionListener(this);
		prevBtn.setMargin(btnMargin);
		gridBag.setConstraints(prevBtn,c);
		controlsPanel.add(prevBtn);
	
		
		nextBtn=new JButton("");
		nextBtn.setToolTipText("Move to next event, also by mouse thumbwheel");
		nextBtn.setIcon(dvCore.getIcon("right.png"));
		nextBtn.addActionListener(this);
		nextBtn.setMargin(btnMargin);
		gridBag.setConstraints(nextBtn,c);
		controlsPanel.add(nextBtn);		
		
		if (editable && !simple){
			fnBtn=new JButton("Functions");
			fnBtn.setToolTipText("Functions to manipulate data");
			fnBtn.addActionListener(this);
			fnBtn.setMargin(btnMargin);
			gridBag.setConstraints(fnBtn,c);
			controlsPanel.add(fnBtn);		
		}
		
		// The empty labels with weightx 100 act as springs. They soak up spare width so the groups
		// of controls stay apart instead of stretching.
		JLabel middleLbl=new JLabel("");
		c.weightx=100;
		gridBag.setConstraints(middleLbl,c);
		controlsPanel.add(middleLbl);
	
			
		detailChk=new JCheckBox("Detail");
		detailChk.setSelected(showAlphaPanel);
		detailChk.addActionListener(this);
		detailChk.setMargin(margin);
		c.weightx=1;
		gridBag.setConstraints(detailChk,c);
		controlsPanel.add(detailChk);
		
		JLabel spdLbl=new JLabel(" Graph");
		gridBag.setConstraints(spdLbl,c);
		controlsPanel.add(spdLbl);
		speedChoice=new JComboBox();
		// Heavyweight popups keep the list visible when it overlaps a heavyweight component. The
		// same applies to heightChoice.
		speedChoice.setLightWeightPopupEnabled(false);
		// The listener is attached before the items. Adding the first item to an empty combo box
		// selects it and fires an action event, and setSelectedIndex(5) fires another.
		// actionPerformed therefore runs while later fields such as heightChoice are still null.
		speedChoice.addActionListener(this);
		speedChoice.addItem("Off");
		speedChoice.addItem("Speed");
		speedChoice.addItem("Height");
		speedChoice.addItem("Heart");
		speedChoice.addItem("Cadence");
		speedChoice.addItem("All");
		// Index 5 is "All". The indices follow the addItem order above.
		speedChoice.setSelectedIndex(5);
		gridBag.setConstraints(speedChoice,c);
		if (simple) controlsPanel.add(speedChoice);
		

		JLabel middleLbl2=new JLabel("");
		c.weightx=100;
		gridBag.setConstraints(middleLbl2,c);
		controlsPanel.add(middleLbl2);
		
		JLabel dobLbl=new JLabel("Heights");
		c.weightx=1;
		gridBag.setConstraints(dobLbl,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(dobLbl);
		heightChoice=new JComboBox();
		heightChoice.setLightWeightPopupEnabled(false);
		heightChoice.addActionListener(this);
		heightChoice.addItem("Normal");
		heightChoice.addItem("Events");
		gridBag.setConstraints(heightChoice,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(heightChoice);
		
		JLabel middleLbl3=new JLabel("");
		c.weightx=100;
		// When the Line/Nav/Bar buttons are not added (riser or simple mode), this spacer must end
		// the row itself.
		if (displayMode==dMode.RISER || simple) c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(middleLbl3,c);
		controlsPanel.add(middleLbl3);
						
		pipeSel=new JRadioButton("Line");
		pipeSel.setSelected(displayMode==dMode.PIPE);
		pipeSel.addActionListener(this);
		pipeSel.setMargin(margin);
		c.weightx=1;
		gridBag.setConstraints(pipeSel,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(pipeSel);
		
		navSel=new JRadioButton("Nav");
		navSel.setSelected(displayMode==dMode.NAV);
		navSel.addActionListener(this);
		navSel.setMargin(margin);
		gridBag.setConstraints(navSel,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(navSel);
		
		barSel=new JRadioButton("Bar");
		barSel.setSelected(displayMode==dMode.BAR);
		barSel.addActionListener(this);
		barSel.setMargin(margin);
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(barSel,c);
		if (displayMode!=dMode.RISER && !simple) controlsPanel.add(barSel);
		
		// The group makes the three display-mode buttons mutually exclusive, even when they are
		// not added to the panel.
		ButtonGroup bg=new ButtonGroup();
		bg.add(pipeSel);
		bg.add(navSel);
		bg.add(barSel);
		
		
		
		
		c.gridheight=GridBagConstraints.REMAINDER;
		c.gridwidth=GridBagConstraints.REMAINDER;

		
		speedCanvas=new JPanel();
		speedCanvas.setMinimumSize(new Dimension(60,60));
		speedCanvas.setPreferredSize(new Dimension(60,60));
		gridBag.setConstraints(speedCanvas,c);
		speedPanel.add(speedCanvas);
		// The speed graph panel is added only in simple mode. Elsewhere it is hidden and never
		// added to this panel.
		c.weightx=10000;
		c.weighty=1000;
		c.fill=GridBagConstraints.BOTH;			
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=1;
		gridBag.setConstraints(speedPanel,c);
		if (simple) add(speedPanel); else	speedPanel.setVisible(false);

		// weighty 10000 against 1 for the controls and detail rows gives almost all extra height
		// to the canvas area.
		c.weighty=10000;
		gridBag.setConstraints(topP,c);
		add(topP);
	
		
		c.weighty=1;
		gridBag.setConstraints(controlsPanel,c);
		add(controlsPanel);	
		
		c.weighty=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		// This test is the exact negation of the one that adds editPanel below. When the edit
		// panel is present, alphaPanel spans 14 columns and editPanel takes the rest of the row.
		// Otherwise alphaPanel fills the row.
		if (!editable && (!dvCore.imUser() || boxNum!=0)) c.gridwidth=GridBagConstraints.REMAINDER;
		else c.gridwidth=14;
		c.weightx=3;
		gridBag.setConstraints(alphaPanel,c);
		add(alphaPanel);	
		c.weightx=1;
		c.gridwidth=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(editPanel,c);
		if (editable || (dvCore.imUser() && boxNum==0)) add(editPanel);		
	
		
		texture=getSeaTexture();
		
		// GoogleMapMode follows simple and is assigned before the KP and event files are loaded.
		GoogleMapMode=simple;
		loadKPfiles(startkps);
		loadEventFiles(startfiles);
		
		if (mbeamTable1!=null){
			// The match ignores case and covers ".tiff" too. Any other name is treated as a
			// multibeam table, and its grid squares and square size are taken from it.
			if (mbeamTable1.toLowerCase().contains(".tif")==false){
				multibeam mb=new multibeam(asset,mbeamTable1,40,0,0);
				squares=mb.getSquares();
				squareSize=mb.getSquareSize();
			}	else{
				try{			
					// GeoTIFF is given as "name|year"
					int posn=mbeamTable1.indexOf("|");
					Integer i=new Integer(mbeamTable1.substring(posn+1));
					int year=i.intValue();
					mbeamTable1=mbeamTable1.substring(0,posn);
					String path=dvCore.getDirectory(asset,dvCore.filetypes.GEOTIFF,year,"",true);
								geoTiff=new geotiff(path+mbeamTable1,false);
					// On bad coordinates both geoTiff and mbeamTable1 are cleared, so later code
					// sees no bathymetry source at all.
					if (!geoTiff.validCoordinates()){
						geoTiff=null;
						dvCore.logger.severe("GeoTIFF "+mbeamTable1+" has bad co-ordinates");
						JOptionPane.showMessageDialog(this,"GeoTIFF "+mbeamTable1+" has bad co-ordinates.","DataVerse",JOptionPane.ERROR_MESSAGE);
						mbeamTable1=null;
					}				
				}	catch(Exception ex){
					dvCore.logger.severe("Error parsing GeoTIFF name");
				}
			}
		}
		// Runs last, after the KP, event and bathymetry sources are loaded. setScrollbars comes
		// after updateExtents.
		updateExtents();
		setScrollbars();		
		repaint();
	}
}
