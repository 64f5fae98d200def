// Stand-in for the host platform's class: a steps bar of the mobile client; it keeps the current
// step ({"currentStep": index, "currentStatus": ...}) a plugin sets.
package kd.bos.form.control;

import java.util.Map;

public class Steps extends Control {
    private Map<String, Object> currentStep;

    public Map<String, Object> getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(Map<String, Object> currentStep) {
        this.currentStep = currentStep;
    }
}
