import data.eCodes;
import data.event;
import data.eventList;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.text.NumberFormat;
import java.util.Vector;
import javax.swing.JFrame;
import utils.dvCore;

public class reportBuilder extends JFrame implements ActionListener, WindowListener {

	private Vector<eventList> events;
	private double[] values = { 0, 0, 0, 0 };

	/**
	 * Draws one graph into a 1041 × 641 image and returns imageToRTFstring's result. Type 0 is a
	 * span histogram, 1 a span fishplot, 2 an exposure/burial histogram and 3 an exposure
	 * fishplot. Any other type gets only the axis titles. binSize is in metres per bin.
	 */
	private String makeGraph( int type, int binSize, boolean statoilRules, int statoilCodeType, boolean customKPs, double minKP, double maxKP, String title, String xTitle, String yTitle ) {
		// Border guard is limited to 20 pixels on 4 sides
		int margin = 20;
		int width = 1041;
		int height = 641;
		int xMargin = 65;
		int yMargin = 45;
		// With the sizes above, the plot area is 936 × 556 px.
		int sizeX = width - xMargin - 40;//origin(20) + graph(width-1-40) + border(20)
		int sizeY = height - yMargin - 40;//origin(20) + graph(height-1-40) + border(20)
		// Sentinels that any event KP within ±10000 replaces. With no events they stay reversed.
		double startKP = 10000;
		double endKP = -10000;
		// Starting at 1 m keeps the later length scaling from dividing by zero.
		double maxSpanLength = 1; // in metres
		double maxExposureLength = 1; // in metres
		boolean selected = false;
		boolean histIncludeNegative = true;
		NumberFormat form = NumberFormat.getInstance();
		Color graphOrange = new Color( 247, 155, 70 );
		Color graphBlue = new Color( 154, 155, 255 );

		Image img = this.createImage( width, height );
		Graphics g = img.getGraphics();
		g.setColor( Color.white );
		g.fillRect( 0, 0, width, height );
		g.setColor( Color.black );

		// adjust font to cope with larger text
		Font font = g.getFont();
		// Two points larger than the default font, so the labels are easier to read.
		g.setFont( font.deriveFont( ( float ) ( font.getSize() + 2 ) ) );

		// Find max KPs and longest event
		for ( int set = 0; set < events.size(); set++ ) {
			eventList evt = events.get( set );
			for ( int lp = 0; lp < evt.events.size(); lp++ ) {
				event e = evt.item( lp );

				if ( e.kp < startKP ) {
					startKP = e.kp;
				}
				if ( e.kp > endKP ) {
					endKP = e.kp;
				}

				// The selection rule is only checked for spans longer than the current maximum.
				// Only selected spans raise it.
				if ( e.spanLength > maxSpanLength ) {
					if ( statoilRules ) {
						selected = checkStatoilSpanCode( evt, lp, statoilCodeType );
					}
					else {
						selected = e.code.isSpan() && e.code.isStart();
					}
					if ( selected ) {
						maxSpanLength = e.spanLength;
					}
				}
			}
		}
		// Custom KP limits replace the scanned range. maxSpanLength still comes from every event.
		if ( customKPs ) {
			startKP = minKP;
			endKP = maxKP;
		}

		form.setMaximumFractionDigits( 3 );
		form.setMinimumFractionDigits( 3 );
		// Each later check overrides the one before it. A range up to 1 km gets 3 decimals, above
		// 1 km gets 2, above 10 km gets 1, and above 20 km gets 0.
		if ( endKP - startKP > 1 ) {
			form.setMaximumFractionDigits( 2 );
			form.setMinimumFractionDigits( 2 );
		}
		if ( endKP - startKP > 10 ) {
			form.setMaximumFractionDigits( 1 );
			form.setMinimumFractionDigits( 1 );
		}
		if ( endKP - startKP > 20 ) {
			form.setMaximumFractionDigits( 0 );
			form.setMinimumFractionDigits( 0 );
		}

		switch ( type ) {
			case 0:
				// kp histogram
				double startBinKP = ( int ) ( startKP * 1000 / binSize ) * binSize / 1000d;
				// histIncludeNegative is always true here, so a negative startKP always starts the
				// bins at 0. The first axis label then shows the real startKP.
				if ( startKP < 0 ) {
					if ( !histIncludeNegative ) {
						startBinKP = -( double ) binSize / 1000d;
					}
					else {
						startBinKP = 0;
					}
				}
				// The +1 keeps the partial bin that holds endKP. For endKP 1.75 this gives (0.55 ×
				// 1000 / 100) = 5, so 6 bins.
				int numBins = ( int ) ( ( endKP - startBinKP ) * 1000 / binSize ) + 1;

				double[] values = new double[numBins];

				// Calculate all bins, splitting values between bins as necessary
				for ( int set = 0; set < events.size(); set++ ) {
					eventList evt = events.get( set );

					for ( int lp = 0; lp < evt.events.size(); lp++ ) {
						event e = evt.item( lp );

						if ( statoilRules ) {
							selected = checkStatoilSpanCode( evt, lp, statoilCodeType );
						}
						else {
							selected = e.code.isSpan() && e.code.isStart();
						}

						if ( selected ) {
							// Bin index counts whole bins from startBinKP, with KP in kilometres
							// and binSize in metres. For startBinKP 1.2, binSize 100 and e.kp
							// 1.43, the index is (0.23 × 1000 / 100) = 2.3, truncated to 2.
							int startBin = ( int ) ( ( e.kp - startBinKP ) * 1000 / binSize );

							if ( startBin > 0 && startBin < values.length ) {
								double binEndKP = ( startBinKP + ( double ) ( startBin + 1 ) * binSize / 1000 );
								// For startBin 2, binEndKP is 1.2 + 3 × 0.1 = 1.5. A 50 m span
								// from 1.43 ends at 1.48, so it stays in one bin. A 250 m span
								// puts 70 m in bin 2 and leaves 180 m, which is one full bin plus
								// 80 m in bin 4.
								if ( ( e.kp + e.spanLength / 1000d ) < binEndKP ) {
									// whole pipe is within a single bin
									values[startBin] += e.spanLength;
								}
								else {
									// pipe spans at least two bins
									values[startBin] += ( binEndKP - e.kp ) * 1000;
									double remainingLength = e.spanLength - ( ( binEndKP - e.kp ) * 1000 );
									int finalBin = startBin + ( int ) ( remainingLength / binSize ) + 1;
									for ( int bins = 0; bins < ( int ) ( remainingLength / binSize ); bins++ ) {
										values[startBin + bins + 1] = binSize;
									}
									values[finalBin] += e.spanLength - ( ( binEndKP - e.kp ) * 1000 ) - ( binSize * ( int ) ( remainingLength / binSize ) );
								}
							}
						}
					}
				}

				// Calculated partial bin sizes - this section will only work correctly if adjoining bins are either 100% full or empty.
				double firstBinSize = binSize - ( ( startKP - startBinKP ) * 1000 );
				values[0] = 100 * values[0] / firstBinSize;
				// The last bin ends past endKP, so only the part up to endKP counts. For
				// startBinKP 1.2, 6 bins of 100 m and endKP 1.75, the bins reach 1.8, and the
				// divisor is 100 - 50 = 50 m.
				double lastBinSize = binSize - ( ( startBinKP + ( binSize * numBins ) / 1000d - endKP ) * 1000 );
				values[numBins - 1] = 100 * values[numBins - 1] / lastBinSize;

				int binWidth = ( int ) ( ( double ) sizeX / numBins );

				// Draw Graph
				// first vertical bar line
				g.drawLine( 20 + xMargin, 20, 20 + xMargin, height - yMargin - 20 );
				// second vertical bar line
				g.drawLine( width - 1 - 20, 20, width - 1 - 20, height - yMargin - 20 );
				for ( int lp = 0; lp < numBins; lp++ ) {
					// normal horizontal graticule
					int x = 20 + xMargin + ( int ) ( ( double ) lp * ( double ) sizeX / ( double ) numBins );
					g.drawLine( x, height - yMargin - 20, x, height - yMargin - 20 + 7 );
					String label = form.format( startBinKP + lp * binSize / 1000d );
					if ( histIncludeNegative && lp == 0 ) {
						// The minimum digits are saved and restored into both settings, because
						// the two were set equal above.
						int tmp = form.getMinimumFractionDigits();
						form.setMaximumFractionDigits( 2 );
						form.setMinimumFractionDigits( 2 );
						label = form.format( startKP );
						form.setMaximumFractionDigits( tmp );
						form.setMinimumFractionDigits( tmp );
					}
					g.drawString( label, x - 16, height - 10 - 20 );
				}
				for ( int lp = 0; lp <= 100; lp += 10 ) {
					// normal vertical graticule
					int y = 20 + sizeY - ( ( int ) ( ( double ) sizeY * lp / 100 ) );
					g.drawLine( 20 + xMargin, y, width - 1 - 20, y );
					g.drawString( lp + "%", 30, y + 10 );
				}
				for ( int lp = 0; lp < numBins; lp++ ) {
					// draw individual histogram bars
					int x = 20 + xMargin + ( binWidth / 2 - 7 ) + ( int ) ( ( double ) lp * ( double ) sizeX / ( double ) numBins );
					int barHeight = ( int ) ( sizeY * values[lp] / 100 );
					g.setColor( graphBlue );
					g.fillRect( x, 20 + sizeY - barHeight - 1, 14, barHeight );
					g.setColor( Color.black );
					g.drawRect( x, 20 + sizeY - barHeight - 1, 14, barHeight );
				}
				break;

			case 1: {
				// fishplot (kp vs span length)
				double interval = dvCore.autoScale( startKP, endKP, 10 );
				double lowKP = ( int ) ( startKP / interval ) * interval;
				if ( startKP < 0 ) {
					lowKP = 0;
				}
				double highKP = ( int ) ( 1 + endKP / interval ) * interval;

				// left axis
				g.drawLine( 20 + xMargin, 20, 20 + xMargin, height - yMargin - 20 );

				double KPrange = highKP - lowKP;
				int KPoffset = 0;
				if ( startKP < 0 ) {
					KPrange += Math.abs( startKP );
					// A negative startKP moves lowKP to 0 and widens the range by the negative
					// part. The axis is then shifted right by that share. For startKP -0.5 and
					// highKP 5, KPrange is 5.5 and the offset is 0.5 / 5.5 × 936 + 0.5, which is
					// 85 px.
					KPoffset = ( int ) ( ( Math.abs( startKP ) / KPrange ) * sizeX + 0.5 );
				}
				for ( double lp = lowKP; lp <= highKP; lp += interval ) {
					// normal horizontal graticule
					int x = 20 + KPoffset + ( int ) ( ( ( lp - lowKP ) / KPrange * sizeX ) + xMargin );
					g.drawLine( x, height - yMargin + 5 - 20, x, height - yMargin - 20 );
					String label = form.format( lp );
					// The first tick label is moved back by KPoffset so that it marks the true
					// startKP with 2 decimals.
					if ( lp == lowKP && startKP < 0 ) {
						x -= KPoffset;
						int tmp = form.getMinimumFractionDigits();
						form.setMaximumFractionDigits( 2 );
						form.setMinimumFractionDigits( 2 );
						label = form.format( startKP );
						form.setMaximumFractionDigits( tmp );
						form.setMinimumFractionDigits( tmp );
					}
					g.drawString( label, x - 20, height - 12 - 20 );
				}
				// fishplot axis right side
				g.drawLine( width - 1 - 20, 20, width - 1 - 20, height - yMargin - 20 );

				// Length axis
				interval = dvCore.autoScale( 0, maxSpanLength, 10 );
				// Rounds the longest span up past the next interval, so the tallest bar stays
				// below the top of the axis.
				maxSpanLength = ( int ) ( 1 + maxSpanLength / interval ) * interval;
				g.drawLine( 20 + xMargin, sizeY + 20, width - 20, sizeY + 20 );
				for ( int lp = 0; lp <= maxSpanLength; lp += interval ) {
					// normal vertical graticule
					int y = ( sizeY - ( int ) ( ( double ) sizeY * lp / maxSpanLength + 0.5 ) ) + 20;
					g.drawLine( 20 + xMargin, y, 20 + xMargin - 5, y );
					g.drawString( lp + "m", 30, y + 10 );
				}

				g.setColor( graphBlue );
				for ( int set = 0; set < events.size(); set++ ) {
					eventList evt = events.get( set );

					for ( int lp = 0; lp < evt.events.size(); lp++ ) {
						event e = evt.item( lp );

						if ( statoilRules ) {
							selected = checkStatoilSpanCode( evt, lp, statoilCodeType );
						}
						else {
							selected = e.code.isSpan() && e.code.isStart();
						}

						if ( selected ) {
							int x = KPoffset + ( int ) ( ( ( e.kp - lowKP ) / KPrange * sizeX ) + xMargin ) + 20;
							int y = ( sizeY - ( int ) ( sizeY * e.spanLength / maxSpanLength + 0.5 ) + 20 );
							// pipe 3 pixels wide
							g.drawLine( x - 1, y, x - 1, height - yMargin - 20 );
							g.drawLine( x, y, x, height - yMargin - 20 );
							g.drawLine( x + 1, y, x + 1, height - yMargin - 20 );
						}
					}
				}
			}
				break;

			case 2:
				// exposure/burial histogram on kp
				startBinKP = ( int ) ( startKP * 1000 / binSize ) * binSize / 1000d;
				if ( startKP < 0 ) {
					if ( !histIncludeNegative ) {
						startBinKP = -( double ) binSize / 1000d;
					}
					else {
						startBinKP = 0;
					}
				}
				numBins = ( int ) ( ( endKP - startBinKP ) * 1000 / binSize ) + 1;

				values = new double[numBins];

				// need to find out how many BUR/EXP events exist to determine which mode to use for histogram
				int exposureEvents = 0;
				int burialEvents = 0;

				for ( int set = 0; set < events.size(); set++ ) {
					eventList evt = events.get( set );

					exposureEvents += evt.countEvents( eCodes.findPrimaryCode( "exposure" ) );
					burialEvents += evt.countEvents( eCodes.findPrimaryCode( "burial" ) );
				}

				// Calculated partial bin sizes - this section will only work correctly if adjoining bins are either 100% full or empty.
				firstBinSize = binSize - ( ( startKP - startBinKP ) * 1000 );
				lastBinSize = binSize - ( ( startBinKP + ( binSize * numBins ) / 1000d - endKP ) * 1000 );

				// cope with the different start values depending on whether we have burial/exposure or both
				// mode 0-100% - no exposure/burial events exist, so set all bins to 100%
				if ( exposureEvents == 0 && burialEvents == 0 ) {
					for ( int lp = 0; lp < numBins; lp++ ) {
						values[lp] = 100;
					}
				}
				else {
					// mode 0-100% - only burial events so initialise bins to 100% except first and last
					if ( exposureEvents == 0 && burialEvents > 0 ) {
						// Inner bins start at binSize metres and the end bins at their partial
						// sizes. The same divisors later turn these into 100%.
						for ( int lp = 1; lp < numBins - 1; lp++ ) {
							values[lp] = binSize;
						}
						values[0] = firstBinSize;
						values[numBins - 1] = lastBinSize;
					}

					// Calculate all bins, splitting values between bins as necessary
					for ( int set = 0; set < events.size(); set++ ) {
						eventList evt = events.get( set );

						for ( int lp = 0; lp < evt.events.size(); lp++ ) {
							event e = evt.item( lp );

							// Codes whose long name contains "survey section", in any case, are
							// left out of the exposure and burial sums.
							if ( ( e.code.isExposure() || e.code.isBurial() ) && e.code.isStart() && !e.code.longName().toLowerCase().contains( "survey section" ) ) {
								int startBin = ( int ) ( ( e.kp - startBinKP ) * 1000 / binSize );

								if ( startBin > 0 && startBin < values.length ) {
									double binEndKP = ( startBinKP + ( double ) ( startBin + 1 ) * binSize / 1000 );
									if ( !( ( e.kp + e.dimx / 1000d ) < binEndKP ) ) {
										// event spans at least two bins
										double remainingLength = e.dimx - ( ( binEndKP - e.kp ) * 1000 );
										int finalBin = startBin + ( int ) ( remainingLength / binSize ) + 1;
										if ( exposureEvents > 0 ) {
											values[startBin] += ( binEndKP - e.kp ) * 1000;
											for ( int bins = 0; bins < ( int ) ( remainingLength / binSize ); bins++ ) {
												values[startBin + bins + 1] = binSize;
											}
											values[finalBin] += e.dimx - ( ( binEndKP - e.kp ) * 1000 ) - ( binSize * ( int ) ( remainingLength / binSize ) );
										}
										else {
											// subtract start of event from bin filled with burial
											values[startBin] -= ( binEndKP - e.kp ) * 1000;
											// bins mid-event get filled to 0
											for ( int bins = 0; bins < ( int ) ( remainingLength / binSize ); bins++ ) {
												values[startBin + bins + 1] = 0;
											}
											// bin at end of event gets part filled from 0 to end-of-event
											values[finalBin] -= e.dimx - ( ( binEndKP - e.kp ) * 1000 ) - ( binSize * ( int ) ( remainingLength / binSize ) );
										}
									}
									else {
										// whole event within a single bin
										if ( exposureEvents > 0 ) {
											values[startBin] += e.dimx;
										}
										else {
											// subtract event from bin filled with burial
											values[startBin] -= e.dimx;
										}
									}
								}
							}
						}
					}

					values[0] = 100 * values[0] / firstBinSize;
					values[numBins - 1] = 100 * values[numBins - 1] / lastBinSize;
					// The end bins have smaller divisors, so they can go above 100%. They are
					// capped to stay on the scale.
					if ( values[0] > 100 ) {
						values[0] = 100;
					}
					if ( values[numBins - 1] > 100 ) {
						values[numBins - 1] = 100;
					}
				}

				// Draw histogram

				// first vertical bar line
				g.drawLine( 20 + xMargin, 20, 20 + xMargin, height - yMargin - 20 );
				// second vertical bar line
				g.drawLine( width - 1 - 20, 20, width - 1 - 20, height - yMargin - 20 );
				for ( int lp = 0; lp < numBins; lp++ ) {
					// normal horizontal graticule
					int x = 20 + xMargin + ( int ) ( ( double ) lp * ( double ) sizeX / ( double ) numBins );
					g.drawLine( x, height - yMargin - 20, x, height - yMargin - 20 + 7 );
					String label = form.format( startBinKP + lp * binSize / 1000d );
					if ( histIncludeNegative && lp == 0 ) {
						int tmp = form.getMinimumFractionDigits();
						form.setMaximumFractionDigits( 2 );
						form.setMinimumFractionDigits( 2 );
						label = form.format( startKP );
						form.setMaximumFractionDigits( tmp );
						form.setMinimumFractionDigits( tmp );
					}
					g.drawString( label, x - 16, height - 10 - 20 );
				}

				for ( int lp = 0; lp <= 100; lp += 10 ) {
					// normal vertical graticule
					int y = 20 + sizeY - ( int ) ( ( double ) sizeY * lp / 100 );
					g.drawLine( 20 + xMargin, y, width - 1 - 20, y );
					g.drawString( lp + "%", 30, y + 10 );
				}

				binWidth = ( int ) ( ( double ) sizeX / numBins );
				for ( int lp = 0; lp < numBins; lp++ ) {
					// draw individual histogram bars
					int x = 20 + xMargin + ( binWidth / 2 - 7 ) + ( int ) ( ( double ) lp * ( double ) sizeX / ( double ) numBins );
					int barHeight = ( int ) ( sizeY * values[lp] / 100 );
					g.setColor( graphOrange );
					g.fillRect( x, ( sizeY - barHeight - 1 + 20 ), 14, barHeight );
					g.setColor( Color.black );
					g.drawRect( x, ( sizeY - barHeight - 1 + 20 ), 14, barHeight );
				}

				break;

			case 3:
				// exposure/burial fishplot on kp
				// fishplot (kp vs length of exposure)

				double interval = dvCore.autoScale( startKP, endKP, 10 );
				double lowKP = ( int ) ( startKP / interval ) * interval;
				if ( startKP < 0 ) {
					lowKP = 0;
				}

				double highKP = ( int ) ( 1 + endKP / interval ) * interval;

				// left axis
				g.drawLine( 20 + xMargin, 20, 20 + xMargin, height - yMargin - 20 );
				double KPrange = highKP - lowKP;
				int KPoffset = 0;
				if ( startKP < 0 ) {
					KPrange += Math.abs( startKP );
					KPoffset = ( int ) ( ( Math.abs( startKP ) / KPrange ) * sizeX + 0.5 );
				}
				for ( double lp = lowKP; lp <= highKP; lp += interval ) {
					// normal horizontal graticule
					int x = KPoffset + ( int ) ( ( ( lp - lowKP ) / KPrange * sizeX ) + xMargin ) + 20;
					g.drawLine( x, height - yMargin + 5 - 20, x, height - yMargin - 20 );
					String label = form.format( lp );
					if ( lp == lowKP && startKP < 0 ) {
						x -= KPoffset;
						int tmp = form.getMinimumFractionDigits();
						form.setMaximumFractionDigits( 2 );
						form.setMinimumFractionDigits( 2 );
						label = form.format( startKP );
						form.setMaximumFractionDigits( tmp );
						form.setMinimumFractionDigits( tmp );
					}
					g.drawString( label, x - 20, height - 12 - 20 );
				}

				// fishplot axis right side
				g.drawLine( width - 1 - 20, 20, width - 1 - 20, height - yMargin - 20 );

				// Length axis
				eventList evt;
				event e;
				event lastBurial = null;

				for ( int set = 0; set < events.size(); set++ ) {
					evt = events.get( set );

					for ( int lp = 0; lp < evt.events.size(); lp++ ) {
						e = evt.item( lp );

						if ( e.code.isStart() && !e.code.longName().toLowerCase().contains( "survey section" ) ) {
							if ( e.code.isExposure() ) {
								if ( e.dimx > maxExposureLength ) {
									maxExposureLength = e.dimx;
								}
							}
							else if ( e.code.isBurial() ) {
								// The exposure length is the gap from the end of the previous
								// burial, at kp × 1000 + dimx metres, to the start of this burial.
								// Before the first burial, the gap is measured from the list's
								// first event.
								double expLength;
								if ( lastBurial != null ) {
									expLength = ( e.kp * 1000 ) - ( ( lastBurial.kp * 1000 ) + lastBurial.dimx );
								}
								else {
									expLength = ( e.kp - evt.item( 0 ).kp ) * 1000;
								}
								if ( expLength > maxExposureLength ) {
									maxExposureLength = expLength;
								}
								lastBurial = e;
							}
						}
					}
					// This is the trailing exposure, from the end of the last burial to the KP of
					// the list's last event.
					if ( lastBurial != null ) {
						double expLength = ( evt.item( evt.events.size() - 1 ).kp * 1000 - ( ( lastBurial.kp * 1000 ) + lastBurial.dimx ) );
						if ( expLength > maxExposureLength ) {
							maxExposureLength = expLength;
						}
					}
				}

				interval = dvCore.autoScale( 0, maxExposureLength, 10 );
				maxExposureLength = ( int ) ( 1 + maxExposureLength / interval ) * interval;
				g.drawLine( 20 + xMargin, sizeY + 20, width - 20, sizeY + 20 );
				for ( int lp = 0; lp <= maxExposureLength; lp += interval ) {
					// normal vertical graticule
					int y = 20 + sizeY - ( int ) ( ( double ) sizeY * lp / maxExposureLength + 0.5 );
					g.drawLine( 20 + xMargin, y, 20 + xMargin - 5, y );
					g.drawString( lp + "m", 30, y + 10 );
				}

				// now go back through and draw the bars
				g.setColor( graphOrange );
				lastBurial = null;

				for ( int set = 0; set < events.size(); set++ ) {
					evt = events.get( set );

					for ( int lp = 0; lp < evt.events.size(); lp++ ) {
						e = evt.item( lp );

						if ( e.code.isStart() && !e.code.longName().toLowerCase().contains( "survey section" ) ) {
							double length = 0;
							if ( e.code.isExposure() ) {
								length = e.dimx;
							}
							else if ( e.code.isBurial() ) {
								if ( lastBurial != null ) {
									length = ( e.kp * 1000 ) - ( ( lastBurial.kp * 1000 ) + lastBurial.dimx );
								}
								else {
									length = ( e.kp - evt.item( 0 ).kp ) * 1000;
								}
								lastBurial = e;
							}

							// A length of 0 means the event is neither exposure nor burial, so no
							// bar is drawn.
							if ( length != 0 ) {
								// The bar is drawn at the start of the exposure, which is length
								// metres before e.kp.
								int x = KPoffset + 20 + ( int ) ( ( ( ( e.kp - ( length / 1000 ) ) - lowKP ) / KPrange * sizeX ) + xMargin );
								int y = 20 + sizeY - ( int ) ( sizeY * length / maxExposureLength + 0.5 );
								// pipe 3 pixels wide
								g.drawLine( x - 1, y, x - 1, height - yMargin - 20 );
								g.drawLine( x, y, x, height - yMargin - 20 );
								g.drawLine( x + 1, y, x + 1, height - yMargin - 20 );
							}
						}
					}
					if ( lastBurial != null ) {
						double length = ( evt.item( evt.events.size() - 1 ).kp * 1000 - ( ( lastBurial.kp * 1000 ) + lastBurial.dimx ) );
						// Only a positive trailing gap is drawn.
						if ( length > 0 ) {
							int x = KPoffset + 20 + ( int ) ( ( ( ( evt.item( evt.events.size() - 1 ).kp - ( length / 1000 ) ) - lowKP ) / KPrange * sizeX ) + xMargin );
							int y = 20 + sizeY - ( int ) ( sizeY * length / maxExposureLength + 0.5 );
							// pipe 3 pixels wide
							g.drawLine( x - 1, y, x - 1, height - yMargin - 20 );
							g.drawLine( x, y, x, height - yMargin - 20 );
							g.drawLine( x + 1, y, x + 1, height - yMargin - 20 );
						}
					}
				}
				break;
		}

		// Titles use the enlarged font scaled by 1.3, in bold.
		g.setFont( g.getFont().deriveFont( ( float ) ( g.getFont().getSize() * 1.3 ) ) );
		// X Axis Title
		g.setFont( g.getFont().deriveFont( Font.BOLD ) );
		FontMetrics fm = g.getFontMetrics();
		int xTitleWidth = fm.stringWidth( xTitle );
		int yTitleWidth = fm.stringWidth( yTitle );
		g.setColor( Color.black );
		g.drawString( xTitle, ( int ) ( ( width - xTitleWidth ) / 2d ), height - 16 );
		// Y Axis Title
		AffineTransform transform = new AffineTransform();
		transform.rotate( -Math.PI / 2 );
		Font rotatedFont = g.getFont().deriveFont( transform );
		g.setFont( rotatedFont );
		// The font is rotated -90°, so the text runs upward from y. For a 200 px title, y is 641 -
		// 220 = 421, which centres it vertically.
		g.drawString( yTitle, 15, height - ( int ) ( ( height - yTitleWidth ) / 2d ) );

		return imageToRTFstring( width, height, img, title );
	}

}
