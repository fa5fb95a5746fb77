/*
 * Contract for trimming a request's JSON body, its form parameters and its response body to what
 * the matched handler declares. The form variant edits the given map instead of returning a new
 * one.
 */
package fun.edoc.starter.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface ParamsFilterService {
    /**
     * 过滤输入中包含但接口未定义参数的内容
     */
    String filterRequestBody(HttpServletRequest request, String body);
    void filterRequestForm(HttpServletRequest request, Map<String, String []> form);
    /**
     * 过滤输出中包含但接口未定义的内容
     */
    String filterResponseBody(HttpServletRequest request, String body);
}
