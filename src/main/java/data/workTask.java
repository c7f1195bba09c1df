/*
 * Holds one work-scope row. The constructor sets empty strings, zero KPs and NONE, so any cell
 * that load cannot read keeps these defaults.
 */
package data;

public class workTask {

	public enum statusType {COMPLETED, PARTIAL, NONE};
	
	public String		target;
	public String		longName;
	public double		startKP;
	public double		endKP;
	public String		scope;
	public statusType	status;
	public String		statusComments;

	public workTask(String wtarget) {
		target = wtarget;
		status = statusType.NONE;
		endKP = 0;
		startKP = 0;
		statusComments = "";
		scope = "";
		longName = "";
	}
	
}
