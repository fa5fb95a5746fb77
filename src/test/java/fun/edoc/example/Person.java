/*
 * A request and response bean with field constraints and one class-level rule, used by the example
 * controller and by the filtering and validation tests. The nested annotation and its validator
 * work as a pair: the annotation on the class names the validator, and Bean Validation calls it
 * with the whole object.
 */
package fun.edoc.example;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.NotBlank;

@Person.NameIsNotCity
public class Person {
    @NotBlank(message = "不能为空")
    private String name;
    /**
     * Integer rather than int, so age can be absent, and Max accepts null.
     */
    @Max(value = 150, message = "不能大于150")
    private Integer age;
    private String remark;
    @Valid
    private Address address;
    private List<Address> addresses;
    /**
     * Values are untyped, so clients may send strings or objects under any key.
     */
    private Map<String, Object> attrs;

    public Person() {
    }

    public Person(final String name, final Integer age, final String remark) {
        this.name = name;
        this.age = age;
        this.remark = remark;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(final Integer age) {
        this.age = age;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(final Address address) {
        this.address = address;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(final List<Address> addresses) {
        this.addresses = addresses;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }

    public void setAttrs(final Map<String, Object> attrs) {
        this.attrs = attrs;
    }

    /**
     * A class-level constraint: the name is not the address's city.
     */
    @Constraint(validatedBy = NameIsNotCityValidator.class)
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface NameIsNotCity {
        /**
         * Bean Validation requires message, groups and payload members on every constraint
         * annotation.
         */
        String message() default "姓名不能与地址城市相同";
        Class<?>[] groups() default {};
        Class<? extends Payload>[] payload() default {};
    }

    public static class NameIsNotCityValidator implements ConstraintValidator<NameIsNotCity, Person> {
        @Override
        public boolean isValid(final Person person, final ConstraintValidatorContext context) {
            // Passes when the address or the name is missing, so only a name equal to the address
            // city fails. A null city also passes, because equals returns false for null.
            return null == person.address || null == person.name || !person.name.equals(person.address.getCity());
        }
    }
}
