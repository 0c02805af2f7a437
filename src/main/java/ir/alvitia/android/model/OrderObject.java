package ir.alvitia.android.model;

/**
 * One order line; getAmountByType shows count, or value and unit, by object_type.
 */
public class OrderObject {
    public String object_name;
    public InvoiceObject.TypeEnum object_type;
    public int count;
    public String unit;
    public float value;
    public long total_price;

    /**
     * Bulk gives e.g. "1.5 kg" and BulkPrice gives "-". General, or a null type, gives the count,
     * e.g. "3".
     */
    public String getAmountByType() {
        if (object_type == InvoiceObject.TypeEnum.Bulk) {
            return value + " " + unit;
        } else if (object_type == InvoiceObject.TypeEnum.BulkPrice) {
            return "-";
        }
        return String.valueOf(count);
    }
}
