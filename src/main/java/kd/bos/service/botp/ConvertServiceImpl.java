/*
 * Exposes the document-conversion operations (push, push-and-save, before-draw, draw, target
 * optional orgs) as JSON-in, JSON-out service calls, plus push-mutex acquire and release. Each
 * conversion method follows the same path: deserialize the JSON argument, open a trace span,
 * create a fresh ConvertEngine for that call alone, delegate, and serialize the engine's result
 * back to JSON. No state is shared between calls; the only field is the constant service name used
 * for tracing. The mutex methods skip the engine and tracing and pass straight to the static
 * DataMutexAction helpers.
 */
package kd.bos.service.botp;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsArgs;
import kd.bos.entity.botp.runtime.GetTargetOptionalOrgsResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.service.botp.convert.actions.DataMutexAction;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.collections4.CollectionUtils;

public class ConvertServiceImpl implements ConvertService {

	private static final String CONVERT_SERVICE = "ConvertService";

	public String push(String argsJson) {
		PushArgs args = PushArgsFactory.deserialize(argsJson);
		// The try-with-resources closes the span whether the engine returns or throws; an
		// exception from the engine still propagates to the caller after the span is closed.
		try (EntityTraceSpan span = EntityTracer.create(CONVERT_SERVICE, "ConvertServiceImpl.push",
				new EntityTraceHint(false))) {
			// Tags are only built when the span reports real-time tracing, so the selected-row
			// serialization below costs nothing otherwise.
			if (span.isRealtime()) {
				span.addTag("SourceEntityNumber", args.getSourceEntityNumber());
				span.addTag("TargetEntityNumber", args.getTargetEntityNumber());
				span.addTag("CurrentOrgId", args.getCurrentOrgId() + "");
				// Only the first selected row is serialized into the tag; a null or empty row list
				// is recorded as the literal text "null" rather than failing.
				span.addTag("ListSelectedRow",
						CollectionUtils.isEmpty(args.getSelectedRows()) ? "null"
								: SerializationUtils.toJsonString(args.getSelectedRows().get(0)));
			}
			// A new engine is created per call, so no engine state carries over between service
			// requests.
			ConvertEngine engine = new ConvertEngine();
			ConvertOperationResult result = engine.push(args);
			return SerializationUtils.toJsonString(result);

		}
	}

	public String pushAndSave(String argsJson) {
		PushArgs args = SerializationUtils.fromJsonString(argsJson, PushArgs.class);

		try (TraceSpan span = Tracer.create(CONVERT_SERVICE,
				String.format("%s.push.%s", args.getSourceEntityNumber(), args.getTargetEntityNumber()))) {
			ConvertEngine engine = new ConvertEngine();
			ConvertOperationResult result = engine.pushAndSave(args);
			return SerializationUtils.toJsonString(result);
		}
	}

	public String beforeDraw(String argsJson) {
		BeforeDrawArgs args = SerializationUtils.fromJsonString(argsJson, BeforeDrawArgs.class);

		// The span name joins the source and target entity numbers around the operation, e.g.
		// source "A" and target "B" give "A.beforeDraw.B".
		try (TraceSpan span = Tracer.create(CONVERT_SERVICE,
				String.format("%s.beforeDraw.%s", args.getSourceEntityNumber(), args.getTargetEntityNumber()))) {
			ConvertEngine engine = new ConvertEngine();
			ConvertOperationResult result = engine.beforeDraw(args);
			return SerializationUtils.toJsonString(result);
		}
	}

	public String draw(String argsJson) {
		DrawArgs args = SerializationUtils.fromJsonString(argsJson, DrawArgs.class);

		try (TraceSpan span = Tracer.create(CONVERT_SERVICE,
				String.format("%s.draw.%s", args.getSourceEntityNumber(), args.getTargetEntityNumber()))) {
			ConvertEngine engine = new ConvertEngine();
			ConvertOperationResult result = engine.draw(args);
			return SerializationUtils.toJsonString(result);
		}
	}

	public String getTargetOptionalOrgs(String argsJson) {
		GetTargetOptionalOrgsArgs args = SerializationUtils.fromJsonString(argsJson,
				GetTargetOptionalOrgsArgs.class);

		try (TraceSpan span = Tracer.create(CONVERT_SERVICE, String.format("%s.getTargetOptionalOrgs.%s",
				args.getSourceEntityNumber(), args.getTargetEntityNumber()))) {
			ConvertEngine engine = new ConvertEngine();
			GetTargetOptionalOrgsResult result = engine.getTargetOptionalOrgs(args);
			return SerializationUtils.toJsonString(result);
		}
	}

	/**
	 * Delegates directly with no tracing and no engine; the returned map comes unchanged from
	 * DataMutexAction.
	 */
	@Override
	public Map<String, Map<String, Object>> requirePushMutex(String srcEntityNumber, Set<String> srcBillIds,
			boolean isStrict) {
		return DataMutexAction.requirePushMutex(srcEntityNumber, srcBillIds, isStrict);
	}

	@Override
	public Map<String, Boolean> releasePushMutex(String srcEntityNumber, Set<String> srcBillIds) {
		return DataMutexAction.releasePushMutex(srcEntityNumber, srcBillIds);
	}

}
