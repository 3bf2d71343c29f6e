/*
 * Builds a FlowNodeBuilder backed by an isolated class loader, using a map of dependency names
 * that JarGate resolves to jar URLs.
 */
package org.gardavan.oyez.util;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.gardavan.flowx.util.FlowNodeBuilder;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.util.cntr.IsolatedComponentLoader;

public class FlowNodeBuilderUtils {
	public static FlowNodeBuilder buildFlowNodeBuilder(JarGate jarGate, Map<String, Set<String>> dependencies) {
		URL[] urls = new URL[0];
		try {
			// The public entry is removed from the caller's map. Its jars become the loader's
			// shared URLs and are not registered again as a component in the loop below. With no
			// such entry, the loader starts with no URLs.
			Set<String> deps = dependencies.remove("public");
			if (deps != null) {
				urls = prepareDependencies(jarGate, deps);
			}
			IsolatedComponentLoader componentLoader = new IsolatedComponentLoader(urls,
					ClassLoaderUtils.getDefaultClassLoader(), new String[] { "org.gardavan" },
					new String[] { "org.gardavan.sengee.op", "org.gardavan.oyez.op" });
			for (Map.Entry<String, Set<String>> entry : dependencies.entrySet()) {
				urls = prepareDependencies(jarGate, entry.getValue());
				// Each remaining key becomes a named component with its own jar URLs. An
				// IOException from resolving any jar is rethrown as SengeeRuntimeException.
				componentLoader.registComponent(entry.getKey(), urls);
			}
			return new FlowNodeBuilder(componentLoader);
		} catch (IOException e) {
			throw new SengeeRuntimeException("Invalid dependency url!", e);
		}
	}

	protected static URL[] prepareDependencies(JarGate jarGate,
			Set<String> dependencies) throws IOException {
		URL[] urls = new URL[dependencies.size()];
		int i = 0;
		for (String dependency : dependencies) {
			urls[i++] = jarGate.getJarURL(dependency);
		}
		return urls;
	}

}
