/*
 * Stores an X,Y point as two shorts; the int constructor narrows each value by casting.
 */
package data;

//
//
// An X,Y point
//
//
public class xyPt {
	
	public short x;
	public short y;
	
	xyPt(short xp, short yp) {
		x = xp;
		y = yp;
	}

	xyPt(int xp, int yp) {
		x = (short)xp;
		y = (short)yp;
	}
}
