/*
 * Maps a TCP port on the local network's UPnP gateway, loading the weupnp classes by reflection at
 * construction so the feature becomes a set of no-ops when the library is missing. Each operation
 * that talks to the gateway first checks that availability flag, then uses the gateway cached by
 * discoverGateway, which forwardPort, getExternalIP and getLocalIP trigger lazily while none is
 * cached. forwardPort records the one mapped port, removePortForwarding clears it and cleanup
 * removes it on shutdown. Local addresses prefer a non-loopback IPv4 address of this host over the
 * one the gateway reports.
 */
package melrinor.seamless.hosting;

import melrinor.seamless.Seamless;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Map;

/**
 * Handles automatic UPnP port forwarding
 * Uses reflection to avoid compile-time dependency on weupnp (optional feature)
 */
public class PortForwarding {
    
    // UPnP objects via reflection (optional dependency)
    private Object gateway;
    /**
     * Created once in the constructor and reused by every discovery.
     */
    private Object discover;
    /**
     * Tracks a single mapping: forwarding another port replaces forwardedPort, so cleanup removes
     * only the most recent one.
     */
    private boolean portForwarded = false;
    private int forwardedPort = -1;
    /**
     * False when any class or method lookup failed. In that case gateway operations return false
     * or null without touching the fields below.
     */
    private boolean upnpAvailable = false;
    
    // Reflection references
    private Class<?> gatewayDeviceClass;
    private Class<?> gatewayDiscoverClass;
    private Constructor<?> gatewayDiscoverConstructor;
    private Method discoverMethod;
    private Method addPortMappingMethod;
    private Method deletePortMappingMethod;
    private Method getExternalIPAddressMethod;
    private Method getLocalAddressMethod;

    
    public PortForwarding() {
        // Try to load UPnP classes via reflection
        try {
            // Resolves classes and exact signatures once. addPortMapping takes external port,
            // internal port, local IP, protocol and description; deletePortMapping takes port and
            // protocol.
            gatewayDeviceClass = Class.forName("org.bitlet.weupnp.GatewayDevice");
            gatewayDiscoverClass = Class.forName("org.bitlet.weupnp.GatewayDiscover");
            gatewayDiscoverConstructor = gatewayDiscoverClass.getConstructor();
            discoverMethod = gatewayDiscoverClass.getMethod("discover");
            addPortMappingMethod = gatewayDeviceClass.getMethod("addPortMapping", 
                int.class, int.class, String.class, String.class, String.class);
            deletePortMappingMethod = gatewayDeviceClass.getMethod("deletePortMapping", 
                int.class, String.class);
            getExternalIPAddressMethod = gatewayDeviceClass.getMethod("getExternalIPAddress");
            getLocalAddressMethod = gatewayDeviceClass.getMethod("getLocalAddress");
            
            // Initialize discover
            discover = gatewayDiscoverConstructor.newInstance();
            upnpAvailable = true;
            Seamless.LOG.debug("UPnP library (weupnp) is available");
        } catch (Exception e) {
            // A missing class, a changed method signature and a failing constructor all end here,
            // so later methods only need to check the flag.
            upnpAvailable = false;
            Seamless.LOG.warn("UPnP library (weupnp) is not available - port forwarding will be disabled. Error: {}", e.getMessage());
        }
    }
    
