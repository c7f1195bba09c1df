import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Frame that stacks one visualiser per event file, one above the other, all opened in pipe view at
 * the same start KP. The panes share this frame as parent, so scrolling or zooming one moves the
 * others to the same KP and zoom. Only the top pane (box 0) can be edited.
 */
public class viewHolder extends JFrame
{
	visualiser  views[];

	public viewHolder(String asset, String evFiles, float skp)
	{
		super();

		setTitle("Multi-view");

		// The caller joins the names with ", ".
		String filenames[] = evFiles.split(",");
		views = new visualiser[filenames.length];

		setMinimumSize(new Dimension(1200, 300));
		setLocation(80, 100);

		GridLayout gridLayout=new GridLayout(filenames.length, 1);
		setLayout(gridLayout);
		setBackground(Color.lightGray);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				for(int lp=0;lp<views.length;lp++) views[lp].cleanup();
				removeAll();
				setVisible(false);
				dispose();
			}
		});

		for(int lp=0;lp<filenames.length;lp++)
		{
			views[lp]=new visualiser(asset, true, filenames[lp].trim(), null, null, null, false, skp, null, lp, false);
			add(views[lp]);
			views[lp].init();
			views[lp].setParentFrame(this);
		}
		pack();
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		for(int lp=0;lp<views.length;lp++) views[lp].repaint();
	}
}
