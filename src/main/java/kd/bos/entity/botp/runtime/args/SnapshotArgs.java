package kd.bos.entity.botp.runtime.args;

/**
 * 用于标识，标识在下推之前，备份源前置源单
 *
 */
public interface SnapshotArgs {
}
