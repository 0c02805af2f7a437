package ir.alvitia.android.model;

/**
 * One invoice line; General lines use count, Bulk lines use value and unit.
 */
public class InvoiceObject {
    public String object_id;
    public String object_name;
    public TypeEnum object_type;
    public int count;
    public long total_price;
    public String unit;
    public float value;

    /**
     * Only Bulk lines give text, e.g. value 2.5 and unit "kg" give "2.5 kg". General and BulkPrice
     * give "".
     */
    public String getUnitWithValue() {
        if (object_type == TypeEnum.Bulk) {
            return value + " " + unit;
        }
        return "";
    }

    public enum TypeEnum{General,Bulk,BulkPrice}
}
