package kd.bos.service.botp.convert.mapping;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.getvaluemode.GetSourceFieldValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

/**
 * 按组织隔离的基础资料字段映射：记住源数据行上决定基础资料可用组织的字段，
 * so that a value can be carried into the target org (see BatchOrgSeprFieldSetValue).
 */
public abstract class AbstractMappingOrgSplitField extends MappingField {

    /**
     * 读取源单组织的处理器；源单上没有组织字段时为 null
     */
    protected IGetValueMode srcOrgFld_GetHandler;

    /**
     * Reads the source org from orgKey, the org field of the source field; a blank key falls back
     * to the source bill's main org. The org field is loaded with the source rows (its variable
     * joins this mapping's variables), so this must run before compile.
     */
    protected void initializeOrgReference(SingleRuleContext ruleContext, String orgKey) {
        // A blank org key falls back to the source bill's main org.
        String key = orgKey;
        if (StringUtils.isBlank(key)) {
            key = ruleContext.getContext().getSourceMainType().getMainOrg();
        }
        if (StringUtils.isBlank(key)) {
            // With no org field anywhere, the mapping reads no org.
            srcOrgFld_GetHandler = null;
            return;
        }
        // This yields a single variable, so the loop below checks just that one.
        IGetValueMode handler = new GetSourceFieldValue(ruleContext, key);
        for (IVariableMode var : handler.getVars()) {
            // A key the source bill lacks, or an org on another entry than the mapped field (which
            // could not be read from the same source row), leaves the org unknown rather than
            // failing the mapping.
            if (!(var instanceof SourceFieldVariable) || !isOnSamePath((SourceFieldVariable) var)) {
                srcOrgFld_GetHandler = null;
                return;
            }
        }
        // Set only after every variable has passed the check.
        srcOrgFld_GetHandler = handler;
        // Adds the org variable unless one with the same name is already there, so an org field
        // that is also mapped is loaded once.
        for (IVariableMode var : handler.getVars()) {
            boolean exists = false;
            for (IVariableMode item : vars) {
                if (item.getVar().equals(var.getVar())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                vars.add(var);
            }
        }
    }

    /**
     * True when the org field is on the head, or on the entry (or sub-entry) the mapped fields
     * are read from or above it.
     */
    private boolean isOnSamePath(SourceFieldVariable orgVar) {
        IDataEntityType orgEntity = orgVar.getSourceField().getParent();
        // A field with no entity, or on an entity with no parent, is on the bill head and readable
        // from every row.
        if (orgEntity == null || orgEntity.getParent() == null) {
            return true;
        }
        // Every mapped source field must sit on the org's entity or below it. A field on the head
        // or on a sibling entry fails. Variables that are not source fields are ignored.
        for (IVariableMode var : vars) {
            if (!(var instanceof SourceFieldVariable)) {
                continue;
            }
            IDataEntityType fieldEntity = ((SourceFieldVariable) var).getSourceField().getParent();
            boolean onPath = false;
            for (IDataEntityType type = fieldEntity; type != null; type = type.getParent()) {
                // Entities compare by identity while walking up from the field's entity to the
                // head.
                if (type == orgEntity) {
                    onPath = true;
                    break;
                }
            }
            if (!onPath) {
                return false;
            }
        }
        return true;
    }
}
