/*
 * Orders properties of a bill's data model for display, placing head fields before entry fields
 * and grouping each entry's fields ahead of its sub-entry fields. compare runs a chain of helper
 * checks, and each check either decides the order or returns 0 to defer to the next. The shared
 * MainEntityType is used to look up each entry by name, so that entries sort by their own ordinal
 * within the bill.
 */
package kd.bos.designer.botp;

import java.util.Comparator;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.OrgProp;

public class FieldSeqComparator implements Comparator<IDataEntityProperty>
{
    /**
     * Bill type that owns every compared property, used to find entry properties by entity name.
     */
    private MainEntityType mainType;
    
    public FieldSeqComparator(MainEntityType mainType)
    {
        this.mainType = mainType;
    }
    
    @Override
    public int compare(IDataEntityProperty o1, IDataEntityProperty o2)
    {
        IDataEntityType p1 = o1.getParent();
        IDataEntityType p2 = o2.getParent();
        
        // The chain runs in a fixed order: same parent, then head against entry, then which entry,
        // then entry against sub-entry. Each later check assumes the earlier ones returned 0.
        int result = compareSameParent(p1, o1, p2, o2);
        if (result != 0)
            return result;
        
        result = comparHead(p1, o1, p2, o2);
        if (result != 0)
            return result;
        
        result = compareEntry(p1, o1, p2, o2);
        if (result != 0)
            return result;
        
        result = compareSubEntry(p1, o1, p2, o2);
        if (result != 0)
            return result;
        
        // Fallback when the sub-entry check returns 0: the properties' own ordinals decide.
        return o1.getOrdinal() - o2.getOrdinal();
    }
    
    private int compareSameParent(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2)
    {
        // Parent names are compared case-insensitively. Different parents return 0 so that the
        // checks below decide the order.
        if (!StringUtils.equalsIgnoreCase(p1.getName(), p2.getName()))
            return 0;
        
        // 父实体相同且为单据头时，组织优先，其次单据类型
        if (p1 instanceof MainEntityType && p2 instanceof MainEntityType)
        {
            // Within the bill head, an organization field sorts first and a bill type field
            // second. If both or neither property is of that kind, the next test or the ordinal
            // decides.
            if (o1 instanceof OrgProp && (!(o2 instanceof OrgProp)))
                return -1;
            if (!(o1 instanceof OrgProp) && o2 instanceof OrgProp)
                return 1;
            
            if (o1 instanceof BillTypeProp && (!(o2 instanceof BillTypeProp)))
                return -1;
            if (!(o1 instanceof BillTypeProp) && o2 instanceof BillTypeProp)
                return 1;
        }
        
        int result = o1.getOrdinal() - o2.getOrdinal();
        // Equal ordinals under the same parent give -1 rather than 0, so two properties of one
        // parent are never reported as equal.
        return result != 0 ? result : -1;
    }
    
    private int comparHead(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2)
    {
        // Head properties sort before any property whose parent is an entry or sub-entry.
        if (p1 instanceof MainEntityType && (!(p2 instanceof MainEntityType)))
            return -1;
        if (!(p1 instanceof MainEntityType) && p2 instanceof MainEntityType)
            return 1;
        
        return 0;
    }
    
    private int compareEntry(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2)
    {
        IDataEntityType e1 = p1;
        IDataEntityType e2 = p2;
        
        // Climbs from the parent until its own parent is the bill head, which leaves the top-level
        // entry. This also works when the start is a sub-entry.
        while (true) // 获取分录实体
        {
            if (!(e1.getParent() instanceof MainEntityType))
                e1 = e1.getParent();
            else
                break;
        }
        
        while (true) // 获取分录实体
        {
            if (!(e2.getParent() instanceof MainEntityType))
                e2 = e2.getParent();
            else
                break;
        }
        
        IDataEntityProperty ep1 = this.mainType.findProperty(e1.getName());
        IDataEntityProperty ep2 = this.mainType.findProperty(e2.getName());
        
        // Example: a field in entry A (ordinal 3 in the bill) against a field in a sub-entry of
        // entry B (ordinal 5) gives 3 - 5 = -2, so A's field comes first.
        return ep1.getOrdinal() - ep2.getOrdinal();
    }
    
    private int compareSubEntry(IDataEntityType p1, IDataEntityProperty o1, IDataEntityType p2, IDataEntityProperty o2)
    {
        // Reached when both properties share one top-level entry. That entry's own fields sort
        // before fields of its sub-entries.
        if (p1 instanceof SubEntryType && (!(p2 instanceof SubEntryType)))
            return 1;
        if (!(p1 instanceof SubEntryType) && p2 instanceof SubEntryType)
            return -1;
        
        // Both parents are sub-entries here, so they sort by the ordinal that the bill type's
        // property lookup returns for each parent's name.
        IDataEntityProperty ep1 = this.mainType.findProperty(p1.getName());
        IDataEntityProperty ep2 = this.mainType.findProperty(p2.getName());
        
        return ep1.getOrdinal() - ep2.getOrdinal();
    }
    
}
