import data.anomList;
import data.anomaly;
import data.ecode;
import data.event;
import data.eventList;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.text.NumberFormat;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import utils.dvCore;

public class visualiser extends JPanel implements ActionListener, AdjustmentListener, MouseMotionListener,
		MouseListener, MouseWheelListener {
	


	private static final Color blueSea = new Color(128, 144, 242);
	private boolean showClosedAnoms = true;

	private int xsize = 900; // default size
	private int ysize = 900;

	/**
	 * -1 means no set or event is snapped. drawBarStrip then uses set 0, and callPictureViewer
	 * does nothing.
	 */
	private int snappedSet = -1;
	private int snappedEvt = -1;
	private String asset;
	private dMode displayMode = dMode.NAV;

	private enum dMode {
		PIPE, NAV, BAR, RISER
	}

	private void drawPipeline(Graphics g, int yCentre, String pipename) {
		if (!evtSet(snappedSet).isUmbilical()) {
			int lp, c;
			for (lp = -20; lp < 20; lp++) {
				// Grey runs from 200 at the top row down to 5 at the bottom, giving a shaded
				// cylinder.
				c = 100 - (int) (100.0 * lp / 20.0);
				g.setColor(new Color(c, c, c));
				g.drawLine(0, lp + yCentre, xsize, lp + yCentre);
			}
			return;
		}
		// umbilical - do something different
		int lp, yposn;
		int c;
		for (lp = -20; lp < 20; lp++) {
			c = 30 - (int) (30.0 * lp / 20.0);
			g.setColor(new Color(c, c, c));
			g.drawLine(0, lp + yCentre, xsize, lp + yCentre);
		}

		// diagonal yellow stripes across the umbilical
		yposn = -20;
		// Stripes start every 5 px and are 24 px long. They drop one row per step and wrap after
		// 40 steps, which repeats the pattern every 200 px.
		for (lp = 0; lp < xsize; lp += 5) {
			c = 130 - (int) (40.0 * yposn / 20.0);
			g.setColor(new Color(c, c, 0));
			g.drawLine(lp, yposn + yCentre, lp + 24, yposn + yCentre);
			yposn++;
			if (yposn >= 20)
				yposn = -20;
		}

	}

	private void drawBars(Graphics GR) {
		int spacing = 16;
		int yoff = 5;
		drawBarStrip(GR, "span", Color.red, "Spans", yoff);

		yoff += spacing;
		drawBarStrip(GR, "exposure", Color.yellow, "Exposure", yoff);
		yoff += spacing;
		drawBarStrip(GR, "stabilisation", Color.orange, "Stabilisation", yoff);
		yoff += spacing;
		drawBarStrip(GR, "weightcoat", Color.white, "Weightcoat loss", yoff);
	}

	private void drawDoB(eventList el, Graphics g, int yCentre, double pipeDiamM) {
		int f;
		event ev;
		int x, y;

		if (pipeDiamM == -1)
			pipeDiamM = 8;

		int lastx = -1, lasty = -1;

		// top of pipe
		int ToP = yCentre - 20;

		for (f = 0; f < el.events.size() - 1; f++) {
			ev = (event) el.item(f);
			// The loop stops at the first point past the right edge, after the segment crossing
			// the edge has been drawn.
			x = getPix(ev.kp * 1000.0);

			float dob = ev.dob;
			// Depths of 9.99 and negative depths are drawn as no burial.
			if (ev.dob == 9.99f || dob < 0)
				dob = 0;

			// scale depth of burial to pixels
			int dobHgt = (int) (dob * 25.0 + 0.5);
			// minimum of one pix sticks out
			if (dobHgt < 1 && dob > 0)
				dobHgt = 1;

			// 25 pixels per unit of depth, rounded. For example, 0.3 gives 8. Any positive depth
			// shows at least 1 pixel.
			y = yCentre - 20 - dobHgt;

			// The first event only sets the anchor. Each later one fills the area from the
			// previous depth down to the top of the pipe and back up to this depth.
			if (lastx != -1) {
				int[] xx = new int[4], yy = new int[4];
				xx[1] = lastx;
				xx[0] = lastx;
				xx[3] = x;
				xx[2] = x;
				yy[0] = lasty;
				yy[2] = ToP;
				yy[1] = ToP;
				yy[3] = y;
				g.setColor(seabedToP);
				g.fillPolygon(xx, yy, 4);
			}

			lastx = x;
			lasty = y;

			if (x > xsize)
				break; // done

		}
	}

	private void drawSpansExposures(eventList el, Graphics g, int yCentre, boolean normal, double pipeDiamM) {
		int f;
		int x;
		event ev;
		boolean finishedExposures = false;
		boolean finishedSpans = false;
		boolean surveyGap = false;
		int spanHgt = 12;
		int lastSpanStart = -2;
		int spanStartX = -1;
		int lastLastSpanStart = -1;

		int lastBurialStart = -1;
		int burialStartX = -1;
		int lastBurialDrawn = -1; // index of the last burial drawn

		event lastEvt = (event) el.item(0);
		// exposures first
		for (f = 0; f < el.events.size() - 1; f++) {
			ev = (event) el.item(f);
			x = getPix(ev.kp * 1000.0);
			if (ev.code != null) {

				// A kp jump above 0.15 counts as a survey gap only in BAR mode. The flag is reset
				// after every event.
				if ((ev.kp - lastEvt.kp) > .15f && displayMode == dMode.BAR)
					surveyGap = true;

				if ((ev.code.isExposure()) || ev.code.isBurial() || surveyGap) {
					if (ev.code.isExposure() && ev.code.isEnd())
						lastBurialStart = f;
					if (ev.code.isBurial() && ev.code.isStart())
						lastBurialStart = f;

					// At a survey gap, the open burial is closed at the previous event rather than
					// bridged across the gap.
					if (lastBurialStart > lastBurialDrawn && surveyGap) { // draw a buried bit up to the survey break
						burialStartX = getPix(((event) el.item(lastBurialStart)).kp * 1000.0);
						int burialEnd = getPix(((event) el.item(f - 1)).kp * 1000.0);
						drawBurial(g, burialStartX, burialEnd, yCentre, 20, normal);
						lastBurialStart = f;

					}

					if (((ev.code.isExposure() && ev.code.isStart()) || (ev.code.isBurial() && ev.code.isEnd()))
							&& !surveyGap) { // draw buried bit up to the start of an exposure or end of burial
						// lastBurialStart is still -1 or 0 here, so the burial runs from the first
						// event of the line.
						if (lastBurialStart <= 0) {
							// not found any, draw from start
							burialStartX = getPix(((event) el.item(0)).kp * 1000.0);

							drawBurial(g, burialStartX, x, yCentre, 20, normal);
						}

						// burial to X
						if (lastBurialDrawn != lastBurialStart) { // don't draw
																	// zero
																	// bit
							burialStartX = getPix(((event) el.item(lastBurialStart)).kp * 1000.0);
							drawBurial(g, burialStartX, x, yCentre, 20, normal);
						}
						lastBurialDrawn = f;
						lastBurialStart = f;
					}

					if (x > xsize)
						finishedExposures = true; // done
				}
				if (finishedExposures)
					break;
			}
			surveyGap = false;
			lastEvt = ev;
		}

		// Only in PIPE mode is the trailing burial extended to xsize + 30, which pushes its sloped
		// end past the right edge.
		if (lastBurialDrawn != lastBurialStart && displayMode == dMode.PIPE) {
			// draw the final burial up to the right edge
			burialStartX = getPix(((event) el.item(lastBurialStart)).kp * 1000.0);
			if (burialStartX < xsize)
				drawBurial(g, burialStartX, xsize + 30, yCentre, 20, normal);

		}

		// spans
		for (f = 0; f < el.events.size() - 1; f++) {
			ev = (event) el.item(f);
			x = getPix(ev.kp * 1000.0);

			if (ev.code.isSpan() && !finishedSpans) {

				if (ev.code.isStart()) {
					// lastSpanStart is -2 until the first span event, so an end arriving before
					// any start is drawn from the first event. It is -1 once a span has been
					// closed. A second start while one is open keeps the earlier index in
					// lastLastSpanStart.
					if (lastSpanStart < 0) {
						lastSpanStart = f;
					} else {
						lastLastSpanStart = lastSpanStart;
					}

					if (x > xsize)
						finishedSpans = true; // done
				}

				if (ev.code.isEnd()) {
					if (!normal) {
						if (ev.spanHeight != 9.99f) {
							// Half the span height, rounded, with a floor of 6 pixels. For
							// example, 20 gives 10. The 9.99 value and normal mode use 14.
							spanHgt = (int) (ev.spanHeight * .5 + 0.5);

						} else
							spanHgt = 14;
						if (spanHgt < 6)
							spanHgt = 6;
					} else
						spanHgt = 14;

					if (lastSpanStart != -1) {
						if (lastSpanStart == -2)
							spanStartX = getPix(((event) el.item(0)).kp * 1000.0);
						else
							spanStartX = getPix(((event) el.item(lastSpanStart)).kp * 1000.0);
						drawSpan(g, spanStartX, x, yCentre + 20, spanHgt);
						lastSpanStart = -1;
						if (x > xsize)
							finishedSpans = true; // done
					} else if (lastLastSpanStart >= 0) {
						spanStartX = getPix(((event) el.item(lastLastSpanStart)).kp * 1000.0);
						drawSpan(g, spanStartX, x, yCentre + 20, spanHgt);
						lastLastSpanStart = -1;
						if (x > xsize)
							finishedSpans = true; // done
					}
				}
			}

			if (finishedSpans)
				break;
		}

		// span still open at the end of the line
		if (lastSpanStart >= 0 && !finishedSpans) {
			x = getPix(el.item(el.events.size() - 1).kp * 1000.0);
			spanStartX = getPix(((event) el.item(lastSpanStart)).kp * 1000.0);
			drawSpan(g, spanStartX, x, yCentre + 20, spanHgt);
		}
	}

	private void callPictureViewer() {
		if (snappedEvt == -1)
			return; // no event
		anomList anoms = null;
		String names = "";
		eventList evtList = evtSet(snappedSet);
		event evt = evtList.item(snappedEvt);
		if (evt.isAnomaly()) {
			anoms = anomList.getAnomDB(asset, evtList.getType(), evtList.getYear());
			// find anomaly
			anomaly anom = anoms.findAnom(evtList.getIdentifier(), evt.anomaly);
			if (anom != null)
				names = anom.picNames;
		}
		if (evt.numPictures > 0) {
			names += " " + evt.pictures;
		}

		// Under 4 characters, including the leading space added above, counts as no photos.
		if (names.length() < 4) {
			JOptionPane.showMessageDialog(null, "No photos found", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		dvCore.showPictures(evtList.getPictureDir(), names);
	}

	private void drawCPoverlay(eventList el, Graphics g) {
		// just do one set for the moment
		float min_cp = el.minCP;
		// scale is CP units per pixel, with a floor of 100/ysize so that a flat range cannot
		// divide by zero. For example, a CP range of 800 to 1100 at ysize 900 gives 0.333, and 950
		// maps to row 450.
		float scale = (el.maxCP - el.minCP) / (float) ysize;
		int lastx = getPix(el.item(0).kp * 1000.0);
		int y1 = 0;
		int y2 = 0;
		// sanity check
		if (scale < 100.0f / ysize)
			scale = 100.0f / ysize; // to avoid infinite scale factor
		int lasty1 = (int) ((Math.abs(el.item(0).cpContact) - min_cp) / scale + 0.5);
		int lasty2 = (int) ((Math.abs(el.item(0).cpContinuous) - min_cp) / scale + 0.5);

		for (int f = 1; f < el.events.size(); f++) {
			event ev = (event) el.item(f);
			int x = getPix(ev.kp * 1000.0);
			if (x > xsize + 50)
				break;

			y1 = (int) ((Math.abs(ev.cpContact) - min_cp) / scale + 0.5);
			y2 = (int) ((Math.abs(ev.cpContinuous) - min_cp) / scale + 0.5);

			// The previous point is tracked even when off-screen, so a line entering from within
			// 50 pixels of an edge is still drawn.
			if (x > -50 && x < xsize + 50) {
				g.setColor(Color.cyan);
				g.drawLine(lastx, lasty1, x, y1);
				g.setColor(Color.magenta);
				g.drawLine(lastx, lasty2, x, y2);
			}

			lastx = x;
			lasty1 = y1;
			lasty2 = y2;
		}

	}

	/*
	 * draw a horizontal bar with a title showing the percentage of survey as per 'pri'
	 */
	private void drawBarStrip(Graphics g, String pri, Color colr, String title, int yoff) {
		boolean evt_started = false;
		int st_event = 0;
		double accum = 0;

		double gap_size = 100;

		event evt = null;
		boolean surv_break;
		eventList elist = null;

		// no snapped set, use the first one
		if (snappedSet == -1)
			elist = evtSet(0);
		else
			elist = evtSet(snappedSet);

		double kp_length = elist.item(elist.events.size() - 1).kp - elist.item(0).kp;

		if (elist.getFilename().endsWith("sss")) {
			gap_size = 500;
			// If only some events (spans, for example) are recorded in
			// isolation, then we don't see the distance from the end of the
			// last span to the end of the line. So we need to allow a larger survey gap here!!
		}

		for (int lp = 0; lp < elist.events.size(); lp++) {
			evt = elist.item(lp);
			ecode code = evt.code;
			surv_break = false;

			// By default this matches pri against the long name. The four known keys override it
			// with the code's own test.
			boolean samePrimary = code.longName().toLowerCase().contains(pri);

			if (pri.contains("exposure"))
				samePrimary = code.isExposure();

			if (pri.contains("span"))
				samePrimary = code.isSpan();

			if (pri.contains("stabilisation"))
				samePrimary = code.isStabilisation();

			if (pri.contains("weightcoat"))
				samePrimary = code.isWeightcoat();

			if (code.isSurveySection() && code.isEnd())
				surv_break = true;

			// Gaps wider than gap_size are taken out of kp_length, so the percentage is of the
			// surveyed length. For example, with kp 0 to 1000, a 200 gap and accum 200, the result
			// is 200 / 800 = 25%.
			if (lp < elist.events.size() - 1
					&& ((elist.item(lp + 1).kp - evt.kp) > gap_size || (code.isSurveySection() && code.isEnd()))) {
				surv_break = true;
				kp_length -= elist.item(lp + 1).kp - evt.kp; // remove the gap
			}

			// assemble four cases here
			// hit start primary event when not already started -- log the start event
			// hit end primary event when started - draw a bar up to here: if start event not found then just draw from point zero,
			// hit surv start when started - draw a bar up to this surv point
			// hit surv end while started - draw a bar up to this surv point

			if (samePrimary || surv_break) {
				if (code.isEnd() || (surv_break && evt_started)) {
					// A primary end with nothing started still measures from st_event, which is
					// the first event or the last end or break.
					if (evt_started || (samePrimary && code.isEnd())) { // started or line starts with
																						// a span end event
						accum += evt.kp - elist.item(st_event).kp;
						int x1 = getPix(elist.item(st_event).kp * 1000.0);
						// x2 is a width. The bar is clipped to the window, and bars lying wholly
						// outside it are skipped.
						if (x1 < xsize) { // start is not out of the window
							int x2 = getPix(evt.kp * 1000.0) - x1;
							if (x1 + x2 > 0) { // end is not out of the window
								// chop the width
								if (x1 < 0) {
									x2 += x1;
									x1 = 0;
								}
								if (x1 + x2 > xsize)
									x2 = xsize - x1;
								g.setColor(colr);
								g.fillRect(x1, 5 + yoff, x2, 4);
							}
						}
					}
					evt_started = false;
					// After an end, st_event moves to that event, so a later unmatched end does
					// not recount this stretch.
					if (samePrimary && code.isEnd())
						st_event = lp;
				}
				// After a survey break, measuring restarts at the next event, so the gap itself is
				// never accumulated.
				if (surv_break)
					st_event = lp + 1; // start with next point unrelated to survey
				if (samePrimary && code.isStart()) {
					// Repeated starts keep the earliest start index.
					if (!evt_started)
						st_event = lp;
					evt_started = true;
				}
			}
		}
		// if no events then cover the whole thing if looking at exposures
		if (pri.contains("exposure") && st_event == 0 && !evt_started)
			evt_started = true;

		// still started at the end of the line: draw up to the last event
		if (evt_started && !(st_event == elist.events.size() - 1)) {
			int x1 = getPix(elist.item(st_event).kp * 1000.0);
			if (x1 < xsize) { // start is not out of the window
				int x2 = getPix(elist.item(elist.events.size() - 1).kp * 1000.0) - x1;
				if (x1 + x2 > 0) { // end is not out of the window
					// chop the width
					if (x1 < 0) {
						x2 += x1;
						x1 = 0;
					}
					if (x1 + x2 > xsize)
						x2 = xsize - x1;
					g.setColor(colr);
					g.fillRect(x1, 5 + yoff, x2, 4);
				}
			}
			accum += elist.item(elist.events.size() - 1).kp - elist.item(st_event).kp;
		}

		FontMetrics fm = getFontMetrics(g.getFont());

		// get the percentage figure
		NumberFormat form = NumberFormat.getInstance();
		form.setMaximumFractionDigits(1); // 1 dp
		String str = form.format(100 * (accum / kp_length)) + "% " + title + " ";
		str += (int) (accum * 1000 + 0.5) + "m";

		// draw little bars
		int mod = (int) (120.0 * yoff / (ysize / 2));
		// some blue to match the sea background

		g.setColor(new Color(blueSea.getRed() - mod, blueSea.getGreen() - mod, blueSea.getBlue() - mod));
		g.fillRect(0, yoff + 5, fm.stringWidth(str) + 3, 4);
		g.setColor(colr);
		g.drawString(str, 1, 10 + yoff);

	}

	// x1 and x2 are in pixels, yCentre is relative to the top of the current view window
	private void drawBurial(Graphics g, int x1, int x2, int yCentre, int size, boolean topBit) {
		int xpts[] = new int[4];
		int ypts[] = new int[4];

		// check visibility
		if (x1 > xsize || x2 < 0)
			return;

		if (displayMode == dMode.PIPE) {
			int topOffset = 8; // pix
			if (!topBit)
				topOffset = 0;
			
			int slope = 8; // pixel tilt on trapezoid
			// The left edge is clamped to -slope so the left bevel stays off-screen.
			if (x1 < 0)
				x1 = -slope;

			// A narrow burial halves the slope so the top edge keeps positive width. For example,
			// a width of 10 gives a slope of 5.
			if (x2 - x1 < 2 * slope)
				slope = (int) ((x2 - x1) / 2 + 0.5); // don't let it disappear
			if (slope < 0)
				slope = 0; // sanity

			g.setColor(seabed);
			xpts[0] = x1 - slope;
			ypts[0] = yCentre + size;
			xpts[1] = x2 + slope;
			ypts[1] = yCentre + size;
			xpts[2] = x2 - slope;
			ypts[2] = yCentre - size - topOffset;
			xpts[3] = x1 + slope;
			ypts[3] = yCentre - size - topOffset;
			g.fillPolygon(xpts, ypts, 4);
			int red = (seabed.getRed());
			int blue = (seabed.getBlue());
			int green = (seabed.getGreen());

			// The top row is lightened by up to 90, which takes seabed to 195,158,100. Each row is
			// inset by slope*lp/(size+8) to give a bevel.
			for (int lp = 0; lp <= size + topOffset; lp++) {
				// not too light hopefully
				int mod = (int) (90.0 * lp / (size + 8));

				// make a bevel appearance
				int xoffset = (int) ((slope * (double) lp) / (size + 8));
				g.setColor(new Color(red + mod, green + mod, blue + mod));
				g.drawLine(x1 + xoffset, yCentre - lp, x2 - xoffset, yCentre - lp);
			}
		} else { // other modes: flat bar
			g.setColor(seabed);
			xpts[0] = x1;
			ypts[0] = yCentre - 5;
			xpts[1] = x2;
			ypts[1] = yCentre - 5;
			xpts[2] = x2;
			ypts[2] = yCentre + 5;
			xpts[3] = x1;
			ypts[3] = yCentre + 5;
			g.fillPolygon(xpts, ypts, 4);
		}

	}

	private void drawSea(Graphics g, int xsize, int yCentre) {
		int red = (blueSea.getRed());
		int blue = (blueSea.getBlue());
		int green = (blueSea.getGreen());

		for (int lp = 0; lp < yCentre; lp++) {
			// The sea darkens by up to 120 toward yCentre. A yCentre of 0 draws nothing.
			int mod = (int) (120.0 * lp / yCentre);
			g.setColor(new Color(red - mod, green - mod, blue - mod));
			g.drawLine(0, lp, xsize, lp);
		}
	}

	private void drawSeabed(Graphics g, int top, int xsize, int ysize) {
		// gradient from seabed to slightly lighter version of itself
		int red = (seabed.getRed());
		int blue = (seabed.getBlue());
		int green = (seabed.getGreen());

		for (int lp = 0; lp < ysize; lp++) {
			int mod = (int) (50.0 * lp / ysize + 0.5);
			g.setColor(new Color(red + mod, green + mod, blue + mod));
			g.drawLine(0, lp + top, xsize, lp + top);
		}
	}

	// x1 and x2 are in pixels, y is relative to the top of the current view window
	private void drawSpan(Graphics g, int x1, int x2, int y, int height) {
		int xpts[] = new int[4];
		int ypts[] = new int[4];

		// check visibility
		if (x1 > xsize || x2 < 0)
			return;

		if (displayMode == dMode.PIPE) {
			// this is a trapezoid thats a bit wider at the top
			if (x1 < 0)
				x1 = -16;
			g.setColor(Color.BLACK);
			xpts[0] = x1 - 16;
			ypts[0] = y;
			xpts[1] = x2 + 16;
			ypts[1] = y;
			xpts[2] = x2;
			ypts[2] = y + height;
			xpts[3] = x1;
			ypts[3] = y + height;
		} else {
			g.setColor(Color.RED);
			// Outside PIPE mode a span is a 10 px red bar, 15 to 25 px above y.
			xpts[0] = x1;
			ypts[0] = y - 25;
			xpts[1] = x2;
			ypts[1] = y - 25;
			xpts[2] = x2;
			ypts[2] = y - 15;
			xpts[3] = x1;
			ypts[3] = y - 15;
		}
		g.fillPolygon(xpts, ypts, 4);
	}

	private final static Color seabedToP = new Color(164, 127, 54);
	private final static Color seabed = new Color(105, 68, 10);

	private void drawEventSymbol(Graphics g, eventList el, event ev, int x, int y, boolean isRiser) {
		// check not bad record
		if (ev.code == null)
			return;

		// no icon: draw a plain marker line
		if (ev.code.tellIcon() == null) {
			g.setColor(Color.WHITE);
			g.drawLine(x, y - 35, x, y + 35);
		} else {
			// has a symbol
			Image icon = ev.code.getIcon();

			// With no image, only the marker is drawn and the method returns before any anomaly or
			// label text.
			if (icon == null) {
				g.setColor(Color.WHITE);
				g.drawLine(x, y - 35, x, y + 35);
				return;
			} else
				g.drawImage(icon, x - 15, y - 25, this);
		}

		boolean anomLabelled = false;
		if (ev.isAnomaly()) {
			boolean show = true;
			// Closed anomalies are labelled only when showClosedAnoms is set.
			if (!showClosedAnoms)
				show = isOpenAnomaly(el, ev);
			if (show) {
				g.setColor(Color.RED);

				Font tmpfont = g.getFont();
				g.setFont(new Font("TimesRoman", Font.BOLD, 16));
				if (isRiser)
					g.drawString(ev.anomaly, x + 24, y);
				else
					g.drawString(ev.anomaly, x - 15, y - 36);
				anomLabelled = true;
				// The caller's font is restored so later text is unaffected.
				g.setFont(tmpfont);
			}
		}

		if (ev.comments.length() > 1 && ev.comments.startsWith("LABEL:")) {
			// label text follows the "LABEL:" prefix
			try {
				g.setColor(Color.white);
				if (isRiser) {
					int yy = y;
					// Riser labels move 10 px down to clear the anomaly id.
					if (anomLabelled)
						yy += 10;
					// substring(6) drops the "LABEL:" prefix.
					g.drawString(ev.comments.substring(6).trim(), x + 24, yy);
				} else {
					Graphics2D g2d = (Graphics2D) g;
					// This turns a quarter turn about (x-4, y) to write vertically, then turns
					// back so later drawing is not rotated.
					g2d.rotate(+1.5707963267948966, x - 4, y);
					g2d.drawString(ev.comments.substring(6).trim(), x + 20, y);
					g2d.rotate(-1.5707963267948966, x - 4, y);
				}
			} catch (Exception e) {
			}
		}
	}
}
