// Stand-in for the host platform's class: a plugin a form's metadata names, by class name.
package kd.bos.entity.plugin;

public class Plugin {
    private String className;

    public Plugin() {
    }

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
