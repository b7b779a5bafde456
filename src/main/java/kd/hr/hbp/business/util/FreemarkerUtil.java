/*
 * Renders FreeMarker templates from a classpath directory relative to a given class into strings.
 * Each instance builds one Configuration and reuses it on every process call, with UTF-8 template
 * encoding and HTML output format, so interpolated values are HTML-escaped by default.
 */
package kd.hr.hbp.business.util;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;

/**
 * Freemarker模板工具：从类路径的模板目录加载模板（输出按HTML转义）
 *
 */
public class FreemarkerUtil {

    private static final String TEMPLATE_SUFFIX = ".ftl";

    private final Configuration configuration;

    /**
     * @param clazz       加载模板所用的类
     * @param templateDir 模板在类路径中的目录，如“/formula/template”
     */
    public FreemarkerUtil(Class<?> clazz, String templateDir) {
        configuration = new Configuration(Configuration.VERSION_2_3_34);
        configuration.setClassForTemplateLoading(clazz, templateDir);
        configuration.setDefaultEncoding("UTF-8");
        configuration.setOutputFormat(HTMLOutputFormat.INSTANCE);
    }

    /**
     * 以模型填充模板
     *
     * @param model        模型
     * @param templateName 模板名，不带扩展名时取.ftl文件
     * @return 填充结果
     * @throws Exception 模板不存在或填充出错
     */
    public String process(Object model, String templateName) throws Exception {
        // Any dot counts as an extension: "report" loads "report.ftl", while "report.html" is
        // loaded as given.
        String fileName = templateName.contains(".") ? templateName : templateName + TEMPLATE_SUFFIX;
        Template template = configuration.getTemplate(fileName);
        StringWriter writer = new StringWriter();
        template.process(model, writer);
        return writer.toString();
    }
}
