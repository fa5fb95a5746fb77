/*
 * Buffers each non-OPTIONS request and its response around the rest of the chain.
 * `ParamsFilterService` can then rewrite the request body and form parameters before the
 * controller runs, and rewrite the response body after it. The controller's output is captured by
 * `ResponseWrapper` and reaches the client only when this filter writes it with `WebUtil`
 * afterwards.
 */
package fun.edoc.starter.support;

import fun.edoc.starter.service.ParamsFilterService;
import fun.edoc.starter.util.WebUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 请求/响应包装过滤器
 */
public class RequestWrapFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(RequestWrapFilter.class);
    private final ParamsFilterService paramsFilterService;
    private final CorsConfiguration corsConfiguration;

    public RequestWrapFilter(ParamsFilterService paramsFilterService, CorsConfiguration corsConfiguration) {
        this.paramsFilterService = paramsFilterService;
        this.corsConfiguration = corsConfiguration;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // OPTIONS requests pass through unwrapped, with no body buffering or filtering on either
        // side.
        if (HttpMethod.OPTIONS.toString().equals(request.getMethod())) {
            filterChain.doFilter(request, response);
            return;
        }

        //包装请求
        RequestWrapper requestWrapper = new RequestWrapper(request);

        //请求处理
        try {
            //body
            String omitBody = paramsFilterService.filterRequestBody(requestWrapper, requestWrapper.getBody());
            // The filtered text replaces the stored body, so later `getInputStream` or `getReader`
            // calls downstream read the rewritten version.
            requestWrapper.setBody(omitBody);

            //form
            paramsFilterService.filterRequestForm(requestWrapper, requestWrapper.getParameterMap());
        } catch (Exception e) {
            // A failure is only logged and the request still proceeds. If `filterRequestBody`
            // threw, `setBody` was never reached and the original body stays.
            log.error("请求参数处理异常", e);
        }

        //响应包装
        ResponseWrapper responseWrapper = new ResponseWrapper(response);
        //自定义请求
        filterChain.doFilter(requestWrapper, responseWrapper);
        //响应处理
        try {
            // The controller's output is still in the wrapper's buffer here, so this write is what
            // actually sends the body to the client.
            String omitBody = paramsFilterService.filterResponseBody(requestWrapper, responseWrapper.getBody());
            WebUtil.outString(omitBody, response, Boolean.TRUE, corsConfiguration);
        } catch (Exception e) {
            log.error("响应结果处理异常", e);
            // If filtering or the first write fails, the unfiltered captured body is written
            // instead.
            WebUtil.outString(responseWrapper.getBody(), response);
        }
    }
}
