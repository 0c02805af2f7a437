// Stand-in replacement of the app's backend for local runs and tests (not the real server).
// SellerApi.java: the seller calls (posted to /store): employee stores, bought-item check and use,
// store objects, invoices on a customer's purchase token, orders, income and cashouts.
package stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stub.State.*;

class SellerApi {

    private final State st;

    SellerApi(State st) {
        this.st = st;
    }

    /** The answer of one call, or null for a method the seller side does not have. */
    Object handle(String method, JsonObject d, String phone) {
        if (method.equals("getEmployeeStores")) {
            List<Object> list = new ArrayList<>();
            for (Store s : st.stores) if (st.worksAt(s, phone)) list.add(st.storeData(s));
            return m("employee_stores", list);
        }
        if (method.equals("ackPurchase")) {
            return ackPurchase(phone, str(d, "purchase_track_id"), str(d, "action"));
        }
        // Every other call names the store; the caller must work there.
        Store s = st.store(String.valueOf(str(d, "store_code")));
        if (s == null || !st.worksAt(s, phone)) throw Fail.generic();
        switch (method) {
            case "getAccountInfo": {
                Person me = st.sellerPerson(phone);
                for (Person p : s.store_employees) if (phone.equals(p.mobile)) me = p;
                if (phone.equals(s.mobile)) me = owner(s);
                return m("employee", me, "employee_store", st.storeData(s), "income", s.earnings, "show_income", phone.equals(s.mobile));
            }
            case "getWalletStatus": {
                long invoices = 0, coupons = 0, products = 0;
                int ni = 0, nc = 0, np = 0;
                for (Purchase p : st.orders) {
                    if (p.store_code.equals(s.store_code) && p.state.equals("Done")) { invoices += p.subsidy_credit; ni++; }
                }
                for (Household h : st.households) {
                    for (Member mem : h.members) {
                        for (Bought b : mem.bought) {
                            if (!s.store_code.equals(b.used_store_code)) continue;
                            if (b.type.equals("Coupon")) { coupons += b.price; nc++; } else { products += b.price; np++; }
                        }
                    }
                }
                String unit = " " + st.t("count_unit");
                return m("wallet_amount", s.earnings, "wallet_details", List.of(
                        new Detail(st.t("income_invoices"), ni + unit, invoices),
                        new Detail(st.t("income_coupons"), nc + unit, coupons),
                        new Detail(st.t("income_products"), np + unit, products)));
            }
            case "getStoreCashouts":
                return st.page("cashouts", newestFirst(s.cashouts, c -> c.create_time), str(d, "start_id"), c -> c.id,
                        c -> m("create_time", c.create_time, "amount", c.amount, "description", c.description, "status", c.status));
            case "getStoreOrders": {
                List<Purchase> list = new ArrayList<>();
                for (Purchase p : st.orders) if (p.store_code.equals(s.store_code) && p.state.equals("Done")) list.add(p);
                return st.page("orders", newestFirst(list, p -> p.create_time), str(d, "start_id"), p -> p.order_track_id, st::order);
            }
            case "getStoreObjects": {
                // Bulk also lists BulkPrice objects: the selection screen takes both.
                String type = String.valueOf(str(d, "object_type"));
                List<Obj> list = new ArrayList<>();
                for (Obj o : s.objects) {
                    if (o.object_type.equals(type) || type.equals("Bulk") && o.object_type.equals("BulkPrice")) list.add(o);
                }
                return st.page("objects", list, str(d, "start_id"), o -> o.object_id, o -> o);
            }
            case "addStoreObject": {
                String id = str(d, "object_id"), name = str(d, "object_name");
                long price = num(d, "price");
                if (id == null || id.isEmpty() || price < 0) throw Fail.generic();
                Obj o = object(s, id);
                if (o != null) {
                    if (!d.has("can_edit") || !d.get("can_edit").getAsBoolean()) return m("status", "Exist");
                    o.total_price = price;
                    if (name != null && !name.isEmpty()) o.object_name = name;
                    return m("status", "OK");
                }
                if (name == null || name.trim().isEmpty()) throw Fail.generic();
                o = new Obj();
                o.object_id = id;
                o.object_name = name;
                o.object_type = "General";
                o.total_price = price;
                o.count = 1;
                s.objects.add(o);
                return m("status", "OK");
            }
            case "getObjectByBarcode": {
                String id = String.valueOf(str(d, "object_id"));
                Obj o = object(s, id);
                if (o != null && o.object_type.equals("General") && o.total_price > 0) {
                    return m("status", "OK", "has_price", true, "object", line(id, o.object_name, o.total_price));
                }
                String name = o != null ? o.object_name : null;
                for (Obj c : st.barcode_catalog) if (name == null && c.object_id.equals(id)) name = c.object_name;
                for (Store other : st.stores) if (name == null && object(other, id) != null) name = object(other, id).object_name;
                if (name == null) return m("status", "NotFound");
                return m("status", "OK", "has_price", false, "object", line(id, name, 0));
            }
            case "createInvoice":
                return createInvoice(s, d);
            case "checkValidateItem": {
                Bought b = st.bought(String.valueOf(str(d, "qr_token")));
                if (b == null) return m("status", "NotValid");
                return m("status", checkStatus(s, b), "item", item(b));
            }
            case "useItem": {
                Bought b = st.bought(String.valueOf(str(d, "qr_token")));
                if (b == null) return m("status", "NotValid");
                String status = checkStatus(s, b);
                if (!status.equals("Valid")) return m("status", status);
                b.status = "Used";
                b.used_time = st.now();
                b.used_store_code = s.store_code;
                b.used_store_data = st.storeData(s);
                s.earnings += b.price;
                return m("status", "OK");
            }
            default:
                return null;
        }
    }

