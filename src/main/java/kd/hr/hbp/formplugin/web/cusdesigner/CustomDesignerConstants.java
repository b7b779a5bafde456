/*
 * Names of the field keys and resource module name shared by the custom designer's helper and form
 * plugin.
 */
package kd.hr.hbp.formplugin.web.cusdesigner;

/**
 * 常用常量
 */
public interface CustomDesignerConstants {

    String FIELD_ISV = "isv";

    String MODULE_NAME = "hrmp-hbp-formplugin";

    String FIELD_INHERITPATH = "inheritpath";

    String FIELD_MASTERID = "masterid";

    String FIELD_INDUSTRY_ID = "industry_id";

}
