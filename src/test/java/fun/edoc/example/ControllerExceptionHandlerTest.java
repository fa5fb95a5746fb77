/*
 * Drives the example controller through MockMvc and checks that each failure kind comes back as
 * HTTP 200 with a JSON body holding only a code and a message. One helper builds the expected body
 * and compares it strictly, and another builds JSON posts to the save endpoint.
 */
package fun.edoc.example;

import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The handler's answers, through the wrap filter as the example runs it; field names from
 * src/test/resources/map.json.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ControllerExceptionHandlerTest {
    @Autowired
    private MockMvc mvc;

    /**
     * Strict comparison fails on any extra field. The message is inserted without escaping, so an
     * expected message must not contain quotes.
     */
    private void expect(MockHttpServletRequestBuilder request, int code, String message) throws Exception {
        mvc.perform(request).andExpect(status().isOk())
            .andExpect(content().json(String.format("{\"code\":%d,\"message\":\"%s\"}", code, message), true));
    }

    private MockHttpServletRequestBuilder save(String body) {
        return post("/people").contentType(APPLICATION_JSON).content(body);
    }

    @Test
    void missingParameter() throws Exception {
        // The name parameter is left out, so the required-parameter check fails before the method
        // runs.
        expect(get("/people/find").param("age", "3"), 1001, "缺少请求参数");
    }

    @Test
    void unreadableBody() throws Exception {
        // A truncated JSON body cannot be parsed.
        expect(save("{\"name\":"), 1002, "请求体格式不正确");
    }

    @Test
    void methodParameterViolation() throws Exception {
        // Age 0 breaks the minimum of 1 on a plain method parameter; the expected text is the
        // constraint message followed by the rejected value.
        expect(get("/people/find").param("name", "Tom").param("age", "0"), 1003, "必须大于0 当前值为0");
    }

    @Test
    void invalidBodyNamesTheFieldAndItsValue() throws Exception {
        // For a nested field, the expected text joins the mapped names of the path with the
        // constraint message and the rejected value. A blank name is reported with the empty-value
        // wording rather than the space itself.
        expect(save("{\"name\":\"Tom\",\"address\":{\"city\":\"P\"}}"), 1004, "地址城市至少2个字，当前值为P");
        expect(save("{\"name\":\" \"}"), 1004, "姓名不能为空，当前值为空");
        // age has no name in map.json
        expect(save("{\"name\":\"Tom\",\"age\":200}"), 1004, "不能大于150，当前值为200");
        // a class-level constraint names no field
        expect(save("{\"name\":\"Rome\",\"address\":{\"city\":\"Rome\"}}"), 1004, "姓名不能与地址城市相同");
    }

    @Test
    void otherException() throws Exception {
        // The endpoint throws an unchecked exception, which maps to the catch-all code.
        expect(get("/people/fail"), 9999, "系统异常");
    }
}
