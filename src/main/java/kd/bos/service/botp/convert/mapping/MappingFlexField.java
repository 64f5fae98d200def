package kd.bos.service.botp.convert.mapping;

/**
 * 弹性域字段映射：源值是弹性域数据的内码，原样带到目标字段（不按组织转换）
 */
public class MappingFlexField extends AbstractMappingRefIdField {
}
