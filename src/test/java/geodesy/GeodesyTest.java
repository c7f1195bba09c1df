package geodesy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import geodesy.datum.Datum;
import org.junit.jupiter.api.Test;

class GeodesyTest {
	private static double dms(double d, double m, double s) {
		return d + m / 60 + s / 3600;
	}

	// The worked example of the OS guide: 52 39 27.2531N 1 43 4.5177E on OSGB36.
	@Test
	void nationalGridWorkedExample() {
		OSRef os = new LatLng(dms(52, 39, 27.2531), dms(1, 43, 4.5177), Datum.OSGB36).toOSRef();
		assertEquals(651409.903, os.getEasting(), 0.001);
		assertEquals(313177.270, os.getNorthing(), 0.001);
		LatLng ll = new OSRef(651409.903, 313177.270).toLatLng();
		assertEquals(dms(52, 39, 27.2531), ll.getLatitude(), 1e-8);
		assertEquals(dms(1, 43, 4.5177), ll.getLongitude(), 1e-8);
	}

	// GPS to the National Grid as computeEN does it, and back as googleMap does; expected values
	// from PROJ cs2cs with the same OS Helmert parameters.
	@Test
	void gpsThroughHelmertShift() {
		LatLng ll = new LatLng(52.658, 1.716);
		ll.toOSGB36();
		OSRef os = ll.toOSRef();
		assertEquals(651406.269, os.getEasting(), 0.01);
		assertEquals(313179.468, os.getNorthing(), 0.01);
		LatLng back = os.toLatLng();
		back.toWGS84();
		assertEquals(52.658, back.getLatitude(), 1e-7);
		assertEquals(1.716, back.getLongitude(), 1e-7);
	}

	// The Irish Grid's true origin, and a GPS point in Dublin (PROJ: Ireland 1965 with the
	// published 7-parameter shift).
	@Test
	void irishGrid() {
		IrishRef origin = new IrishRef(new LatLng(53.5, -8, Datum.IRELAND_1965));
		assertEquals(200000, origin.getEasting(), 0.001);
		assertEquals(250000, origin.getNorthing(), 0.001);
		IrishRef ir = new IrishRef(new LatLng(53.3498, -6.2603));
		assertEquals(315900.562, ir.getEasting(), 0.01);
		assertEquals(234671.359, ir.getNorthing(), 0.01);
		LatLng back = new IrishRef(ir.getEasting(), ir.getNorthing()).toLatLng();
		assertEquals(53.3498, back.getLatitude(), 1e-7);
		assertEquals(-6.2603, back.getLongitude(), 1e-7);
	}

	// The CN Tower, 43 38 33.24N 79 23 13.7W: 17T 630084 4833438.
	@Test
	void utmZoneFromPosition() {
		LatLng ll = new LatLng(dms(43, 38, 33.24), -dms(79, 23, 13.7));
		ll.toWGS84(); // already WGS84: no change
		UTMRef utm = ll.toUTMRef();
		assertEquals(17, utm.getLngZone());
		assertEquals('T', utm.getLatZone());
		assertEquals(630084, utm.getEasting(), 1);
		assertEquals(4833438, utm.getNorthing(), 1);
		// south of the equator the false northing is 10000 km
		utm = new LatLng(-33, -70).toUTMRef();
		assertEquals("H19", "" + utm.getLatZone() + utm.getLngZone());
		LatLng back = new UTMRef(utm.getEasting(), utm.getNorthing(), 'H', 19).toLatLng();
		assertEquals(-33, back.getLatitude(), 1e-8);
		assertEquals(-70, back.getLongitude(), 1e-8);
	}

	// 60N 6.5E lies in 32V (southern Norway); a survey begun in 31V stays in zone 31.
	@Test
	void forcedZone() {
		LatLng ll = new LatLng(60, 6.5);
		assertEquals(32, ll.toUTMRef().getLngZone());
		UTMRef utm = ll.toUTMRef('V', 31);
		assertEquals(31, utm.getLngZone());
		assertEquals(695161.173, utm.getEasting(), 0.01);
		assertEquals(6656575.859, utm.getNorthing(), 0.01);
		LatLng back = new UTMRef(utm.getEasting(), utm.getNorthing(), 'V', 31).toLatLng();
		assertEquals(60, back.getLatitude(), 1e-8);
		assertEquals(6.5, back.getLongitude(), 1e-8);
	}

	// An eventList whose zone was never set converts with ' ' and -1; polar positions have no UTM.
	@Test
	void badZones() {
		assertThrows(IllegalArgumentException.class, () -> new UTMRef(500000, 0, ' ', -1));
		assertThrows(IllegalArgumentException.class, () -> new LatLng(85, 0).toUTMRef());
	}
}
