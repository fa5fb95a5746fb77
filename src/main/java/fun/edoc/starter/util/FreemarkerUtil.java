/*
 * Renders FreeMarker templates given as plain strings. process hashes the template text with SHA-1
 * and uses the hash as the template name. getTemplateObject registers the text once under that
 * name in the shared StringTemplateLoader, then fetches the parsed template through the one
 * Configuration. The output is written to a string. The constructor is private, so callers go
 * through instance, and registered templates are shared by all of them.
 */
package fun.edoc.starter.util;

import cn.hutool.crypto.SecureUtil;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.Version;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字符串类型的模板引擎渲染工具
 */
public class FreemarkerUtil {

    private static final Logger log = LoggerFactory.getLogger(FreemarkerUtil.class);

    public static FreemarkerUtil instance = new FreemarkerUtil();

    private final Configuration configuration;

    private final StringTemplateLoader stringTemplateLoader;

    private FreemarkerUtil() {
        configuration = new Configuration(new Version("2.3.9"));
        configuration.setDefaultEncoding("UTF-8");
        configuration.setOutputEncoding("UTF-8");
        configuration.setEncoding(Locale.CHINA, "UTF-8");
        // Classic compatibility makes null or missing values render as empty text instead of
        // failing the render.
        configuration.setClassicCompatible(true);
        stringTemplateLoader = new StringTemplateLoader();
        configuration.setTemplateLoader(stringTemplateLoader);
    }

    private Template getTemplateObject(final String name, final String template) {
        // 注册字符串模板
        if (null == stringTemplateLoader.findTemplateSource(name)) {
            stringTemplateLoader.putTemplate(name, template);
        }
        // 获取模板对象
        try {
            return configuration.getTemplate(name);
        }
        catch (IOException e) {
            String error = String.format("{标题:'获取字符串模板异常'，模板名称:'%s', 模板:'%s'}", name, template);
            throw new RuntimeException(error, e);
        }
    }

    public String process(String template, Object rootMap) {
        String result = "";

        String name = "";
        StringWriter writer = new StringWriter();
        try {
            name = SecureUtil.sha1(template);
            if (null == name) {
                return result;
            }
            getTemplateObject(name, template).process(rootMap, writer);
            result = writer.toString();
        }
        catch (Exception e) {
            // Errors from hashing, parsing or rendering are logged with the name, template and
            // data, and are not rethrown. The method then returns the empty result.
            String error = String.format("{标题:'字符串模板解析异常'，模板名称:'%s', 模板:'%s', 数据对象:'%s'}", name, template, rootMap);
            log.error(error, e);
        }
        return result;
    }
}
