package kd.bos.service.botp.convert.mapping;

/**
 * 辅助资料字段映射：源值是辅助资料的内码，原样带到目标字段（辅助资料不按组织隔离）
 */
public class MappingAssistantField extends AbstractMappingRefIdField {
}
