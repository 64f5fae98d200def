package kd.bos.service.botp.convert.unionmode;

/**
 * 合并方式“取第一行”：目标值取自第一个源数据行
 */
public class GetFirstValue extends AbstractUnionMode {

}
