package fun.edoc.example;

import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The wrap filter against src/test/resources/meta.json.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ParamsFilterTest {
    @Autowired
    private MockMvc mvc;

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
        mvc.perform(get("/people/find").param("name", "Tom").param("age", "3").param("note", "hi"))
            .andExpect(jsonPath("$.name").value("Tom"))
            .andExpect(jsonPath("$.remark").doesNotExist());
    }

    @Test
    void responseKeepsOnlyDeclaredFieldsWithCorsHeaders() throws Exception {
        mvc.perform(get("/people/find").param("name", "Tom").param("age", "3"))
            .andExpect(jsonPath("$.name").value("Tom"))
            .andExpect(jsonPath("$.age").doesNotExist())
            .andExpect(header().string("Access-Control-Allow-Origin", "http://localhost:3000"))
            .andExpect(header().string("Access-Control-Allow-Methods", "GET,POST"));
    }

    @Test
    void listResponseIsFilteredElementByElement() throws Exception {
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
