/*
 * A sample REST controller under /people. Its methods exercise body validation, validation of
 * plain method parameters, list results, a path variable, a thrown error and an untyped map body.
 * The class-level @Validated is what makes Spring check the constraints on find's plain
 * parameters; without it only the @Valid body would be validated.
 */
package fun.edoc.example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every method but raw and one has an entry in meta.json; one's path also matches /people/find.
 */
@Validated
@RestController
@RequestMapping("/people")
public class ExampleController {
    /**
     * Echoes the bound body, so a response shows what the controller received.
     */
    @PostMapping
    public Person save(@Valid @RequestBody Person person) {
        return person;
    }

    /**
     * note is optional and ends up as the result's remark.
     */
    @GetMapping("/find")
    public Person find(@RequestParam @NotBlank(message = "不能为空") String name,
                       @RequestParam @Min(value = 1, message = "必须大于0") int age,
                       @RequestParam(required = false) String note) {
        return new Person(name, age, note);
    }

    @GetMapping
    public List<Person> list() {
        return Arrays.asList(new Person("Tom", 30, "a"), new Person("Ann", 25, "b"));
    }

    /**
     * Age is left null here, and note fills remark.
     */
    @GetMapping("/{name}")
    public Person one(@PathVariable String name, @RequestParam(required = false) String note) {
        return new Person(name, null, note);
    }

    @GetMapping("/fail")
    public Person fail() {
        // Always throws, to reach the catch-all error handling.
        throw new IllegalStateException("example failure");
    }

    /**
     * Returns the untyped map as it was bound.
     */
    @PostMapping("/raw")
    public Map<String, Object> raw(@RequestBody Map<String, Object> body) {
        return body;
    }
}
