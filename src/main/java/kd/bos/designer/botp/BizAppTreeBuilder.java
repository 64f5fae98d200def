package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;

/**
 * The tree of the host's business clouds and their apps. An app that extends another is folded
 * into it at runtime (its id is among the other's extension apps, getAppExtIds); in design time it
 * stands on its own too. Every app has an entry in getAppExtIds, empty when nothing extends it.
 */
public class BizAppTreeBuilder {
    private boolean runtime;
    private TreeNode rootNode;
    private Map<String, List<String>> appExtIds = new LinkedHashMap<>();

    public TreeNode buildTree() {
        rootNode = new TreeNode("", "root", "");
        // Reset on each build, so ids from an earlier call do not linger.
        appExtIds = new LinkedHashMap<>();
        Map<String, TreeNode> clouds = new LinkedHashMap<>();
        List<AppInfo> apps = AppMetadataCache.getAllAppInfos();
        // All ids are registered before the second pass, so an extension listed ahead of its
        // master is still found.
        for (AppInfo app : apps) {
            appExtIds.put(app.getId(), new ArrayList<>());
        }
        for (AppInfo app : apps) {
            // A blank master id, or one naming no known app, makes the app stand alone in both
            // modes.
            boolean extension = StringUtils.isNotBlank(app.getMasterId()) && appExtIds.containsKey(app.getMasterId());
            if (extension) {
                appExtIds.get(app.getMasterId()).add(app.getId());
                // In runtime the app gets no node, but it is already recorded under its master, so
                // filters can fold its paths in there.
                if (runtime) {
                    continue;
                }
            }
            // Clouds appear in the order their first shown app is met.
            TreeNode cloud = clouds.computeIfAbsent(app.getCloudId(), cloudId -> {
                TreeNode node = new TreeNode(rootNode.getId(), cloudId, app.getCloudName());
                rootNode.addChild(node);
                return node;
            });
            cloud.addChild(new TreeNode(cloud.getId(), app.getId(), app.getName()));
        }
        return rootNode;
    }

    public boolean isRuntime() {
        return runtime;
    }

    public void setRuntime(boolean runtime) {
        this.runtime = runtime;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    public Map<String, List<String>> getAppExtIds() {
        return appExtIds;
    }

    public void setAppExtIds(Map<String, List<String>> appExtIds) {
        this.appExtIds = appExtIds;
    }
}
