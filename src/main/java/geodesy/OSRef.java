package geodesy;

import geodesy.datum.Datum;

/** A reference on the Ordnance Survey National Grid (OSGB36) in metres. */
public class OSRef extends CoordinateSystem {
	// True origin 49N 2W, false origin 400 km west and 100 km north of it
	static final TransverseMercator GRID = new TransverseMercator(Datum.OSGB36, 0.9996012717,
			49, -2, 400000, -100000);

	private final double easting;
	private final double northing;

	public OSRef(double easting, double northing) {
		super(Datum.OSGB36);
		this.easting = easting;
		this.northing = northing;
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	/** The position on OSGB36; toWGS84() moves it onto GPS coordinates. */
	@Override
	public LatLng toLatLng() {
		double[] ll = GRID.toLatLng(easting, northing);
		return new LatLng(ll[0], ll[1], Datum.OSGB36);
	}
}
