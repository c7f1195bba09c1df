/*
 * Lets the user pick an event code by walking a three-level hierarchy of buttons: primaries, then
 * the secondaries of the chosen primary, then the tertiaries of that pair. showCodeIcons rebuilds
 * the button panel for one level. actionPerformed maps a clicked button's label back to a code
 * through eCodes, then either goes one level deeper or finishes through takeAction. The fields
 * level, priCode, secCode and terCode carry the navigation between clicks, with "-1" meaning no
 * code at that level. With a visualiser, each choice is passed straight to it and the dialog stays
 * open; otherwise the dialog hides and getSelectedCode returns the choice.
 */
import data.eCodes;
import data.ecode;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utils.dvCore;

public class codeSelector extends JDialog implements ActionListener {
  private Insets margin = new Insets(0, 0, 0, 0);
  private GridBagLayout gridBag;
  private JScrollPane jscroll;
  private JButton topBtn;
  private JPanel iconPanel;
  private visualiser parent;
  /**
   * "-1" marks an unset level, and a "-1" result from the eCodes find methods is read as no match.
   */
  private String priCode = "-1", secCode = "-1", terCode = "-1";
  /**
   * 0 shows primaries, 1 secondaries, 2 tertiaries; it tells actionPerformed how to read a click
   * and returns to 0 only through Top.
   */
  private int level = 0;
  private ecode selCode = null;

  public codeSelector(visualiser vParent) {
    super();
    setTitle("Event Code Selection");
    setModal(true);
    parent = vParent;
    setResizable(true);
    setSize(500, 460);
    setLocation(600, 150);

    gridBag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;
    c.weighty = 1.0;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.gridheight = 1;
    c.gridwidth = 1;
    
    setLayout(gridBag);
    iconPanel = new JPanel();
    iconPanel.setLayout(gridBag);

    JLabel spacer = new JLabel("         ");
    gridBag.setConstraints(spacer, c);
    add(spacer);

    topBtn = new JButton(" Top ");
    topBtn.setMargin(margin);
    topBtn.addActionListener(this);
    c.weightx = 1.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(topBtn, c);
    add(topBtn);
    
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = GridBagConstraints.REMAINDER;
    c.weighty = 100.0;
    gridBag.setConstraints(iconPanel, c);
    jscroll = new JScrollPane(iconPanel);
    gridBag.setConstraints(jscroll, c);
    add(jscroll);
    
    // The first view lists the primaries; getGraphics is still null here, so showCodeIcons skips
    // painting the background.
    showCodeIcons("-1", "-1");
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    // Top is checked first because it is also a JButton and would otherwise be read as a code
    // button.
    if (evt.getSource() == topBtn) {
      level = 0;
      priCode = "-1";
      secCode = "-1";
      terCode = "-1";
      showCodeIcons(priCode, secCode);
      return;
    }

    if (evt.getSource() instanceof JButton) {
      if (level == 0) {
        // primary code selection
        priCode = eCodes.findPrimaryCode(((JButton) evt.getSource()).getText());
        if (!priCode.equals("-1")) {
          // A primary without secondaries is final at once, and level stays 0, so the next click
          // is again read as a primary.
          if (eCodes.hasSecondaries(priCode)) {
            // this pri code has secondary codes so show these as options
            level = 1;
            showCodeIcons(priCode, "-1");
          } else takeAction(priCode, "-1", "-1");
        }
        return;
      }

      if (level == 1) {
        // secondary level
        secCode = eCodes.findSecondary(priCode, ((JButton) evt.getSource()).getText());
        if (!secCode.equals("-1")) {
          if (eCodes.hasTertiaries(priCode, secCode)) {
            // given pri & sec code, has tertiaries so show them
            level = 2;
            showCodeIcons(priCode, secCode);
          }
          else takeAction(priCode, secCode, "-1");
        } else {
          // The None button matches no secondary, so it chooses the primary alone.
          if (((JButton) evt.getSource()).getText().equals("None"))
            takeAction(priCode, "-1", "-1");
        }
        return;
     }

      if (level == 2) {
        //tertiary level
        terCode = eCodes.findTertiary(priCode, secCode, ((JButton) evt.getSource()).getText());
        if (!terCode.equals("-1")) {
          // have chosen last/tertiary level
          takeAction(priCode, secCode, terCode);
        } else {
          if (((JButton) evt.getSource()).getText().equals("None"))
            takeAction(priCode, secCode, "-1");
        }
        return;
     }
    }
    return;
  }

