package kd.bos.entity.botp.linkquery;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkInternal;

/**
 * 查询反写快照的参数
 *
 */
public class QueryWbSnapArgs {
	
	/**
	 * 上游单据的实体标识
	 */
	private String sourceNumber;
	
	/**
	 * 下游单据的实体标识
	 */
	private String targetNumber;
	
	/**
	 * 上游单据的单据ID列表
	 */
	private List<String> sbillids;
	
	/**
	 * 上游单据的单据分录ID列表
	 */
	private List<String> sids;
	
	/**
	 * 下游单据的单据ID列表
	 */
	private List<String> fids;
	
	/**
	 * Leaves every field null, including the lists.
	 */
	@SdkInternal
	public QueryWbSnapArgs() {
		
	}

	/**
	 * This form sets only the target number and the two bill-id lists. sourceNumber and sids stay
	 * null, so code reading them must allow for that. Note that the parameter order differs from
	 * the five-argument constructor, which puts sourceNumber first.
	 */
	public QueryWbSnapArgs(String targetNumber, List<String> sbillids, List<String> fids) {
		this.sbillids = sbillids;
		this.targetNumber = targetNumber;
		this.fids = fids;
	}

	/**
	 * 构造函数
	 * @param sourceNumber 上游单据的实体标识
	 * @param targetNumber 下游单据的实体标识
	 * @param sbillids 上游单据的单据ID列表
	 * @param sids 上游单据的单据分录ID列表
	 * @param fids 下游单据的单据ID列表
	 */
	public QueryWbSnapArgs(String sourceNumber, String targetNumber, List<String> sbillids, List<String> sids,
			List<String> fids) {
		// Lists are kept by reference; none of the arguments is checked for null.
		super();
		this.sourceNumber = sourceNumber;
		this.targetNumber = targetNumber;
		this.sbillids = sbillids;
		this.sids = sids;
		this.fids = fids;
	}

	/**
	 * 上游单据的实体标识
	 */
	@KSMethod
	public String getSourceNumber() {
		// Null when the three-argument constructor was used.
		return sourceNumber;
	}

	/**
	 * 上游单据的实体标识
	 * 
	 * @param sourceNumber 上游单据的实体标识
	 */
	@KSMethod
	public void setSourceNumber(String sourceNumber) {
		this.sourceNumber = sourceNumber;
	}

	/**
	 * 下游单据的实体标识
	 */
	@KSMethod
	public String getTargetNumber() {
		return targetNumber;
	}

	/**
	 * 下游单据的实体标识
	 * 
	 * @param targetNumber 下游单据的实体标识
	 */
	@KSMethod
	public void setTargetNumber(String targetNumber) {
		this.targetNumber = targetNumber;
	}

	/**
	 * 上游单据的单据ID列表
	 */
	@KSMethod
	public List<String> getSbillids() {
		return sbillids;
	}

	/**
	 * 上游单据的单据ID列表
	 * 
	 * @param sbillids 上游单据的单据ID列表
	 */
	@KSMethod
	public void setSbillids(List<String> sbillids) {
		this.sbillids = sbillids;
	}

	/**
	 * 上游单据的单据分录ID列表
	 */
	@KSMethod
	public List<String> getSids() {
		// Null when the three-argument constructor was used.
		return sids;
	}

	/**
	 * 上游单据的单据分录ID列表
	 * 
	 * @param sids 上游单据的单据分录ID列表
	 */
	@KSMethod
	public void setSids(List<String> sids) {
		this.sids = sids;
	}

	/**
	 * 下游单据的单据ID列表
	 */
	@KSMethod
	public List<String> getFids() {
		return fids;
	}

	/**
	 * 下游单据的单据ID列表
	 * 
	 * @param fids 下游单据的单据ID列表
	 */
	@KSMethod
	public void setFids(List<String> fids) {
		this.fids = fids;
	}

}
