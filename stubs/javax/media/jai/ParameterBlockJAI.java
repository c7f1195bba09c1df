// Stand-in for JAI's javax.media.jai.ParameterBlockJAI (JAI is not served by any registry):
// the operation name and its parameters by name.
package javax.media.jai;

import java.util.HashMap;
import java.util.Map;

public class ParameterBlockJAI {

	final String opName;
	final String modeName;
	final Map<String, Object> params = new HashMap<String, Object>();

	public ParameterBlockJAI(String opName, String modeName) {
		this.opName = opName;
		this.modeName = modeName;
	}

	public ParameterBlockJAI setParameter(String paramName, Object obj) {
		params.put(paramName, obj);
		return this;
	}
}
