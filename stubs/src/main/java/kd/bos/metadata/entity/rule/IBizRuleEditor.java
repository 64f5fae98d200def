// Stand-in for the host platform's interface: the plugin of a business-rule action's settings
// form: it gives the settings the user made, as the action reads them.
package kd.bos.metadata.entity.rule;

public interface IBizRuleEditor {
    String getOutConfig();
}
