/*
 * Builds a small non-modal Swing controller that drives a remote video player over UDP and shows
 * the player's current position. Button presses and drags on a drawn jog knob become short ASCII
 * command packets sent through one static DatagramSocket. A static Timer polls the player every
 * half second and parses each reply into a position time and a KP value. The static fields
 * (address, socket, timer, last time and KP) are created once and shared by every dialog instance,
 * so the first successful construction fixes the socket and the dialog that polling updates.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.dvCore;

public class vsDialog extends JDialog implements ActionListener, MouseListener,
                                                 MouseMotionListener {
  private JButton stopBtn, playBtn, rewBtn, ffBtn, ffrBtn, gotoBtn, minus5Btn;
  private JTextField timeTxt, kpTxt;
  private JPanel mainPanel, knobPanel;
  /**
   * vsoftIP is looked up from ipStr only while it is null, so after the first success, later
   * changes to ipStr alter the title but not where packets go.
   */
  private static InetAddress vsoftIP=null;
  /**
   * Bound once to local port vsoftPort with a one-second receive timeout; commands and poll
   * replies both go through it, for all dialogs.
   */
  private static DatagramSocket socket=null;
  private static Timer timer=null;
  /**
   * vrDateTime stays null and vrKP stays -9.99 until the first poll reply parses.
   */
  private static Date vrDateTime=null;
  private static float vrKP=-9.99f;

  /**
   * Last drag position in knobPanel coordinates; knobSpeed holds the last speed sent, compared in
   * paintKnob so a command goes out only when the speed changes.
   */
  private int mouseX=0, mouseY=0;
  private boolean isMouseDown=false;
  private double knobAngle=0.0;
  private int knobSpeed=0;

  /**
   * Read on every send as the destination port, and also the local port the socket binds to on
   * first construction.
   */
  public static int vsoftPort=5555;
  public static String ipStr="10.160.128.31";
  public static boolean isDefault=false;
  public static int doHD=0;


  public vsDialog(Frame parnt)
   { super(parnt, "VisualSoft Controller "+ipStr+"/"+vsoftPort, false);
     // One GridBagLayout object lays out the dialog and both panels; it keys constraints by
     // component, so sharing it works as long as each component gets setConstraints before add.
     GridBagLayout gridBag=new GridBagLayout();
     GridBagConstraints c=new GridBagConstraints();
     setLayout(gridBag);
     setResizable(false);
     setModal(false);
     setSize(460,130);
     setLocation(350,200);

     mainPanel=new JPanel();
     mainPanel.setLayout(gridBag);

     knobPanel=new JPanel();
     knobPanel.setLayout(gridBag);
     knobPanel.addMouseListener(this);
     knobPanel.addMouseMotionListener(this);

     Insets margin=new Insets(0,0,0,0);
     // If the address lookup or socket creation fails, the constructor returns after the error
     // message, leaving the dialog without buttons or a polling timer.
     try { if (vsoftIP==null) vsoftIP=InetAddress.getByName(ipStr); }
     catch (Exception e) { dvCore.logger.severe("Can't create IP port "+ipStr);
                           JOptionPane.showMessageDialog(this, "Can't create IP port "+ipStr,
                                                                "Video Dialog", JOptionPane.ERROR_MESSAGE);
                           return; }
     if (socket==null) try { socket=new DatagramSocket(vsoftPort); socket.setSoTimeout(1000); }
     catch (Exception e) { dvCore.logger.severe("Can't create socket "+vsoftPort);
                           JOptionPane.showMessageDialog(this, "Can't create socket "+vsoftPort,
                                                                "Video Dialog", JOptionPane.ERROR_MESSAGE);
                           return; }

     // The five transport buttons fill the first row, the last ending it with REMAINDER; weighty
     // 10 gives that row most of the height.
     c.weighty=10.0; c.weightx=1.0; c.fill=c.BOTH; c.gridheight=1; c.gridwidth=1;
     ffrBtn=new JButton("");
     ffrBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vffr.gif"));
     gridBag.setConstraints(ffrBtn, c);
     ffrBtn.setMargin(margin);
     ffrBtn.addActionListener(this);
     mainPanel.add(ffrBtn);
     rewBtn=new JButton("");
     rewBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vrew.gif"));
     gridBag.setConstraints(rewBtn, c);
     rewBtn.setMargin(margin);
     rewBtn.addActionListener(this);
     mainPanel.add(rewBtn);
     stopBtn=new JButton();
     stopBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vstop.gif"));
     gridBag.setConstraints(stopBtn, c);
     stopBtn.setMargin(margin);
     stopBtn.addActionListener(this);
     mainPanel.add(stopBtn);
     playBtn=new JButton("");
     playBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vplay.gif"));
     gridBag.setConstraints(playBtn, c);
     playBtn.setMargin(margin);
     playBtn.addActionListener(this);
     mainPanel.add(playBtn);
     ffBtn=new JButton("");
     Icon ffIcon=new ImageIcon(dvCore.codebase+"system/vff.gif");
     if (ffIcon!=null) ffBtn.setIcon(ffIcon);
     c.gridwidth=GridBagConstraints.REMAINDER;
     gridBag.setConstraints(ffBtn, c);
     ffBtn.setMargin(margin);
     ffBtn.addActionListener(this);
     mainPanel.add(ffBtn);

     // Second row: the -5 button, the read-only KP field, a three-column time field, and Goto.
     minus5Btn=new JButton("-5");
     c.weighty=1.0; c.gridwidth=1; c.gridheight=GridBagConstraints.REMAINDER;
     gridBag.setConstraints(minus5Btn, c);
     minus5Btn.setMargin(margin);
     minus5Btn.addActionListener(this);
     mainPanel.add(minus5Btn);
     kpTxt=new JTextField("");
     c.weighty=1.0; c.gridwidth=1; c.gridheight=GridBagConstraints.REMAINDER;
     gridBag.setConstraints(kpTxt, c);
     kpTxt.setMargin(margin); kpTxt.setEnabled(false);
     mainPanel.add(kpTxt);

     timeTxt=new JTextField("");
     c.gridwidth=3;
     gridBag.setConstraints(timeTxt, c);
     timeTxt.setMargin(margin);
     mainPanel.add(timeTxt);
     gotoBtn=new JButton("Goto");
     c.gridwidth=GridBagConstraints.REMAINDER;
     gridBag.setConstraints(gotoBtn, c);
     gotoBtn.setMargin(margin);
     gotoBtn.addActionListener(this);
     mainPanel.add(gotoBtn);

     // mainPanel sits on the left and knobPanel takes the rest of the row to its right, where
     // paintKnob draws directly.
     c.weightx=1.0; c.weighty=1.0; c.gridwidth=1; c.gridheight=GridBagConstraints.REMAINDER;
     gridBag.setConstraints(mainPanel, c);
     add(mainPanel);

     c.weightx=1.0; c.gridwidth=GridBagConstraints.REMAINDER;
     gridBag.setConstraints(knobPanel, c);
     add(knobPanel);

     // One static timer serves all dialogs. Every 500 ms it polls with QCD, waits up to 1 s for the reply,
     // shows it and redraws the knob. When the dialog is hidden, the task cancels and clears
     // timer, so the next dialog starts a new one.
     if (timer==null) { class UpdateTask extends TimerTask {
                                   private vsDialog vsd;
                                   public UpdateTask (vsDialog vs) { vsd=vs; }
                                   public void run () {
                                     // Replies are read into a 68-byte buffer; if none arrives
                                     // within the one-second timeout, run returns without
                                     // repainting.
                                     byte[] recvBuf = new byte[68];
                                     byte[] recBuf;
                                     DatagramPacket recvPacket = new DatagramPacket (recvBuf, recvBuf.length);
                                     if (!vsd.isVisible()) { timer=null; cancel(); try { finalize(); } catch (Throwable e) {} }
                                     vsd.sendCommand("QCD",0);
                                     try { socket.receive(recvPacket); recBuf=recvPacket.getData(); }
                                     catch (Exception e) { return; }
                                     if (recBuf.length!=0) vsd.setDateTime(new String(recBuf));
                                     vsd.paintKnob();
                                   }
                        };
                        UpdateTask updateTask=new UpdateTask(this);
                        // Timer(false) makes a non-daemon thread, which keeps the JVM running
                        // until the task cancels it.
                        timer=new Timer(false);
                        timer.schedule(updateTask, 500, 500);
     }

   }

  /**
   * Each transport button clears every highlight through resetButtons, shows its own highlighted
   * icon and sends its command; play sends data 1, the others 0.
   */
  public void actionPerformed(ActionEvent evt)
   { if (evt.getSource() == stopBtn) { resetButtons();
                                       stopBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vstopg.gif"));
                                       sendCommand("OSP",0); return; }
     if (evt.getSource() == playBtn) { resetButtons();
                                       playBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vplayg.gif"));
                                       sendCommand("OPL",1); return; }
     if (evt.getSource() == rewBtn)  { resetButtons();
                                       rewBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vrewg.gif"));
                                       sendCommand("OPR",0); return; }
     if (evt.getSource() == ffBtn)   { resetButtons();
                                       ffBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vffg.gif"));
                                       sendCommand("OFF",0); return; }
     if (evt.getSource() == ffrBtn)  { resetButtons();
                                       ffrBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vffrg.gif"));
                                       sendCommand("ORW",0); return; }
     if (evt.getSource() == gotoBtn) { resetButtons();
                                       Icon icon=new ImageIcon(dvCore.codebase+"system/vplayg.gif");
                                       if (icon!=null) playBtn.setIcon(icon);
                                       String str=timeTxt.getText();
                                       // Goto slices the field as DD?MM?YYYY hh?mm?ss (separators
                                       // are not checked) and reorders it to hhmmss000YYYYMMDD, 17
                                       // characters; text too short throws and shows the error.
                                       try { String timeStr=str.substring(11,13)+str.substring(14,16)+str.substring(17,19)+"000";
                                             timeStr+=str.substring(6,10)+str.substring(3,5)+str.substring(0,2);
                                             sendGotoTime(timeStr);
                                       }
                                       catch (Exception e) { JOptionPane.showMessageDialog(this, "Time typed in wrong format.",
                                                                "Video Dialog", JOptionPane.ERROR_MESSAGE);
                                                             setVisible(false); setVisible(true); }
                                       return; }
     // Steps back five seconds from the last polled time, relying on niceDate and niceTime to give
     // the layout the Goto field is sliced by, then seeks and starts play.
     if (evt.getSource() == minus5Btn) { Calendar cal=Calendar.getInstance();
                                         cal.setTime(vrDateTime);
                                         cal.add(Calendar.SECOND, -5);
                                         String str=dvCore.niceDate(cal.getTime())+" "+dvCore.niceTime(cal.getTime());
                                         String timeStr=str.substring(11,13)+str.substring(14,16)+str.substring(17,19)+"000";
                                         timeStr+=str.substring(6,10)+str.substring(3,5)+str.substring(0,2);
                                         sendGotoTime(timeStr);
                                         resetButtons();
                                         Icon icon=new ImageIcon(dvCore.codebase+"system/vplayg.gif");
                                         if (icon!=null) playBtn.setIcon(icon);
                                         sendCommand("OPL",1);
                                         return; }
   }

  private void setDateTime(String timeStr)
   { NumberFormat form=NumberFormat.getInstance();
     form.setGroupingUsed(false); form.setMinimumFractionDigits(3); form.setMaximumFractionDigits(5);
     // The reply is split at commas: after the 5-character prefix the timestamp uses the same
     // hhmmss???YYYYMMDD layout sendGotoTime sends, and the second field is KP; any parse error is
     // swallowed, keeping the previous time and KP.
     try { String[] bits=timeStr.split(",");
           String time=bits[0].substring(5); // Skip the 5-character prefix
           Integer i=new Integer(time.substring(9,13));
           int year=i.intValue();
           i=new Integer(time.substring(13,15).trim());
           int mnth=i.intValue();
           i=new Integer(time.substring(15,17).trim());
           int day=i.intValue();
           i=new Integer(time.substring(0,2).trim());
           int hour=i.intValue();
           i=new Integer(time.substring(2,4).trim());
           int min=i.intValue();
           i=new Integer(time.substring(4,6).trim());
           int secs=i.intValue();
           // The Date constructor takes years since 1900 and 0-based months, hence the two
           // offsets.
           vrDateTime=new Date(year-1900, mnth-1, day, hour, min, secs);

           // The field is left alone while focused, so a time being typed for Goto isn't
           // overwritten by the next poll.
           if (timeTxt.hasFocus()==false) timeTxt.setText(dvCore.niceDate(vrDateTime)+" "+dvCore.niceTime(vrDateTime));
           Float f=new Float(bits[1]); vrKP=f.floatValue();
           kpTxt.setText(form.format(vrKP));
         }
     catch (Exception e) {}
   }