    /**
     * Bevorzugt echte IPv4-Adresse (z. B. 192.168.x.x) vor IPv6/link-local für UPnP.
     */
    private String getPreferredLocalIPv4() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            // Resolves the host name back to all its addresses and returns the first non-loopback
            // IPv4 one. It returns null when only IPv6 or loopback addresses exist or resolution
            // fails, and callers then fall back to the gateway's local address.
            InetAddress[] addresses = InetAddress.getAllByName(localHost.getHostName());
            for (InetAddress addr : addresses) {
                if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                    return addr.getHostAddress();
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Discovers UPnP gateway
     */
    public boolean discoverGateway() {
        if (!upnpAvailable) {
            return false;
        }
        
        try {
            Seamless.LOG.debug("Discovering UPnP gateway...");
            @SuppressWarnings("unchecked")
            Map<InetAddress, Object> gateways = (Map<InetAddress, Object>) discoverMethod.invoke(discover);
            if (gateways == null || gateways.isEmpty()) {
                Seamless.LOG.warn("No UPnP gateway found");
                return false;
            }
            // Keeps only the first gateway in the map's iteration order. Callers in this class
            // discover again only while gateway is null.
            gateway = gateways.values().iterator().next();
            InetAddress localAddr = (InetAddress) getLocalAddressMethod.invoke(gateway);
            Seamless.LOG.debug("Found UPnP gateway: {}", localAddr.getHostAddress());
            return true;
        } catch (Exception e) {
            Seamless.LOG.error("Failed to discover UPnP gateway", e);
            return false;
        }
    }
    
    /**
     * Forwards a port (internal port = external port). Nutzt bevorzugt IPv4-Adresse, falls verfügbar.
     */
    public boolean forwardPort(int port, String description) {
        if (!upnpAvailable) {
            return false;
        }
        
        // A null gateway triggers one discovery attempt, and the call fails if none is found.
        if (gateway == null && !discoverGateway()) {
            return false;
        }
        
        try {
            String localIP = getPreferredLocalIPv4();
            if (localIP == null) {
                InetAddress localAddress = (InetAddress) getLocalAddressMethod.invoke(gateway);
                localIP = localAddress.getHostAddress();
            }
            Seamless.LOG.debug("Forwarding port {} ({} -> {})", port, localIP, description);
            try {
                // Remove any existing mapping first; failure is ignored
                deletePortMappingMethod.invoke(gateway, port, "TCP");
            } catch (Exception e) {
            }
            // Maps the same port number externally and internally to localIP over TCP only. A null
            // result counts as failure, just like false.
            Boolean success = (Boolean) addPortMappingMethod.invoke(gateway, port, port, localIP, "TCP", description);
            // Only a confirmed mapping updates the state that cleanup relies on. The external IP
            // lookup afterwards is for logging only, and its failure does not change the result.
            if (success != null && success) {
                portForwarded = true;
                forwardedPort = port;
                Seamless.LOG.debug("Successfully forwarded port {}", port);
                try {
                    String external = (String) getExternalIPAddressMethod.invoke(gateway);
                    if (external != null && !external.isEmpty()) {
                        Seamless.LOG.debug("External IP (UPnP): {}", external);
                    }
                } catch (Exception ignored) { }
                return true;
            }
            Seamless.LOG.error("Failed to forward port {}", port);
            return false;
        } catch (Exception e) {
            Seamless.LOG.error("Error forwarding port " + port, e);
            return false;
        }
    }
    
    /**
     * Removes port forwarding
     */
    public boolean removePortForwarding(int port) {
        // Does not discover a gateway itself, so without an earlier successful discovery it
        // returns false.
        if (!upnpAvailable || gateway == null) {
            return false;
        }
        
        try {
            Boolean success = (Boolean) deletePortMappingMethod.invoke(gateway, port, "TCP");
            if (success != null && success) {
                // Clears the recorded mapping on any successful removal, whichever port was
                // passed.
                portForwarded = false;
                forwardedPort = -1;
                Seamless.LOG.debug("Removed port forwarding for port {}", port);
            } else {
                Seamless.LOG.warn("Failed to remove port forwarding for port {}", port);
            }
            return success != null && success;
        } catch (Exception e) {
            Seamless.LOG.error("Error removing port forwarding for port " + port, e);
            return false;
        }
    }
    
    /**
     * Gets external IP address
     */
    public String getExternalIP() {
        if (!upnpAvailable) {
            return null;
        }
        
        if (gateway == null && !discoverGateway()) {
            return null;
        }
        
        try {
            return (String) getExternalIPAddressMethod.invoke(gateway);
        } catch (Exception e) {
            Seamless.LOG.error("Failed to get external IP address", e);
            return null;
        }
    }
    
    /**
     * Gets local IP address (bevorzugt IPv4, z. B. 192.168.x.x).
     */
    public String getLocalIP() {
        if (!upnpAvailable) {
            return null;
        }
        
        if (gateway == null && !discoverGateway()) {
            return null;
        }
        
        // The host's own IPv4 address wins even when a gateway was found. The gateway-reported
        // address is used only when no such address exists.
        String preferred = getPreferredLocalIPv4();
        if (preferred != null) {
            return preferred;
        }
        try {
            InetAddress localAddr = (InetAddress) getLocalAddressMethod.invoke(gateway);
            return localAddr.getHostAddress();
        } catch (Exception e) {
            Seamless.LOG.error("Failed to get local IP address", e);
            return null;
        }
    }
    
    /**
     * Checks if port is forwarded
     */
    public boolean isPortForwarded() {
        return portForwarded;
    }
    
    /**
     * Gets the forwarded port number
     */
    public int getForwardedPort() {
        return forwardedPort;
    }
    
    /**
     * Cleans up port forwarding (call on shutdown)
     */
    public void cleanup() {
        // Removes only the port recorded by the last successful forwardPort, and does nothing if
        // no mapping was made or it was already removed.
        if (portForwarded && forwardedPort > 0) {
            removePortForwarding(forwardedPort);
        }
    }
}