    private static Obj object(Store s, String id) {
        for (Obj o : s.objects) if (o.object_id.equals(id)) return o;
        return null;
    }

    /** A General invoice line with count 1 (the app adds it as it is). */
    private static Obj line(String id, String name, long price) {
        Obj r = new Obj();
        r.object_id = id;
        r.object_name = name;
        r.object_type = "General";
        r.total_price = price;
        r.count = 1;
        return r;
    }

    /** Valid, Used, Expired, or NotValid when the coupon's category is not one the store accepts. */
    private String checkStatus(Store s, Bought b) {
        String status = st.status(b);
        if (!status.equals("NotUsed")) return status;
        Coupon c = b.type.equals("Coupon") ? st.coupon(b.ref_id) : null;
        return c != null && !s.categories.contains(c.category_id) ? "NotValid" : "Valid";
    }

    /** The app's ItemObject (the coupon's picture is img_url there). */
    private Map<String, Object> item(Bought b) {
        Map<String, Object> v = m("qr_token", b.qr_token, "name", b.name, "count", b.count, "price", b.price);
        if (b.type.equals("Coupon")) {
            v.put("img_url", st.url(b.image_url));
            return m("type", "Coupon", "coupon", v);
        }
        return m("type", "Product", "product", v);
    }

    /** The credit of the customer's household pays for the invoice (up to its balance). */
    private Object createInvoice(Store s, JsonObject d) {
        String token = str(d, "user_token");
        Member customer = null;
        for (Household h : st.households) {
            for (Member mem : h.members) {
                if (token != null && token.equals(mem.user_token) && st.now() < mem.user_token_exp) customer = mem;
            }
        }
        if (customer == null) return m("inquiry_status", "InvalidUserToken");
        if (!d.has("invoice_objects") || !d.get("invoice_objects").isJsonArray()) throw Fail.generic();
        Obj[] lines = StubServer.GSON.fromJson(d.get("invoice_objects"), Obj[].class);
        if (lines.length == 0) throw Fail.generic();
        Purchase p = new Purchase();
        for (Obj l : lines) {
            if (l.object_id == null || object(s, l.object_id) == null || l.total_price < 0) throw Fail.generic();
            p.order_objects.add(l);
            p.total_price += l.total_price;
        }
        long credit = customer.home.balance;
        p.order_track_id = digits(12);
        p.store_code = s.store_code;
        p.store_data = st.storeData(s);
        p.customer = customer.national_id;
        p.state = "Open";
        p.subsidy_credit = Math.min(p.total_price, credit);
        p.create_time = st.now();
        p.expires = st.now() + st.settings.invoice_ttl_s;
        st.orders.add(p);
        return m("inquiry_status", credit >= p.total_price ? "EnoughCredit" : "NotEnoughCredit",
                "subsidy_credit", p.subsidy_credit, "purchase_track_id", p.order_track_id);
    }

    /** The invoice's store must be one the caller works at. */
    private Object ackPurchase(String phone, String trackId, String action) {
        Purchase p = null;
        for (Purchase x : st.orders) if (x.order_track_id.equals(trackId)) p = x;
        Store s = p == null ? null : st.store(p.store_code);
        if (s == null || !st.worksAt(s, phone) || !p.state.equals("Open")) return m("ack_status", "NotValid");
        if (st.now() > p.expires) return m("ack_status", "Expired");
        if ("Cancel".equals(action)) {
            p.state = "Cancel";
            return m("ack_status", "Cancel");
        }
        if (!"Done".equals(action)) throw Fail.generic();
        Member customer = st.memberByNationalId(p.customer);
        Household h = customer.home;
        if (h.balance < p.subsidy_credit) return m("ack_status", "Impossible");
        h.balance -= p.subsidy_credit;
        List<Detail> details = new ArrayList<>();
        for (Obj l : p.order_objects) {
            String amount = l.object_type.equals("Bulk") ? l.value + " " + l.unit : l.count + " " + st.t("count_unit");
            details.add(new Detail(l.object_name, amount, l.total_price));
        }
        st.addTx(h, "Store", -p.subsidy_credit, s.store_name, details);
        s.earnings += p.subsidy_credit;
        p.state = "Done";
        p.create_time = st.now();
        return m("ack_status", "Done");
    }
}
