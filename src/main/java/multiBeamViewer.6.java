import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import data.dataFile;
import data.dataFileList;
import data.ecode;
import data.event;
import data.eventList;
import data.multibeam;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Font3D;
import javax.media.j3d.Geometry;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Text3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class multiBeamViewer extends JFrame implements ActionListener, MouseListener, MouseMotionListener {

	private Font3D font3D;
	private BranchGroup objRoot;
	private BranchGroup overlayGroup=null;
	private BranchGroup pipeGroup=null;
	private BranchGroup navGroup=null;
	private static Appearance appPipe;
	private static Appearance appScalebar;
	private static Appearance appGreen;
	private static Appearance appGravel;
	private multibeam mbeamData[];
	private int activeSet=0;
	private double de=0,dn=0;
	private boolean showPipesExposed=false;
	private boolean showTextures=false;
	private boolean isTerrain=false;
	private double centreE;
	private double centreN;
	private double sizeM=20;

	private Vector<eventList> events;

	private Geometry createBlade(float bladeLength){
		Point3f[] blade_vtx = new Point3f[4];

		blade_vtx[0] = new Point3f(0.0f, 3, 0.0f);
		blade_vtx[1] = new Point3f(0.0f, 0.0f, 1.5f);
		blade_vtx[2] = new Point3f(0.0f,-3, 0.0f);
		blade_vtx[3] = new Point3f(bladeLength, 0, 0.0f);

		//four triangular faces
		int[] faces = {	2, 1, 0,
				0, 1, 3,
				1, 2, 3,
				2, 0, 3};
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates (blade_vtx);
		gi.setCoordinateIndices(faces);
		NormalGenerator ng = new NormalGenerator();
		// A 45° crease angle keeps the faces of the blade flat-shaded.
		ng.setCreaseAngle(0.25 * Math.PI);
		ng.generateNormals(gi);
		Geometry result = gi.getGeometryArray();
		return (result);
	}


	private void createScaleBar(float top){

		Point3f line_vtx[] = new Point3f[2];
		LineArray line = new LineArray(2, LineArray.COORDINATES);
		overlayGroup=new BranchGroup();
		overlayGroup.setCapability(BranchGroup.ALLOW_DETACH);
		overlayGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		line_vtx[0] = new Point3f((float)sizeM,top,(float)sizeM);
		line_vtx[1] = new Point3f((float)-sizeM,top,(float)sizeM);
		line.setCoordinates(0,line_vtx);
		Shape3D lineShape = new Shape3D(line, appScalebar);
		overlayGroup.addChild(lineShape);
		line_vtx = new Point3f[2];
		line = new LineArray(2, LineArray.COORDINATES);
		line_vtx[0] = new Point3f((float)-sizeM,top,(float)sizeM);
		line_vtx[1] = new Point3f((float)-sizeM,top,(float)-sizeM);
		line.setCoordinates(0,line_vtx);
		lineShape = new Shape3D(line, appScalebar);
		overlayGroup.addChild(lineShape);
		int bigInterval;
		int interval;

		// Tick spacing follows the square size of the first data set, and unknown sizes use
		// 1000/5000.
		switch (mbeamData[0].getSquareSize()){
		case 10:
			bigInterval=5;
			interval=1;
			break;
		case 100:
			bigInterval=50;
			interval=10;
			break;
		case 200:
			bigInterval=100;
			interval=10;
			break;
		case 1000:
			bigInterval=500;
			interval=100;
			break;
		default:
			bigInterval=5000;
			interval=1000;
			break;
		}


		for (int eMetres=(int)-sizeM;eMetres<=(int)sizeM;eMetres+=interval){
			float lineHeight;
			// Ticks start at -sizeM, so labels fall only where a tick lands on a multiple of
			// bigInterval; other ticks are half height.
			if (eMetres%bigInterval==0){
				Text3D kpLabelText = new Text3D(font3D,eMetres+"",new Point3f(0, 0, 0));
				kpLabelText.setAlignment (Text3D.ALIGN_CENTER);
				Shape3D textLabelShape = new Shape3D(kpLabelText, appScalebar);
				Transform3D t3dLabelText = new Transform3D();
				t3dLabelText.rotY(Math.PI);
				// X is mirrored to match the easting flip, and the rotY(π) turns the text to face
				// the viewer.
				t3dLabelText.setTranslation(new Vector3f(-eMetres,top+1.3f,(float)sizeM));
				TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);
				textLabelTransform.addChild(textLabelShape);
				overlayGroup.addChild(textLabelTransform);
				lineHeight=1;
			}else
				lineHeight=0.5f;
			line_vtx[0] = new Point3f(-eMetres,top,(float)sizeM);
			line_vtx[1] = new Point3f(-eMetres,top+lineHeight,(float)sizeM);
			line = new LineArray(2, LineArray.COORDINATES);
			line.setCoordinates(0,line_vtx);
			lineShape = new Shape3D(line, appScalebar);
			overlayGroup.addChild(lineShape);
		}


		for (int nMetres=(int)-sizeM;nMetres<(int)sizeM;nMetres+=interval){
			float lineHeight;
			if (nMetres%bigInterval==0){
				Text3D kpLabelText = new Text3D(font3D,nMetres+"",new Point3f(0, 0, 0));
				kpLabelText.setAlignment (Text3D.ALIGN_CENTER);
				Shape3D textLabelShape = new Shape3D(kpLabelText, appScalebar);
				Transform3D t3dLabelText = new Transform3D();
				t3dLabelText.rotY(Math.PI);
				t3dLabelText.setTranslation(new Vector3f((float)-sizeM,top+1.3f,nMetres));
				TransformGroup textLabelTransform = new TransformGroup(t3dLabelText);
				textLabelTransform.addChild(textLabelShape);
				overlayGroup.addChild(textLabelTransform);
				lineHeight=1;
			}else
				lineHeight=0.5f;
			line_vtx[0] = new Point3f((float)-sizeM,top,nMetres);
			line_vtx[1] = new Point3f((float)-sizeM,top+lineHeight,nMetres);
			line = new LineArray(2, LineArray.COORDINATES);
			line.setCoordinates(0,line_vtx);
			lineShape = new Shape3D(line, appScalebar);
			overlayGroup.addChild(lineShape);
		}


		// Compiled groups cannot be changed afterwards, so all children are added first.
		overlayGroup.compile(); //never change once drawn, so optimize
	}


	private void createEventNav(){
		if (events==null) return;  //if no nav file, return

		double firstDepth=mbeamData[activeSet].getFirstDepth();
		boolean sparseGrid=mbeamData[activeSet].getGridCellSize()>10;

		navGroup=new BranchGroup();
		navGroup.setCapability(BranchGroup.ALLOW_DETACH);
		navGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		for (int evts=0;evts<events.size();evts++){
			double depth=-1000000,distsq=0;
			double depthMod=0.15;
			eventList elist=events.get(evts);
			boolean structFile=elist.getType().contains("str");
			boolean isShapeFile = elist.getFileType()==eventList.ftype.Shapefile;
			boolean isRoad=false;
			boolean hasKPs=elist.minKP!=elist.maxKP;
			boolean lastHadTexture=false;
			// Terrain lines are lifted higher (7.5 on grids coarser than 10), and a list counts as
			// a road if any of its first 12 codes mentions one.
			if (isTerrain){
				int limit=12;
				if (elist.events.size()<limit) limit=elist.events.size();
				for (int lp=0;lp<limit;lp++){
					if (elist.item(lp).code.longName().toLowerCase().contains("road")){
						isRoad=true;
						break;
					}
				}
				depthMod=2.5;
				if (sparseGrid) depthMod=7.5;
			}
			// The first event seeds the previous point, so every event list must hold at least one
			// event.
			double lastE = elist.item(0).e;
			double lastN = elist.item(0).n;
			double lastDepth = mbeamData[activeSet].getENdepth(lastE , lastN );
			boolean breakpt=false;
			// Values below -100000 mean no map depth, here and in the other depth checks.
			if (lastDepth<-100000) lastDepth=firstDepth;
			for (int lp=0;lp<elist.events.size();lp++){
				event evt = elist.item(lp);
				depth=-1000000;
				// A segment is drawn only when both of its ends lie inside the square of
				// half-width sizeM around the centre, so lines crossing the window edge are
				// dropped rather than clipped.
				if ((Math.abs(centreE-evt.e)<sizeM) &&( Math.abs(centreE-lastE)<sizeM) &&( Math.abs(evt.n-centreN)<sizeM) &&( Math.abs(evt.n-lastN)<sizeM)){
					if (isShapeFile) {
						depth=mbeamData[activeSet].getENdepth(evt.e,evt.n); //shapefiles get their depth from the map...
						// A shapefile point with no map depth borrows the previous depth, unless
						// that depth is exactly 0.
						if ((depth<-100000)&&(lastDepth!=0)) depth=lastDepth; //...or from the previous point
					}else if (isTerrain){
						depth=mbeamData[activeSet].getENdepth(evt.e,evt.n);
						if (depth<-100000){
							// Terrain takes the negated bathy, while the multibeam branch below
							// takes bathy as it is, and only up to 990.
							if (evt.bathy!=0) depth=-evt.bathy;else depth=firstDepth;
						}
					}else{
							// Lowered by 0.1 so the line sits at the bottom.
							depth = mbeamData[activeSet].getENdepth(evt.e,evt.n)-0.1; //get depths to bottom of line for mbeam/sidescan
							if (depth<-100000){
								if ((evt.bathy!=0)&&(evt.bathy<=990)) depth=evt.bathy;else depth=firstDepth;
							}
						}
					if (lastDepth<-100000) lastDepth=depth;
					if (structFile||(!hasKPs)){
						distsq = Math.pow(evt.e-lastE,2)+Math.pow(evt.n-lastN,2);
						// A depth jump of more than 1 between neighbours forces distsq past the
						// limit of 12, so that segment is skipped. Files with KPs that are not
						// structure files never set distsq, so it stays 0 and every segment
						// passes.
						if (Math.abs(lastDepth-depth)>1) distsq=1000;
					}
					if (distsq<12){
						float scrE1 = (float)(centreE-lastE);
						float scrN1 = (float)(lastN-centreN);
						float scrDepth1 = (float)(firstDepth-lastDepth+depthMod);
						float scrE2 = (float)(centreE-evt.e);
						float scrN2 = (float)(evt.n-centreN);
						float scrDepth2 = (float)(firstDepth-depth+depthMod);
						if (isRoad){
							addRoadSegment(scrE1,scrN1,scrDepth1,scrE2,scrN2,scrDepth2);
						}else if (isShapeFile){
							switch(evt.join){
							// breakpt drops the one segment after a waypoint, break or point, so
							// the next start does not join back to it.
							case start :  if (!breakpt) addLineSegment(scrE1, scrN1, scrDepth1, scrE2, scrN2, scrDepth2,appGreen);breakpt=false;break;
							// A waypoint is a 3D cross with arms of ±3 in each axis.
							case waypt : addLineSegment(scrE2-3, scrN2-3, scrDepth2,scrE2+3, scrN2+3, scrDepth2, appGreen);addLineSegment(scrE2-3, scrN2+3, scrDepth2,scrE2+3, scrN2-3, scrDepth2, appGreen);addLineSegment(scrE2, scrN2, scrDepth2-3,scrE2, scrN2, scrDepth2+3, appGreen);breakpt = true;break;
							case broken : breakpt=true;break;
							case point :breakpt=true;break;
							}
						}else{
							// With textures shown, a segment is drawn only if neither end's code
							// has a texture.
							if ((!showTextures)||((!evt.code.hasTexture())&&(!lastHadTexture))){
								addLineSegment(scrE1, scrN1, scrDepth1, scrE2, scrN2, scrDepth2,appScalebar);
							}
							lastHadTexture=evt.code.hasTexture();
						}
					}
				}
				// lastDepth takes the sentinel even for points outside the window; the check above
				// then reseeds it from the next drawn point.
				lastDepth=depth;
				lastE=evt.e;lastN=evt.n;
			}
		}
		navGroup.compile();
	}

	private void addLineSegment(float scrE1,float scrN1,float scrDepth1,float scrE2,float scrN2,float scrDepth2,Appearance app){
		Point3f line_vtx[] = new Point3f[2];
		line_vtx[0] = new Point3f(scrE1,scrDepth1,scrN1);
		line_vtx[1] = new Point3f(scrE2,scrDepth2,scrN2);
		LineArray line = new LineArray(2, LineArray.COORDINATES);
		line.setCoordinates(0,line_vtx);
		Shape3D lineShape = new Shape3D(line,app);
		navGroup.addChild(lineShape);
	}

	private void addRoadSegment(float scrE1,float scrN1,float scrDepth1,float scrE2,float scrN2,float scrDepth2){
		double dE=scrE2 - scrE1;
		double dN=scrN2 - scrN1;
		double dDepth=scrDepth2-scrDepth1;

		double rleng=Math.sqrt((dE)*(dE)+(dN)*(dN));
		try{
			double heading=0;
			// When dE is 0 and dN is not, dN/dE is infinite and atan gives ±π/2, so no exception
			// is thrown.
			if (dN!=0) heading = -Math.atan(dN/dE);
			double pitch=0;
			if (rleng!=0) pitch = Math.atan(dDepth/rleng);
			// Box takes half-extents: the road is 6 wide and 1 thick, and it is lengthened by |tan
			// pitch| on slopes. For rleng 10 and no pitch, the half-length is 5.
			Box road = new Box((float)((1+Math.abs(Math.tan(pitch)))*rleng/2), 0.5f, 3f, appGravel);
			Transform3D t3d=new Transform3D();
			Transform3D temp=new Transform3D();
			Transform3D temp2=new Transform3D();
			TransformGroup roadTransform = new TransformGroup(t3d);
			roadTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			// These factors share the pitch between the Y and Z rotations according to heading.
			double yfactor = Math.cos(heading) - Math.sin(heading);
			double zfactor = Math.sin(heading) + Math.cos(heading);
			t3d.rotY(heading);
			temp2.rotZ(zfactor*pitch);
			temp.rotY(yfactor*pitch);
			t3d.mul(temp);
			t3d.mul(temp2);
			t3d.setTranslation(new Vector3f((float)((scrE1+scrE2)/2), (float)((scrDepth1+scrDepth2)/2),(float)((scrN1+scrN2)/2)));
			roadTransform.setTransform(t3d);
			roadTransform.addChild(road);
			objRoot.addChild(roadTransform);
		}catch (Exception ea){
			System.out.println("read 3D error "+dE+" "+dN);
		}
	}


	private boolean createPipelinesFromEvents(){
		//project a pipeline along each event set
		float defaultDepth = (float)mbeamData[0].getMaxDepth();
		boolean made3D=false;
		if (events == null) return (false);  //if no nav file, return
		pipeGroup=new BranchGroup();
		pipeGroup.setCapability(BranchGroup.ALLOW_DETACH);
		pipeGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		for (int eset=0;eset<events.size();eset++){ //create a pipeline for each event group
			eventList elist=events.get(eset);
			boolean hasBathy = elist.hasBathy();
			boolean exposed=false;
			boolean prevExposed = false;
			boolean isUmbilical = elist.isUmbilical();
			// Only "dat" lists with bathy, DoB or textures get pipes.
			if (((hasBathy)||(elist.hasDoB())||(showTextures))&&(elist.getType().equals("dat"))){
				// With textures, depths come from the map and the start exposure comes from the
				// list.
				if (showTextures) {
					prevExposed=exposed=elist.isStartExposed();
					hasBathy=false;
				}
				made3D=true;
				//project a line between each event point and the next, using bathy to give the direction & mag
				double radius=-1;
				dataFile df = dataFileList.files.findFile(elist.getFilename(),-1,false);
				if (df!=null) radius=df.diameter;
				if (radius==-1) radius=8;
				// 0.0127 is half of 0.0254, so an 8 inch diameter gives a 0.1016 m radius.
				radius*=0.0127; //diameter in inches to radius in metres
				// Pairs each event with the next, so a list with fewer than two events draws
				// nothing.
				for (int lp=0;lp<elist.events.size()-1;lp++){
					event ev = elist.item(lp);
					// Pipes use a window four times wider than the nav lines.
					if  ((Math.abs(ev.e-centreE)<sizeM*4)&&(Math.abs(ev.n-centreN)<sizeM*4)){ // only do events within area
						event ev2 = elist.item(lp+1);
						double e=(ev.e+ev2.e)/2;
						double n=(ev.n+ev2.n)/2;
						double depth,dp;
						if ((hasBathy)&&(!showTextures)){
							depth=(ev.bathy+ev2.bathy)/2;
							dp=(ev2.bathy-ev.bathy);
						}else{ //not got bathy : get from map via e&n
							double depth1=mbeamData[activeSet].getENdepth(ev.e,ev.n);
							double depth2=mbeamData[activeSet].getENdepth(ev2.e,ev2.n);
							if (depth1<-100000) depth1=depth2;
							if (depth2<-100000) depth2=depth1; //complete gaps in data with neighbour's
							if (!showTextures){
								if (depth1<-100000) depth1=ev.bathy;
								if (depth2<-100000) depth2=ev2.bathy;
								// A DoB of 9.9 or more is replaced by 0.5.
								float dob1 = ev.dob;if (dob1>=9.9f) dob1=0.5f; //flag default as ~0.5m
								float dob2 = ev2.dob;if (dob2>=9.9f) dob2=0.5f;//flag default as ~0.5m
								depth1+=dob1; //add DoB if the event file defines one
								depth2+=dob2;
							}else{
								if (depth1<-100000) depth1=defaultDepth;
								if (depth2<-100000) depth2=defaultDepth;
								prevExposed=exposed;
								ecode evtCode=ev2.code;
								if (this.showPipesExposed){
									exposed=true;
									prevExposed=true;
									depth1-=0.6;
									depth2-=0.6;
								}else{
									if (evtCode.isBurial()||evtCode.isStabilisation()){ 
										//buried from the start of a burial/stabilisation section, exposed after its end
										if (evtCode.isStart()) exposed=false;
										if (evtCode.isEnd())exposed=true;}
									else if (evtCode.isExposure()){
										if (evtCode.isStart()) exposed=true;
										if (evtCode.isEnd())exposed=false;
									}
									// Buried pipe is placed 0.2 deeper and exposed pipe 0.03
									// higher, judged per end from the state before and after this
									// event.
									if (!prevExposed) depth1+=0.2;else depth1-=0.03; //pipe is normally buried, or exposed depending on section
									if (!exposed) depth2+=0.2;else depth2-=0.03;
								}
							}
							depth=(depth1+depth2)/2;
							// The -100000 marker fails the depth>-100 test below, so this pair
							// draws nothing.
							if ((depth1<-100)||(depth2<-100)) depth=-100000;//if either end is over land, don't draw a pipeline
							if ((depth1>10000)||(depth2>10000)) depth=-100000;
							dp=(depth2-depth1);
						}
						if (depth>-100){
							double de=(ev2.e-ev.e);
							double dn=(ev2.n-ev.n);
							e=(ev.e+ev2.e)/2; //midpoint on the pipe
							n=(ev.n+ev2.n)/2;
							double length=Math.sqrt(de*de+dn*dn);
							if (length>0){
								double heading;
								// This gives a compass bearing clockwise from north, which the
								// next step turns into an angle from east. For de>0 and dn=0 the
								// bearing is π/2 and the final heading is 0.
								if (de>0){
									heading=Math.PI/2-	Math.atan(dn/de);
								}else if (de<0){
									heading=3*Math.PI/2-	Math.atan(dn/de);
								}else{
									if (dn>=0){
										heading=0;
									}else{
										heading=Math.PI;
									}
								}
								heading=Math.PI/2-heading;	
								double pitch = Math.atan(dp/length);
								double cosPitch=Math.cos(pitch);  //lengthen the cyl on slopes to prevent it being cut off 
								// Horizontal length becomes slope length. At a 45° pitch, 10
								// becomes about 14.14.
								if (cosPitch!=0) length/=Math.abs(cosPitch);
								Transform3D t3d=new Transform3D();
								Transform3D temp=new Transform3D();
								Transform3D temp2=new Transform3D();
								TransformGroup cylTransform = new TransformGroup(t3d);
								cylTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
								double yfactor = Math.cos(heading) - Math.sin(heading);
								double zfactor = Math.sin(heading) + Math.cos(heading);
								// The Cylinder's axis runs along Y, so rotating by π/2 about Z
								// first lays it along X before pitch and heading are applied.
								t3d.rotZ(Math.PI/2+zfactor*pitch);
								temp.rotY(yfactor*pitch);
								t3d.mul(temp);
								temp2.rotX(heading);
								t3d.mul(temp2);
								// Easting is mirrored (centreE-e), and the vertical offset is
								// taken from the first depth so the pipe sits its radius below the
								// mapped depth.
								t3d.setTranslation(new Vector3f((float)(centreE-e), (float)(-(radius+depth-mbeamData[activeSet].getFirstDepth())),(float)(n-centreN)));
								cylTransform.setTransform(t3d);
								// The extra 0.02 radius and 0.1 length make neighbouring cylinders
								// overlap and hide the joins.
								Cylinder cyl =new Cylinder((float)(radius+0.02), (float)(length+0.1));
								if (isUmbilical)
									cyl.setAppearance(appScalebar);
								else
									cyl.setAppearance(appPipe);
								cylTransform.addChild(cyl);
								pipeGroup.addChild(cylTransform);
							}
						}
					}
				}
			}
		}
		pipeGroup.compile();
		return(made3D);
	}	

}
