// Stand-in for the host platform's class: an out parameter (a holder a method sets).
package kd.bos.entity.formula;

public class OutValue<T> {
    private T value;

    public OutValue() {
    }

    public OutValue(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
