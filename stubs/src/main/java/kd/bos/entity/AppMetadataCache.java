// Stand-in for the host platform's class: the business applications the host knows, listed in
// the settings' "apps" section ({"<number>": {"id": ..., "name": ..., "cloud": the cloud's id,
// "masterId": the id of the app it extends}}; a cloud's name is in the "clouds" section:
// {"<id>": {"name": ...}}).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.service.HostSettings;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    private AppMetadataCache() {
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
                app.setCloudId(node.path("cloud").asText(null));
                app.setCloudName(HostSettings.get("clouds").containsKey(app.getCloudId())
                        ? HostSettings.get("clouds").get(app.getCloudId()).path("name").asText() : app.getCloudId());
                app.setMasterId(node.path("masterId").asText(null));
                APPS.put(appNumber, app);
            }
        }
        return app;
    }

    /** Every app the host knows: those of the settings, then those registered. */
    public static java.util.List<AppInfo> getAllAppInfos() {
        java.util.Map<String, AppInfo> apps = new java.util.LinkedHashMap<>();
        for (String number : HostSettings.get("apps").keySet()) {
            apps.put(number, getAppInfo(number));
        }
        APPS.forEach(apps::putIfAbsent);
        return new java.util.ArrayList<>(apps.values());
    }
}
