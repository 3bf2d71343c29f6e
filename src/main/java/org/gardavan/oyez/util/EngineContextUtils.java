package org.gardavan.oyez.util;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.fs.EngfsUFLBroker;

/**
 * &#x5F15;&#x64CE;&#x4E0A;&#x4E0B;&#x6587;&#x5DE5;&#x5177;&#x7C7B;
 *
 */
public abstract class EngineContextUtils {

	/**
	 * &#x6DFB;&#x52A0;&#x6570;&#x636E;&#x7AEF;&#x53E5;&#x67C4;
	 * 
	 * @param engineContext &#x5F15;&#x64CE;&#x4E0A;&#x4E0B;&#x6587;
	 * @param fileBroker    &#x6570;&#x636E;&#x7AEF;&#x53E5;&#x67C4;
	 */
	public static void addFileBroker(EngineContext engineContext,
			UniformFileBroker fileBroker) {
		// Keyed by the broker's own getUrl() value, so getFileBroker finds it only when passed
		// that exact URL string.
		engineContext.addProperty(
				fileBroker.getUrl(),
				"ecp.ds.handle",
				fileBroker);
		engineContext.registCloseable(fileBroker);
	}

	/**
	 * &#x83B7;&#x53D6;&#x6570;&#x636E;&#x6E90;&#x53E5;&#x67C4;
	 * 
	 * @param engineContext &#x5F15;&#x64CE;&#x4E0A;&#x4E0B;&#x6587;
	 * @param fsUrl         &#x6570;&#x636E;&#x6E90;url
	 * @return &#x6570;&#x636E;&#x7AEF;&#x53E5;&#x67C4;
	 */
	public static UniformFileBroker getFileBroker(EngineContext engineContext,
			String fsUrl) {
		return (UniformFileBroker) engineContext.getProperty(fsUrl, "ecp.ds.handle");
	}

	/**
	 * &#x83B7;&#x53D6;&#x5F15;&#x64CE;&#x6587;&#x4EF6;&#x7CFB;&#x7EDF;&#x53E5;&#x67C4;
	 * 
	 * @param engineContext &#x5F15;&#x64CE;&#x4E0A;&#x4E0B;&#x6587;
	 * @return &#x5F15;&#x64CE;&#x6587;&#x4EF6;&#x7CFB;&#x7EDF;&#x53E5;&#x67C4;
	 */
	public static EngfsUFLBroker getEngFsBroker(EngineContext engineContext) {
		// Whatever is stored under this URL must be an EngfsUFLBroker, or this cast throws
		// ClassCastException.
		return (EngfsUFLBroker) engineContext.getProperty("engfs://oyez",
				"ecp.ds.handle");
	}
	
	/**
     * &#x83B7;&#x53D6;&#x8282;&#x70B9;&#x6587;&#x4EF6;&#x7CFB;&#x7EDF;&#x53E5;&#x67C4;
     * 
     * @param engineContext &#x5F15;&#x64CE;&#x4E0A;&#x4E0B;&#x6587;
     * @return &#x8282;&#x70B9;&#x6587;&#x4EF6;&#x7CFB;&#x7EDF;&#x53E5;&#x67C4;
     */
    public static EngfsUFLBroker getNodeFsBroker(EngineContext engineContext) {
        return (EngfsUFLBroker)engineContext.getProperty("lfs://oyez","ecp.ds.handle");
    }
}
