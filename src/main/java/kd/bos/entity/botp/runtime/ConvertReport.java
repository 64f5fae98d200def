package kd.bos.entity.botp.runtime;

/**
 * The conversion report of the former result format, still kept in ConvertOperationResult's
 * deprecated report list; the per-bill reports are SourceBillReport.
 */
@Deprecated
public class ConvertReport {
}
