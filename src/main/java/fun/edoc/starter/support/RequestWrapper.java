/*
 * Wraps a request so that its body and parameters come from copies taken once at construction. The
 * body is held as a UTF-8 string, and the parameters are held in a mutable map. This lets the body
 * be read any number of times and lets both be replaced by a filter before the controller runs.
 * Every body read builds a fresh stream over the current string, and every parameter accessor
 * reads the copied map.
 */
package fun.edoc.starter.support;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.http.HttpUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求包装器
 */
public class RequestWrapper extends HttpServletRequestWrapper {
    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(RequestWrapper.class);

    /**
     * form/param 存储
     */
    private final Map<String, String[]> parameters;
    /**
     * body 存储
     */
    private String body;

    public RequestWrapper(HttpServletRequest request) {
        super(request);
        // Parameters are read before the body. For a form-encoded POST, the container's parameter
        // parsing consumes the input stream, so the body read after it is typically empty.
        parameters = readParams(request);
        body = readBody(request);
    }

    /**
     * 读取表单参数
     */
    private Map<String, String[]> readParams(HttpServletRequest request) {
        Map<String, String[]> readOnlyParams = request.getParameterMap();
        Map<String, String[]> params = new HashMap<>(readOnlyParams.size());
        // Entries go into a mutable `HashMap` so callers can add or replace keys. The value arrays
        // themselves are the same references held by the original map.
        readOnlyParams.entrySet().forEach(entry -> params.put(entry.getKey(), entry.getValue()));
        return params;
    }

    /**
     * 读取 body
     */
    private String readBody(HttpServletRequest request) {
        try {
            // The whole stream is decoded as UTF-8, whatever charset the request declares.
            String content = HttpUtil.getString(request.getInputStream(), StandardCharsets.UTF_8, false);
            return content;
        } catch (IOException e) {
            log.error("读取请求体异常，url:{}", request.getRequestURL(), e);
            // On a read failure the body becomes an empty string, and downstream code sees no body
            // rather than an exception.
            return "";
        }
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Built over `getInputStream`, so the reader also reflects any body set through `setBody`.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call makes a new stream positioned at the start of the current body, which allows
        // repeated reads. `read()` returns -1 once its bytes are used up.
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        return new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return byteArrayInputStream.read();
            }

            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {

            }
        };
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // Returns null when the name is absent or maps to an empty array, otherwise the first
        // value.
        return ArrayUtil.isNotEmpty(values) ? values[0] : null;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // The enumeration is a snapshot of the keys at call time, so later map changes don't show
        // in it.
        return new Vector<String>(parameters.keySet()).elements();
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    public String getBody() {
        return this.body;
    }

    /**
     * Later `getInputStream` and `getReader` calls serve the new text. The parameter map is not
     * changed.
     */
    public void setBody(final String body) {
        this.body = body;
    }
}
