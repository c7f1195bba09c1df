/*
 * Starts the application: main builds a frame holding the goProMain panel, sized to at least 1024
 * by 650, and shows it, and closing the window ends the whole JVM.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import utils.dvCore;

public class dataVerse extends JFrame {

    public dataVerse() {
        super();
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        // Add the major panel to the frame
        goProMain panel = new goProMain();
        add(panel);

        setTitle("Terra-DV");
        this.setPreferredSize(new Dimension(1024, 650));
        this.setMinimumSize(new Dimension(1024, 650));
        pack();

        try {
            Image icon = dvCore.getImage("Terra-DV.png");

            setIconImage(icon);
        } catch (Exception e) {
            e.printStackTrace();
       }
    }

  public static void main(String[] args) {
        new dataVerse().setVisible(true);
    }
}
