package geodesy;

import geodesy.datum.Datum;

/**
 * Transverse Mercator projection by the formulas of the OS guide to coordinate systems in
 * Great Britain (annex C), shared by the National Grid, the Irish Grid and UTM.
 */
final class TransverseMercator {
	private final double a, b, f0, phi0, lam0, e0, n0, e2, n;

	/** lat0/lng0 of the true origin in degrees, e0/n0 the false origin in metres. */
	TransverseMercator(Datum datum, double f0, double lat0, double lng0, double e0, double n0) {
		this.a = datum.getSemiMajorAxis();
		this.b = datum.getSemiMinorAxis();
		this.f0 = f0;
		this.phi0 = Math.toRadians(lat0);
		this.lam0 = Math.toRadians(lng0);
		this.e0 = e0;
		this.n0 = n0;
		this.e2 = (a * a - b * b) / (a * a);
		this.n = (a - b) / (a + b);
	}

	// Meridional arc from the true origin latitude to phi.
	private double arc(double phi) {
		double d = phi - phi0, s = phi + phi0;
		return b * f0 * ((1 + n + 1.25 * n * n + 1.25 * n * n * n) * d
				- (3 * n + 3 * n * n + 21.0 / 8 * n * n * n) * Math.sin(d) * Math.cos(s)
				+ (15.0 / 8 * n * n + 15.0 / 8 * n * n * n) * Math.sin(2 * d) * Math.cos(2 * s)
				- 35.0 / 24 * n * n * n * Math.sin(3 * d) * Math.cos(3 * s));
	}

	/** {easting, northing} in metres of a latitude and longitude in degrees. */
	double[] toGrid(double lat, double lng) {
		double phi = Math.toRadians(lat);
		double sin = Math.sin(phi), cos = Math.cos(phi), tan2 = Math.tan(phi) * Math.tan(phi);
		double nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
		double rho = a * f0 * (1 - e2) * Math.pow(1 - e2 * sin * sin, -1.5);
		double eta2 = nu / rho - 1;
		double p = Math.toRadians(lng) - lam0;
		double cos3 = cos * cos * cos, cos5 = cos3 * cos * cos;

		double i = arc(phi) + n0;
		double ii = nu / 2 * sin * cos;
		double iii = nu / 24 * sin * cos3 * (5 - tan2 + 9 * eta2);
		double iiia = nu / 720 * sin * cos5 * (61 - 58 * tan2 + tan2 * tan2);
		double iv = nu * cos;
		double v = nu / 6 * cos3 * (nu / rho - tan2);
		double vi = nu / 120 * cos5 * (5 - 18 * tan2 + tan2 * tan2 + 14 * eta2 - 58 * tan2 * eta2);

		double p2 = p * p;
		double north = i + p2 * (ii + p2 * (iii + p2 * iiia));
		double east = e0 + p * (iv + p2 * (v + p2 * vi));
		return new double[] {east, north};
	}

	/** {latitude, longitude} in degrees of an easting and northing in metres. */
	double[] toLatLng(double east, double north) {
		double phi = (north - n0) / (a * f0) + phi0;
		double m = arc(phi);
		while (Math.abs(north - n0 - m) >= 0.00001) {
			phi += (north - n0 - m) / (a * f0);
			m = arc(phi);
		}
		double sin = Math.sin(phi), tan = Math.tan(phi), tan2 = tan * tan, sec = 1 / Math.cos(phi);
		double nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
		double rho = a * f0 * (1 - e2) * Math.pow(1 - e2 * sin * sin, -1.5);
		double eta2 = nu / rho - 1;
		double nu3 = nu * nu * nu, nu5 = nu3 * nu * nu, nu7 = nu5 * nu * nu;

		double vii = tan / (2 * rho * nu);
		double viii = tan / (24 * rho * nu3) * (5 + 3 * tan2 + eta2 - 9 * tan2 * eta2);
		double ix = tan / (720 * rho * nu5) * (61 + 90 * tan2 + 45 * tan2 * tan2);
		double x = sec / nu;
		double xi = sec / (6 * nu3) * (nu / rho + 2 * tan2);
		double xii = sec / (120 * nu5) * (5 + 28 * tan2 + 24 * tan2 * tan2);
		double xiia = sec / (5040 * nu7) * (61 + 662 * tan2 + 1320 * tan2 * tan2 + 720 * tan2 * tan2 * tan2);

		double y = east - e0, y2 = y * y;
		double lat = phi - y2 * (vii - y2 * (viii - y2 * ix));
		double lng = lam0 + y * (x - y2 * (xi - y2 * (xii - y2 * xiia)));
		return new double[] {Math.toDegrees(lat), Math.toDegrees(lng)};
	}
}
