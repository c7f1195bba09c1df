import javax.swing.JFrame;

/** Starts the second main window, mainScreen, in a frame the way dataVerse starts goProMain. */
public class mainScreenStart {

    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new mainScreen());
        frame.pack();
        frame.setVisible(true);
    }
}
