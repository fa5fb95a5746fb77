/*
 * Binds the edoc.* properties and registers two optional beans from them. When
 * edoc.request-wrap-filter.enable is set, registerFilter builds a RequestWrapFilter from the
 * ParamsFilterService and the CORS settings. It wraps that filter in a servlet filter registration
 * whose patterns, name and order come from the nested Filter settings. When
 * edoc.enable-spring-context-handler is set, a SpringContextHandler bean is created.
 * FieldCommentQueryServiceImpl reads the mapFile path at startup, and ParamsFilterServiceImpl
 * reads the metaFile path.
 */
package fun.edoc.starter.config;

import fun.edoc.starter.service.ParamsFilterService;
import fun.edoc.starter.support.RequestWrapFilter;
import fun.edoc.starter.support.SpringContextHandler;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;

@Configuration
@ConfigurationProperties(prefix = "edoc")
public class EdocConfig {
    private Filter requestWrapFilter = new Filter();
    private boolean enableSpringContextHandler;
    /**
     * 开启捕获异常返回
     */
    private boolean enableControllerExceptionHandler;
    /**
     * 映射文件路径
     */
    private String mapFile;
    /**
     * 元数据文件路径
     */
    private String metaFile;

    /**
     * Any set value other than false enables this bean. It also needs a CorsConfiguration bean,
     * and CorsConfig only defines one when edoc.cors.enable is true.
     */
    @Bean
    @ConditionalOnProperty(prefix = "edoc.request-wrap-filter", name = "enable")
    public FilterRegistrationBean registerFilter(ParamsFilterService paramsFilterService,
                                                 CorsConfiguration corsConfiguration) {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean();
        registrationBean.setFilter(new RequestWrapFilter(paramsFilterService, corsConfiguration));
        // Each configured pattern is added. A null list passed through setUrlPatterns would fail
        // at this call.
        registrationBean.addUrlPatterns(requestWrapFilter.urlPatterns.toArray(new String [0]));
        registrationBean.setName(requestWrapFilter.name);
        // Lower values run earlier in the servlet filter chain.
        registrationBean.setOrder(requestWrapFilter.order);
        return registrationBean;
    }

    @Bean
    @ConditionalOnProperty(prefix = "edoc", name = "enable-spring-context-handler")
    public SpringContextHandler springContextHandler() {
        return new SpringContextHandler();
    }

    
    public void setRequestWrapFilter(final Filter requestWrapFilter) {
        this.requestWrapFilter = requestWrapFilter;
    }

    
    public void setEnableSpringContextHandler(final boolean enableSpringContextHandler) {
        this.enableSpringContextHandler = enableSpringContextHandler;
    }

    public void setEnableControllerExceptionHandler(final boolean enableControllerExceptionHandler) {
        this.enableControllerExceptionHandler = enableControllerExceptionHandler;
    }

    public void setMapFile(final String mapFile) {
        this.mapFile = mapFile;
    }

    public void setMetaFile(final String metaFile) {
        this.metaFile = metaFile;
    }

    
    public Filter getRequestWrapFilter() {
        return requestWrapFilter;
    }

    
    public boolean isEnableSpringContextHandler() {
        return enableSpringContextHandler;
    }

    public boolean isEnableControllerExceptionHandler() {
        return enableControllerExceptionHandler;
    }

    public String getMapFile() {
        return mapFile;
    }

    public String getMetaFile() {
        return metaFile;
    }

    /**
     * Nested settings bound from edoc.request-wrap-filter. registerFilter reads these private
     * fields directly through the outer class.
     */
    public static class Filter implements Serializable {
        private boolean enable;
        /**
         * The default comes from Arrays.asList and is fixed in size, so other patterns must arrive
         * through setUrlPatterns rather than by adding to this list.
         */
        private List<String> urlPatterns = Arrays.asList(new String [] {"/*"});
        private String name = "requestWrapFilter";
        private int order = 1;

        public void setEnable(final boolean enable) {
            this.enable = enable;
        }

        public void setUrlPatterns(final List<String> urlPatterns) {
            this.urlPatterns = urlPatterns;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public void setOrder(final int order) {
            this.order = order;
        }
    }
}
