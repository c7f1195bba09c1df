package geodesy.datum;

/**
 * A geodetic datum: its reference ellipsoid and the 7-parameter Helmert transformation
 * (position vector convention, as in the OS guide) that takes WGS84 cartesian coordinates
 * into this datum.
 */
public class Datum {
	public static final Datum WGS84 = new Datum(6378137.0, 6356752.3142,
			0, 0, 0, 0, 0, 0, 0);
	// Airy 1830; OS values for WGS84 to OSGB36
	public static final Datum OSGB36 = new Datum(6377563.396, 6356256.909,
			-446.448, 125.157, -542.060, 20.4894, -0.1502, -0.2470, -0.8421);
	// Airy Modified; the published Ireland 1965 to WGS84 values, negated
	public static final Datum IRELAND_1965 = new Datum(6377340.189, 6356034.447,
			-482.5, 130.6, -564.6, -8.15, 1.042, 0.214, 0.631);

	private final double a, b, e2;
	// translations in metres, scale in ppm, rotations in seconds of arc
	private final double tx, ty, tz, s, rx, ry, rz;

	private Datum(double a, double b, double tx, double ty, double tz,
			double s, double rx, double ry, double rz) {
		this.a = a;
		this.b = b;
		this.e2 = (a * a - b * b) / (a * a);
		this.tx = tx;
		this.ty = ty;
		this.tz = tz;
		this.s = s;
		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
	}

	public double getSemiMajorAxis() {
		return a;
	}

	public double getSemiMinorAxis() {
		return b;
	}

	/** Converts {latitude, longitude} in degrees on WGS84 to this datum (height taken as 0). */
	public double[] fromWGS84(double lat, double lng) {
		return helmert(WGS84, this, lat, lng, 1);
	}

	/** Converts {latitude, longitude} in degrees on this datum to WGS84 (height taken as 0). */
	public double[] toWGS84(double lat, double lng) {
		return helmert(this, WGS84, lat, lng, -1);
	}

	// Shifts with this datum's parameters, times sign (-1 gives the reverse shift).
	private double[] helmert(Datum from, Datum to, double lat, double lng, double sign) {
		if (from == to)
			return new double[] {lat, lng};
		double phi = Math.toRadians(lat), lam = Math.toRadians(lng);
		double sinPhi = Math.sin(phi);
		double nu = from.a / Math.sqrt(1 - from.e2 * sinPhi * sinPhi);
		double x = nu * Math.cos(phi) * Math.cos(lam);
		double y = nu * Math.cos(phi) * Math.sin(lam);
		double z = (1 - from.e2) * nu * sinPhi;

		double sc = 1 + sign * s * 1e-6;
		double sec = Math.PI / (180 * 3600);
		double rX = sign * rx * sec, rY = sign * ry * sec, rZ = sign * rz * sec;
		double x2 = sign * tx + sc * x - rZ * y + rY * z;
		double y2 = sign * ty + rZ * x + sc * y - rX * z;
		double z2 = sign * tz - rY * x + rX * y + sc * z;

		double p = Math.sqrt(x2 * x2 + y2 * y2);
		phi = Math.atan2(z2, p * (1 - to.e2));
		double last;
		do {
			last = phi;
			sinPhi = Math.sin(phi);
			nu = to.a / Math.sqrt(1 - to.e2 * sinPhi * sinPhi);
			phi = Math.atan2(z2 + to.e2 * nu * sinPhi, p);
		} while (Math.abs(phi - last) > 1e-12);
		return new double[] {Math.toDegrees(phi), Math.toDegrees(Math.atan2(y2, x2))};
	}
}
