/*
 * Keeps a process-wide, in-memory registry of VPN profiles keyed by their UUID string, with every
 * access synchronized on the class.
 */
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    /**
     * LinkedHashMap keeps insertion order, so the first profile from getProfiles() is the earliest
     * created one.
     */
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public static synchronized VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        // Null when no profile has that UUID; OpenVpnService checks for this before starting a
        // session.
        return profiles.get(uuid);
    }
}