/*** Start of knob code ***/
  private void paintKnob()
   { Graphics g=knobPanel.getGraphics();
     if (g==null) return;
     int width=knobPanel.getWidth(); int height=knobPanel.getHeight();
     int centreX=width/2, centreY=height/2;
     // Radius is the smaller half-dimension minus 4; a 100x60 panel gives centre (50,30), outlines
     // at 26, 25 and 21, then a fill of radius 19 brightened by 25 per channel, capped at 255.
     int radius=centreX;
     if (centreY<centreX) radius=centreY;
     radius-=4;
     g.setColor(Color.black); g.drawOval(centreX-radius, centreY-radius, radius*2, radius*2); radius--;
     g.drawOval(centreX-radius, centreY-radius, radius*2, radius*2); radius-=4;
     g.drawOval(centreX-radius, centreY-radius, radius*2, radius*2); radius-=2;
     Color centreColor=mainPanel.getBackground();
     int rd=Math.min(255, centreColor.getRed()+25), gr=Math.min(255, centreColor.getGreen()+25), bl=Math.min(255, centreColor.getBlue()+25);
     g.setColor(new Color(rd,gr,bl));
     g.fillOval(centreX-radius, centreY-radius, radius*2, radius*2);

     knobAngle=0.0;
     if (isMouseDown)
      { double dx=mouseX-centreX, dy=mouseY-centreY;
        // dy 0 becomes 1 to avoid dividing by zero, which also sends that row into the
        // below-centre branch.
        if (dy==0.0) dy=1.0;
        // Above centre, atan(dx/dy) gives degrees with right negative and left positive; below
        // centre the angle is pinned to -90 or +90, and straight below leaves 0.
        knobAngle=Math.atan(dx/dy)*180.0/Math.PI;
        if (dy>0.0)
         { if (dx>0.0) knobAngle=-90.0;
           if (dx<0.0) knobAngle=90.0;
         }
      }
     // The small circle sits innerRadius from centre: angle 0 puts it straight up and -90 to the
     // right, following the mouse; in the 100x60 example innerRadius is 19-12-4=3.
     int weeRadius=12, innerRadius=radius-weeRadius-4;
     int cx2=centreX-(int)(innerRadius*Math.sin(knobAngle*Math.PI/180.0));
     int cy2=centreY-(int)(innerRadius*Math.cos(knobAngle*Math.PI/180.0));
     g.setColor(mainPanel.getBackground());
     g.fillOval(cx2-weeRadius, cy2-weeRadius, weeRadius*2, weeRadius*2);
     g.setColor(Color.black);

     int oldKnobSpeed=knobSpeed;
     if (knobAngle==0.0) knobSpeed=0;
     else knobSpeed=-(int)(knobAngle/9.0);
     if (knobSpeed!=0) g.drawString(""+Math.abs(knobSpeed), cx2-4, cy2+4);
     // Commands go out only on a change, so repeated timer repaints resend nothing; knobSpeed is
     // already 0 when the stop branch calls resetButtons, so its nested paintKnob sees no change
     // and sends nothing more.
     if (oldKnobSpeed!=knobSpeed)
      { if (knobSpeed>0) sendCommand("OSF",knobSpeed);
        else if (knobSpeed<0) sendCommand("OSR",-knobSpeed);
        else if (knobSpeed==0) { resetButtons();
                                 stopBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vstopg.gif"));
                                 sendCommand("OSP",0); }
      }
   }

  public void mouseDragged(MouseEvent evt)
   { mouseX=evt.getX();
     mouseY=evt.getY();
     isMouseDown=true;
     paintKnob();
   }
  public void mouseMoved(MouseEvent e) {}

  public void mouseClicked(MouseEvent e) {}

  public void mousePressed(MouseEvent e)
   { isMouseDown=true;
   }
  public void mouseReleased(MouseEvent e)
   { isMouseDown=false;
     paintKnob();
   }

  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
