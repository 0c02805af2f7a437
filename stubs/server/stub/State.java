// Stand-in replacement of the app's backend for local runs and tests (not the real server).
// State.java: the in-memory data (loaded from stubs/seed.json), lookups and small shared helpers.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class State {

    // ---- seed.json (field names = its keys) ----
    Settings settings = new Settings();
    Map<String, String> texts = new HashMap<>();
    List<Province> provinces = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<Coupon> coupons = new ArrayList<>();
    List<Product> products = new ArrayList<>();
    List<Obj> barcode_catalog = new ArrayList<>();
    List<Store> stores = new ArrayList<>();
    List<Sticker> qr_stickers = new ArrayList<>();
    List<Initial> initial_stores = new ArrayList<>();
    List<Household> households = new ArrayList<>();
    List<Person> visitors = new ArrayList<>();
    List<Purchase> orders = new ArrayList<>();

    // ---- runtime only ----
    transient String base;
    transient long clockOffset;
    transient Map<String, Payment> payments = new HashMap<>();
    transient Map<String, Upload> uploads = new HashMap<>();

    static class Settings {
        int sms_digits = 5;
        long sms_ttl_s = 120, user_token_ttl_s = 300, invoice_ttl_s = 600, payment_ttl_s = 900;
        long default_allocation = 5000000;
        int page_size = 20;
    }

    static class Province { String province_id, name; List<City> cities = new ArrayList<>(); }
    static class City { String city_id, name; }
    static class Category { String category_id, name, image_url; }
    static class Coupon {
        String coupon_info_id, category_id, name, price_description, image_url;
        long price; int coupon_code, max_coupon_add_to_cart, stock, valid_days;
    }
    static class Product {
        String product_id, category_id, name, price_description, image_url;
        long price; int max_count, stock, valid_days;
    }
    /** A store object or invoice line; the app's InvoiceObject shape. */
    static class Obj { String object_id, object_name, object_type, unit; long total_price; int count; float value; }
    /** Owner, employee or visitor: {name, family, national_id, mobile}. */
    static class Person { String name, family, national_id, mobile; }
    static class Location { double latitude, longitude; }
    /** Field names as in the app's AddStoreInput, plus server-side ones. */
    static class Store {
        String store_code, store_name, name, family, national_id, mobile, phone, postal_code, sheba_number,
                guild_number, village, address, area_name, province_id, city_id, main_image, business_license;
        Location location;
        List<String> categories = new ArrayList<>();
        List<Person> store_employees = new ArrayList<>();
        String visitor;
        List<Obj> objects = new ArrayList<>();
        long earnings, create_time;
        int days_ago;
        List<Cashout> cashouts = new ArrayList<>();
    }
    static class Cashout { String id, description, status; long create_time, amount; int days_ago; }
    static class Sticker { String qr_code, store_code; }
    static class Initial { String initial_code; Store store; }
    static class Household {
        String id; long allocation, balance;
        List<Member> members = new ArrayList<>();
        List<Tx> ledger = new ArrayList<>();
    }
    static class Member {
        String name, family, national_id, phone, city_name, access_status;
        boolean is_head, aux_required;
        List<Bought> bought = new ArrayList<>();
        transient Map<String, Integer> cart = new LinkedHashMap<>();
        transient String user_token;
        transient long user_token_exp;
        transient Household home;
    }
    static class Bought {
        String qr_token, type, ref_id, name, image_url, status, used_store_code;
        int count, days_ago, expires_in_days, used_days_ago;
        long price, create_time, expire_time, used_time;
        Map<String, Object> used_store_data;
        transient Member owner;
    }
    static class Tx {
        String id, kind, description, performer_name;
        long total_price, time; int days_ago;
        List<Detail> transaction_details = new ArrayList<>();
    }
    static class Detail {
        String title, value_desc; long price;
        Detail(String title, String value_desc, long price) { this.title = title; this.value_desc = value_desc; this.price = price; }
    }
    /** An in-store purchase (invoice) of a customer; order_objects are its lines. */
    static class Purchase {
        String order_track_id, store_code, customer, state;
        Map<String, Object> store_data;
        List<Obj> order_objects = new ArrayList<>();
        long total_price, subsidy_credit, create_time, expires; int days_ago;
    }
    static class Payment { String token, customer, state; List<String[]> lines = new ArrayList<>(); long amount, expires; }
    static class Upload { byte[] bytes; String type; }

    /** Thrown by a handler: the reply gets this status and status_det and no data. */
    static class Fail extends RuntimeException {
        final String status, det;
        Fail(String status, String det) { super(status + "/" + det); this.status = status; this.det = det; }
        static Fail generic() { return new Fail("ERROR_GENERIC", null); }
    }

    /** Turns the relative times of the seed into clock times and links members to households. */
    void prepare() {
        long now = now();
        for (Store s : stores) {
            s.create_time = now - s.days_ago * 86400L;
            s.mobile = phone(s.mobile);
            for (Person p : s.store_employees) p.mobile = phone(p.mobile);
            for (Cashout c : s.cashouts) {
                c.create_time = now - c.days_ago * 86400L;
                if (c.id == null) c.id = hex(24);
            }
        }
        for (Household h : households) {
            for (Member mem : h.members) {
                mem.home = h;
                mem.phone = phone(mem.phone);
                for (Bought b : mem.bought) {
                    b.owner = mem;
                    b.create_time = now - b.days_ago * 86400L;
                    b.expire_time = now + b.expires_in_days * 86400L;
                    Coupon c = coupon(b.ref_id);
                    Product p = product(b.ref_id);
                    if (b.name == null) b.name = c != null ? c.name : p.name;
                    if (b.image_url == null) b.image_url = c != null ? c.image_url : p.image_url;
                    if (b.price == 0) b.price = b.count * (c != null ? c.price : p.price);
                    if (b.used_store_code != null) {
                        b.used_time = now - b.used_days_ago * 86400L;
                        b.used_store_data = storeData(store(b.used_store_code));
                    }
                }
            }
            for (Tx t : h.ledger) {
                t.time = now - t.days_ago * 86400L;
                if (t.description == null) t.description = t("tx_" + t.kind);
                if (t.id == null) t.id = hex(24);
            }
        }
        for (Purchase p : orders) {
            p.create_time = now - p.days_ago * 86400L;
            p.store_data = storeData(store(p.store_code));
        }
    }

    // ---- clock, text, urls ----
    long now() { return System.currentTimeMillis() / 1000 + clockOffset; }
    String t(String key) { return texts.getOrDefault(key, key); }
    String url(String path) { return path != null && path.startsWith("/") ? base + path : path; }

    // ---- lookups ----
    Member memberByPhone(String phone) {
        if (phone == null) return null;
        for (Household h : households) for (Member m : h.members) if (phone.equals(m.phone)) return m;
        return null;
    }
    Member memberByNationalId(String id) {
        for (Household h : households) for (Member m : h.members) if (m.national_id.equals(id)) return m;
        return null;
    }
    Coupon coupon(String id) { for (Coupon c : coupons) if (c.coupon_info_id.equals(id)) return c; return null; }
    Product product(String id) { for (Product p : products) if (p.product_id.equals(id)) return p; return null; }
    Category category(String id) { for (Category c : categories) if (c.category_id.equals(id)) return c; return null; }
    Store store(String code) { for (Store s : stores) if (s.store_code.equals(code)) return s; return null; }
    Province province(String id) { for (Province p : provinces) if (p.province_id.equals(id)) return p; return null; }
    City city(Province p, String id) {
        if (p != null) for (City c : p.cities) if (c.city_id.equals(id)) return c;
        return null;
    }
    String stickerStore(String qr) { for (Sticker s : qr_stickers) if (s.qr_code.equals(qr)) return s.store_code; return null; }

    /** Owner or employee record of a seller phone, or null. */
    Person sellerPerson(String phone) {
        for (Store s : stores) {
            if (phone.equals(s.mobile)) return owner(s);
            for (Person p : s.store_employees) if (phone.equals(p.mobile)) return p;
        }
        return null;
    }
    boolean worksAt(Store s, String phone) {
        if (phone.equals(s.mobile)) return true;
        for (Person p : s.store_employees) if (phone.equals(p.mobile)) return true;
        return false;
    }
    static Person owner(Store s) {
        Person p = new Person();
        p.name = s.name; p.family = s.family; p.national_id = s.national_id; p.mobile = s.mobile;
        return p;
    }
    Map<String, Object> storeData(Store s) {
        return m("store_code", s.store_code, "name", s.store_name, "address", s.address);
    }

    /** The app's StoreInfoObject. */
    Map<String, Object> storeInfo(Store s) {
        Province p = province(s.province_id);
        City c = city(p, s.city_id);
        return m("store_code", s.store_code, "name", s.store_name, "address", s.address,
                "province_name", p != null ? p.name : null, "city_name", c != null ? c.name : null,
                "area_name", s.area_name, "owner_name", s.name, "owner_family", s.family,
                "main_image", url(s.main_image), "location", s.location);
    }

    Bought bought(String qr) {
        for (Household h : households) for (Member m : h.members) for (Bought b : m.bought) if (b.qr_token.equals(qr)) return b;
        return null;
    }
    /** NotUsed, Used or Expired (not used and past expire_time). */
    String status(Bought b) {
        return "Used".equals(b.status) ? "Used" : b.expire_time < now() ? "Expired" : "NotUsed";
    }
    /** A fresh 16-digit token, unused by any bought item or user token. */
    String newToken() {
        while (true) {
            String t = digits(16);
            boolean taken = bought(t) != null;
            for (Household h : households) for (Member m : h.members) taken |= t.equals(m.user_token);
            if (!taken) return t;
        }
    }

    /** The app's Order (customer, with store_data) or EmployeeOrder (seller). */
    Map<String, Object> order(Purchase p) {
        return m("order_track_id", p.order_track_id, "create_time", p.create_time, "total_price", p.total_price,
                "subsidy_credit", p.subsidy_credit, "store_data", p.store_data, "order_objects", p.order_objects);
    }

    /** Household ledger entry; the balance is changed by the caller. */
    Tx addTx(Household h, String kind, long amount, String performer, List<Detail> details) {
        Tx t = new Tx();
        t.id = hex(24); t.kind = kind; t.total_price = amount; t.time = now();
        t.description = t("tx_" + kind); t.performer_name = performer; t.transaction_details = details;
        h.ledger.add(t);
        return t;
    }

    // ---- helpers ----
    private static final SecureRandom RND = new SecureRandom();

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        b.append((char) ('1' + RND.nextInt(9)));
        while (b.length() < n) b.append((char) ('0' + RND.nextInt(10)));
        return b.toString();
    }
    static String hex(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Integer.toHexString(RND.nextInt(16)));
        return b.toString();
    }

    /** Any accepted form (+98..., 0098..., 09..., 98...) to 98XXXXXXXXXX; null when it is no mobile number. */
    static String phone(String raw) {
        if (raw == null) return null;
        String p = raw.trim();
        if (p.startsWith("+")) p = p.substring(1);
        else if (p.startsWith("00")) p = p.substring(2);
        else if (p.startsWith("0")) p = "98" + p.substring(1);
        return p.matches("989\\d{9}") ? p : null;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
    static String str(JsonObject d, String k) {
        JsonElement e = d.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
    static long num(JsonObject d, String k) {
        JsonElement e = d.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    /**
     * One page of a list: puts the page under listKey plus has_continue and next_start_id. A null,
     * empty or unknown startId gives page 1.
     */
    <T> Map<String, Object> page(String listKey, List<T> all, String startId, Function<T, String> id, Function<T, Object> view) {
        int from = 0;
        for (int i = 0; startId != null && i < all.size(); i++) if (startId.equals(id.apply(all.get(i)))) from = i;
        int to = Math.min(all.size(), from + settings.page_size);
        List<Object> list = new ArrayList<>();
        for (T x : all.subList(from, to)) list.add(view.apply(x));
        return m(listKey, list, "has_continue", to < all.size(), "next_start_id", to < all.size() ? id.apply(all.get(to)) : null);
    }

    /** Newest first; of two with the same time, the one added later comes first. */
    static <T> List<T> newestFirst(List<T> list, Function<T, Long> time) {
        List<T> r = new ArrayList<>(list);
        Collections.reverse(r);
        r.sort(Comparator.comparing(time).reversed());
        return r;
    }
}
