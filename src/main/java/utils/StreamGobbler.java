package utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains a process output stream on its own thread so the process cannot block on a full pipe.
 * Lines are printed with the type as prefix when a type is given, otherwise dropped.
 */
public class StreamGobbler extends Thread {

	private InputStream is;
	private String type;

	public StreamGobbler(InputStream is, String type) {
		this.is = is;
		this.type = type;
		setDaemon(true);
	}

	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				if (type != null && type.length() > 0) System.out.println(type + ">" + line);
			}
			br.close();
		} catch (Exception e) {}
	}
}
