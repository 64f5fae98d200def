// Stand-in for the host platform's class: the business applications the host knows, registered
// by the host or listed in the settings' "apps" section ({"<number>": {"id": ..., "name": ...}}).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.service.HostSettings;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    private AppMetadataCache() {
    }

    public static void register(AppInfo app) {
        APPS.put(app.getNumber(), app);
    }

    public static AppInfo getAppInfo(String appNumber) {
        AppInfo app = APPS.get(appNumber);
        if (app == null) {
            JsonNode node = HostSettings.get("apps").get(appNumber);
            if (node != null) {
                app = new AppInfo();
                app.setNumber(appNumber);
                app.setId(node.path("id").asText(appNumber));
                app.setName(node.path("name").asText(appNumber));
                APPS.put(appNumber, app);
            }
        }
        return app;
    }
}
