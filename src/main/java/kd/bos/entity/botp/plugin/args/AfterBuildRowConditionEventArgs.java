package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of the convert event raised after the sub-entity conditions of the rule's data
 * filter are compiled: one condition per sub-entity, by its full expression. A plugin may give a
 * condition a description, which the report then shows for rows that fail it.
 */
public class AfterBuildRowConditionEventArgs {
    /**
     * Keeps insertion order and accepts duplicates; nothing here removes a condition.
     */
    private final List<ConditionInfo> conditons = new ArrayList<>();

    /**
     * Neither null nor a repeated expression is rejected.
     */
    public void addCondition(String expression) {
        conditons.add(new ConditionInfo(expression));
    }

    /** The live list of the conditions. */
    public List<ConditionInfo> getConditons() {
        return conditons;
    }

    @Override
    public String toString() {
        return conditons.toString();
    }

    /** A compiled condition: its expression and the description a plugin gives it. */
    public static class ConditionInfo {
        /**
         * Final: a plugin can describe a condition but not rewrite it.
         */
        private final String expression;
        private String description;

        public ConditionInfo(String expression) {
            this.expression = expression;
        }

        public String getExpression() {
            return expression;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            // Prints "qty > 0 (qty must be positive)" when described, else just "qty > 0".
            return expression + (description == null ? "" : " (" + description + ")");
        }
    }
}
