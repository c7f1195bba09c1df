/*
 * Opens a top-level window that holds one visualiser panel filling a 1x1 grid, and passes the
 * constructor arguments through to it with an extra argument of 0. The panel is added,
 * initialised, given this frame as parent and then the frame is packed. The window starts
 * always-on-top and drops that flag on its first paint. setPosition forwards to the panel, and
 * closing the window cleans the panel up before the frame is disposed.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

public class simpleView extends JFrame implements WindowListener
{
	visualiser  nv;
	
  public simpleView( 	String asset,
  										String evFiles, 
												String kpFiles, 
												String mbeamTable1, 
												String mbeamTable2, 
												boolean alpha, float skp, String anomly, boolean pipeView, boolean riserMode, boolean terraDV)
	{
		super();

    setAlwaysOnTop(true);
    setTitle("DataVerse");
    
   	if(terraDV)
   		setTitle("Terra-DV");
   			
		setMinimumSize(new Dimension(1200, 300));
		// The random offset puts the window at x 80 to 179 and y 100 to 249, so several windows do
		// not land exactly on top of each other.
		setLocation(80+(int)(100*Math.random()), 100+(int)(150*Math.random()));
		
		GridLayout gridLayout=new GridLayout(1, 1);
		setLayout(gridLayout);
		setBackground(Color.lightGray);
		
		addWindowListener(this);
			
		nv=new visualiser(asset, pipeView, evFiles, kpFiles, mbeamTable1, mbeamTable2, alpha, skp, anomly, 0, riserMode);
		
		add(nv);
		// init() runs after the panel is in the frame, and pack() runs last so it sizes the frame
		// around the initialised panel.
		nv.init();
		nv.setParentFrame(this);
		pack();
  }
  
  public void setPosition(double e, double n, double zoom)
  {
  	nv.setPosition(e,n,zoom);
  }
  
 	public void paint(Graphics g)
 	{
 		super.paint(g);
 		nv.repaint();
 		// Clearing always-on-top here means the window stays on top only until its first paint,
 		// which brings it to the front once when it opens.
 		setAlwaysOnTop(false);
 	}
 
	public void windowActivated(WindowEvent e)  
	{            
	}
	public void windowDeactivated(WindowEvent e)  
	{            
	}
	public void windowDeiconified(WindowEvent e)  
	{            
	}
	public void windowIconified(WindowEvent e)  
	{            
	}
	public void windowOpened(WindowEvent e)  
	{             
	}
	public void windowClosed(WindowEvent e)  
	{              
	}
	public void windowClosing(WindowEvent e)  
	{
		// cleanup() runs while the panel is still in the frame, before removeAll() detaches it and
		// dispose() closes the window.
		nv.cleanup();
		removeAll();
		setVisible(false);
		dispose();
	}
}