  private void showCodeIcons(String pri, String sec) {
    int num;
    GridBagConstraints c = new GridBagConstraints();
    c.gridheight = 1;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.BOTH;
    ecode code;
    JButton btn;
    num = 0;
    Font font = new Font(iconPanel.getFont().getName(), Font.PLAIN, 10);
    iconPanel.removeAll();
    // Paints over the old buttons with the Top button's colour across 2000 by 2000 pixels; before
    // the dialog is displayable getGraphics gives null and this is skipped.
    Graphics g = iconPanel.getGraphics();
    if (g != null) {
      g.setColor(topBtn.getBackground());
      g.fillRect(0, 0, 2000, 2000);
      g.dispose();
    }
    
    if (pri.equals("-1")) {
      for (int lp = 0; lp < eCodes.getSize(); lp++) {
        code = eCodes.getCode(lp);
        if (code != null) {
          if (code.isPrimary()) {
            btn = new JButton(code.shortName());
            btn.setIcon(dvCore.getIcon(code.tellIcon()));
            btn.setFont(font);
            btn.addActionListener(this);
            btn.setMargin(margin);
            num++;
            c.gridwidth = 1;
            // Every third button ends its row with REMAINDER and restarts the count, giving three
            // columns.
            if (num == 3) {
              c.gridwidth = GridBagConstraints.REMAINDER;
              num = 0;
            }
            gridBag.setConstraints(btn, c);
            iconPanel.add(btn);
          }
        }
      }
      // Layout and repaint are redone because buttons were added after the panel was last laid
      // out.
      iconPanel.doLayout();
      jscroll.doLayout();
      iconPanel.revalidate();
      iconPanel.repaint();
      return;
    }

    // With a primary but no secondary, the view lists the secondaries of pri, led by a None button
    // carrying the primary's own icon.
    if (sec.equals("-1")) {
      btn = new JButton("None");
      code = eCodes.getCode(pri, "-1", "-1");
      if (code != null) btn.setIcon(dvCore.getIcon(code.tellIcon()));
      btn.setFont(font);
      btn.addActionListener(this);
      btn.setMargin(margin);
      // None counts toward the three per row, so the first row holds None and two codes.
      num++;
      c.gridwidth = 1;
      gridBag.setConstraints(btn, c);
      iconPanel.add(btn);

      for (int lp = 0; lp < eCodes.getSize(); lp++) {
        code = eCodes.getCode(lp);
        if (code != null) {
          if ((code.isSecondary()) && (code.getPri().equals(pri))) {
            btn = new JButton(code.shortName());
            btn.setIcon(dvCore.getIcon(code.tellIcon()));
            btn.setFont(font);
            btn.addActionListener(this);
            btn.setMargin(margin);
            num++;
            c.gridwidth = 1;
            if (num == 3) {
              c.gridwidth = GridBagConstraints.REMAINDER;
              num = 0;
            }
            gridBag.setConstraints(btn, c);
            iconPanel.add(btn);
          }
        }
      }
      iconPanel.doLayout();
      jscroll.doLayout();
      iconPanel.revalidate();
      iconPanel.repaint();
      return;
    }

    // else have a pri/sec code so look for/show tertiaries
    btn = new JButton("None");
    // Tertiary view: None takes the icon of the pri/sec code itself and is followed by every
    // tertiary under both.
    code = eCodes.getCode(pri, sec, "-1");
    if (code != null) btn.setIcon(dvCore.getIcon(code.tellIcon()));
    btn.setFont(font);
    btn.addActionListener(this);
    btn.setMargin(margin);
    num++;
    c.gridwidth = 1;
    gridBag.setConstraints(btn, c);
    iconPanel.add(btn);

    for (int lp = 0; lp < eCodes.getSize(); lp++) {
      code = eCodes.getCode(lp);
      if (code != null) {
        if ((code.isTertiary()) && (code.getPri().equals(pri)) && (code.getSec().equals(sec))) {
          btn = new JButton(code.shortName());
          btn.setIcon(dvCore.getIcon(code.tellIcon()));
          btn.setFont(font);
          btn.addActionListener(this);
          btn.setMargin(margin);
          num++;
          c.gridwidth = 1;
          if (num == 3) {
            c.gridwidth = GridBagConstraints.REMAINDER;
            num = 0;
          }
          gridBag.setConstraints(btn, c);
          iconPanel.add(btn);
        }
      }
    }
    iconPanel.doLayout();
    jscroll.doLayout();
    iconPanel.revalidate();
    iconPanel.repaint();
    return;
  }

  private void takeAction(String pri, String sec, String ter) {
    // final choice of code made, so take relevant action
    selCode = eCodes.getCode(priCode, secCode, terCode);
    // With a visualiser the code goes to setSnappedPtCode and the dialog stays open for more
    // picks; without one, hiding the modal dialog returns control to the code that showed it.
    if (parent != null) parent.setSnappedPtCode(selCode);
    else setVisible(false);
  }
  
  public ecode getSelectedCode() {
    // Null until a choice reaches takeAction, or when eCodes has no code for the chosen trio.
    return selCode;
  }
}
