package com.welrinor.medical.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Constants: the WeChat app registration (app id, the auth scope and state sent with SendAuth.Req), and the device's
 * GATT layout. A service key is its service UUID as text; a characteristic is looked up by service key + the name the
 * screens pass ("Level", "SkinStatus", ...). GENERAL_SERVICE is the standard Battery Service; PRIVATE_SERVICE and its
 * characteristics are this project's own (the frames they carry are described in DataUtils).
 */
public class ConfigUtils {
    public static final String WEIXIN_APPID = "wx0000000000000000";
    public static final String WEIXIN_SCOPE = "snsapi_userinfo";
    public static final String WEIXIN_STATE = "welrinor_wx_login";

    public static final String GENERAL_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String PRIVATE_SERVICE = "5a7e0001-3c1d-4e8b-9f21-6b0d4c7a2e10";
    /** The client characteristic configuration descriptor that turns notifications on and off. */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, UUID> CHARACTERISTICS = new HashMap<>();

    static {
        CHARACTERISTICS.put(GENERAL_SERVICE + "Level", UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
        String[] names = {"SkinStatus", "RealTimeStatus", "Number_status", "Start", "Stop", "Pause", "Intension", "Model", "Time"};
        for (int i = 0; i < names.length; i++) {
            CHARACTERISTICS.put(PRIVATE_SERVICE + names[i], UUID.fromString(String.format("5a7e%04x-3c1d-4e8b-9f21-6b0d4c7a2e10", i + 2)));
        }
    }

    /** The characteristic's UUID, or null when the service has no characteristic of that name. */
    public static UUID characteristic(String serviceKey, String name) {
        return CHARACTERISTICS.get(serviceKey + name);
    }
}
