/*
 * Writes a string body straight to a servlet response with status 200 and UTF-8 encoding, adding
 * CORS headers on the way. The short overload passes corsControl false, which writes fixed
 * allow-all CORS headers. The long overload with corsControl true takes the header values from a
 * Spring CorsConfiguration instead. Write errors are logged, not thrown.
 */
package fun.edoc.starter.util;

import cn.hutool.core.collection.CollectionUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.cors.CorsConfiguration;

public class WebUtil {
    private static final Logger log = LoggerFactory.getLogger(WebUtil.class);
    /**
     * Matches text that starts with [ or { and ends with ] or }, across lines thanks to DOTALL.
     * For example, {"a":1} matches and plain ok does not. It is only a shape check on the first
     * and last characters.
     */
    private final static Pattern JSON_PATTERN = Pattern.compile("^(?:\\[|\\{).*(?:\\]|\\})$", Pattern.DOTALL);
    // 应用类型JSON
    private static final String CONTENT_TYPE_JSON = "application/json;charset=" + StandardCharsets.UTF_8.name();
    public final static String SEP = ",";
    public final static String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    public static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
    public static final String ACCESS_CONTROL_MAX_AGE = "Access-Control-Max-Age";
    public static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
    public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
    public static final String DEFAULT_MAX_AGE_SECONDS = "3600";
    public static final String ALLOW_ALL = "*";

    public static void outString(final String body, final HttpServletResponse response) {
        outString(body, response, Boolean.FALSE, null);
    }

    public static void outString(String body, HttpServletResponse response, boolean corsControl, CorsConfiguration corsConfiguration) {
        // Only bodies shaped like JSON get the JSON content type; this method sets no content type
        // for other bodies.
        if (null != body && JSON_PATTERN.matcher(body).matches()) {
            response.setContentType(CONTENT_TYPE_JSON);
        }
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setStatus(HttpServletResponse.SC_OK);
        if (corsControl) {
            // With CORS control but no configuration, no CORS headers are written. Empty lists
            // fall back to *, a null max age to 3600 and null credentials to true; methods [a, b]
            // become "a,b". The allowed origin is one origin only: the one CorsFilter has already
            // put on the response is kept.
            if (null != corsConfiguration) {
                if (!response.containsHeader(ACCESS_CONTROL_ALLOW_ORIGIN)) {
                    response.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, CollectionUtil.isEmpty(corsConfiguration.getAllowedOrigins()) ? ALLOW_ALL : CollectionUtil.join(corsConfiguration.getAllowedOrigins(), SEP));
                }
                response.setHeader(ACCESS_CONTROL_ALLOW_METHODS, CollectionUtil.isEmpty(corsConfiguration.getAllowedMethods()) ? ALLOW_ALL : CollectionUtil.join(corsConfiguration.getAllowedMethods(), SEP));
                // Max age is a Long on CorsConfiguration, so toString gives the seconds as text;
                // for example, 1800 becomes "1800".
                response.setHeader(ACCESS_CONTROL_MAX_AGE, null == corsConfiguration.getMaxAge() ? DEFAULT_MAX_AGE_SECONDS : corsConfiguration.getMaxAge().toString());
                response.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, CollectionUtil.isEmpty(corsConfiguration.getAllowedHeaders()) ? ALLOW_ALL : CollectionUtil.join(corsConfiguration.getAllowedHeaders(), SEP));
                response.setHeader(ACCESS_CONTROL_ALLOW_CREDENTIALS, null == corsConfiguration.getAllowCredentials() ? Boolean.TRUE.toString() : corsConfiguration.getAllowCredentials().toString());
            }
        }
        else {
            // Without CORS control, every response allows any origin, method and header, lets the
            // preflight be cached for 3600 seconds and allows credentials.
            response.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, ALLOW_ALL);
            response.setHeader(ACCESS_CONTROL_ALLOW_METHODS, ALLOW_ALL);
            response.setHeader(ACCESS_CONTROL_MAX_AGE, DEFAULT_MAX_AGE_SECONDS);
            response.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, ALLOW_ALL);
            response.setHeader(ACCESS_CONTROL_ALLOW_CREDENTIALS, Boolean.TRUE.toString());
        }

        try {
            // A null body goes through print, which writes the text null. Flushing commits the
            // response, so the headers set above can no longer change after this.
            response.getWriter().print(body);
            response.getWriter().flush();
        } catch (IOException e) {
            log.error("输出{}异常", body, e);
        }
    }
}
