// Stand-in for the host platform's class: a flex panel in the layout of a form, with the controls
// it holds and how it lays them out.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * In this stub createControl nests each held control's map under "items", in list order; the
 * layout settings are stored but never put in the map.
 */
public class FlexPanelAp extends ControlAp<FlexPanelAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private String alignItems;
    private String justifyContent;
    private boolean wrap;
    private int grow;
    private int shrink;
    private String overflow;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
