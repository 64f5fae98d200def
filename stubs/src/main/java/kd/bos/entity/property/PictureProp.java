// Stand-in for the host platform's class: a picture field (the picture's url).
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
