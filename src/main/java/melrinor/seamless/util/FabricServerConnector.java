package melrinor.seamless.util;

import melrinor.seamless.Seamless;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_639;
import net.minecraft.class_642;

public class FabricServerConnector {
	/**
	 * Set before any work and cleared on the early return below or when the queued connect runs,
	 * so only calls made while a connect is queued are skipped.
	 */
	private static boolean connecting = false;

	private static String resolveConnectAddress(String ip, int port) {
		try {
			InetAddress[] targetAddrs = InetAddress.getAllByName(ip);
			for (InetAddress target : targetAddrs) {
				// Check if target is loopback
				if (target.isLoopbackAddress()) {
					return "127.0.0.1";
				}
				// Check if target is on the same machine
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					for (InetAddress local : Collections.list(ni.getInetAddresses())) {
						if (local.equals(target)) {
							Seamless.LOG.debug("Target {} is this machine, using 127.0.0.1", ip);
							return "127.0.0.1";
						}
					}
				}
			}
			return ip;
		} catch (Exception e) {
			Seamless.LOG.debug("Could not check if {} is local: {}", ip, e.getMessage());
			return ip;
		}
	}

	public static void connectToServer(String ip, int port) {
		if (connecting) {
			Seamless.LOG.warn("Already connecting. Skipping duplicate connect.");
			return;
		}
		connecting = true;

		class_310 mc = class_310.method_1551();
		if (mc == null) {
			connecting = false;
			Seamless.LOG.error("Minecraft client not available");
			return;
		}

		// The host lookup runs inside the queued task, so it happens on the thread that runs it;
		// the flag is cleared first so a failed attempt doesn't block later calls.
		mc.execute(() -> {
			connecting = false;
			try {
				String connectIp = resolveConnectAddress(ip, port);
				String address = connectIp + ":" + port;

				class_639 serverAddress = class_639.method_2950(address);
				class_642 serverData = new class_642("Seamless Server", address, class_642.class_8678.field_45611);
				class_412.method_36877(mc.field_1755, mc, serverAddress, serverData, false, null);
				Seamless.LOG.debug("Connecting to server: {}:{}", connectIp, port);
			} catch (Exception e) {
				Seamless.LOG.error("Failed to connect to server", e);
				if (mc.field_1774 != null) {
					// Uses the original ip, not the resolved one.
					mc.field_1774.method_1455(ip + ":" + port);
				}
			}
		});
	}
}
