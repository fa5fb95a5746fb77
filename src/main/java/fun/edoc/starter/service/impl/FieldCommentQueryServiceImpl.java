/*
 * Loads a JSON file named by edoc.map-file at startup into a map of class full name to field name
 * to comment, and answers lookups from it. A blank path, an unresolvable path or a missing file
 * only logs a warning. The map then stays empty and every query returns an empty string.
 */
package fun.edoc.starter.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import fun.edoc.starter.config.EdocConfig;
import fun.edoc.starter.service.FieldCommentQueryService;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;

@Service
public class FieldCommentQueryServiceImpl implements FieldCommentQueryService {
    private static final Logger log = LoggerFactory.getLogger(FieldCommentQueryServiceImpl.class);

    /**
     * Static, so the map that init puts here is seen by every instance. Outer keys are class full
     * names and inner keys are field names.
     */
    private static Map<String, Map<String, String>> map = new HashMap<>(16);

    @Autowired
    private EdocConfig edocConfig;

    @PostConstruct
    private void init() {
        String mapFile = edocConfig.getMapFile();
        if (StrUtil.isNotBlank(mapFile)) {
            File file;
            try {
                // ResourceUtils accepts classpath: locations as well as plain file paths and URLs.
                file = ResourceUtils.getFile(mapFile);
            }catch (FileNotFoundException e) {
                log.warn("映射文件{}路径解析失败", mapFile);
                return;
            }
            if (file.exists()) {
                map = JSONUtil.toBean(FileUtil.readString(file, StandardCharsets.UTF_8.name()), Map.class);
            }else {
                log.warn("映射文件{}不存在", mapFile);
            }
        }else {
            log.warn("edoc映射文件路径未配置，将无法使用错误提示名称补足功能！");
        }
    }

    @Override
    public String query(final String classFullName, final String fieldName) {
        // Example: with {"a.User":{"name":"Name"}} loaded, query("a.User","name") gives "Name". An
        // unknown class or field gives an empty string.
        final Map<String, String> clazz = map.get(classFullName);
        if (CollectionUtil.isNotEmpty(clazz)) {
            final String cn = clazz.get(fieldName);
            if (null != cn) {
                return cn;
            }
        }
        return "";
    }
}
