package kd.bos.entity.botp.runtime;

/**
 * The arguments of a target optional org query: those of a push, whose selected rows and rules
 * decide the orgs the target bills may be created in.
 */
public class GetTargetOptionalOrgsArgs extends PushArgs {
}
