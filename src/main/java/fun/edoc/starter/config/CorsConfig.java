/*
 * Registers a servlet CORS filter only when edoc.cors.enable is "true". The edoc.cors properties
 * are bound onto a CorsConfiguration bean. corsFilter then applies that configuration to every
 * request path that matches one URL pattern.
 */
package fun.edoc.starter.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

/**
 * @desc: 跨域配置
 */
@Configuration
@ConfigurationProperties(prefix = "edoc.cors")
@ConditionalOnProperty(prefix = "edoc.cors", name = "enable", havingValue = "true")
public class CorsConfig {
    private static final String DEFAULT_PATTERN = "/**";
    private String urlPattern;
    @Bean
    @ConfigurationProperties(prefix = "edoc.cors")
    public CorsConfiguration corsConfiguration() {
        return new CorsConfiguration();
    }
    @Bean
    public CorsFilter corsFilter(CorsConfiguration config) {
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        if (null == urlPattern) {
            urlPattern = DEFAULT_PATTERN;
        }
        source.registerCorsConfiguration(urlPattern, config);
        return new CorsFilter(source);
    }

    public void setUrlPattern(final String urlPattern) {
        this.urlPattern = urlPattern;
    }
}
