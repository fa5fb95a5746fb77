/*
 * Captures everything the downstream code writes, through either `getOutputStream` or `getWriter`,
 * in one in-memory byte buffer. None of it goes to the wrapped response's own output. After the
 * chain returns, the caller reads the captured body as bytes or as a UTF-8 string and writes it
 * out itself.
 */
package fun.edoc.starter.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 响应包装器
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(ResponseWrapper.class);


    /**
     * Shared by the stream and the writer. Text written through the writer lands here only after a
     * flush, so mixed writes can appear out of order.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private final ServletOutputStream out = new WrappedOutputStream(buffer);

    /**
     * Encodes text as UTF-8 regardless of the response's configured character encoding.
     */
    private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return out;
    }

    @Override
    public PrintWriter getWriter() {
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        if (out != null) {
            out.flush();
        }
        if (writer != null) {
            // Pushes characters still pending in the writer's encoder into the byte buffer.
            writer.flush();
        }
    }

    @Override
    public void reset() {
        // Only the captured bytes, with the writer's unflushed text, are cleared. The wrapped
        // response's status and headers are left as they are.
        writer.flush();
        // Clears the captured bytes.
        buffer.reset();
    }

    /**
     * Flushes first so that text still held by the writer is included in the returned bytes.
     */
    public byte[] getResponseData() {
        try {
            // 将out、writer中的数据强制输出到字节数组中
            flushBuffer();
        } catch (IOException e) {
            log.error("刷新流异常", e);
        }
        // Reading does not empty the buffer, so repeated calls return the full body captured so
        // far.
        return buffer.toByteArray();
    }

    public String getBody() {
        // Decoded as UTF-8, matching the writer's encoding.
        return new String(getResponseData(), StandardCharsets.UTF_8);
    }

    private class WrappedOutputStream extends ServletOutputStream {
        private final ByteArrayOutputStream bos;

        public WrappedOutputStream(ByteArrayOutputStream stream) {
            bos = stream;
        }

        @Override
        public void write(int b) {
            // Bytes go straight into the shared buffer with no encoding step.
            bos.write(b);
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {

        }
    }
}
