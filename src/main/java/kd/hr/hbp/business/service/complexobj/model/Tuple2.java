package kd.hr.hbp.business.service.complexobj.model;

/**
 * 二元组
 *
 * @param <T1> 第一个值的类型
 * @param <T2> 第二个值的类型
 */
public class Tuple2<T1, T2> {

    public final T1 t1;
    public final T2 t2;

    public Tuple2(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
