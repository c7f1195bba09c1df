/*
 * Shows a structure's 3D model in a Swing window, with the events recorded against it, and lets
 * the user pick, edit, place and save those events. The constructor builds the toolbar, the Java
 * 3D canvas, the event table and a hidden detail form, then loads the model into the transform
 * group `tg`. Overlays (seabed, sea, labels, event icons and compass) are added as tagged
 * BranchGroups under `tg`. `updateScene` drops and rebuilds those overlays whenever the selection,
 * the filters or the event positions change. Picks in the canvas, table selections and the time
 * buttons all set `snappedEvent`, and most actions then refill the form, rebuild the table and
 * rebuild the scene in that order.
 */
import com.interactivemesh.j3d.interchange.x3d.X3dModelLoader;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.lw3d.Lw3dLoader;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickIntersection;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import data.anomList;
import data.anomaly;
import data.dataSheet;
import data.dsList;
import data.eCodes;
import data.ecode;
import data.event;
import data.eventList;
import data.label3D;
import data.models3D;
import data.workScope;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfigTemplate;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.imageio.ImageIO;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Font3D;
import javax.media.j3d.FontExtrusion;
import javax.media.j3d.Geometry;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleStripArray;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.j3d.loaders.stl.STLFileReader;

import com.sun.j3d.loaders.objectfile.ObjectFile;
import utils.dvCore;
import utils.videoPlayer;
import utils.videoPlayerMac;

