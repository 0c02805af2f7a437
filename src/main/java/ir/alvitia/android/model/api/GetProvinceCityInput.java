/*
 * Request holding a province_id, which the constructor sets.
 */
package ir.alvitia.android.model.api;

public class GetProvinceCityInput {
    public String province_id;

    public GetProvinceCityInput(String province_id) {
        this.province_id = province_id;
    }
}
