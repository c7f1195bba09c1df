/*
 * Shows a modal dialog that lists the SQL tables dvCore returns for one asset and drops the table
 * the user picks. The constructor lays out a top panel holding the table selector and a Delete
 * button above a row of OK and Cancel, then fills the selector. actionPerformed handles the three
 * buttons: OK and Cancel only close the dialog, while Delete drops the chosen table and its
 * companion squares table over a connection for the same asset and then reloads the list.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import utils.dvCore;

public class mbeamDeleteDialog extends JDialog implements ActionListener {

  private String asset=null;
  private JButton okBtn;
  private JButton cancelBtn;
  private JButton deleteBtn;
  private JComboBox tableSel;
  private JPanel topPanel;
  private JPanel btnsPanel;

  public mbeamDeleteDialog(String asst)
  {
    asset = asst;
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout gridBag = new GridBagLayout();

    // The same GridBagLayout object serves the dialog and both panels; this works because
    // setConstraints stores a copy of c for each component, so c can change between components
    // without altering earlier ones.
    setLayout(gridBag);
    setResizable(true);
    setModal(true);
    setTitle("Delete SQL Multibeam");
    setModal(true);
    setSize(280, 180);
    setLocation(400,400);

    Insets margin = new Insets(0, 0, 0, 0);

    // set the constraints

    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = 1;
    c.gridheight = 1;

    topPanel = new JPanel();
    topPanel.setLayout(gridBag);

    btnsPanel = new JPanel();
    btnsPanel.setLayout(gridBag);

    JLabel t7 = new JLabel(" Table ");
    c.gridwidth = 1; gridBag.setConstraints(t7, c);
    topPanel.add(t7);

    tableSel = new JComboBox();
    gridBag.setConstraints(tableSel, c);
    topPanel.add(tableSel);

    JLabel t8 = new JLabel("");
    // REMAINDER ends the current row.
    c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(t8, c);
    topPanel.add(t8);



    JLabel t9 = new JLabel(" ");
    c.gridwidth = 1; gridBag.setConstraints(t9, c);
    topPanel.add(t9);

    deleteBtn = new JButton(" Delete ");
    deleteBtn.addActionListener(this);
    gridBag.setConstraints(deleteBtn, c);
    topPanel.add(deleteBtn);

    JLabel t10 = new JLabel("");
    c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(t10, c);
    topPanel.add(t10);


    JLabel vLabel = new JLabel(" ");
    c.weighty = 100.0; c.gridwidth = 1; gridBag.setConstraints(vLabel, c);
    topPanel.add(vLabel);

    // The top panel gets weighty 1000 against 1.0 for the button panel, so nearly all extra height
    // from resizing goes to the top panel.
    c.weighty = 1000.0;
    c.gridheight = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(10, 10, 10, 10);
    gridBag.setConstraints(topPanel, c);
    this.add(topPanel);

    okBtn = new JButton("  OK  ");
    c.weighty = 1.0;
    c.gridwidth = 1;
    c.insets = new Insets(2, 2, 2, 2);
    c.gridheight = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(okBtn, c);
    okBtn.setMargin(margin);
    okBtn.addActionListener(this);
    btnsPanel.add(okBtn);

    cancelBtn = new JButton("Cancel");
    c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(cancelBtn, c);
    cancelBtn.setMargin(margin);
    cancelBtn.addActionListener(this);
    btnsPanel.add(cancelBtn);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(btnsPanel, c);
    this.add(btnsPanel);

    populateTableList();
  }





  private void populateTableList()
  {
    String[] tables = dvCore.getSQLtablelist(asset);
    // A null list leaves the selector empty, and Delete then returns at once because nothing is
    // selected.
    if(tables==null) return;

    for(int lp=0; lp<tables.length; lp++)
      tableSel.addItem(tables[lp]);
  }







  public void actionPerformed(ActionEvent evt)
  {
    // OK and Cancel behave the same; neither commits anything, since deletion already happened
    // when Delete was pressed.
    if(evt.getSource()==cancelBtn) 
    { 
      this.setVisible(false);
      this.dispose();
    }


    if(evt.getSource()==okBtn)
    {
      this.setVisible(false);
      this.dispose();
    }

// click on delete button 

    if(evt.getSource()==deleteBtn)
    {
      String tableStr = (String)tableSel.getSelectedItem();
      if(tableStr==null) return;

      Statement sqlStmt = null;
      try
      {
       Connection sqlConn = dvCore.getSQLconnection(asset);
       sqlStmt = sqlConn.createStatement();
       // For a selected table named survey1 this runs DROP TABLE survey1; and then DROP TABLE
       // survey1squares;. If the first statement throws, the second drop and the list refresh are
       // skipped.
       String sql = "DROP TABLE " + tableStr + ";";
       sqlStmt.execute(sql);

       sqlStmt.close();
       sqlStmt = sqlConn.createStatement();
       sql = "DROP TABLE " + tableStr + "squares;";
       sqlStmt.execute(sql);

       // The selector is cleared before reloading, otherwise the remaining tables would appear
       // twice.
       tableSel.removeAllItems();
       populateTableList();
      }
      catch(Exception e2)
      {
        JOptionPane.showMessageDialog(this, "SQL error.", "DataVerse", JOptionPane.ERROR_MESSAGE);
      }
      finally
      {
        // Closes whichever statement is current; after success that is the second one, the first
        // having been closed before it was replaced.
        if(sqlStmt!=null) try { sqlStmt.close(); } catch(Exception e3) {}
      }
    }

  }






}
