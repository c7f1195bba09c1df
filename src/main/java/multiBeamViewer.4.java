import com.sun.j3d.utils.geometry.Box;
import data.eCodes;
import data.ecode;
import data.event;
import data.eventList;
import data.models3D;
import data.multibeam;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import utils.dvCore;

public class multiBeamViewer extends JFrame implements ActionListener, MouseListener, MouseMotionListener {

	private TransformGroup tg = null;
	private BranchGroup textureGroup = null; 
	private static Appearance appSea, appSand, appMattress, appRock, appGraveldump,appGroutbag;
    private multibeam[] mbeamData;     // actual data
    private int activeSet = 0;
    
    //Range to display data points over
    private boolean useEventBathy = false;
    private double centreE, centreN, sizeM=20;
	private Vector<eventList> events;
	
	// Add pipeline textures and bag positions on seabed,
	// and the seabed itself, sea surface and surrounding sides
    private void createTextures( float barDepth){
    	//find extreme depths from seabed
    	event startEvt=null, pairStart=null, prevPairStart=null;
    	eventList elist;
    	ecode code;
    	String str;
    	boolean isDump=false;

    	// The draw window is 20 units wider than sizeM on every side; with the default sizeM of 20
    	// it spans 40 units either way of the centre.
    	double minN = centreN - (sizeM+20);
		double minE = centreE - (sizeM+20);
		double maxN = centreN + sizeM+20;
		double maxE = centreE + sizeM+20;
    	
    	float firstDepth = (float) mbeamData[activeSet].getFirstDepth();
    	float depth = (float) (mbeamData[0].getMaxDepth()-firstDepth);
    	float sideDepth = depth+firstDepth/2;
    	
    	textureGroup = new BranchGroup();
    	// Detach and child-read capabilities must be set before the group goes live, or it can't
    	// be removed and rebuilt later.
    	textureGroup.setCapability(BranchGroup.ALLOW_DETACH);
  		textureGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
  		
  		//Create seabed base
 		Box baseSea = new Box(5000, 0.1f, 5000, appSand);
 		Transform3D t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(0f, -depth, 0f ));
 		TransformGroup tgb = new TransformGroup(t3d);
 		tgb.addChild(baseSea);
 		textureGroup.addChild(tgb);
 		dvCore.logger.fine("seabed at "+barDepth+ " "+depth);

