/*
 * A nested address bean. When city is set it must be at least two characters, a null city passes
 * the size check, and remark is unconstrained.
 */
package fun.edoc.example;

import javax.validation.constraints.Size;

public class Address {
    @Size(min = 2, message = "至少2个字")
    private String city;
    private String remark;

    public String getCity() {
        return city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }
}
