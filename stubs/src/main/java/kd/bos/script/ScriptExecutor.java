// Stand-in for the host platform's script runner: runs scripts with Apache Commons JEXL. A script
// leaves its results in the context, as in  plugin = new('my.PlugInClass'); it may create the
// platform's and plugins' classes (kd.*) besides what JEXL allows by default.
package kd.bos.script;

import java.util.function.Consumer;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class ScriptExecutor {
    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.RESTRICTED.compose("kd.*")).create();
    private ScriptContext context = new ScriptContext();
    private Consumer<ScriptContext> initializer;

    public static ScriptExecutor getOrCreate() {
        return new ScriptExecutor();
    }

    public void init(Consumer<ScriptContext> initializer) {
        this.initializer = initializer;
    }

    public void begin() {
        context = new ScriptContext();
        if (initializer != null) {
            initializer.accept(context);
        }
    }

    public void exec(String[] scripts) {
        for (String script : scripts) {
            ENGINE.createScript(script).execute(context);
        }
    }

    public ScriptContext getContext() {
        return context;
    }

    public void end() {
        context = new ScriptContext();
    }

    /** The variables a script reads and writes, and the classes it asked for. */
    public static class ScriptContext extends MapContext {
        public void require(String[] classNames) {
            for (String className : classNames) {
                try {
                    Class.forName(className);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
    }
}