/*** End of knob code ***/

  private void resetButtons()
   { paintKnob();
     rewBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vrew.gif"));
     stopBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vstop.gif"));
     playBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vplay.gif"));
     ffBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vff.gif"));
     ffrBtn.setIcon(new ImageIcon(dvCore.codebase+"system/vffr.gif"));
   }

  // Packet: STX, 3-char command, ':', one or two data characters, ETX
  private void sendCommand(String cmd, int data)
   { String dataStr=""+data; byte dChar1, dChar2=(byte)'0'; boolean secondChar=false;
     int packetSize=7;
     dChar1=(byte)dataStr.charAt(0);
     if (data<0 || data>9) { secondChar=true;
                             dChar2=(byte)dataStr.charAt(1);
                             packetSize=8;
     }
     try { byte[] sendBuf=new byte[256];
           sendBuf[0]=2;
           sendBuf[1]=(byte)cmd.charAt(0);
           sendBuf[2]=(byte)cmd.charAt(1);
           sendBuf[3]=(byte)cmd.charAt(2);
           sendBuf[4]=':';
           sendBuf[5]=dChar1;
           if (secondChar) { sendBuf[6]=dChar2;
                             sendBuf[7]=3; }
           else sendBuf[6]=3;

           DatagramPacket sendPacket=new DatagramPacket(sendBuf, packetSize, vsoftIP, vsoftPort);
           socket.send(sendPacket);
     }
     catch (Exception e) { e.printStackTrace(); }
   }


  private void sendGotoTime(String timeStr)
   { try { byte[] sendBuf=new byte[256];
           int lp;
           sendBuf[0]=2;
           sendBuf[1]='S';
           sendBuf[2]='C';
           sendBuf[3]='P';
           sendBuf[4]=':';
           for (lp=0; lp<timeStr.length(); lp++) sendBuf[5+lp]=(byte)timeStr.charAt(lp);
           sendBuf[5+timeStr.length()]=3;

           DatagramPacket sendPacket=new DatagramPacket(sendBuf, 6+timeStr.length(), vsoftIP, vsoftPort);
           socket.send(sendPacket);
     }
     catch (Exception e) { e.printStackTrace(); }
   }


  /**
   * Both return values from the last parsed poll reply, shared by all dialogs: null and -9.99
   * before any reply.
   */
  public Date getVideoDate() { return vrDateTime; }
  public float getVideoKP() { return vrKP; }

 }
