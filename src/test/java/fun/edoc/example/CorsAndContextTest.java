/*
 * Checks CORS preflight handling, and checks that the static context holder received the running
 * application context. Both tests boot the full example application and send requests through
 * MockMvc.
 */
package fun.edoc.example;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import fun.edoc.starter.support.SpringContextHandler;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class CorsAndContextTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private ApplicationContext context;

    @Test
    void preflightIsAllowedOnlyFromConfiguredOrigin() throws Exception {
        // A preflight from the configured origin gets 200, with that origin echoed back and only
        // GET and POST listed as allowed methods.
        mvc.perform(options("/people").header("Origin", "http://localhost:3000").header("Access-Control-Request-Method", "POST"))
            .andExpect(status().isOk())
            .andExpect(header().string("Access-Control-Allow-Origin", "http://localhost:3000"))
            .andExpect(header().string("Access-Control-Allow-Methods", "GET,POST"));
        // The same preflight from an origin that is not configured is rejected with 403.
        mvc.perform(options("/people").header("Origin", "http://other.example").header("Access-Control-Request-Method", "POST"))
            .andExpect(status().isForbidden());
    }

    @Test
    void contextHandlerHoldsRunningContext() {
        // assertSame requires the very instance that was injected, not just an equal one.
        assertSame(context, SpringContextHandler.getApplicationContext());
    }
}