    	Box Sea = new Box(5000, 0.1f, 5000, appSea);
 		t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(0f, firstDepth, 0f ));
 		TransformGroup seaG = new TransformGroup(t3d);
 		seaG.addChild(Sea);
 		textureGroup.addChild(seaG);
 		
 		//add sea on sides
 		Box seaEnd = new Box(5000, sideDepth, 1 , appSea);
 		t3d = new Transform3D();
 		// Box sizes are half extents, so each side wall runs from -2 up to 2*sideDepth-2.
 		t3d.setTranslation(new Vector3f(0f, sideDepth-2, 5000 ));
 		TransformGroup end1 = new TransformGroup(t3d);
 		end1.addChild(seaEnd);
 		textureGroup.addChild(end1);
 		
 		Box seaEnd2 = new Box(5000, sideDepth, 1 , appSea);
 		t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(0f, sideDepth-2, -5000 ));
 		TransformGroup end2 = new TransformGroup(t3d);
 		end2.addChild(seaEnd2);
 		textureGroup.addChild(end2);
 		
 		Box seaEnd3 = new Box( 1,sideDepth,5000 ,appSea);
 		t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(5000, sideDepth-2, 0f ));
 		TransformGroup end3 = new TransformGroup(t3d);
 		end3.addChild(seaEnd3);
 		textureGroup.addChild(end3);
 		
 		Box seaEnd4 = new Box( 1, sideDepth,5000, appSea);
 		t3d = new Transform3D();
 		t3d.setTranslation(new Vector3f(-5000,sideDepth-2, 0f ));
 		TransformGroup end4 = new TransformGroup(t3d);
 		end4.addChild(seaEnd4);
 		textureGroup.addChild(end4);
 		
 		// now add pipe textures
 		for(int evts=0;evts<events.size();evts++){
 			elist = events.elementAt(evts);
 			if(elist.getFileType() != eventList.ftype.Shapefile){
 				startEvt=null;
 				pairStart = null;
 				float endWidth=2.5f;
 				float lastWidth=2.5f;
 				for (int lp=0;lp<elist.events.size(); lp++){
					event evt = (event) elist.item(lp);
					code = evt.code;
					str = code.longName().toLowerCase();
					float dimy = evt.dimy;
					if(!code.isDamage() && !code.isDebris() && !code.isSpan() && 
							(!code.isStabilisation() || (!code.isEnd() && !code.isStart()))){
						dimy=0;
						if(code.isStabilisation() && code.isContinuing()) dimy = evt.dimy;
						code = eCodes.getCode(0);
						str="";
					}

					//use texture uses code, long name and width, and other limits
					if((code.hasTexture() || code.isNavMarker()) && !str.contains("bag")){ //bags separate
						if(code.isStart()) {
							// A start inside an open section is nested; the outer start is kept so
							// drawing can go back to it when the inner section ends.
							if(startEvt!= null) prevPairStart = startEvt;
							
							isDump = code.longName().toLowerCase().contains("dump");
							
							startEvt = evt;
							pairStart = evt;
							endWidth=2.5f;
							lastWidth=2.5f;
							if(dimy != 0) endWidth = lastWidth = dimy;
							// Widths default to 2.5, and any width over 40 is treated as 5.
							if(endWidth >40) endWidth =lastWidth =5;
						}
						else { //add texture for this section for start and end
								if(startEvt!= null && (code.isEnd() || code.isContinuing() || code.isNavMarker())){
									
									if(dimy != 0) endWidth = dimy;
									if(endWidth >40) endWidth =5; 
									str = pairStart.code.longName().toLowerCase();
									Appearance appearance;
									if(str.contains("gravel")) appearance = appGraveldump;
									else if(str.contains("rock")) appearance = appRock;
									else if(str.contains("grout") || str.contains("sand")) appearance = appGroutbag;
									else appearance = appMattress;
									//check in area
									if(dvCore.inRange(evt.e,minE,maxE ) && dvCore.inRange(evt.n,minN,maxN)){
										// Zero bathy means missing. Fall back to the other end,
										// then to the pair start. Values over 990 become the first
										// depth. A last zero is looked up in the multibeam data
										// and stored back in the event.
										float startDepth = startEvt.bathy;
										float endDepth = evt.bathy;
										if(startDepth == 0) startDepth = endDepth;
										if(endDepth == 0) endDepth = startDepth;
										if(startDepth == 0) startDepth = startEvt.bathy;
										if(endDepth == 0) endDepth = startEvt.bathy;
										if(startDepth == 0) startDepth = pairStart.bathy;
										if(endDepth == 0) endDepth = pairStart.bathy;
										if(startDepth > 990) startDepth =firstDepth;
										if(endDepth > 990) 	 endDepth = firstDepth;//error
										if(startDepth == 0) startDepth = startEvt.bathy = (float) mbeamData[activeSet].getENdepth(startEvt.e, startEvt.n);
										if(endDepth == 0) endDepth = evt.bathy = (float) mbeamData[activeSet].getENdepth(evt.e, evt.n);
										float depthAdjust;
										if(isDump) depthAdjust = .4f;
										else depthAdjust = .2f;
										// The segment is lengthened by 15% of the wider end so
										// joins overlap; for example, width 4 adds 0.6.
										float lengthAdd  = .15f*lastWidth;
										if(endWidth>lastWidth)lengthAdd  = .15f*endWidth;
										
										// A zero width at either end draws nothing.
										if(lastWidth >0 && endWidth >0)addTexture(textureGroup,startEvt.e,startEvt.n,
												startDepth,lastWidth,evt.e,evt.n,endDepth,endWidth, depthAdjust,lengthAdd,appearance,isDump);
									}
									if(code.isEnd()){
										// Ending a nested section resumes the outer one from this
										// point, using the outer start's width.
										if(prevPairStart != null){
											pairStart = prevPairStart;
											prevPairStart = null;
											startEvt = evt;
											dimy = pairStart.dimy;
											endWidth=2.5f;
											lastWidth=2.5f;
											if(dimy != 0) endWidth = lastWidth = dimy;
											if(endWidth >40) endWidth =lastWidth =5;
										}
										else startEvt = null;
									}
									else startEvt = evt;
									lastWidth = endWidth;
								}
						}
					}
				}//for each lp
 			}//shapefile
 		
 		// Second pass: bag sections, then single bags.
 		startEvt=null;
		pairStart = null;
		float endWidth=2.5f;
		float lastWidth=2.5f;
		for (int lp=0;lp<events.elementAt(evts).events.size(); lp++){
			if(elist.getFileType() != eventList.ftype.Shapefile){
				event evt = (event) events.elementAt(evts).item(lp);
				code = evt.code;
				str = code.longName().toLowerCase();

				if(code.hasTexture() || code.isNavMarker() ){
					if(code.isStart()){
						if(str.contains("bag")){
							startEvt = evt;
							pairStart = evt;
							endWidth=2.5f;
							lastWidth=2.5f;
							if(evt.dimy != 0) endWidth = lastWidth = evt.dimy;
							if(endWidth >40) endWidth =lastWidth =5;		
						}
					}
					else{ //add texture for this section for start and end
							if(startEvt!= null && (code.isEnd() || code.isContinuing() || code.isNavMarker())){
								//use texture use code, long name and width, and other limits
								if(str.contains("bag")){
									
									if(evt.dimy != 0) endWidth = evt.dimy;
									if(endWidth >40) endWidth =5;
																		
									//check in area
									if(dvCore.inRange(evt.e,minE,maxE ) && dvCore.inRange(evt.n,minN,maxN)){
										
										float startDepth = startEvt.bathy;
										float endDepth = evt.bathy;
										if(startDepth == 0) startDepth = endDepth;
										if(endDepth == 0) endDepth = startDepth;
										if(startDepth == 0) startDepth = startEvt.bathy;
										if(endDepth == 0) endDepth = startEvt.bathy;
										if(startDepth == 0) startDepth = pairStart.bathy;
										if(endDepth == 0) endDepth = pairStart.bathy;
										if(startDepth > 990) startDepth =firstDepth;
										if(endDepth > 990) 	 endDepth = firstDepth;//error
										//add texture
										addTexture(textureGroup,startEvt.e,startEvt.n,
												startDepth,lastWidth,evt.e,evt.n,endDepth,endWidth,.25f,0f,appGroutbag,false);
									}
									if(code.isEnd()) startEvt = null;
									else startEvt = evt;
									lastWidth = endWidth;
								}
							}
							else if(str.contains("bag") && code.getTer().equals("-1")){
								if(dvCore.inRange(evt.e,minE,maxE ) && dvCore.inRange(evt.n,minN,maxN)){
									//just a bag position, start and finish offset along the heading
									float length = evt.dimx;
									float width = 3f;
									if(length < 1) length = 1;
									if(evt.dimy != 0) width = evt.dimy;
									if(width >40) width =5;
									double heading = elist.getHeading(lp);
									Point3f pta = new Point3f(0,0, length/2);
									pta = models3D.rotate2D(pta,heading);
									
									float startDepth = evt.bathy;
									if(startDepth > 990) startDepth =firstDepth;
									// The two ends sit half the length either side of the event
									// along the heading.
									addTexture(textureGroup,evt.e+pta.x,evt.n-pta.z, // length of bag offset
											startDepth,width,evt.e-pta.x, //point offset in other direction
											evt.n+pta.z,startDepth,width,.3f,0f,appGroutbag,false);
								}
							}
					}
				}
			}//shapefile
		}//for each lp
	 }//for this list of events
 		// The group is compiled before it is attached to the live transform group.
 		textureGroup.compile();
 		tg.addChild(textureGroup);
    }
    
    // Add in texture along line with appropriate depths
    private void addTexture(BranchGroup bg, double e1, double n1, float bathy1, float width1, 
    		double e2, double n2, float bathy2, float width2, float depthAdjust, float lengthAdd,
    		Appearance appearance,boolean isDump){
    	
        double de = e2-e1,  dn = n2-n1;
        float length  = (float) Math.sqrt(de*de+dn*dn) + lengthAdd;
        // Segments longer than 32 units, including lengthAdd, are only logged and get no geometry,
        // so a long gap between events leaves a hole rather than a stretched quad.
        if(length > 32f) {
        	System.out.println("length over "+length+" "+e1+" "+n1);
        	return;
        }
        
        float sideWidth1=.7f, sideWidth2=.7f, leng2=length/2f;
        float cE = (float) (centreE-(e1+e2)/2.0);
        float cN = (float) ((n1+n2)/2.0-centreN);
        float depth1,depth2;
        if(useEventBathy ) {
        	depth1 = bathy1;
        	depth2 = bathy2;
        }
        else {
        	depth1 = (float) mbeamData[activeSet].getENdepth(e1, n1);
        	// A multibeam depth below -100000 is taken as "no data" and the event's own bathy is
        	// used instead.
        	if(depth1 < -100000) depth1 = bathy1;
        	depth2 = (float) mbeamData[activeSet].getENdepth(e2, n2);
        	if(depth2 < -100000) depth2 = bathy2;
        }
        
        //adjust for ends getting too wide
    	float width2b = width1/2, width1b = width2/2;
        // Above 1.5 wide, each half-width loses 0.5; for example, width 5 gives 2 instead of 2.5.
        if(width1 > 1.5 || width2 > 1.5){
        	width2b =  (width1-1)/2;
        	width1b =  (width2-1)/2;
        }
        //but if dump textures double wide anyway
 		if(isDump) {
 			// Dumps use quarter widths for the top, and their skirts reach 1.1 beyond it.
 			width2b = width1/4;
 			width1b = width2/4;
 			sideWidth1 = width1b+1.1f;
 			sideWidth2 = width2b+1.1f;
 		}
 		
 		// atan gives the same angle for either direction of travel, so the depths are swapped when
 		// e1 < e2 to keep each depth at its own end of the rotated strip.
 		if(e1 < e2) {
 			float d = depth2;
			depth2 = depth1;
			depth1 = d;
 		}
 		
        // Depths become heights relative to the first depth, then lifted by depthAdjust so the
        // strip sits just above the seabed surface.
        depth1=  (float) (mbeamData[activeSet].getFirstDepth()-depth1) + depthAdjust;
        depth2=  (float) (mbeamData[activeSet].getFirstDepth()-depth2) + depthAdjust;
        double northAngle = Math.PI/2;
        // A purely north-south segment (de == 0) would divide by zero, so it is given a right
        // angle directly.
        if(de != 0) northAngle = -Math.atan(dn/de);

        // The a/b/c/d points are the outer skirt edges, 1 unit below the top strip, so the section
        // slopes down to the seabed on both sides.
        Point3f pta = new Point3f(-leng2,depth1-1f,width1b+sideWidth1);
        pta = models3D.rotate2D(pta,northAngle);
        pta.x += cE;
        pta.z += cN;

        Point3f ptb =  new Point3f(leng2,depth2-1f,width2b+sideWidth2);
        ptb = models3D.rotate2D(ptb,northAngle);
        ptb.x += cE;
        ptb.z += cN;
 		
        Point3f pt1 =  new Point3f(-leng2,depth1,width1b);
        pt1 = models3D.rotate2D(pt1,northAngle);
        pt1.x += cE;
        pt1.z += cN;
        Point3f pt2 = new Point3f(leng2,depth2,width2b);
        pt2 = models3D.rotate2D(pt2,northAngle);
        pt2.x += cE;
        pt2.z += cN;
        Point3f pt3 =  new Point3f(leng2,depth2,-width2b);
        pt3 = models3D.rotate2D(pt3,northAngle);
        pt3.x += cE;
        pt3.z += cN;
        Point3f pt4 = new Point3f(-leng2,depth1,-width1b);
        pt4 = models3D.rotate2D(pt4,northAngle);
        pt4.x += cE;
        pt4.z += cN;
        
        Point3f ptc =  new Point3f(leng2,depth2-1,-(width2b+sideWidth2));
        ptc = models3D.rotate2D(ptc,northAngle);
        ptc.x += cE;
        ptc.z += cN;
        Point3f ptd =  new Point3f(-leng2,depth1-1,-(width1b+sideWidth1));
        ptd = models3D.rotate2D(ptd,northAngle);
        ptd.x += cE;
        ptd.z += cN;
        
        // 12 vertices make three quads: near skirt, top strip, far skirt; the texture coordinates
        // below follow the same order.
        QuadArray plane = new QuadArray(12, QuadArray.COORDINATES |
        		QuadArray.TEXTURE_COORDINATE_2);
        TexCoord2f q = new TexCoord2f();
        
        plane.setCoordinate(0, pta);
        plane.setCoordinate(1, ptb);
        plane.setCoordinate(2, pt2);
        plane.setCoordinate(3, pt1);
        plane.setCoordinate(4, pt1);
        plane.setCoordinate(5, pt2);
        plane.setCoordinate(6, pt3);
        plane.setCoordinate(7, pt4);
        plane.setCoordinate(8, pt4);
        plane.setCoordinate(9, pt3);
        plane.setCoordinate(10, ptc);
        plane.setCoordinate(11, ptd);

//		Default texture divided into 3 strips
        float textureSize = 3f;
        // The texture repeats every 3 units of length; for example, length 12 gives 4 repeats.
        float texureLength = length/textureSize;
        float texureWidthA = 2f/textureSize;
        // With width1 2.5: A is 0.67, B is 1.5 and C is about 2.17, so the top strip takes the
        // middle band of the texture.
        float texureWidthB = (width1+(textureSize-1))/textureSize;
        float texureWidthC = (width1+2*(textureSize-1))/textureSize;
        if(isDump){//Make bigger
        	texureWidthA = (textureSize+1)/textureSize;
            texureWidthB = (width1/2+2*(textureSize-1))/textureSize;
            texureWidthC = (width1/2+4*(textureSize-1))/textureSize;
        }
		q.set(0f, texureLength);
		plane.setTextureCoordinate ( 0,  0,  q );
		q.set(0f, 0f);
		plane.setTextureCoordinate ( 0,  1,  q );
		q.set(texureWidthA, 0f);
		plane.setTextureCoordinate ( 0,  2,  q );
		q.set(texureWidthA, texureLength);
		plane.setTextureCoordinate ( 0,  3,  q );
		q.set(texureWidthA, texureLength);
		plane.setTextureCoordinate ( 0,  4,  q );
		q.set(texureWidthA, 0f);
		plane.setTextureCoordinate ( 0,  5,  q );
		q.set(texureWidthB, 0f);
		plane.setTextureCoordinate ( 0,  6,  q );
		q.set(texureWidthB, texureLength);
		plane.setTextureCoordinate ( 0,  7,  q );	
		q.set(texureWidthB, 0f);
		plane.setTextureCoordinate ( 0,  8,  q );
		q.set(texureWidthB, texureLength);
		plane.setTextureCoordinate ( 0,  9,  q );
		q.set(texureWidthC, texureLength);
		plane.setTextureCoordinate ( 0,  10,  q );
		q.set(texureWidthC, 0f);
		plane.setTextureCoordinate ( 0,  11,  q );		
        Shape3D planeObj = new Shape3D(plane, appearance);
        textureGroup.addChild(planeObj);
    }    
}
