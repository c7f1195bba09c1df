package geodesy;

import geodesy.datum.Datum;

/** A reference on the Irish Grid (Ireland 1965, Airy Modified) in metres. */
public class IrishRef extends CoordinateSystem {
	// True origin 53.5N 8W, false origin 200 km west and 250 km south of it
	static final TransverseMercator GRID = new TransverseMercator(Datum.IRELAND_1965, 1.000035,
			53.5, -8, 200000, 250000);

	private final double easting;
	private final double northing;

	public IrishRef(double easting, double northing) {
		super(Datum.IRELAND_1965);
		this.easting = easting;
		this.northing = northing;
	}

	/** Grid reference of a position on any datum (a GPS position is moved onto Ireland 1965). */
	public IrishRef(LatLng ll) {
		super(Datum.IRELAND_1965);
		double[] tm65 = ll.on(Datum.IRELAND_1965);
		double[] en = GRID.toGrid(tm65[0], tm65[1]);
		this.easting = en[0];
		this.northing = en[1];
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	/** The position moved back onto WGS84, as IrishRef(LatLng) takes it. */
	@Override
	public LatLng toLatLng() {
		double[] ll = GRID.toLatLng(easting, northing);
		double[] wgs = Datum.IRELAND_1965.toWGS84(ll[0], ll[1]);
		return new LatLng(wgs[0], wgs[1], Datum.WGS84);
	}
}
