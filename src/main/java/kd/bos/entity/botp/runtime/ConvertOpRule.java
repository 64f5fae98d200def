/*
 * Carries one conversion rule as a plain bean: its id and name, three visibility flags, a default
 * bill type, an all-bill-types flag and two lists of bill type ids. Both lists start empty and
 * have getters but no setters, so callers fill them by adding to the list the getter returns.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ConvertOpRule
{
  private String ruleId;
  private String ruleName;
  private boolean visibled;
  private boolean visibledCtrl;
  private boolean drawVisibled;
  private Long defBillType;
  private boolean allBillType;
  /**
   * Created empty with each instance; getBillTypeIds hands out this same list, so changes made
   * through it change the rule.
   */
  private List<Long> billTypeIds = new ArrayList();

  /**
   * Same rule as billTypeIds: starts empty and is filled only through the list that
   * getInvalidBillTypeIds returns.
   */
  private List<Long> invalidBillTypeIds = new ArrayList();

  @SdkInternal
  public ConvertOpRule()
  {
  }

  /**
   * Sets only id and name; the boolean flags stay false, defBillType stays null and both lists
   * stay empty.
   */
  public ConvertOpRule(String ruleId, String ruleName)
  {
    this.ruleId = ruleId;
    this.ruleName = ruleName;
  }

  public String getRuleId()
  {
    return this.ruleId;
  }

  public void setRuleId(String ruleId) {
    this.ruleId = ruleId;
  }

  public String getRuleName() {
    return this.ruleName;
  }

  public void setRuleName(String ruleName) {
    this.ruleName = ruleName;
  }

  public boolean isVisibled() {
    return this.visibled;
  }

  public void setVisibled(boolean visibled) {
    this.visibled = visibled;
  }

  public boolean isVisibledCtrl() {
    return this.visibledCtrl;
  }

  public void setVisibledCtrl(boolean visibledCtrl) {
    this.visibledCtrl = visibledCtrl;
  }

  public boolean isDrawVisibled() {
    return this.drawVisibled;
  }

  public void setDrawVisibled(boolean drawVisibled) {
    this.drawVisibled = drawVisibled;
  }

  public Long getDefBillType() {
    return this.defBillType;
  }

  public void setDefBillType(Long defBillType) {
    this.defBillType = defBillType;
  }

  public boolean isAllBillType() {
    return this.allBillType;
  }

  public void setAllBillType(boolean allBillType) {
    this.allBillType = allBillType;
  }

  public List<Long> getInvalidBillTypeIds() {
    return this.invalidBillTypeIds;
  }

  /**
   * Returns the live list, not a copy; an empty list is the default.
   */
  public List<Long> getBillTypeIds() {
    return this.billTypeIds;
  }
}
