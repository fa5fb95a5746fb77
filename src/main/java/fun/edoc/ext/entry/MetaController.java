package fun.edoc.ext.entry;

import java.util.List;
import java.util.Map;

/**
 * One controller class in the meta-file.
 */
public class MetaController {
    /**
     * 方法名称 -> 同名方法（重载）
     */
    private Map<String, List<MetaApi>> apis;

    public void setApis(final Map<String, List<MetaApi>> apis) {
        this.apis = apis;
    }

    public Map<String, List<MetaApi>> getApis() {
        return apis;
    }
}
