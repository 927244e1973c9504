/*
 * Fallback connector that logs a warning on every call, then hands ip:port to
 * field_1774.method_1455 only when method_1551 returns an instance whose field_1774 is set.
 */
package melrinor.seamless.util;

import melrinor.seamless.Seamless;

import net.minecraft.class_310;
import net.minecraft.class_437;

public class ServerConnector {
	
	public static void connectToServer(class_437 parent, String ip, int port, String serverName) {
		Seamless.LOG.warn("ServerConnector.connectToServer() not implemented in common - this should be overridden in loader-specific code");
		
		class_310 mc = class_310.method_1551();
		if (mc != null && mc.field_1774 != null) {
			String address = ip + ":" + port;
			mc.field_1774.method_1455(address);
			Seamless.LOG.debug("Server address copied to clipboard: {}", address);
		}
	}
}
