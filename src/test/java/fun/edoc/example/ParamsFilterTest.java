/*
 * Exercises the filtering that the starter applies to requests and responses according to the
 * meta-file. Unknown body fields, query parameters and result fields are expected to be dropped,
 * while unmapped methods and values outside the declared shape pass through. Most tests go through
 * MockMvc on the full application. One builds a filter service by hand with two competing
 * mappings, to test which method a request path is matched to.
 */
package fun.edoc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import fun.edoc.starter.config.EdocConfig;
import fun.edoc.starter.service.impl.ParamsFilterServiceImpl;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The wrap filter against src/test/resources/meta.json.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ParamsFilterTest {
    @Autowired
    private MockMvc mvc;
    /**
     * The starter's configuration bean, which is handed to the service built by hand.
     */
    @Autowired
    private EdocConfig config;

    /**
     * Remark is expected to be gone at the top level, in the nested address, in each list element
     * and in each map value, so the filter must follow fields, elements and map values of the
     * declared tree.
     */
    @Test
    void requestBodyKeepsOnlyDeclaredFields() throws Exception {
        // remark is declared in save's result but not in its parameter, so the answer shows what
        // the controller got.
        mvc.perform(post("/people").contentType(APPLICATION_JSON).content("{\"name\":\"Tom\",\"remark\":\"x\","
                + "\"address\":{\"city\":\"Paris\",\"remark\":\"x\"},\"addresses\":[{\"city\":\"Rome\",\"remark\":\"x\"}],"
                + "\"attrs\":{\"home\":{\"city\":\"Oslo\",\"remark\":\"x\"}}}"))
            .andExpect(content().json("{\"name\":\"Tom\",\"address\":{\"city\":\"Paris\"},\"addresses\":[{\"city\":\"Rome\"}],"
                + "\"attrs\":{\"home\":{\"city\":\"Oslo\"}}}", true));
    }

    @Test
    void undeclaredQueryParameterIsDropped() throws Exception {
        // /people/{name} matches too; also with a JSON body that find does not take, and under a
        // context path
        for (MockHttpServletRequestBuilder find : Arrays.asList(get("/people/find"),
                get("/people/find").contentType(APPLICATION_JSON).content("{\"a\":1}"),
                get("/app/people/find").contextPath("/app"))) {
            // The check is that remark, which find fills from note, is absent from the answer.
            mvc.perform(find.param("name", "Tom").param("age", "3").param("note", "hi"))
                .andExpect(jsonPath("$.name").value("Tom"))
                .andExpect(jsonPath("$.remark").doesNotExist());
        }
    }

    @Test
    void aLiteralPathOutranksAPathVariable() throws Exception {
        ExampleController controller = new ExampleController();
        // A LinkedHashMap fixes iteration order, with the literal mapping listed ahead of the
        // path-variable one.
        Map<RequestMappingInfo, HandlerMethod> methods = new LinkedHashMap<>();
        // HandlerMethod looks the method up by name and exact parameter types, so these must match
        // the controller's signatures.
        methods.put(RequestMappingInfo.paths("/people/find").build(), new HandlerMethod(controller, "find", String.class, int.class, String.class));
        methods.put(RequestMappingInfo.paths("/people/{name}").build(), new HandlerMethod(controller, "one", String.class, String.class));
        ParamsFilterServiceImpl service = new ParamsFilterServiceImpl();
        // The service's private fields are set by reflection, so these field names must match the
        // implementation's.
        ReflectionTestUtils.setField(service, "config", config);
        // An anonymous subclass gives the service only the two mappings above instead of the
        // application's full set.
        ReflectionTestUtils.setField(service, "requestMapping", new RequestMappingHandlerMapping() {
            @Override
            public Map<RequestMappingInfo, HandlerMethod> getHandlerMethods() {
                return methods;
            }
        });
        // init is invoked by reflection after both fields are set, because no container manages
        // this instance.
        ReflectionTestUtils.invokeMethod(service, "init");
        // repeated, as a pick of any match from a parallel stream varies from call to call
        for (int i = 0; i < 5; i++) {
            // A fresh mutable map for each round, because the call removes keys from it in place.
            Map<String, String[]> form = new HashMap<>();
            form.put("name", new String[] {"Tom"});
            form.put("note", new String[] {"hi"});
            service.filterRequestForm(new MockHttpServletRequest("GET", "/people/find"), form);
            // The test expects only name to remain, which holds only when the literal find mapping
            // is chosen over the path-variable one.
            assertEquals(Collections.singleton("name"), form.keySet());
        }
    }

    /**
     * age is a required parameter and reaches find, so its absence from the answer comes from
     * filtering the result. The origin header checks that only the requesting origin is echoed
     * back.
     */
    @Test
    void responseKeepsOnlyDeclaredFieldsWithCorsHeaders() throws Exception {
        // the second of the two configured origins; the header holds one origin only
        mvc.perform(get("/people/find").param("name", "Tom").param("age", "3").header("Origin", "http://localhost:3001"))
            .andExpect(jsonPath("$.name").value("Tom"))
            .andExpect(jsonPath("$.age").doesNotExist())
            .andExpect(header().string("Access-Control-Allow-Origin", "http://localhost:3001"))
            .andExpect(header().string("Access-Control-Allow-Methods", "GET,POST"));
    }

    @Test
    void listResponseIsFilteredElementByElement() throws Exception {
        // list returns two full persons; the strict comparison shows each element was cut down to
        // its name alone.
        mvc.perform(get("/people")).andExpect(content().json("[{\"name\":\"Tom\"},{\"name\":\"Ann\"}]", true));
    }

    @Test
    void whatTheMetaFileDoesNotShapeIsKeptAsSent() throws Exception {
        // raw has no meta-file entry
        mvc.perform(post("/people/raw").contentType(APPLICATION_JSON).content("{\"a\":1,\"b\":{\"c\":2}}"))
            .andExpect(content().json("{\"a\":1,\"b\":{\"c\":2}}", true));
        // attrs values are declared as objects; a string is kept
        mvc.perform(post("/people").contentType(APPLICATION_JSON).content("{\"name\":\"Tom\",\"attrs\":{\"tag\":\"vip\"}}"))
            .andExpect(jsonPath("$.attrs.tag").value("vip"));
    }
}
