package kd.hr.hbp.business.service.funcentity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能实体行元数据的列别名字段所对应的实体属性（如 bizappid、bizappid.name）
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EntityFieldProperty {

    /**
     * 实体属性名，基础资料的子属性写作 属性.子属性
     */
    String[] value();
}