public class structs3d extends JFrame implements ActionListener,MouseListener,ListSelectionListener
  {
  /**
   * Background colour of the 3D view, applied by addLights across the whole of `bounds`.
   */
  private final Color3f back3Dcol=new Color3f(0.017f,0.267f,0.408f);
  /**
   * One colour shared by the ambient light and both directional lights, so all three brighten the
   * scene equally.
   */
  private final Color3f alColour=new Color3f(0.5f,0.5f,0.57f);
  /**
   * Created in the constructor with radius 100000 around the origin, and used as the background,
   * light and orbit bounds, so anything farther out loses lighting and mouse control.
   */
  private BoundingSphere bounds;
  /**
   * Root of the content graph. It goes live in the constructor, which is why it carries the child
   * and detach capabilities.
   */
  private BranchGroup brGroup=null;
  private SimpleUniverse u;
  private PickCanvas pickCanvas=null;
  /**
   * Holds the loaded model and every overlay. rotateZ turns it as a whole, and updateScene removes
   * only its BranchGroup children that carry user data, so model nodes added directly by the
   * loaders survive a rebuild.
   */
  private TransformGroup tg=null;
  private OrbitBehavior orbitB=null;
  /**
   * Bold font at size 0.75 with a 0.01 extrusion, shared by all event icons and free 3D labels.
   */
  private Font3D font3d;
  private Appearance appYellow,appRed,appGreen,appBlue;
  private Appearance appPipe;
  private Appearance appSeabed;
  private Appearance appSea;
  private Appearance appCompass;
  private static Canvas3D canvas3d;
  private JButton grabBtn;
  
  private String asset;
  private dataSheet ds;
  /**
   * Currently selected event. It is drawn in blue, is the target of Commit, Delete, Location and
   * the picture and video buttons, and is the starting point for the time arrows.
   */
  private event snappedEvent=null;
  private boolean showCompass=true,showSea=true,showSeabed=true,snap3D=true;
  /**
   * Set by the Location button. The next left click in the canvas consumes it and moves
   * `snappedEvent` to the clicked point instead of selecting.
   */
  private boolean locatingIconMode=false;
  /**
   * Returned by parseDouble for unparsable text. An entered value of exactly -54321 is therefore
   * rejected as bad too.
   */
  private final double BAD_DOUBLE=-54321;
  /**
   * Largest raw extent of an STL model. It stays 1 for the other formats, so their event icons
   * always use the smaller 0.03 scale in addSingleEvent.
   */
  private double maxDimension=1;

  private vsDialog vSoftDialog=null;
  private Object videoDialog=null;
  private final double scale=10000D;
  /**
   * Side lengths in metres of the seabed and sea grids. At 0.5 m cells the seabed is 320 by 320
   * heights and the sea is 160 by 160.
   */
  private final int seabedSize=160;
  private final int seaSize=80;
  /**
   * Channel saved at the last commit, preset into the selector when a new event is created.
   */
  private int lastVideoChannel=0;
  /**
   * One row per primary event code: the code and the string "true" or "false". isEnabled reads it
   * to filter both the table and the 3D icons.
   */
  private String codeFilter[][]=null;
  /**
   * Raised during Commit so valueChanged ignores the selection events fired while the table is
   * rebuilt.
   */
  private boolean holdTableUpdates=false;
  
  private JButton eventsBtn,overlayBtn,propertiesBtn,saveLayoutBtn,leftBtn,rightBtn,normBtn,locationBtn;
  private JLabel locationLabel;
  private JComboBox locationSel;
  private String locationFilter="All locations";
  private JButton evtDetailBtn,anomDetailBtn,workscopeBtn,newEventBtn,videoBtn,reportsBtn,picsBtn,time1Btn,time2Btn;
  private JPanel eventPanel;
  private JScrollPane scrollPane;
  private JTable eventTable;
  private static SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yy HH:mm:ss");
  private DefaultTableModel tableModel;
  
  // panel layout fields
  private JPanel alphaPanel;
  private JTextField kpText,eText,nText,dateText,timeText,locationText,cpText,dobText,depthText,anomText,commentText,xText,yText,zText,spanhText,spanlText;
  private JButton evtCodeBtn,evtNextAnom,evtDelBtn,evtCommitBtn,evtVTBtn,evtLocationBtn;
  private JComboBox vchannelSel;
  private JLabel vchanLbl;
  
  public structs3d(String asst,dataSheet dSheet)
    {
    // A single GridBagLayout is shared by the frame, the detail panel and the event panel. The
    // constraints object `c` is mutated and re-applied in sequence, so the order of the add calls
    // fixes the grid.
    GridBagLayout gridBag=new GridBagLayout();
    GridBagConstraints c=new GridBagConstraints();
    
    setSize(1024,768);
    setLayout(gridBag);
    boolean antiAlias=dvCore.checkAntiAliasing();
    // Edit rights decide which text fields are editable and which buttons are shown, here and
    // again in setButtonAvailability.
    boolean editMode=dvCore.dpUser();

    asset=asst;
    ds=dSheet;
    System.gc();

    // Starts with every primary code enabled, so all events are listed until the overlay dialog
    // changes the flags.
    codeFilter=new String[eCodes.getNumPrimaries()][2];
    for(int code=0;code<eCodes.getNumPrimaries();code++)
      {
      codeFilter[code][0]=eCodes.getCode(code).getPri();
      codeFilter[code][1]="true";
      }

    // initialize bounds for model and lights
    bounds=new BoundingSphere(new Point3d(0D,0D,0D),100000D);

    // initialize font for 3D labels
    FontExtrusion fontEx=new FontExtrusion(new Line2D.Double(0,0,0.01,0));
    // The zero-point font is only a base; deriveFont gives the 0.75 size that the 3D text actually
    // uses.
    Font f=new Font("sansserif",Font.BOLD,0);
    font3d=new Font3D(f.deriveFont(0.75f),fontEx);
        
    // color attributes for event icons
    Color3f yellowColour=new Color3f(0.95f,0.95f,0f);
    appYellow=new Appearance();
    ColoringAttributes ca=new ColoringAttributes(yellowColour,ColoringAttributes.SHADE_FLAT);
    appYellow.setColoringAttributes(ca);
    Color3f redColour=new Color3f(1f,0.15f,0.1f);
    appRed=new Appearance();
    ca=new ColoringAttributes(redColour,ColoringAttributes.SHADE_FLAT);
    appRed.setColoringAttributes(ca);
    Color3f greenColour=new Color3f(0.1f,1f,0.1f);
    appGreen=new Appearance();
    ca=new ColoringAttributes(greenColour,ColoringAttributes.SHADE_FLAT);
    appGreen.setColoringAttributes(ca);
    Color3f blueColour=new Color3f(0.2f,0.85f,1f);
    appBlue=new Appearance();
    ca=new ColoringAttributes(blueColour,ColoringAttributes.SHADE_FLAT);
    appBlue.setColoringAttributes(ca);
    
    Color3f black=new Color3f(0f,0f,0f);
    Color3f pipeColour=new Color3f(0.6f,0.6f,0.60f);
    Color3f highPipeColour=new Color3f(0.7f,0.7f,0.7f);
    appPipe=new Appearance();
    // Material arguments are ambient, emissive, diffuse, specular and shininess. The black
    // emissive means the pipe shows only under the lights from addLights.
    appPipe.setMaterial(new Material(pipeColour,black,highPipeColour,highPipeColour,60f));

    Color3f highColour=new Color3f(0.5f,0.47f,0.36f);
    Color3f seabedColour=new Color3f(0.42f,0.38f,0.26f);
    appSeabed=new Appearance();
    appSeabed.setMaterial(new Material(seabedColour,black,highColour,highColour,8f));
    Color3f highSeaColour=new Color3f(0.38f,0.52f,0.56f);
    Color3f seaColour=new Color3f(0.28f,0.42f,0.45f);
    appSea=new Appearance();
    appSea.setMaterial(new Material(seaColour,black,highSeaColour,highSeaColour,6f));
    // The sea surface is drawn half transparent so the model and seabed stay visible beneath it.
    TransparencyAttributes trans=new TransparencyAttributes();
    trans.setTransparency(0.5f);
    trans.setTransparencyMode(TransparencyAttributes.FASTEST);
    appSea.setTransparencyAttributes(trans);

    Color3f compassColour=new Color3f(0.4f,0.4f,0.4f);
    Color3f compassDiffuseColour=new Color3f(0.95f,0.95f,0.95f);
    appCompass=new Appearance();
    appCompass.setMaterial(new Material(compassColour,black,compassDiffuseColour,compassDiffuseColour,110f));
    
    // panel with controls

    Insets margin=new Insets(0,0,0,0);
    // Toolbar row: plain buttons take weight 1 and the two weight-40 spacers take the slack, which
    // groups the rotate buttons in the middle.
    c.fill=GridBagConstraints.BOTH;
    c.weighty=1;
    c.weightx=1;
    c.gridheight=1;
    c.gridwidth=1;
    
    eventsBtn=new JButton("Show Events");
    eventsBtn.addActionListener(this);
    eventsBtn.setMargin(margin);
    gridBag.setConstraints(eventsBtn,c);
    add(eventsBtn);

    propertiesBtn=new JButton("Properties");
    propertiesBtn.addActionListener(this);
    gridBag.setConstraints(propertiesBtn,c);
    add(propertiesBtn);

    saveLayoutBtn=new JButton("Save Layout");
    saveLayoutBtn.addActionListener(this);
    gridBag.setConstraints(saveLayoutBtn,c);
    add(saveLayoutBtn);

    overlayBtn=new JButton("Overlays");
    overlayBtn.addActionListener(this);
    gridBag.setConstraints(overlayBtn,c);
    add(overlayBtn);

    c.weightx=40;
    JLabel spacer2=new JLabel(" ");
    gridBag.setConstraints(spacer2,c);
    add(spacer2);

    c.weightx=1;
    Icon leftIcon=new ImageIcon(dvCore.codebase+"system/rotac.gif");
    leftBtn=new JButton("");
    leftBtn.addActionListener(this);
    leftBtn.setIcon(leftIcon);
    gridBag.setConstraints(leftBtn,c);
    add(leftBtn);

    Icon iconHome=new ImageIcon(dvCore.codebase+"system/home.gif");
    normBtn=new JButton("");
    normBtn.addActionListener(this);
    normBtn.setIcon(iconHome);
    gridBag.setConstraints(normBtn,c);
    add(normBtn);

    Icon rightIcon=new ImageIcon(dvCore.codebase+"system/rotcl.gif");
    rightBtn=new JButton("");
    rightBtn.addActionListener(this);
    rightBtn.setIcon(rightIcon);
    gridBag.setConstraints(rightBtn,c);
    add(rightBtn);
    
    c.weightx=40;
    JLabel spacer3=new JLabel(" ");
    gridBag.setConstraints(spacer3,c);
    add(spacer3);

    grabBtn=new JButton("Grab");
    grabBtn.addActionListener(this);
    c.weightx=1;
    // REMAINDER closes the toolbar row, so the canvas added next starts a new row.
    c.gridwidth=GridBagConstraints.REMAINDER;
    gridBag.setConstraints(grabBtn,c);
    add(grabBtn);
    c.weightx=1;

    // initialize canvas
    if(antiAlias)
      {
      // try to get anti-aliasing
      System.setProperty("j3d.implicitAntialiasing","true");
      View view=new View();
      ViewPlatform viewPlatform=new ViewPlatform();
      viewPlatform.setActivationRadius(100.0f);
      viewPlatform.setViewAttachPolicy(View.NOMINAL_HEAD);
      view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
      view.setViewPolicy(View.SCREEN_VIEW);
      view.attachViewPlatform(viewPlatform);
    
      PhysicalEnvironment phyEnv=new PhysicalEnvironment();
      view.setPhysicalEnvironment(phyEnv);
    
      // Asks the default screen for a configuration that prefers scene antialiasing. If none
      // supports it, the best available one is still returned.
      GraphicsConfigTemplate3D template=new GraphicsConfigTemplate3D();
      template.setSceneAntialiasing(GraphicsConfigTemplate.PREFERRED);
      GraphicsConfiguration config=GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
      view.setSceneAntialiasingEnable(true);
      canvas3d=new Canvas3D(config);
      }
      else
      canvas3d=new Canvas3D(SimpleUniverse.getPreferredConfiguration());

    // set up basic scene
    canvas3d.setDoubleBufferEnable(true);
    canvas3d.addMouseListener(this);
    u=new SimpleUniverse(canvas3d);
    brGroup=new BranchGroup();
    // These capabilities must be set before the group goes live at addBranchGraph. Otherwise
    // overlays could not be added or removed later.
    brGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    brGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    brGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    brGroup.setCapability(BranchGroup.ALLOW_DETACH);
    // The model and overlays are built before the group is attached, and lights follow as extra
    // children of the same group.
    addObjects(brGroup,ds.picname);
    addLights(brGroup);
    ViewingPlatform ourView=u.getViewingPlatform();    
    Transform3D locator=new Transform3D();
    // Puts the eye at (0,-10,10) looking at the origin with +y up. The inverse is applied because
    // lookAt yields the view transform, while the platform needs the eye-to-world transform. The
    // home button repeats these steps.
    locator.lookAt(new Point3d(0d,-10d,10d),new Point3d(0d,0d,0d),new Vector3d(0d,1d,0d));
    locator.invert();
    ourView.getViewPlatformTransform().setTransform(locator);
    u.addBranchGraph(brGroup);

    // clip distance = huge
    canvas3d.getView().setBackClipDistance(100000d);
    if(antiAlias) canvas3d.getView().setSceneAntialiasingEnable(true);

    // allow model to be repositioned using mouse
    orbitB=new OrbitBehavior(canvas3d);
    orbitB.setSchedulingBounds(bounds);
    // Auto-computed bounds let the orbit centre and zoom adapt to the scene instead of a fixed
    // radius.
    orbitB.setBoundsAutoCompute(true);
    u.getViewingPlatform().setViewPlatformBehavior(orbitB);

    setTitle("DataSheet "+ds.name+" "+ds.longname);

    // picking of points clicked in the 3D view
    pickCanvas=new PickCanvas(canvas3d,brGroup);
    // Intersection-info mode is needed so mouseClicked can ask the pick result for the exact hit
    // coordinates.
    pickCanvas.setMode(PickTool.GEOMETRY_INTERSECT_INFO);

    // add 3D view    
    c.weighty=100;
    c.gridheight=1;
    gridBag.setConstraints(canvas3d,c);
    add(canvas3d);
    
    // panel with list of controls

    c.fill=GridBagConstraints.BOTH;
    c.weighty=1;
    c.weightx=1;
    c.gridheight=1;
    c.gridwidth=GridBagConstraints.REMAINDER;

    // panel with fields for editing event detail
    alphaPanel=new JPanel();
    alphaPanel.setLayout(gridBag);
    gridBag.setConstraints(alphaPanel,c);
    JSeparator sep1=new JSeparator(SwingConstants.HORIZONTAL);
    gridBag.setConstraints(sep1,c);
    alphaPanel.add(sep1);

    JLabel topSpacer=new JLabel(" ");
    gridBag.setConstraints(topSpacer,c);
    alphaPanel.add(topSpacer);
    
    evtCodeBtn=new JButton(" ");
    evtCodeBtn.addActionListener(this);
    c.gridheight=1;
    // The code button spans six columns across the form's top row, and clicking it opens the code
    // selector for editors.
    c.gridwidth=6;
    c.fill=GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(evtCodeBtn,c);
    alphaPanel.add(evtCodeBtn);

    c.fill=GridBagConstraints.NONE;
    JLabel commentLabel=new JLabel(" Comment ");
    commentLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    c.fill=GridBagConstraints.BOTH;
    gridBag.setConstraints(commentLabel,c);
    alphaPanel.add(commentLabel);
    commentText=new JTextField("",50);
    commentText.setEditable(editMode);
    c.fill=GridBagConstraints.HORIZONTAL;
    c.gridwidth=GridBagConstraints.REMAINDER;
    gridBag.setConstraints(commentText,c);
    alphaPanel.add(commentText);

    c.fill=GridBagConstraints.NONE;
    JLabel kpLabel=new JLabel(" KP ");
    kpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.fill=GridBagConstraints.BOTH;
    c.gridwidth=1;
    gridBag.setConstraints(kpLabel,c);
    alphaPanel.add(kpLabel);
    kpText=new JTextField("",7);
    kpText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(kpText,c);
    alphaPanel.add(kpText);

    JLabel dateLabel=new JLabel(" Date ");
    dateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(dateLabel,c);
    alphaPanel.add(dateLabel);
    dateText=new JTextField("",7);
    dateText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(dateText,c);
    alphaPanel.add(dateText);

    JLabel timeLabel=new JLabel(" Time ");
    timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(timeLabel,c);
    alphaPanel.add(timeLabel);
    timeText=new JTextField("",7);
    timeText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(timeText,c);
    alphaPanel.add(timeText);

    JLabel eLabel=new JLabel(" E ");
    eLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(eLabel,c);
    alphaPanel.add(eLabel);
    eText=new JTextField("",7);
    eText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(eText,c);
    alphaPanel.add(eText);

    JLabel nLabel=new JLabel(" N ");
    nLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(nLabel,c);
    alphaPanel.add(nLabel);
    nText=new JTextField("",7);
    nText.setEditable(editMode);
    c.gridwidth=GridBagConstraints.REMAINDER;
    gridBag.setConstraints(nText,c);
    alphaPanel.add(nText);
    c.gridwidth=1;

    // Editors and the second user type get a button that fills the next free anomaly number.
    // Everyone else sees a plain label in the same cell.
    if(editMode || dvCore.imUser())
      {
      evtNextAnom=new JButton("Next Anom#");
      gridBag.setConstraints(evtNextAnom,c);
      evtNextAnom.addActionListener(this);
      evtNextAnom.setMargin(margin);
      alphaPanel.add(evtNextAnom);
      }
      else
      {
      JLabel anomLabel=new JLabel("Anomaly ");
      anomLabel.setHorizontalAlignment(SwingConstants.RIGHT);
      gridBag.setConstraints(anomLabel,c);
      alphaPanel.add(anomLabel);
      }
    anomText=new JTextField("",7);
    anomText.setEditable(editMode||dvCore.imUser());
    c.gridwidth=2;
    gridBag.setConstraints(anomText,c);
    alphaPanel.add(anomText);

    JLabel depthLabel=new JLabel(" Depth ");
    depthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(depthLabel,c);
    alphaPanel.add(depthLabel);
    depthText=new JTextField("",7);
    depthText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(depthText,c);
    alphaPanel.add(depthText);

    JLabel dobLabel=new JLabel(" DoB ");
    dobLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(dobLabel,c);
    alphaPanel.add(dobLabel);
    dobText=new JTextField("",7);
    dobText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(dobText,c);
    alphaPanel.add(dobText);

    JLabel cpLabel=new JLabel(" CP ");
    cpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(cpLabel,c);
    alphaPanel.add(cpLabel);
    cpText=new JTextField("",7);
    cpText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(cpText,c);
    alphaPanel.add(cpText);

    locationLabel=new JLabel(" Location ");
    locationLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(locationLabel,c);
    alphaPanel.add(locationLabel);
    // Hidden until the constructor finds a location list and edit rights. It then replaces the
    // label and opens a picker that fills locationText.
    locationBtn=new JButton("Member");
    gridBag.setConstraints(locationBtn,c);
    locationBtn.addActionListener(this);
    locationBtn.setVisible(false);
    alphaPanel.add(locationBtn);

    locationText=new JTextField("",12);
    locationText.setEditable(editMode);
    c.gridwidth=GridBagConstraints.REMAINDER;
    gridBag.setConstraints(locationText,c);
    alphaPanel.add(locationText);

    JLabel spanhLabel=new JLabel("Span height ");
    spanhLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(spanhLabel,c);
    alphaPanel.add(spanhLabel);
    spanhText=new JTextField("",7);
    spanhText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(spanhText,c);
    alphaPanel.add(spanhText);

    JLabel spanlLabel=new JLabel(" Span length ");
    spanlLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(spanlLabel,c);
    alphaPanel.add(spanlLabel);
    spanlText=new JTextField("",7);
    spanlText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(spanlText,c);
    alphaPanel.add(spanlText);

    JLabel xLabel=new JLabel("Dim X ");
    xLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(xLabel,c);
    alphaPanel.add(xLabel);
    xText=new JTextField("",7);
    xText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(xText,c);
    alphaPanel.add(xText);

    JLabel yLabel=new JLabel("Dim Y ");
    yLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(yLabel,c);
    alphaPanel.add(yLabel);
    yText=new JTextField("",7);
    yText.setEditable(editMode);
    c.gridwidth=2;
    gridBag.setConstraints(yText,c);
    alphaPanel.add(yText);

    JLabel zLabel=new JLabel("Dim Z ");
    zLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    c.gridwidth=1;
    gridBag.setConstraints(zLabel,c);
    alphaPanel.add(zLabel);
    zText=new JTextField("",7);
    zText.setEditable(editMode);
    c.gridwidth=GridBagConstraints.REMAINDER;
    gridBag.setConstraints(zText,c);
    alphaPanel.add(zText);
    
    JLabel btmSpacer=new JLabel(" ");
    c.gridwidth=1;
    gridBag.setConstraints(btmSpacer,c);
    alphaPanel.add(btmSpacer);

    evtVTBtn=new JButton("Video Time");
    c.gridwidth=2;
    gridBag.setConstraints(evtVTBtn,c);
    evtVTBtn.addActionListener(this);
    evtVTBtn.setMargin(margin);
    alphaPanel.add(evtVTBtn);

    JLabel btmSpacer3=new JLabel(" ");
    c.gridwidth=1;
    gridBag.setConstraints(btmSpacer3,c);
    alphaPanel.add(btmSpacer3);
    
    evtLocationBtn=new JButton("Location");
    c.gridwidth=2;
    gridBag.setConstraints(evtLocationBtn,c);
    evtLocationBtn.addActionListener(this);
    evtLocationBtn.setMargin(margin);
    alphaPanel.add(evtLocationBtn);

    JLabel btmSpacer4=new JLabel(" ");
    c.gridwidth=1;
    gridBag.setConstraints(btmSpacer4,c);
    alphaPanel.add(btmSpacer4);

    evtCommitBtn=new JButton("Commit");
    evtCommitBtn.setBackground(new Color(0,160,0));
    evtCommitBtn.setForeground(Color.white);
    c.gridwidth=2;
    gridBag.setConstraints(evtCommitBtn,c);
    evtCommitBtn.addActionListener(this);
    evtCommitBtn.setMargin(margin);
    alphaPanel.add(evtCommitBtn);

    JLabel btmSpacer5=new JLabel(" ");
    c.gridwidth=1;
    gridBag.setConstraints(btmSpacer5,c);
    alphaPanel.add(btmSpacer5);

    evtDelBtn=new JButton("Delete");
    evtDelBtn.setBackground(new Color(160,0,0));
    evtDelBtn.setForeground(Color.white);
    c.gridwidth=2;
    gridBag.setConstraints(evtDelBtn,c);
    evtDelBtn.addActionListener(this);
    evtDelBtn.setMargin(margin);
    alphaPanel.add(evtDelBtn);

    vchanLbl=new JLabel(" Video channel");
    c.gridwidth=1;
    vchanLbl.setHorizontalAlignment(SwingConstants.RIGHT);
    gridBag.setConstraints(vchanLbl,c);
    alphaPanel.add(vchanLbl);

    // Fixed channels 0 to 3. fillEventDetails selects by index, so an event's videoChannel must be
    // in that range.
    vchannelSel=new JComboBox();
    vchannelSel.addItem("0");
    vchannelSel.addItem("1");
    vchannelSel.addItem("2");
    vchannelSel.addItem("3");
    c.gridwidth=2;
    gridBag.setConstraints(vchannelSel,c);
    alphaPanel.add(vchannelSel);

    JLabel btmSpacer2=new JLabel(" ");
    c.gridwidth=GridBagConstraints.REMAINDER;
    gridBag.setConstraints(btmSpacer2,c);
    alphaPanel.add(btmSpacer2);
    
    JSeparator sep2=new JSeparator(SwingConstants.HORIZONTAL);
    c.gridheight=GridBagConstraints.REMAINDER;
    gridBag.setConstraints(sep2,c);
    alphaPanel.add(sep2);
    // Starts hidden. The table shows first, and the Event Detail button or a double click swaps
    // them.
    alphaPanel.setVisible(false);
    
    // panel with event viewer at bottom
    eventPanel=new JPanel();
    eventPanel.setLayout(gridBag);
    eventPanel.setMinimumSize(new Dimension(100,217));
    // Read-only model whose column class comes from row 0, so the sorter compares the Time column
    // as Date. An empty table falls back to Object.
    tableModel=new DefaultTableModel()
      {
      public Class getColumnClass(int column)
        {
        try
          {
          return getValueAt(0,column).getClass();
          }
        catch(Exception e) {}
        return Object.class;
        }
      public boolean isCellEditable(int row,int column)
        {
        return false;
        }
      };
    tableModel.addColumn("Event");
    tableModel.addColumn("Location");
    tableModel.addColumn("Time");
    tableModel.addColumn("Anomaly");
    tableModel.addColumn("Depth");
    tableModel.addColumn("Comment");
    eventTable=new JTable();
    eventTable.setFillsViewportHeight(true);
    // Single selection matches the single `snappedEvent` that valueChanged derives from the
    // selected row.
    eventTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    eventTable.getTableHeader().setReorderingAllowed(false);
    eventTable.setModel(tableModel);
    eventTable.getSelectionModel().addListSelectionListener(this);
    RowSorter<TableModel>sorter=new TableRowSorter<TableModel>(tableModel);
    eventTable.setRowSorter(sorter);
    eventTable.setAutoCreateRowSorter(true);
    DateCellRenderer dateCellRenderer=new DateCellRenderer();
    // The Time column holds Date objects and is drawn by DateCellRenderer in the shared sdf
    // format.
    eventTable.getColumnModel().getColumn(2).setCellRenderer(dateCellRenderer);
    eventTable.addMouseListener(new MouseAdapter()
      {
      // A double click selects the row's event and switches straight to the detail form. The view
      // row is converted to a model row because the table may be sorted.
      public void mousePressed(MouseEvent me)
        {
        if(me.getClickCount()==2)
          {
          int row0=eventTable.getSelectedRow();
          if(row0==-1) return;
          int row=eventTable.convertRowIndexToModel(row0);
          findSnappedTableEvent(row);
          evtDetailBtn.setText("Event List");
          alphaPanel.setVisible(true);
          scrollPane.setVisible(false);
          }
        }
      });
    TableColumn tcol;
    tcol=eventTable.getColumnModel().getColumn(0);
    tcol.setPreferredWidth(230);
    tcol=eventTable.getColumnModel().getColumn(1);
    tcol.setPreferredWidth(150);
    tcol=eventTable.getColumnModel().getColumn(2);
    tcol.setPreferredWidth(140);
    tcol=eventTable.getColumnModel().getColumn(3);
    tcol.setPreferredWidth(70);
    tcol=eventTable.getColumnModel().getColumn(4);
    tcol.setPreferredWidth(60);
    tcol=eventTable.getColumnModel().getColumn(5);
    tcol.setPreferredWidth(250);

    scrollPane=new JScrollPane(eventTable);
    c.gridheight=1;
    c.weightx=1;
    c.weighty=500;
    c.gridwidth=GridBagConstraints.REMAINDER;
    gridBag.setConstraints(scrollPane,c);
    scrollPane.setPreferredSize(new Dimension(500,240));
    eventPanel.add(scrollPane);

    // Added right after the scroll pane with the same constraints, so the form takes the table's
    // place when toggled.
    eventPanel.add(alphaPanel);
    
    // controls for event table
    c.gridwidth=1;
    c.weighty=1;
    evtDetailBtn=new JButton("Event Detail");
    evtDetailBtn.addActionListener(this);
    evtDetailBtn.setMargin(margin);
    gridBag.setConstraints(evtDetailBtn,c);
    eventPanel.add(evtDetailBtn);

    newEventBtn=new JButton("New Event");
    newEventBtn.addActionListener(this);
    newEventBtn.setMargin(margin);
    gridBag.setConstraints(newEventBtn,c);
    eventPanel.add(newEventBtn);

    anomDetailBtn=new JButton("Anomalies");
    anomDetailBtn.addActionListener(this);
    anomDetailBtn.setMargin(margin);
    gridBag.setConstraints(anomDetailBtn,c);
    eventPanel.add(anomDetailBtn);

    videoBtn=new JButton("Video");
    videoBtn.addActionListener(this);
    videoBtn.setMargin(margin);
    gridBag.setConstraints(videoBtn,c);
    eventPanel.add(videoBtn);

    picsBtn=new JButton("Pictures 0");
    picsBtn.addActionListener(this);
    picsBtn.setMargin(margin);
    gridBag.setConstraints(picsBtn,c);
    eventPanel.add(picsBtn);
    
    reportsBtn=new JButton("Reports");
    reportsBtn.addActionListener(this);
    reportsBtn.setMargin(margin);
    gridBag.setConstraints(reportsBtn,c);
    eventPanel.add(reportsBtn);

    Icon time1Icon=new ImageIcon(dvCore.codebase+"system/left.png");
    time1Btn=new JButton("");
    time1Btn.setMargin(margin);
    time1Btn.addActionListener(this);
    time1Btn.setIcon(time1Icon);
    gridBag.setConstraints(time1Btn,c);
    eventPanel.add(time1Btn);

    Icon time2Icon=new ImageIcon(dvCore.codebase+"system/right.png");
    time2Btn=new JButton("");
    time2Btn.setMargin(margin);
    time2Btn.addActionListener(this);
    time2Btn.setIcon(time2Icon);
    gridBag.setConstraints(time2Btn,c);
    eventPanel.add(time2Btn);

    locationSel=new JComboBox();
    locationSel.addActionListener(this);
    // First entry means no filter. fillLocationsList rebuilds the rest from the events' location
    // prefixes.
    locationSel.addItem("All locations");
    gridBag.setConstraints(locationSel,c);
    eventPanel.add(locationSel);

    c.weightx=100;
    JLabel eventPadLbl=new JLabel("");
    gridBag.setConstraints(eventPadLbl,c);
    eventPanel.add(eventPadLbl);

    workscopeBtn=new JButton("Workscope");
    workscopeBtn.addActionListener(this);
    workscopeBtn.setMargin(margin);
    c.weightx=1;
    c.gridwidth=GridBagConstraints.REMAINDER;
    c.gridheight=GridBagConstraints.REMAINDER;
    gridBag.setConstraints(workscopeBtn,c);
    eventPanel.add(workscopeBtn);

    eventPanel.setVisible(false);
    c.weighty=1;
    gridBag.setConstraints(eventPanel,c);
    add(eventPanel);
    
    // Runs before the first listEvents, which fills the table in list order from the loaded event
    // list.
    if(ds.getEvents()!=null) ds.getEvents().reindexTime();
      
    setButtonAvailability();
    listEvents();
    // Location picking is offered only when the sheet defines locations and the user has edit
    // rights.
    if(ds.locations!=null && dvCore.dpUser())
      {
      locationLabel.setVisible(false);
      locationBtn.setVisible(true);
      } 
    fillLocationsList();

    addWindowListener(new WindowAdapter()
      {
      // Releases the universe and its locales when the window closes. The fields are nulled so
      // later code cannot reuse the disposed scene.
      public void windowClosing(WindowEvent we)
      {
      brGroup=null;
      if(u!=null)
        {
        u.cleanup();
        u.removeAllLocales();
        u=null;
        }
      System.gc();
      }
    });
    }

  /**
   * Adds the background, one ambient light and two directional lights to the group given.
   * Everything is bounded by `bounds`, so the lights reach anything inside its 100000 radius.
   */
  public void addLights(BranchGroup group)
    {
    // sky and ambient light
    Background background3D=new Background();
    background3D.setApplicationBounds(bounds);
    background3D.setColor(back3Dcol); 
    group.addChild(background3D);
    AmbientLight aLgt=new AmbientLight(alColour);
    aLgt.setInfluencingBounds(bounds);
    group.addChild(aLgt);
    //Create a directional light
    Vector3f DirVec=new Vector3f(0.5f,-0.25f,-0.5f);
    DirectionalLight DirLig=new DirectionalLight(alColour,DirVec);
    DirLig.setInfluencingBounds(bounds);
    group.addChild(DirLig);
    DirVec=new Vector3f(-0.5f,-0.5f,-0.5f);
    DirLig=new DirectionalLight(alColour,DirVec);
    DirLig.setInfluencingBounds(bounds);
    group.addChild(DirLig);
    }

  /**
   * Loads the model file into a fresh `tg`, choosing a loader by the name's ending, then adds the
   * overlays and hangs `tg` under the group. The checks use endsWith and are case-sensitive, so
   * "model.STL" reaches the unknown-type branch. Any loader failure is logged and the overlays are
   * still added.
   */
  private void addObjects(BranchGroup group,String modelName)
    {
    Color3f black=new Color3f(0f,0f,0f);
    Color3f pipeColour=new Color3f(0.6f,0.6f,0.60f);
    Color3f highPipeColour=new Color3f(0.7f,0.7f,0.7f);
    Appearance appPipe=new Appearance();
    appPipe.setMaterial(new Material(pipeColour,black,highPipeColour,highPipeColour,60f));

    tg=new TransformGroup();
    // Write access lets rotateZ change the transform after the scene is live. The child
    // capabilities let updateScene swap overlays.
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    tg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    tg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    tg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    tg.setCapability(TransformGroup.ALLOW_PARENT_READ);
    // The path is the asset's drawing directory joined with the file name from the data sheet.
    File file=new File(dvCore.getDirectory(asset,dvCore.filetypes.DRAWING,2017,"",true)+modelName);
    BranchGroup bg;
    try 
      {
      if(modelName.endsWith("stl"))
        createSTLshape(ds,file,tg);
        else
        if(modelName.endsWith("obj"))
          createOBJshape(ds,file,tg);
          else
          if(modelName.endsWith("x3d"))
            createX3Dshape(ds,file,tg);
            else
            if(modelName.endsWith("lwo"))
              createLWOshape(ds,file,tg);
              else
              if(modelName.endsWith("dvs"))
                {
                models3D model=new models3D();
                boolean ok=model.load(file.getAbsolutePath(),null);
                if(!ok)
                  dvCore.logger.severe("Error loading 3D model "+file.getAbsolutePath());
                  else
                  {
                  bg=model.create3dStructure(new Point3f(0f,0f,0f),0,0);
                  Transform3D tr1=new Transform3D();
                  Transform3D tr2=new Transform3D();
                  // The native structure is scaled by 0.1 and turned 90 degrees about X. The
                  // multiply order means the rotation is applied first, then the scale.
                  tr1.setScale(.1);
                  tr2.rotX(Math.PI/2.0);
                  tr1.mul(tr2);
                  TransformGroup tgr=new TransformGroup(tr1);
                  tgr.addChild(bg);
                  tg.addChild(tgr);
                  }
                }
                else
                dvCore.logger.severe("Unknown 3D model file type");
      }
    catch(Exception e)
      {
      e.printStackTrace();
      dvCore.logger.severe("3D reader error");
      }

    // Seabed goes in before the sea so both sit under `tg` with the overlays. addSeabed skips
    // either level when it is below -10000000.
    if(showSeabed) addSeabed(ds.seabedLevel,tg,seabedSize,appSeabed);
    if(showSea) addSeabed(ds.seaLevel,tg,seaSize,appSea);
    
    add3dLabels();
    addEventLocations();
    // The compass needs at least one real level for its height, and it prefers the seabed unless
    // that level is unset.
    if(showCompass && (ds.seabedLevel>-100000000D || ds.seaLevel>-100000000D))
      {
      double depth=ds.seabedLevel;
      if(depth<-10000000D) depth=ds.seaLevel;
      addCompass(ds.getCompassAngle(),ds.getCompassSize(),depth);
      }

    group.addChild(tg);
    }

  /**
   * Builds a 16-mark compass ring and N, E, S and W letters in a BranchGroup tagged "compass"
   * under `tg`. Metre inputs are divided by 10, the same scene scale the seabed uses. A radius
   * below 1 adds nothing.
   */
  private void addCompass(double angleOffset,double radius,double depthM)
    {
    double scalar=10D;
    double markSize=radius/15D;
    if(radius<1D) return;

    BranchGroup compassGroup=new BranchGroup();
    compassGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    compassGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    compassGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    compassGroup.setCapability(BranchGroup.ALLOW_DETACH);
    compassGroup.setUserData("compass");

    FontExtrusion fontEx=new FontExtrusion(new Line2D.Double(0,0,0.15,0));
    Font f=new Font("sansserif",Font.PLAIN,1);
    Font3D f3d=new Font3D(f.deriveFont(0.5f),fontEx);

    // Example with radius 150: markSize is 150/15 = 10 m, then 1 after this division. Cardinal
    // marks sit at 150/10 = 15 units, and the others sit slightly farther out.
    markSize=markSize/scalar;
    for(int lp=0;lp<16;lp++)
      {
      float boxLength=(float)(markSize/4D);
      double radiusAdjusted=radius+markSize*7D/8D;
      // Every fourth mark is cardinal and full length at the radius. Marks 2, 6, 10 and 14 are
      // half length at radius plus 3/4 mark, and the rest are quarter length at radius plus 7/8
      // mark.
      if((lp%4)==0)
        {
        boxLength=(float)markSize;
        radiusAdjusted=radius;
        }
      if(((lp-2)%4)==0)
        {
        boxLength=(float)(markSize/2D);
        radiusAdjusted=radius+markSize*3D/4D;
        }
      // Each mark steps 22.5 degrees from the offset. x uses sine and y uses cosine, so angle 0
      // points along +y and angles grow clockwise.
      double angle=(angleOffset+((double)lp*360D/16D))*Math.PI/180D;
      float xposn=(float)(radiusAdjusted*Math.sin(angle)/scalar);
      float yposn=(float)(radiusAdjusted*Math.cos(angle)/scalar);
      Box markerBox=new Box(boxLength,(float)(markSize/12D),(float)(markSize/8D),appCompass);
      Transform3D t3d=new Transform3D();
      TransformGroup compassTG=new TransformGroup(t3d);
      compassTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      // Turning by 90 degrees minus the angle lines the box's long X axis up with the radial
      // direction of its position.
      t3d.rotZ(Math.PI/2D-angle);
      // Marks float half a mark above the chosen level.
      t3d.setTranslation(new Vector3f(xposn,yposn,(float)((depthM/scalar)+(markSize/2D))));
      compassTG.setTransform(t3d);
      compassTG.addChild(markerBox);
      compassGroup.addChild(compassTG);

      // The letter is picked by mark index: 0 is N, 4 is E, 8 is S and 12 is W.
      if((lp%4)==0)
        {
        String nsew="N";
        if(lp==4) nsew="E";
        if(lp==8) nsew="S";
        if(lp==12) nsew="W";
        Text3D text=new Text3D(f3d,nsew);
        text.setAlignment(Text3D.ALIGN_CENTER);
        double textScale=0.4D;
        BoundingBox bbox=new BoundingBox();
        text.getBoundingBox(bbox);
        Point3d lower=new Point3d();
        bbox.getLower(lower);
        Point3d upper=new Point3d();
        bbox.getUpper(upper);
        // The text size is measured after scaling by 0.4. Half of it is later subtracted to centre
        // the letter on its point, and its diagonal pushes the letter outward in proportion to its
        // size.
        float width=(float)(textScale*Math.abs(upper.x-lower.x));
        float height=(float)(textScale*Math.abs(upper.y-lower.y));        
        float tRadius=(float)Math.sqrt(width*width+height*height);
        xposn=(float)(((radius+(markSize*scalar*2D)+(tRadius*3D))*Math.sin(angle)/scalar));
        yposn=(float)(((radius+(markSize*scalar*2D)+(tRadius*3D))*Math.cos(angle)/scalar));
        Transform3D textSizeTrans=new Transform3D();
        textSizeTrans.setTranslation(new Vector3d(-width/2D,-height/2D,0D));
        textSizeTrans.setScale(textScale);
        Shape3D textShape=new Shape3D(text,appCompass);
        Transform3D t3dText=new Transform3D();
        // Letters are turned back by the offset only, so they stay upright relative to the view's
        // +y instead of following each mark's radial angle.
        t3dText.rotZ(-angleOffset*Math.PI/180D);
        t3dText.setTranslation(new Vector3f(xposn,yposn,(float)((depthM/scalar)+(markSize/2D))));
        t3dText.mul(textSizeTrans);
        TransformGroup textTransform=new TransformGroup(t3dText);
        textTransform.addChild(textShape);
        compassGroup.addChild(textTransform);
        }
      }
    // Compiling before the group is attached lets Java 3D optimise the static ring.
    compassGroup.compile(); 
    tg.addChild(compassGroup);
    }

  /**
   * Builds a flat, slightly jittered surface of sizeM metres square, centred on the origin at the
   * given depth, with cells 0.5 m apart. Everything is divided by 10 into scene units, and depths
   * below -10000000 are treated as unset and skipped.
   */
  private void addSeabed(double depthM,TransformGroup tg,int sizeM,Appearance app)
    {
    if(depthM<-10000000D) return;
    BranchGroup slevelGroup=new BranchGroup();
    slevelGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    slevelGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    slevelGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    slevelGroup.setCapability(BranchGroup.ALLOW_DETACH);
    slevelGroup.setUserData("slevelGroup");
    double cellSize=0.5D;
    // Example for the seabed: 160 / 0.5 gives 320 cells each way, spanning -8 to +8 scene units.
    int cells=(int)((double)sizeM/cellSize);
    float[][] grid=new float[cells][cells];
    Point3f[] row1=new Point3f[cells],row2=new Point3f[cells];
    double scalar=10D;
    for(int x=0;x<cells;x++)
      for(int y=0;y<cells;y++)
        grid[x][y]=(float)((depthM+(Math.random()*0.2D))/10D);
    // Each pass joins two neighbouring grid rows into one triangle strip and its own Shape3D,
    // giving cells-1 strips in total.
    for(int y=0;y<cells-1;y++)
      {
      float trN=(float)((y*0.5D-((double)sizeM/2D))/10D);
      for(int x=0;x<cells;x++)
        {
        float trE=(float)((x*0.5D-((double)sizeM/2D))/10D);
        row1[x]=new Point3f(trE,trN,grid[x][y]);
        // The second row sits 0.05 units (one 0.5 m cell) further north and takes the next row's
        // heights.
        row2[x]=new Point3f(trE,(float)(trN+0.05D),grid[x][y+1]);
        }

    TriangleStripArray tria=new TriangleStripArray(cells*2,TriangleStripArray.COORDINATES | TriangleStripArray.NORMALS | TriangleStripArray.COLOR_3,new int[]{cells*2});
        for(int n=0;n<cells;n++)
          {
          tria.setCoordinate(n*2,row1[n]);
          tria.setCoordinate(n*2+1,row2[n]);
          }
    // Culling is disabled and back normals flipped, so the surface is lit when seen from below
    // too. This is set only once per Appearance because the attributes persist across rebuilds.
    PolygonAttributes pa=app.getPolygonAttributes();
    if(pa==null)
      {
      pa=new PolygonAttributes();
      app.setPolygonAttributes(pa);    
      pa.setCullFace(PolygonAttributes.CULL_NONE);
      pa.setBackFaceNormalFlip(true);
      }
    GeometryInfo geometryInfo=new GeometryInfo(tria);    
    NormalGenerator normalGenerator=new NormalGenerator();
    // Normals come from the NormalGenerator's own copy of the geometry, and that generated array
    // replaces the strip in the shape.
    normalGenerator.generateNormals(geometryInfo);
    Shape3D seabedShape=new Shape3D(tria);
    seabedShape.setGeometry(geometryInfo.getGeometryArray());
    seabedShape.setAppearance(app);
    slevelGroup.addChild(seabedShape);
    }
    // Compiled before attaching. The "slevelGroup" user data marks the group for removal by
    // updateScene.
    slevelGroup.compile();
    tg.addChild(slevelGroup);
    }
      
  /**
   * Adds an icon for each event that belongs to this sheet's model and passes both the code and
   * the location filters. An event with a null code never passes isEnabled and gets no icon.
   */
  private void addEventLocations()
    {
    if(ds.getEvents()==null) return;
    for(int lp=0;lp<ds.getEvents().events.size();lp++)
      {
      event e=ds.getEvents().item(lp);
      if(e.icon3DName.equals(ds.name) && isEnabled(e.code) && locationSelected(e)) addSingleEvent(e);
      }
    }

  /**
   * Adds each free-text label from the data sheet in its own RGB colour. The label is scaled by
   * 0.05 times its font height and placed at its scene coordinates. Each one goes in a compiled
   * BranchGroup tagged "event" so updateScene rebuilds it like the event icons.
   */
  private void add3dLabels()
    {
    if(ds.labels3d==null) return;
    for(int lp=0;lp<ds.labels3d.size();lp++)
      {
      label3D lbl=ds.labels3d.elementAt(lp);
      Text3D labelText=new Text3D(font3d,lbl.text,new Point3f(0f,0f,0f));
      labelText.setAlignment(Text3D.ALIGN_CENTER);
      Color3f lblColour=new Color3f(new Color(lbl.r,lbl.g,lbl.b));
      Appearance appLbl=new Appearance();
      ColoringAttributes ca=new ColoringAttributes(lblColour,ColoringAttributes.SHADE_FLAT);
      appLbl.setColoringAttributes(ca);
      // Rotating about the origin keeps the text facing the viewer whatever the orbit.
      OrientedShape3D textLabelShape=new OrientedShape3D(labelText,appLbl,OrientedShape3D.ROTATE_ABOUT_POINT,new Point3f(0f,0f,0f));
      Transform3D labelTrans=new Transform3D();
      // The half-turn about X flips the text, matching the flip used for event icons in
      // addSingleEvent.
      labelTrans.rotX(Math.PI);
      labelTrans.setScale(0.05D*lbl.fontHeight);
      labelTrans.setTranslation(new Vector3f(lbl.x,lbl.y,lbl.z));
      TransformGroup textLabelTransform=new TransformGroup(labelTrans);
      textLabelTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      textLabelTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
      textLabelTransform.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
      textLabelTransform.addChild(textLabelShape);
      textLabelTransform.setUserData("label");
      BranchGroup newGroup=new BranchGroup();
      newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
      newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
      newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
      newGroup.setCapability(BranchGroup.ALLOW_DETACH);
      newGroup.addChild(textLabelTransform);
      newGroup.setUserData("event");
      newGroup.compile();
      tg.addChild(newGroup);
      }
    }
    
  private void addSingleEvent(event e)
    {
    // A position of exactly (0,0,0) means the event was never placed, so it gets no icon.
    if(e.x3d==0 && e.y3d==0 && e.z3d==0) return;  // event has no 3D position
    String labelStr=e.code.name3D();
    Text3D labelText=new Text3D(font3d,labelStr,new Point3f(0f,0f,0f));
    labelText.setAlignment(Text3D.ALIGN_CENTER);
    OrientedShape3D textLabelShape;
    // The selected event is blue. Otherwise the label's prefix picks the colour: "CP" is yellow,
    // "Marine growth" is green and anything else is red.
    if(e==snappedEvent) textLabelShape=new OrientedShape3D(labelText,appBlue,OrientedShape3D.ROTATE_ABOUT_POINT,new Point3f(0f,0f,0f));
      else
      {
      if(labelStr.startsWith("CP")) textLabelShape=new OrientedShape3D(labelText,appYellow,OrientedShape3D.ROTATE_ABOUT_POINT,new Point3f(0f,0f,0f));
        else
        if(labelStr.startsWith("Marine growth")) textLabelShape=new OrientedShape3D(labelText,appGreen,OrientedShape3D.ROTATE_ABOUT_POINT,new Point3f(0f,0f,0f));
          else
          textLabelShape=new OrientedShape3D(labelText,appRed,OrientedShape3D.ROTATE_ABOUT_POINT,new Point3f(0f,0f,0f));
      }
    Transform3D labelTrans=new Transform3D();
    labelTrans.rotX(Math.PI);
    // Icons grow to scale 0.05 only for STL models wider than 30000 raw units, and use 0.03
    // otherwise.
    if(maxDimension>30000D) labelTrans.setScale(0.05D);
      else
      labelTrans.setScale(0.03D);
    labelTrans.setTranslation(new Vector3f((float)e.x3d,(float)e.y3d,(float)e.z3d));
    TransformGroup textLabelTransform=new TransformGroup(labelTrans);
    textLabelTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    textLabelTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    textLabelTransform.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
    textLabelTransform.addChild(textLabelShape);
    textLabelTransform.setUserData("event");
    BranchGroup newGroup=new BranchGroup();
    newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    newGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    newGroup.setCapability(BranchGroup.ALLOW_DETACH);
    newGroup.addChild(textLabelTransform);
    newGroup.setUserData("event");
    newGroup.compile();
    tg.addChild(newGroup);
    }
    
  /**
   * Removes every overlay group under `tg` and adds the overlays again in the same order as
   * addObjects, so icon colours and positions follow the current selection and filters. Model
   * nodes are kept because the loaders add them without user data.
   */
  private void updateScene()
    {
    Object obj;
    Enumeration enm=tg.getAllChildren();
    // The do-while reads one child before testing hasMoreElements, so it assumes `tg` has at least
    // one child.
    do
      {
      obj=enm.nextElement();
      if(obj instanceof BranchGroup)
        {
        if(((BranchGroup)obj).getUserData()!=null)
          tg.removeChild((Node)obj);
        }
      }while(enm.hasMoreElements());
    if(showSeabed) addSeabed(ds.seabedLevel,tg,seabedSize,appSeabed);
    if(showSea) addSeabed(ds.seaLevel,tg,seaSize,appSea);
    add3dLabels();
    addEventLocations();
    if(showCompass && (ds.seabedLevel>-100000000D || ds.seaLevel>-100000000D))
      {
      double depth=ds.seabedLevel;
      if(depth<-10000000D) depth=ds.seaLevel;
      addCompass(ds.getCompassAngle(),ds.getCompassSize(),depth);
      }
    }
    
  // read triangle data from STL file
  private void createSTLshape(dataSheet dsh,File file,TransformGroup tg) 
    {
    STLFileReader reader=null;
    try 
      {
      reader=new STLFileReader(file);
      int numOfObjects=reader.getNumOfObjects();
      int[] numOfFacets=reader.getNumOfFacets();
      double[] normal=new double[3];
      float[] fNormal=new float[3];
      double vertices[][]=new double[3][3];
      int totpts=0;
      double minx=10000000000D,maxx=-10000000000D;
      double miny=10000000000D,maxy=-10000000000D;
      double minz=10000000000D,maxz=-10000000000D;
      double dscale=10000D;
      // Dividing by 1/drawingScale is multiplying by it. With drawingScale 0.001, dscale is 1000
      // and a raw vertex at 5000 becomes 5. With no scale set, the divisor defaults to 10000.
      if(dsh.drawingScale!=0D) dscale=1D/dsh.drawingScale;
      PolygonAttributes pa=appPipe.getPolygonAttributes();
      if(pa==null)
        {
        pa=new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        appPipe.setPolygonAttributes(pa);    
        }
      for(int i=0;i<numOfObjects;i++)
        {
        // Each object gets exactly three vertices per facet its header counts.
        TriangleArray geometry=new TriangleArray(3*numOfFacets[i],TriangleArray.COORDINATES | TriangleArray.NORMALS);
        int index=0;
        for(int j=0;j<numOfFacets[i];j++) 
          {
          boolean ok=reader.getNextFacet(normal,vertices);
          if(ok)
            {
            // The facet normal is stored on all three corners, so every triangle is flat-shaded
            // from the file's normal.
            fNormal[0]=(float)(normal[0]);
            fNormal[1]=(float)(normal[1]);
            fNormal[2]=(float)(normal[2]);
            for(int k=0;k<3;k++)
              {
              // Extents are taken from the raw coordinates before offset and scaling, so
              // maxDimension is in file units.
              if(vertices[k][0]<minx) minx=vertices[k][0];
              if(vertices[k][0]>maxx) maxx=vertices[k][0];
              if(vertices[k][1]<miny) miny=vertices[k][1];
              if(vertices[k][1]>maxy) maxy=vertices[k][1];
              if(vertices[k][2]<minz) minz=vertices[k][2];
              if(vertices[k][2]>maxz) maxz=vertices[k][2];

              vertices[k][0]=vertices[k][0]-dsh.x3dOff;
              vertices[k][1]=vertices[k][1]-dsh.y3dOff;
              vertices[k][2]=vertices[k][2]-dsh.z3dOff;
              vertices[k][0]=vertices[k][0]/dscale;
              vertices[k][1]=vertices[k][1]/dscale;
              vertices[k][2]=vertices[k][2]/dscale;
              totpts++;
              geometry.setNormal(index,fNormal);
              geometry.setCoordinate(index,vertices[k]);
              index++;
              }
            }
          }
        Shape3D modelShape=new Shape3D(geometry);
        modelShape.setAppearance(appPipe);
        enablePicking(modelShape);
        tg.addChild(modelShape);
        }
      System.out.println(totpts+" "+numOfObjects);
      System.out.println(minx+" x "+maxx+" "+(maxx-minx)+" "+((minx+((maxx-minx)/2D))));
      System.out.println(miny+" y "+maxy+" "+(maxy-miny)+" "+((miny+((maxy-miny)/2D))));
      System.out.println(minz+" z "+maxz+" "+(maxz-minz)+" "+((minz+((maxz-minz)/2D))));
      // The largest of the three extents becomes maxDimension, which sets the icon size in
      // addSingleEvent.
      maxDimension=Math.abs(maxx-minx);
      if(Math.abs(maxy-miny)>maxDimension) maxDimension=Math.abs(maxy-miny);
      if(Math.abs(maxz-minz)>maxDimension) maxDimension=Math.abs(maxz-minz);
      }
    catch(Exception e)
      {
      dvCore.logger.severe("STL read error "+file.getName());
      }
    finally
      {
      try
        {
        if(reader!=null) reader.close();
        }
        catch(Exception e) {}
      }
    } 
    
  /**
   * Loads an OBJ scene and wraps it in a transform that scales by drawingScale (when non-zero) and
   * then adds the sheet's offsets. The whole subtree is made pickable before it joins `tg`. Load
   * failures are logged and leave `tg` without a model.
   */
  private void createOBJshape(dataSheet dsh,File file,TransformGroup tg)
    {
    try
      {
      ObjectFile obj=new ObjectFile();
      obj.setFlags(640);
      Scene s=obj.load(file.getAbsolutePath());
      Transform3D t3d=new Transform3D();
      if(dsh.drawingScale!=0D) t3d.setScale(dsh.drawingScale);
      t3d.setTranslation(new Vector3d(dsh.x3dOff,dsh.y3dOff,dsh.z3dOff));
      TransformGroup objTG=new TransformGroup();
      objTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      objTG.setTransform(t3d);
      BranchGroup bg=s.getSceneGroup();
      objTG.addChild(bg);
      enablePicking(objTG);
    	tg.addChild(objTG);
      }
    catch(Exception e) 
      {
      dvCore.logger.severe("OBJ read error "+file.getName());
      e.printStackTrace();
      }
    }    

  /**
   * Same wrapping as the OBJ loader, applied to an X3D scene. The shared pipe appearance also gets
   * two-sided rendering set once.
   */
  private void createX3Dshape(dataSheet dsh,File file,TransformGroup tg)
    {
    try
      {
      PolygonAttributes pa=appPipe.getPolygonAttributes();
      if(pa==null)
        {
        pa=new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        appPipe.setPolygonAttributes(pa);    
        }
      X3dModelLoader loader=new X3dModelLoader();
      loader.setFlags(-1);
      Scene scene=loader.load(file.getAbsolutePath());
      BranchGroup bg=scene.getSceneGroup();
      Transform3D t3d=new Transform3D();
      if(dsh.drawingScale!=0D) t3d.setScale(dsh.drawingScale);
      t3d.setTranslation(new Vector3d(dsh.x3dOff,dsh.y3dOff,dsh.z3dOff));
      TransformGroup x3dTG=new TransformGroup();
      x3dTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      x3dTG.setTransform(t3d);
      x3dTG.addChild(bg);
      enablePicking(x3dTG);
      tg.addChild(x3dTG);
      }
    catch(Exception e) 
      {
      dvCore.logger.severe("X3D read error "+file.getName());
      e.printStackTrace();
      }
    }    
  
  /**
   * Same wrapping as the OBJ loader, applied to a LightWave scene.
   */
  private void createLWOshape(dataSheet dsh,File file,TransformGroup tg)
    {
    try
      {
      Lw3dLoader lwo=new Lw3dLoader();
      Scene s=lwo.load(file.getAbsolutePath());
      Transform3D t3d=new Transform3D();
      if(dsh.drawingScale!=0D) t3d.setScale(dsh.drawingScale);
      t3d.setTranslation(new Vector3d(dsh.x3dOff,dsh.y3dOff,dsh.z3dOff));
      TransformGroup objTG=new TransformGroup();
      objTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      objTG.setTransform(t3d);
      BranchGroup bg=s.getSceneGroup();
      objTG.addChild(bg);
      enablePicking(objTG);
    	tg.addChild(objTG);
      }
    catch(Exception e) 
      {
      dvCore.logger.severe("LWO read error "+file.getName());
      e.printStackTrace();
      }
    }    

  /**
   * On a left click, picks the nearest surface under the mouse. In locating mode it moves the
   * selected event there; otherwise it selects the event whose icon lies closest to the hit.
   * Misses and hits without coordinates are ignored.
   */
  public void mouseClicked(MouseEvent evt)
    {
    if(evt.getButton()!=MouseEvent.BUTTON1) return;
    pickCanvas.setShapeLocation(evt);
    PickResult result=pickCanvas.pickClosest();
    if(result==null) return;
    Point3d EyePos=pickCanvas.getStartPosition();
    PickIntersection pi=result.getClosestIntersection(EyePos);
    Point3d insectPt=pi.getPointCoordinates();
    if(insectPt==null) return; // occasionally null
    
    // bring the intersection point slightly closer to the eye
    double eyeDist=distanceTo(insectPt,EyePos);
    // Moves the hit 0.007 units toward the eye, so an icon placed on a surface is not buried in
    // it. At 10 units away the ratio is 0.9993.
    double ratio=(eyeDist-0.007D)/eyeDist;
    insectPt.x=EyePos.x+(insectPt.x-EyePos.x)*ratio;
    insectPt.y=EyePos.y+(insectPt.y-EyePos.y)*ratio;
    insectPt.z=EyePos.z+(insectPt.z-EyePos.z)*ratio;

    // if in locating icon mode, move event icon to clicked point
    if(!locatingIconMode || snappedEvent==null)
      {
      // select
      event beste=null;
      double bestDist=10000000000D;
      if(ds.getEvents()==null) return;
      for(int lp=0;lp<ds.getEvents().events.size();lp++)
        {
        event e=ds.getEvents().item(lp);
        if(e.icon3DName.equals(ds.name))
          {
          double dist=distanceTo(insectPt,new Point3d(e.x3d,e.y3d,e.z3d));
          if(dist<bestDist)
            {
            bestDist=dist;
            beste=e;
            }
          }
        }
      // Only an event within 0.3 scene units of the hit is selected. A farther click leaves the
      // selection unchanged.
      if(beste!=null && bestDist<0.3D)
        {
        snappedEvent=beste;
        setTableEvent(snappedEvent);
        fillEventDetails(snappedEvent);
        updateScene();
        }
      }
      else
      {
      // Locating mode lasts for one click. The event keeps its new position in memory until the
      // list is saved.
      locatingIconMode=false;
      snappedEvent.set3Dposn(ds.name,insectPt.x,insectPt.y,insectPt.z);
      updateScene();
      }
    }    

  /**
   * Plain Euclidean distance between two points.
   */
  public double distanceTo(Point3d p1,Point3d p2) 
    {
    return Math.sqrt(Math.pow(p1.x-p2.x,2)+Math.pow(p1.y-p2.y,2)+Math.pow(p1.z-p2.z,2));
    }

  // highlights table entry matching event, un-highlights others
  private void setTableEvent(event evt)
    {
    String codeStr;
    
    if(evt!=null)
      {
      codeStr="not set";
      if(evt.code!=null) codeStr=evt.code.longName();
      for(int lp=0;lp<tableModel.getRowCount();lp++)
        {
        if(((String)(tableModel.getValueAt(lp,0))).equals(codeStr) && ((Date)(tableModel.getValueAt(lp,2))).equals(evt.dateTime))
          {
          // The loop returns right after this, so replacing the loop index with the view index is
          // harmless.
          lp=eventTable.convertRowIndexToView(lp);
          eventTable.getSelectionModel().setSelectionInterval(lp,lp);
          eventTable.scrollRectToVisible(new Rectangle(eventTable.getCellRect(lp,0,true)));
          return;
          }
        }
      }  
    eventTable.getSelectionModel().clearSelection();
    }
    
  /**
   * Marks the node pickable, then recurses into children when it is a Group. For a Shape3D it also
   * sets the coordinate intersection capabilities that pickClosest needs. Failed casts serve as
   * type tests, so a node that is neither is only marked pickable.
   */
  public void enablePicking(Node node)
    {
    node.setPickable(true);
    node.setCapability(Node.ENABLE_PICK_REPORTING);
    try
      {
      Group group=(Group)node;
      Enumeration e=group.getAllChildren();
      while(e.hasMoreElements()) enablePicking((Node)e.nextElement());
      } 
      catch(ClassCastException e) {}
    try
      {
      Shape3D shape=(Shape3D)node;
      PickTool.setCapabilities(node,PickTool.INTERSECT_COORD);
      Enumeration e=shape.getAllGeometries();
      while(e.hasMoreElements())
        {
        Geometry g=(Geometry)e.nextElement();
        g.setCapability(Geometry.ALLOW_INTERSECT);
        }
      } 
      catch(ClassCastException e) {}
    }

  public void mouseMoved(MouseEvent e) {}
  public void mouseDragged(MouseEvent e) {}
  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  

  /**
   * Copies the event into the detail form, or blanks it for null. The video channel selector keeps
   * its value on null. The picture count adds the event's own pictures to those of its matching
   * anomaly record.
   */
  private void fillEventDetails(event evt)
    {
    if(evt==null)
      {
      evtCodeBtn.setText("not set");
      kpText.setText("");
      dateText.setText("");
      timeText.setText("");
      anomText.setText("");
      eText.setText("");
      nText.setText("");
      depthText.setText("");
      dobText.setText("");
      cpText.setText("");
      spanhText.setText("");
      spanlText.setText("");    
      locationText.setText("");
      commentText.setText("");
      xText.setText("");
      yText.setText("");
      zText.setText("");
      return;
      }

    NumberFormat form=NumberFormat.getInstance();
    // KP shows five decimals. For example, 12.3 becomes "12.30000", and grouping is off so
    // parseDouble can read the text back.
    form.setGroupingUsed(false);    
    form.setMinimumFractionDigits(5);
    form.setMaximumFractionDigits(5);
    commentText.setText(evt.comments);
    kpText.setText(form.format(evt.kp));
    dateText.setText(dvCore.niceDate(evt.dateTime));
    timeText.setText(dvCore.niceTime(evt.dateTime));
    vchannelSel.setSelectedIndex(evt.videoChannel);
    // Depth, DoB, dimensions and spans use two decimals. Easting, northing and CP contact below
    // use one.
    form.setMinimumFractionDigits(2);
    form.setMaximumFractionDigits(2);
    depthText.setText(form.format(evt.bathy));
    dobText.setText(form.format(evt.dob));
    xText.setText(form.format(evt.dimx));
    yText.setText(form.format(evt.dimy));
    zText.setText(form.format(evt.dimz));
    spanlText.setText(form.format(evt.spanLength));
    spanhText.setText(form.format(evt.spanHeight));
    form.setMinimumFractionDigits(1);
    form.setMaximumFractionDigits(1);
    eText.setText(form.format(evt.e));
    nText.setText(form.format(evt.n));
    cpText.setText(form.format(evt.cpContact));
    anomText.setText(evt.anomaly);
    // A stored location of "0" shows as blank.
    if(evt.location.equals("0")) locationText.setText("");
      else
      locationText.setText(evt.location);      
    if(evt.code!=null)
      evtCodeBtn.setText(evt.code.longName());
      else
      evtCodeBtn.setText("not set");
    int numPics=evt.numPictures;
    if(evt.isAnomaly())
      {
      anomList anoms=anomList.getAnomDB(asset,ds.getEvents().getType(),ds.getEvents().getYear());
      anomaly anom=anoms.findAnom(ds.getEvents().getIdentifier(),evt.anomaly); 
      if(anom!=null) numPics+=anom.getNumPics();
      }
    picsBtn.setText("Pictures "+numPics);
    }

  /**
   * Rebuilds the table from the event list, keeping only events that pass the code and location
   * filters, and reselects the row of `snappedEvent`. An empty list leaves no rows, and the "No
   * events found" text is never added.
   */
  private void listEvents()
    {
    NumberFormat form=NumberFormat.getInstance();
    form.setGroupingUsed(false);
    Object[] row=new Object[]{"No events found"," "," "," "," "," "," "};
    // Kept aside while rows are cleared, since the selection events fired by the table reach
    // valueChanged, which can reset `snappedEvent`.
    event tempSnapped=snappedEvent;
    tableModel.setNumRows(0);
    snappedEvent=tempSnapped;

    if(ds.getEvents()==null) return;
    int numEvents=ds.getEvents().events.size();
    int snappedRow=-1;
    for(int lp=0;lp<numEvents;lp++)
      {
      event evt=ds.getEvents().item(lp);
      if(isEnabled(evt.code) && locationSelected(evt))
        {
        // The model row of the selected event is the row count just before it is added.
        if(evt==snappedEvent) snappedRow=tableModel.getRowCount();
        String str="not set";
        if(evt.code!=null) str=evt.code.longName();
        form.setMinimumFractionDigits(3);
        form.setMaximumFractionDigits(3);        
        row[0]=str;
        row[1]=evt.location;
        row[2]=evt.dateTime;
        row[3]=evt.anomaly;
        form.setMinimumFractionDigits(2);
        form.setMaximumFractionDigits(2);
        row[4]=evt.bathy;
        row[5]=evt.comments;
        // The same row array is reused because DefaultTableModel copies the values into a new row
        // on addRow.
        tableModel.addRow(row);
        }
      }
    if(snappedRow!=-1) 
      {
      // Selecting the row fires valueChanged unless holdTableUpdates is set. That looks the event
      // up again and rebuilds the scene.
      snappedRow=eventTable.convertRowIndexToView(snappedRow);
      eventTable.getSelectionModel().setSelectionInterval(snappedRow,snappedRow);    
      eventTable.scrollRectToVisible(new Rectangle(eventTable.getCellRect(snappedRow,0,true)));
      }
    }

  /**
   * Checks the code's primary against the filter table. A null code, no filter, or a primary
   * missing from the table all count as disabled.
   */
  private boolean isEnabled(ecode code)
    {
    if(code==null || codeFilter==null) return false;
    String pri=code.getPri();
    for(int lp=0;lp<codeFilter.length;lp++)
      if(codeFilter[lp][0].equals(pri)) return codeFilter[lp][1].equals("true");
    return false;
    }
    
  /**
   * Opens the anomaly sheet for this event file. The detail pane opens only when the selected
   * event has an anomaly number other than empty or "0".
   */
  private void callAnomalyDialog()
    {
    boolean detailPane=true;
    if(snappedEvent==null)
      detailPane=false;
      else
      if(snappedEvent.anomaly.length()<1 || snappedEvent.anomaly.equals("0")) detailPane=false;
    anomSheet as=new anomSheet(asset);
    as.init();
    as.addEventFile(ds.getEvents().getFilename());
    as.populateTable();
    as.setVisible(true);
    as.setLocationRelativeTo(null);
    as.selectAnomaly(ds.getEvents().getFilename(),snappedEvent!=null ? snappedEvent.anomaly : "",detailPane);
    }  

  /**
   * Dispatches every button and the location combo by source. Most branches return; the rotate,
   * home and time branches fall through the remaining tests harmlessly because each source matches
   * only one.
   */
  public void actionPerformed(ActionEvent evt)
    {
    if(evt.getSource()==grabBtn)
      {
      try
        { 
        String filename=dvCore.getGrabName();
        Robot robot=new Robot();
        // Captures the frame's on-screen rectangle, so anything covering it is captured too.
        // Failures are reported in a message.
        BufferedImage bi=robot.createScreenCapture(new Rectangle(getLocation().x,getLocation().y,getWidth(),getHeight()));
        ImageIO.write(bi,"jpg",new File(filename)); 
        JOptionPane.showMessageDialog(this,"Screen grab saved on Desktop.","DataVerse",JOptionPane.INFORMATION_MESSAGE);
        }
        catch(Exception e) { JOptionPane.showMessageDialog(this,"Screen grab failed.","DataVerse",JOptionPane.ERROR_MESSAGE); }
      }

    if(evt.getSource()==eventsBtn)
      {
      // Toggles the event panel, and the label names the next action.
      if(eventPanel.isVisible())
        eventsBtn.setText("Show Events");
        else
        eventsBtn.setText("Hide Events");
      eventPanel.setVisible(!eventPanel.isVisible());
      return;
      }
    if(evt.getSource()==locationSel)
      {
      if(locationSel.getSelectedItem()!=null)
        {
        // A null selection can occur while the combo is being rebuilt, and it is ignored.
        locationFilter=(String)locationSel.getSelectedItem();
        listEvents();
        repaint();
        }
      return;
      }
    if(evt.getSource()==overlayBtn)
      {
      // The overlay flags change only on OK, while the code flags are copied back from the dialog
      // either way. The selection is then cleared and the scene and table are rebuilt.
      overlayDialog od=new overlayDialog(showCompass,showSea,showSeabed,true,"",codeFilter,snap3D,false);
      od.setLocationRelativeTo(null);
      od.setVisible(true);
      if(od.okPressed())
        {
        showCompass=od.getCompass();
        showSea=od.getSea();
        showSeabed=od.getSeabed();
        snap3D=od.getSnap3D();
        }
      // A negative compass size always turns the compass off.
      if(ds.getCompassSize()<0D) showCompass=false;
      if(codeFilter!=null)
        {
        for(int lp=0;lp<codeFilter.length;lp++)
          codeFilter[lp][1]=od.getCode(lp);
        }
      snappedEvent=null;
      updateScene();
      listEvents(); 
      return;
      }
    if(evt.getSource()==saveLayoutBtn)
      {
      boolean error=dsList.dsList.save(ds.getYear());
      if(error)
        {
        dvCore.logger.severe("Error saving data sheet.");
        JOptionPane.showMessageDialog(this,"Error saving data sheet.","Save",JOptionPane.ERROR_MESSAGE);
        }
        else
        JOptionPane.showMessageDialog(this,"Data Sheet saved OK","Save",JOptionPane.INFORMATION_MESSAGE);
      return;
      }
    if(evt.getSource()==propertiesBtn)
      {
      dsPropertiesDialog dpd=new dsPropertiesDialog(ds,dvCore.dpUser()); 
      dpd.setLocationRelativeTo(null);
      dpd.setVisible(true);
      // Changes are applied only for editors. A new event file name is attached before the scene
      // is rebuilt, so icons come from the new list.
      if(dpd.okPressed() && dvCore.dpUser())
        {
        ds.longname=dpd.getLongName();
        ds.description=dpd.getDescription();
        ds.locations=dpd.getLocations();
        ds.setNavScreen(dpd.isNavScreen());
        ds.setEventFileName(dpd.getDatafile());
        setActiveEventFile(ds.getEventFileName());
        ds.picname=dpd.getPicname();
        ds.compassAngle=dpd.getCompass();
        setButtonAvailability();
        updateScene();
        repaint();
        }
      return;
      }
    if(evt.getSource()==picsBtn)
      {
      if(snappedEvent==null)
        {
        JOptionPane.showMessageDialog(this,"No event selected!","Data Viewer",JOptionPane.WARNING_MESSAGE);
        return;
        }
      anomList anoms=anomList.getAnomDB(asset,ds.getEvents().getType(),ds.getEvents().getYear());
      anomaly anom=anoms.findAnom(ds.getEvents().getIdentifier(),snappedEvent.anomaly);
      String names="";
      if(anom!=null) names=anom.picNames;
      // Picture names from the anomaly record come first, then the event's own. Text under four
      // characters counts as no photos.
      if(snappedEvent.numPictures>0) names=names+" "+snappedEvent.pictures;  
      if(names.length()<4)
        {
        JOptionPane.showMessageDialog(null,"No photos found","DataVerse",JOptionPane.WARNING_MESSAGE);
        }
        else
        dvCore.showPictures(ds.getEvents().getPictureDir(),names);
      setVisible(false);
      setVisible(true);
      return;
      }
    if(evt.getSource()==videoBtn)
      {
      if(snappedEvent==null)
        {
        JOptionPane.showMessageDialog(this,"No event selected!","Data Viewer",JOptionPane.WARNING_MESSAGE);
        return;
        }
      // The video handle chosen here is the one getTimeFromVideo later reads.
      if(vsDialog.isDefault)
        {
        vSoftDialog=new vsDialog(null);
        vSoftDialog.setVisible(true);
        }
        else
        {
        videoDialog=dvCore.playVideoLocally(asset,snappedEvent.dateTime,vsDialog.doHD,snappedEvent.videoChannel);
        }
      return;  
      }
    if(evt.getSource()==evtDetailBtn)
      {
      // Swaps the table and the detail form, and the label names the view the button will show
      // next.
      boolean alphaMode=alphaPanel.isVisible();
      alphaPanel.setVisible(!alphaMode);
      scrollPane.setVisible(alphaMode);          
      if(alphaMode)
        evtDetailBtn.setText("Event Detail");
        else
        evtDetailBtn.setText("Event List");
      return;
      }
    if(evt.getSource()==reportsBtn)
      {
      if(ds.getEvents()!=null)
        {
        reportBuilder rd=new reportBuilder(asset,false);
        rd.addEventFile(ds.getEvents().getFilename());
        rd.populateTable();
        rd.setLocationRelativeTo(null);
        rd.setVisible(true);
        }
      return;
      }  

    // Each press turns the model 10 degrees (pi/18 radians) about its Z axis.
    if(evt.getSource()==leftBtn) rotateZ(0.17453292519943295);
    if(evt.getSource()==rightBtn) rotateZ(-0.17453292519943295);
    if(evt.getSource()==normBtn)
      {  
      // The home button resets the camera to the starting view and leaves any rotation of `tg` in
      // place.
      ViewingPlatform ourView=u.getViewingPlatform();    
      Transform3D locator=new Transform3D();
      ourView.getViewPlatformTransform().getTransform(locator);
      locator.lookAt(new Point3d(0d,-10d,10d),new Point3d(0d,0d,0d),new Vector3d(0d,1d,0d));
      locator.invert();
      ourView.getViewPlatformTransform().setTransform(locator);
      }
    if(evt.getSource()==workscopeBtn)
      {
      if(workScope.workscope==null)
        {
        JOptionPane.showMessageDialog(this,"Please select a workscope on main screen.","Workscope",JOptionPane.ERROR_MESSAGE);
        return;
        }
      workscopeDialog wsd=new workscopeDialog(asset,ds);
      wsd.setVisible(true);
      return;
      }
    if(evt.getSource()==anomDetailBtn)
      {
      callAnomalyDialog();
      return;
      }
    if(evt.getSource()==evtCommitBtn)
      {
      // Commit creates an event when none is selected, and copies the form into it. It then
      // refreshes the location choices and the table with selection events held back. Only after
      // that does it reselect the row and save the event file, reporting any failure.
      holdTableUpdates=true;
      if(snappedEvent==null) snappedEvent=createNewEvent();
      parseEventFields();
      fillLocationsList();  // in case a new location was entered
      listEvents();
      holdTableUpdates=false;
      setTableEvent(snappedEvent);
      if(ds.getEvents()!=null)
        {
        boolean success=ds.getEvents().save();
        if(!success)
          {
          dvCore.logger.severe("Error saving "+ds.getEvents().getFilename());
          JOptionPane.showMessageDialog(this,"Error saving "+ds.getEvents().getFilename(),"Save",JOptionPane.ERROR_MESSAGE);
          }
          else
          System.out.println("saved "+ds.getEvents().getFilename());
        }
      return;
      }
    if(evt.getSource()==evtNextAnom)
      {
      if(snappedEvent==null)
        {
        JOptionPane.showMessageDialog(this,"No event selected","DataVerse",JOptionPane.ERROR_MESSAGE);
        return;
        }
      // Offers the next free anomaly number in the field only. It is stored at the next commit.
      anomText.setText(""+ds.getEvents().getNextUnusedNumber());
      return;
      }
    if(evt.getSource()==newEventBtn)
      {
      boolean alphaMode=alphaPanel.isVisible();
      if(!alphaMode)
        {
        alphaPanel.setVisible(true);    
        scrollPane.setVisible(false);
        evtDetailBtn.setText("Event List");
        }
      // The new event gets the first code and the current time, and sits in the list unsaved until
      // Commit.
      event newEvt=createNewEvent();
      listEvents();
      snappedEvent=newEvt;
      fillEventDetails(snappedEvent);
      // Presets the channel used at the last commit, overriding the one just filled from the new
      // event.
      vchannelSel.setSelectedIndex(lastVideoChannel);
      repaint();
      return;
      }
    if(evt.getSource()==evtDelBtn)
      {
      deleteSnappedEvent();
      return;
      }
    if(evt.getSource()==evtLocationBtn)
      {
      // Arms locating mode so the next canvas click positions the selected event.
      locatingIconMode=true;    
      repaint();
      return;
      }
    if(evt.getSource()==evtVTBtn)
      {
      getTimeFromVideo();
      return;
      }
    if(evt.getSource()==evtCodeBtn)
      {
      if(!dvCore.dpUser()) return;
      codeSelector fp=new codeSelector(null);
      fp.setModal(true);
      fp.setVisible(true);
      ecode code=fp.getSelectedCode();
      if(code==null) return;
      // Choosing a code with no event selected creates one. The selection is restored after
      // listEvents, and the table and form show the new code at once.
      if(snappedEvent==null) snappedEvent=createNewEvent();
      snappedEvent.code=code;
      event oldSnappedEvent=snappedEvent;
      listEvents();
      snappedEvent=oldSnappedEvent;
      fillEventDetails(snappedEvent);
      repaint();
      }
   if(evt.getSource()==locationBtn)
      {
      locationDialog ld=new locationDialog(ds.locations);
      ld.setVisible(true);
      if(ld.okPressed()) locationText.setText(ld.getLoc());
      return;
      }
    if(evt.getSource()==time1Btn)
      {
      if(ds.getEvents()==null) return;
      // With nothing selected both arrows jump to the first event. Otherwise they step one place
      // in list order and stop at either end.
      if(snappedEvent==null)
        snappedEvent=ds.getEvents().item(0);
        else
        {
        int index=ds.getEvents().findEvent(snappedEvent);
        if(index>=1) snappedEvent=ds.getEvents().item(index-1);
        }
      setTableEvent(snappedEvent);
      fillEventDetails(snappedEvent);
      updateScene();
      listEvents(); 
      repaint();
      }
    if(evt.getSource()==time2Btn)
      {
      if(ds.getEvents()==null) return;
      if(snappedEvent==null)
        snappedEvent=ds.getEvents().item(0);
        else
        {
        int index=ds.getEvents().findEvent(snappedEvent);
        if(index>=0 && index<ds.getEvents().events.size()-1) snappedEvent=ds.getEvents().item(index+1);
        }
      setTableEvent(snappedEvent);
      fillEventDetails(snappedEvent);
      updateScene();
      listEvents(); 
      repaint();
      }
    }    

  /**
   * Post-multiplies the current model transform by a Z rotation, so each turn is about the model's
   * own Z axis and turns add up.
   */
  private void rotateZ(double angle)
    {
    Transform3D sceneTrans=new Transform3D();
    tg.getTransform(sceneTrans);
    Transform3D zRot=new Transform3D();
    zRot.rotZ(angle);
    sceneTrans.mul(zRot);
    tg.setTransform(sceneTrans);
    }    
  
  /**
   * Copies the form into `snappedEvent` field by field. A bad number shows an error and leaves
   * that field's old value, while valid fields are still stored. A missing code is reported but
   * does not stop the copy.
   */
  private void parseEventFields()
    {
    if(snappedEvent==null) return;
    if(snappedEvent.code==null)
      JOptionPane.showMessageDialog(this,"No event code selected","Edit Event",JOptionPane.ERROR_MESSAGE);

    double d=parseDouble(kpText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for KP","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.kp=(float)d;

    d=parseDouble(eText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for easting","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.e=d;

    d=parseDouble(nText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for northing","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.n=d;

    d=parseDouble(depthText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for depth","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.bathy=(float)d;

    d=parseDouble(dobText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for DoB","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.dob=(float)d;

    d=parseDouble(cpText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for CP contact","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.cpContact=(float)d;

    d=parseDouble(xText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for dim.X","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.dimx=(float)d;

    d=parseDouble(yText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for dim.Y","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.dimy=(float)d;

    d=parseDouble(zText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for dim.Z","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.dimz=(float)d;

    d=parseDouble(spanhText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for span height","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.spanHeight=(float)d;

    d=parseDouble(spanlText);
    if(d==BAD_DOUBLE)
      JOptionPane.showMessageDialog(this,"Bad value for span length","Edit Event",JOptionPane.ERROR_MESSAGE);
      else
      snappedEvent.spanLength=(float)d;

    String anomaly=anomText.getText();
    // When the anomaly number changes and the old number has a database record, the user may move
    // that record to the new number. Any record already at the new number is deleted first, and
    // both files are saved at once.
    if(!anomaly.equals(snappedEvent.anomaly))
      {
      anomList anoms=anomList.getAnomDB(asset,ds.getEvents().getType(),ds.getEvents().getYear());
      anomaly anom=anoms.findAnom(ds.getEvents().getIdentifier(),snappedEvent.anomaly); 
      if(anom!=null)
        {
        int retval=JOptionPane.showConfirmDialog(this,"A record exists in the anomaly database for the old anomaly number, should it be updated to the new anomaly number?","DataVerse",JOptionPane.OK_CANCEL_OPTION);
        if(retval==JOptionPane.OK_OPTION)
          {
          anomaly anomNew=anoms.findAnom(ds.getEvents().getIdentifier(),anomaly); 
          if(anomNew!=null) anoms.deleteRecord(anomNew);
          anom.anomaly=anomaly;
          anoms.save();
          ds.getEvents().setModified(false);
          ds.getEvents().save();
          }
        }
      snappedEvent.anomaly=anomaly;
      }
    snappedEvent.comments=commentText.getText();
    snappedEvent.location=locationText.getText();
    lastVideoChannel=snappedEvent.videoChannel=vchannelSel.getSelectedIndex();

    try
      {
      // Time is read as H:M:S and date as day/month/year with a four-digit year. For example,
      // "05/03/2021" and "14:07:09" give Date(121,2,5,14,7,9). A malformed value keeps the old
      // time.
      String bits[]=timeText.getText().split(":");
      Integer i=new Integer(bits[0]);
      int hr=i.intValue();
      i=new Integer(bits[1]);
      int min=i.intValue();
      i=new Integer(bits[2]);
      int secs=i.intValue();
      bits=dateText.getText().split("/");
      i=new Integer(bits[0]);
      int day=i.intValue();
      i=new Integer(bits[1]);
      int mnth=i.intValue();
      i=new Integer(bits[2]);
      int year=i.intValue()-1900;
      snappedEvent.dateTime=new Date(year,mnth-1,day,hr,min,secs);
      }
      catch(Exception e)
      { 
      JOptionPane.showMessageDialog(this,"Invalid date / time","Edit Event",JOptionPane.ERROR_MESSAGE);
      }
    // The event is only marked modified when a list is found.
    if(attachEvents()!=null)
      ds.getEvents().setModified(true);
      else
      JOptionPane.showMessageDialog(this,"No event file set.","Edit Event",JOptionPane.ERROR_MESSAGE);
    }

  /**
   * Returns the field as a double, or BAD_DOUBLE for empty or non-numeric text.
   */
  private double parseDouble(JTextField jtf)
    {
    try
      {
      Double d=new Double(jtf.getText());
      return d.doubleValue();
      }
      catch(Exception e) { return BAD_DOUBLE; } 
    }

  /**
   * Shows and hides controls by role and by the sheet's nav-screen flag. A nav screen hides the
   * event panel and its toggles, a name containing "index" also hides the panel, and otherwise the
   * panel is shown when events are loaded.
   */
  private void setButtonAvailability()
    {
    boolean editMode=dvCore.dpUser(); 
    boolean navScreen=ds.isNavScreen();
    eventsBtn.setVisible(!navScreen);
    evtDetailBtn.setVisible(!navScreen);
    anomDetailBtn.setVisible(!navScreen);
    if(ds.isNavScreen())
      eventPanel.setVisible(false);
      else
      { 
      if(ds.name.contains("index")) 
        eventPanel.setVisible(false);
        else
        if(ds.getEvents()!=null) eventPanel.setVisible(true);
      if(!eventPanel.isVisible())
        eventsBtn.setText("Show Events");
        else
        eventsBtn.setText("Hide Events");
        
      }
    saveLayoutBtn.setEnabled(editMode);
    newEventBtn.setVisible(editMode);

    // The anomaly-number button exists only when the constructor created it, so it is
    // null-checked.
    if(evtNextAnom!=null) evtNextAnom.setVisible(editMode || dvCore.imUser());
    evtCommitBtn.setVisible(editMode|| dvCore.imUser());

    evtDelBtn.setVisible(editMode);
    evtLocationBtn.setVisible(editMode);
    evtVTBtn.setVisible(editMode);
    vchanLbl.setVisible(editMode);
    vchannelSel.setVisible(editMode);
    }
  
  /**
   * Removes the selected event and saves the file immediately, then clears the form and rebuilds
   * the scene and table.
   */
  private void deleteSnappedEvent()
    {
    if(snappedEvent==null) return;
    ds.getEvents().delete(snappedEvent);
    ds.getEvents().save();
    snappedEvent=null;
    fillEventDetails(null);
    updateScene();
    listEvents(); 
    repaint();
    }

  /**
   * Fills the date and time fields from the active video source. With no event list it uses the
   * current time. A missing or closing player shows an error and leaves the fields unchanged.
   */
  private void getTimeFromVideo()
    {
    Date videoTime=new Date();
    if(ds.getEvents()!=null)
      {
      if(vsDialog.isDefault)
        {
        if(vSoftDialog==null)
          {
          JOptionPane.showMessageDialog(this,"Can't find VisualSoft.","DataVerse",JOptionPane.ERROR_MESSAGE);
          return;
          }
        videoTime=vSoftDialog.getVideoDate(); 
        kpText.setText(""+vSoftDialog.getVideoKP());
        }
        else
        { 
        if(videoDialog==null)
          {
          JOptionPane.showMessageDialog(this,"Can't see video player.","DataVerse",JOptionPane.ERROR_MESSAGE);
          return;
          }
        // Any local player that is not a videoPlayer is taken to be the Mac player.
        if(videoDialog instanceof videoPlayer)
          {
          if(((videoPlayer)videoDialog).getClosing())
            {
            JOptionPane.showMessageDialog(this,"Can't see video player.","DataVerse",JOptionPane.ERROR_MESSAGE);
            return;
            }
          videoTime=((videoPlayer)videoDialog).getVideoDate();
          }
          else
          {
          if(((videoPlayerMac)videoDialog).getClosing())
            {
            JOptionPane.showMessageDialog(this,"Can't see video player.","DataVerse",JOptionPane.ERROR_MESSAGE);
            return;
            }
          videoTime=((videoPlayerMac)videoDialog).getVideoDate();
          }
        }    
      }  
    dateText.setText(dvCore.niceDate(videoTime));
    timeText.setText(dvCore.niceTime(videoTime));
    }

  /**
   * Switches the sheet to the named event list, reusing one already in memory before loading from
   * disk. A null name detaches the events.
   */
  private void setActiveEventFile(String name)
    {
    if(name==null)
      ds.setEvents(null);
      else
      {
      eventList evts=dsList.dsList.findEventsInMemory(name);    
      if(evts!=null)
        ds.setEvents(evts);
        else
        ds.loadEvents(true);
      }
    }

  // highlights the table entry with the given anomaly number
  public void selectAnomaly(String anomStr)
    {
    for(int lp=0;lp<tableModel.getRowCount();lp++)
      {
      if(((String)(tableModel.getValueAt(lp,3))).equals(anomStr))
        {
        lp=eventTable.convertRowIndexToView(lp);
        eventTable.getSelectionModel().setSelectionInterval(lp,lp);
        eventTable.scrollRectToVisible(new Rectangle(eventTable.getCellRect(lp,0,true)));
        return;
        }
      }
    eventTable.getSelectionModel().clearSelection();
    }
  
  /**
   * Attaches the sheet's event file if none is loaded, first from memory and then from disk, and
   * returns the sheet's list (null when there is none).
   */
  private eventList attachEvents()
    {
    if(ds.getEvents()==null)
      {
      ds.setEvents(dsList.dsList.findEventsInMemory(ds.getEventFileName()));
      if(ds.getEvents()==null) ds.loadEvents(false);
      }
    return ds.getEvents();
    }

  /**
   * Attaches the sheet's event file if none is loaded; without a list the event is not added. The
   * new event takes the first code and the current time, and the list is marked modified but not
   * saved.
   */
  private event createNewEvent()
    {
    event newEvt=new event(); 
    newEvt.code=eCodes.getCode(0);
    newEvt.dateTime=new java.util.Date();
    if(attachEvents()==null) return newEvt;
    ds.getEvents().events.addElement(newEvt);
    ds.getEvents().setModified(true);
    return newEvt;
    }
    
  /**
   * Turns a finished table selection into `snappedEvent`. Drag-adjusting events, commits in
   * progress and cleared selections are ignored.
   */
  public void valueChanged(ListSelectionEvent e)
    {
    if(e.getValueIsAdjusting()) return;
    if(holdTableUpdates) return;
    if(eventTable.getSelectionModel()==null) return;
    int row0=eventTable.getSelectedRow();
    if(row0==-1) return;
    int row=eventTable.convertRowIndexToModel(row0);    
    findSnappedTableEvent(row);
    }

  /**
   * Finds the event whose code name and time match the model row, and takes the first match. It
   * then refills the form and rebuilds the scene so the chosen icon turns blue. No match leaves
   * nothing selected.
   */
  private void findSnappedTableEvent(int row)
    {
    snappedEvent=null;
    if(row!=-1 && ds.getEvents()!=null)
      {
      String codeStr=(String)(tableModel.getValueAt(row,0));
      Date selDate=(Date)(tableModel.getValueAt(row,2));
      for(int lp=0;lp<ds.getEvents().events.size();lp++)
        {
        event evt=ds.getEvents().item(lp);
        if((evt.code!=null ? evt.code.longName() : "not set").equals(codeStr) && evt.dateTime.equals(selDate))
          {
          snappedEvent=ds.getEvents().item(lp);
          break;
          }
        }
      }
    fillEventDetails(snappedEvent);
    updateScene();
    repaint();
    }

  /**
   * Refills the location combo with distinct location prefixes (text before any ":"), in
   * case-insensitive order after "All locations". For example, "Riser A: flange" adds "Riser A".
   * With no event list the combo is left untouched.
   */
  private void fillLocationsList()
    {
    if(ds.getEvents()==null) return;
    locationSel.removeAllItems();
    locationSel.addItem("All locations");
    for(int lp=0;lp<ds.getEvents().events.size();lp++)
      {
      String str=ds.getEvents().item(lp).location.trim();
      if(str.length()>0)
        {
        if(str.contains(":")) str=str.substring(0,str.indexOf(":")).trim();
        boolean found=false;
        // Duplicate check starts at 1 so the "All locations" entry is not compared.
        for(int slp=1;slp<locationSel.getItemCount();slp++)
          {
          if(str.equals((String)(locationSel.getItemAt(slp)))) found=true;
          }
        if(!found)
          {
          int insertPosn=locationSel.getItemCount();
          for(int ilp=0;ilp<locationSel.getItemCount();ilp++)
            {
            if(str.compareToIgnoreCase((String)(locationSel.getItemAt(ilp)))<0)
              {
              insertPosn=ilp;
              break;
              }
            }
          locationSel.insertItemAt(str,insertPosn);
          }
        }
      }
    }

  /**
   * An event passes when the filter is "All locations" or its trimmed prefix before any ":" equals
   * the filter exactly.
   */
  private boolean locationSelected(event evt)
    {
    if(locationFilter.equals("All locations")) return true;
    String str=evt.location.trim();
    if(str.contains(":")) str=str.substring(0,str.indexOf(":")).trim();
    return (str.equals(locationFilter));
    }
  
/**
 * Draws the Time column as dates in the shared sdf format, with the selection colour, white text
 * when selected and alternating row stripes otherwise.
 */
public class DateCellRenderer extends JLabel implements TableCellRenderer
  {
  public DateCellRenderer()
    {
    setOpaque(true);
    }

  public Component getTableCellRendererComponent(JTable table,Object val,boolean selected,boolean focus,int row,int col) 
    {
    if(selected)
      {
      setBackground(tableSelected);
      setForeground(Color.white);
      }
      else
      {
      if(row%2==0)
        setBackground(Color.white);
        else
        setBackground(table.getBackground());
      setForeground(Color.black);
      }
    TableModel tm=table.getModel();
    // The value is read from the model through the row conversion, so the right date shows while
    // the table is sorted. Non-date values render blank.
    Object obj=tm.getValueAt(table.convertRowIndexToModel(row),col);
    if(obj instanceof Date)
      {
      Date date=(Date)(tm.getValueAt(table.convertRowIndexToModel(row),col));
      if(date!=null)
	setText(sdf.format(date));
      else
	setText("");
      }
      else
      setText("");
  return this;
  }
  }

/**
 * Selection background for DateCellRenderer, declared after the inner class but usable there as a
 * field of the outer instance.
 */
private final Color tableSelected=new Color(57,105,138);

  }
