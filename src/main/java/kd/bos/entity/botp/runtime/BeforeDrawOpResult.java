package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a before-draw: the filter of the source list (a serialized QFilter), the source
 * entities whose rows the list shows (head first, the last one is selected), the list layout and
 * the source main org the list is isolated to.
 */
public class BeforeDrawOpResult extends ConvertOperationResult {
    private String drawFilter;
    /**
     * Starts as an empty list, so a result that is never filled still gives a list to read or add
     * to.
     */
    private List<String> drawSelectedEntity = new ArrayList<>();
    private String drawSourceLayout;
    private Long srcMainOrgId;

    public String getDrawFilter() {
        return drawFilter;
    }

    public void setDrawFilter(String drawFilter) {
        this.drawFilter = drawFilter;
    }

    /** The live list of the selected source entity keys. */
    public List<String> getDrawSelectedEntity() {
        return drawSelectedEntity;
    }

    /**
     * Replaces the list; a list taken earlier from the getter no longer belongs to the result. A
     * null is kept as given.
     */
    public void setDrawSelectedEntity(List<String> drawSelectedEntity) {
        this.drawSelectedEntity = drawSelectedEntity;
    }

    public String getDrawSourceLayout() {
        return drawSourceLayout;
    }

    public void setDrawSourceLayout(String drawSourceLayout) {
        this.drawSourceLayout = drawSourceLayout;
    }

    public Long getSrcMainOrgId() {
        return srcMainOrgId;
    }

    public void setSrcMainOrgId(Long srcMainOrgId) {
        this.srcMainOrgId = srcMainOrgId;
    }
}
