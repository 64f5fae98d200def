package kd.bos.service.botp.convert.mapping;

/**
 * 关联关系映射字段（源表、源单、源单行内码与关联控制字段）的标记：
 * the link entity map keeps these apart from the ordinary field maps and the link action fills
 * them into the link entry rows.
 */
public interface IMappingLinkField extends IMappingField {

}
