package kd.bos.entity.botp.plugin;

/**
 * The base class that script write-back plugins build on; the script runner makes it available
 * to a script before running it.
 */
public class KDWriteBackPlugIn extends AbstractWriteBackPlugIn {
}
