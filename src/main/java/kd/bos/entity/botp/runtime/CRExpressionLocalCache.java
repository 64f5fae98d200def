package kd.bos.entity.botp.runtime;

/**
 * The cache that the formula functions of one rule would share between the rows of a conversion;
 * one per rule run. No function of the module keeps anything in it.
 */
public class CRExpressionLocalCache {
}
