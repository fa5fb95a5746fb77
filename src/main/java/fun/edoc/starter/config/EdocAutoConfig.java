/*
 * Scans the fun.edoc.starter package so that its configuration classes and services become Spring
 * beans.
 */
package fun.edoc.starter.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("fun.edoc.starter")
public class EdocAutoConfig {
}
