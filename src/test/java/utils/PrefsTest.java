package utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class PrefsTest {

	@Test
	void preferencesSurviveSaveAndLoad() throws Exception {
		dvCore.codebase = Files.createTempDirectory("prefs").toFile().getPath() + "/";
		dvCore.logger = Logger.getLogger("test");

		prefs.user = "surveyor";
		prefs.lastLoadPath = "/data/a.dat";
		prefs.lastTemplatePath = null;
		prefs.ovlySels[7] = 11;
		prefs.QCmaxNavVel = 7.25;
		prefs.lastLogin = 1335867072123L;
		prefs.showzJumps = true;
		prefs.saveSQLsetup("10.0.0.2", 5433, "survey", "pw");
		assertEquals("10.0.0.2", dvCore.dbIP);

		prefs.user = "guest";
		prefs.lastLoadPath = null;
		prefs.lastTemplatePath = "/tmp/";
		prefs.ovlySels = new int[8];
		prefs.QCmaxNavVel = 0;
		prefs.lastLogin = 0;
		prefs.showzJumps = false;
		dvCore.dbPort = 5432;
		prefs.loadPreferences();

		assertEquals("surveyor", prefs.user);
		assertEquals("/data/a.dat", prefs.lastLoadPath);
		assertNull(prefs.lastTemplatePath);
		assertEquals(8, prefs.ovlySels.length);
		assertEquals(11, prefs.ovlySels[7]);
		assertEquals(7.25, prefs.QCmaxNavVel);
		assertEquals(1335867072123L, prefs.lastLogin);
		assertTrue(prefs.showzJumps);
		assertEquals(5433, dvCore.dbPort);
	}
}
