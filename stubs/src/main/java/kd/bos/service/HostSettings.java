// Stand-in for the host platform's registrations (what its metadata and deployment would hold):
// reads the settings files on the classpath, the module's kd-module-settings.json (its services)
// and kd-form-settings.json (its forms), and the stand-in host's kd-host-settings.json, and merges
// their sections. A section maps a name (a service name,
// an interface, a queue, a task, a form id, an operation) to a class name or a list of them, or is
// itself a list (e.g. "entityLifecycleFacades": the class names of the lifecycle facades).
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class HostSettings {
    private static final String[] FILES = {"kd-module-settings.json", "kd-form-settings.json", "kd-host-settings.json"};
    private static Map<String, Map<String, JsonNode>> sections;
    /** The sections that are lists (e.g. "entityLifecycleFacades": class names), merged in file order. */
    private static Map<String, java.util.List<String>> lists;

    private HostSettings() {
    }

    private static synchronized Map<String, Map<String, JsonNode>> sections() {
        if (sections == null) {
            Map<String, Map<String, JsonNode>> all = new LinkedHashMap<>();
            Map<String, java.util.List<String>> allLists = new LinkedHashMap<>();
            ObjectMapper mapper = new ObjectMapper();
            try {
                for (String file : FILES) {
                    Enumeration<URL> urls = HostSettings.class.getClassLoader().getResources(file);
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            mapper.readTree(in).fields().forEachRemaining(section -> {
                                if (section.getValue().isArray()) {
                                    java.util.List<String> list = allLists.computeIfAbsent(section.getKey(), k -> new java.util.ArrayList<>());
                                    section.getValue().forEach(item -> {
                                        if (!list.contains(item.asText())) {
                                            list.add(item.asText());
                                        }
                                    });
                                    return;
                                }
                                section.getValue().fields()
                                    .forEachRemaining(e -> all.computeIfAbsent(section.getKey(), k -> new LinkedHashMap<>())
                                            .putIfAbsent(e.getKey(), e.getValue()));
                            });
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            lists = allLists;
            sections = all;
        }
        return sections;
    }

    /** The items of a list section (e.g. class names), from every file; empty when none has it. */
    public static java.util.List<String> getList(String section) {
        sections();
        return lists.getOrDefault(section, Collections.emptyList());
    }

    /** The entries of a section, by name; empty when no file has the section. */
    public static Map<String, JsonNode> get(String section) {
        return sections().getOrDefault(section, Collections.emptyMap());
    }

    /** The class name registered under a name in a section, or null. */
    public static String getClassName(String section, String name) {
        JsonNode node = get(section).get(name);
        return node == null ? null : node.asText();
    }
}
