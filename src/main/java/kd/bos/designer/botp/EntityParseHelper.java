package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.tree.TreeNode;

/**
 * Reads a bill's fields for the designer: the tree of fields its pickers offer, a field's full
 * caption, and which fields a convert rule may fill.
 */
public class EntityParseHelper {
    private EntityParseHelper() {
    }

    /**
     * The bill as a tree: the bill, under it a node per entity the parameter selects (the head's
     * fields stand directly under the bill), a node per field (id: the key, "entry.key" for an
     * entry's field), and under a basedata field its type's fields ("field.refField").
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        TreeNode root = new TreeNode("", mainType.getName(), String.valueOf(mainType.getDisplayName()));
        root.setIsOpened(true);
        for (EntityType entity : mainType.getAllEntities().values()) {
            // Link entries are always left out. An empty selected-entity set means no filter, so
            // every other entity is walked, the head included.
            if (entity instanceof LinkEntryType
                    || (!parameter.getSelectedEntity().isEmpty() && !parameter.getSelectedEntity().contains(entity.getName()))) {
                continue;
            }
            // The head reuses the root as its node, so its fields hang directly under the bill and
            // it is never added as a child of itself.
            boolean head = entity == mainType;
            TreeNode entityNode = head ? root : new TreeNode(root.getId(), entityPath(mainType, entity), String.valueOf(entity.getDisplayName()));
            for (IDataEntityProperty field : entity.getFields().values()) {
                // A field is dropped when the parameter does not match it, when only physical
                // fields are wanted and it is not stored, or when the form hides it.
                if (!parameter.isMatched(field) || (parameter.isOnlyPhysicsField() && field.isDbIgnore())
                        || parameter.isFormDisVisitField(field)) {
                    continue;
                }
                // Head fields keep the bare key. Entry fields are prefixed, so field qty of entry
                // gives "entry.qty".
                String key = head ? field.getName() : entityNode.getId() + "." + field.getName();
                TreeNode fieldNode = new TreeNode(entityNode.getId(), key, String.valueOf(field.getDisplayName()));
                IDataEntityType refType = field instanceof BasedataProp ? ((BasedataProp) field).getComplexType() : null;
                if (refType != null) {
                    for (IDataEntityProperty refField : refType.getProperties()) {
                        // Only field handles of the referenced type are offered, never its primary
                        // key, and they must pass the same match test as the bill's own fields.
                        if (refField instanceof IFieldHandle && refField != refType.getPrimaryKey() && parameter.isMatched(refField)) {
                            fieldNode.addChild(new TreeNode(key, key + "." + refField.getName(), String.valueOf(refField.getDisplayName())));
                        }
                    }
                }
                entityNode.addChild(fieldNode);
            }
            // An entry node whose child list was never created, because no field passed the
            // filters, is not added to the tree.
            if (!head && entityNode.getChildren() != null) {
                root.addChild(entityNode);
            }
        }
        return root;
    }

    /** The entries from the head down to the entity, joined by dots (entry, entry.subentry). */
    private static String entityPath(MainEntityType mainType, IDataEntityType entity) {
        String path = entity.getName();
        // The walk stops below the head, so the head's name never appears in the path. A sub-entry
        // of entry gives "entry.subentry".
        for (IDataEntityType parent = entity.getParent(); parent != null && parent != mainType; parent = parent.getParent()) {
            path = parent.getName() + "." + path;
        }
        return path;
    }

    /** The full caption of the bill's field with the key (see findProperty), or "" when it has none. */
    public static String buildPropFullCaption(MainEntityType mainType, String key) {
        IDataEntityProperty prop = mainType == null ? null : mainType.findProperty(key);
        if (prop == null) {
            return "";
        }
        // A dot after the first character may mark a reference path. Only when the part before it
        // is a basedata field is the caption joined from the two display names, as in
        // "Customer.Name".
        if (key.indexOf('.') > 0) {
            String[] parts = key.split("\\.");
            IDataEntityProperty owner = mainType.findProperty(parts[0]);
            if (owner instanceof BasedataProp) {
                return owner.getDisplayName() + "." + prop.getDisplayName();
            }
        }
        return buildPropFullCaption(prop);
    }

    /** A head field's name, or its entity's name and its own: "明细.数量". */
    public static String buildPropFullCaption(IDataEntityProperty prop) {
        IDataEntityType parent = prop.getParent();
        if (parent == null || parent instanceof MainEntityType) {
            return String.valueOf(prop.getDisplayName());
        }
        return parent.getDisplayName() + "." + prop.getDisplayName();
    }

    /** Whether a convert rule may fill the field of the bill: not a key, a row's sequence, a reference's id or a link's field. */
    public static boolean isSupportConvField(MainEntityType mainType, IDataEntityProperty prop) {
        IDataEntityType parent = prop.getParent();
        return !(parent instanceof LinkEntryType) && !(prop instanceof BasedataProp.RefIdProp)
                && (parent == null || prop != parent.getPrimaryKey())
                && !("seq".equals(prop.getName()) && !(parent instanceof MainEntityType));
    }

    /** Whether auto-matching may map the field: one a rule may fill, but not the bill's number or status. */
    public static boolean isSupportAutoBatch(MainEntityType mainType, IDataEntityProperty prop) {
        // Only bills carry a number and a status field. Other main types go straight to the
        // general check.
        if (mainType instanceof BillEntityType && (prop.getName().equals(((BillEntityType) mainType).getBillNo())
                || prop.getName().equals(((BillEntityType) mainType).getBillStatus()))) {
            return false;
        }
        return isSupportConvField(mainType, prop);
    }
}
