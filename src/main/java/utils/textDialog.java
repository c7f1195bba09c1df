/*
 * A non-modal, resizable 500x500 window, centred on screen, that shows the given message in one
 * text area filling the whole window.
 */
package utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextArea;

import javax.swing.JDialog;

public class textDialog extends JDialog {

	private TextArea txt;
	
	public textDialog(String title, String message) {

		setResizable(true);
		setModal(false);
		setSize(500,500);
		setLocationRelativeTo(null);
		setTitle(title);
		
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 100.0;
        c.weightx = 100.0;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.gridwidth = GridBagConstraints.REMAINDER;

        // An AWT TextArea is used; with weight 100 both ways and REMAINDER width and height, it
        // fills the window and grows with it.
        txt = new TextArea(message);
        gridBag.setConstraints(txt, c);
	    add(txt);

	}
	
}
