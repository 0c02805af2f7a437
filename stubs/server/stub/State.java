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

/**
 * Part of the stand-in replacement of the app's backend for local runs and tests (not the real
 * server): the in-memory data, loaded from stubs/seed.json, its lookups and small shared helpers.
 * The field names of the seed classes are the keys of seed.json, and of the app's objects where
 * they are sent as they are.
 */
class State {

    Settings settings = new Settings();
    Map<String, String> texts = new HashMap<>();
    List<Province> provinces = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<Coupon> coupons = new ArrayList<>();
    List<Product> products = new ArrayList<>();
    List<StoreObject> barcode_catalog = new ArrayList<>();
    List<Store> stores = new ArrayList<>();
    List<Sticker> qr_stickers = new ArrayList<>();
    List<InitialStore> initial_stores = new ArrayList<>();
    List<Household> households = new ArrayList<>();
    List<Person> visitors = new ArrayList<>();
    List<Purchase> orders = new ArrayList<>();

    /**
     * The server's own address, which relative picture paths of the seed are served under.
     */
    transient String baseUrl;
    /**
     * Seconds added to the system clock, so a test can let codes, tokens and invoices expire.
     */
    transient long clockOffset;
    transient Map<String, Payment> payments = new HashMap<>();
    /**
     * Upload keys handed out by uploadImage; the value stays null until the file is posted.
     */
    transient Map<String, Upload> uploads = new HashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Sizes and lifetimes (in seconds) of the server.
     */
    static class Settings {
        int sms_digits = 5;
        long sms_ttl_s = 120;
        long user_token_ttl_s = 300;
        long invoice_ttl_s = 600;
        long payment_ttl_s = 900;
        long default_allocation = 5000000;
        int page_size = 20;
    }

    /**
     * A province and its cities.
     */
    static class Province {
        String province_id;
        String name;
        List<City> cities = new ArrayList<>();
    }

    /**
     * A city of a province.
     */
    static class City {
        String city_id;
        String name;
    }

    /**
     * A category of coupons, products and stores.
     */
    static class Category {
        String category_id;
        String name;
        String image_url;
    }

    /**
     * A coupon on sale, with its stock and how many days a bought one stays valid.
     */
    static class Coupon {
        String coupon_info_id;
        String category_id;
        String name;
        String price_description;
        String image_url;
        long price;
        int coupon_code;
        int max_coupon_add_to_cart;
        int stock;
        int valid_days;
    }

    /**
     * A product on sale, with its stock and how many days a bought one stays valid.
     */
    static class Product {
        String product_id;
        String category_id;
        String name;
        String price_description;
        String image_url;
        long price;
        int max_count;
        int stock;
        int valid_days;
    }

    /**
     * A store object or invoice line; the app's InvoiceObject shape.
     */
    static class StoreObject {
        String object_id;
        String object_name;
        String object_type;
        String unit;
        long total_price;
        int count;
        float value;
    }

    /**
     * Owner, employee or visitor: {name, family, national_id, mobile}.
     */
    static class Person {
        String name;
        String family;
        String national_id;
        String mobile;
    }

    /**
     * A point on the map.
     */
    static class Location {
        double latitude;
        double longitude;
    }

    /**
     * Field names as in the app's AddStoreInput, plus server-side ones.
     */
    static class Store {
        String store_code;
        String store_name;
        String name;
        String family;
        String national_id;
        String mobile;
        String phone;
        String postal_code;
        String sheba_number;
        String guild_number;
        String village;
        String address;
        String area_name;
        String province_id;
        String city_id;
        String main_image;
        String business_license;
        Location location;
        List<String> categories = new ArrayList<>();
        List<Person> store_employees = new ArrayList<>();
        /**
         * The phone of the visitor who registered the store.
         */
        String visitor;
        List<StoreObject> objects = new ArrayList<>();
        long earnings;
        long create_time;
        int days_ago;
        List<Cashout> cashouts = new ArrayList<>();
    }

    /**
     * A payout of a store's earnings.
     */
    static class Cashout {
        String id;
        String description;
        String status;
        long create_time;
        long amount;
        int days_ago;
    }

    /**
     * A QR sticker put up in a store.
     */
    static class Sticker {
        String qr_code;
        String store_code;
    }

    /**
     * Store data registered beforehand, which a visitor loads by its code.
     */
    static class InitialStore {
        String initial_code;
        Store store;
    }

    /**
     * A family: its monthly allocation, the balance left, its members and its ledger.
     */
    static class Household {
        String id;
        long allocation;
        long balance;
        List<Member> members = new ArrayList<>();
        List<Transaction> ledger = new ArrayList<>();
    }

    /**
     * A customer: a member of a household, who signs in with the phone when given access.
     */
    static class Member {
        String name;
        String family;
        String national_id;
        String phone;
        String city_name;
        String access_status;
        boolean is_head;
        /**
         * Sign-in asks this member for the national id.
         */
        boolean aux_required;
        List<BoughtItem> bought = new ArrayList<>();
        /**
         * The count of each cart line; lines are keyed "Coupon:<coupon_info_id>" or "Product:<product_id>".
         */
        transient Map<String, Integer> cart = new LinkedHashMap<>();
        /**
         * The purchase token shown to a store, and its expiry time.
         */
        transient String user_token;
        transient long user_token_exp;
        transient Household home;
    }

    /**
     * A bought coupon or product; ref_id is its coupon_info_id or product_id.
     */
    static class BoughtItem {
        String qr_token;
        String type;
        String ref_id;
        String name;
        String image_url;
        String status;
        String used_store_code;
        int count;
        int days_ago;
        int expires_in_days;
        int used_days_ago;
        long price;
        long create_time;
        long expire_time;
        long used_time;
        Map<String, Object> used_store_data;
        transient Member owner;
    }

    /**
     * An entry of a household's ledger.
     */
    static class Transaction {
        String id;
        String kind;
        String description;
        String performer_name;
        long total_price;
        long time;
        int days_ago;
        List<Detail> transaction_details = new ArrayList<>();
    }

    /**
     * A row of a ledger entry or of a wallet summary.
     */
    static class Detail {
        String title;
        String value_desc;
        long price;

        Detail(String title, String value_desc, long price) {
            this.title = title;
            this.value_desc = value_desc;
            this.price = price;
        }
    }

    /**
     * An in-store purchase (invoice) of a customer; order_objects are its lines.
     */
    static class Purchase {
        String order_track_id;
        String store_code;
        String customer;
        String state;
        Map<String, Object> store_data;
        List<StoreObject> order_objects = new ArrayList<>();
        long total_price;
        long subsidy_credit;
        long create_time;
        long expires;
        int days_ago;
    }

    /**
     * A cart payment waiting for confirmation; each line is {cart key, count}.
     */
    static class Payment {
        String token;
        String customer;
        String state;
        List<String[]> lines = new ArrayList<>();
        long amount;
        long expires;
    }

    /**
     * An uploaded file and its content type.
     */
    static class Upload {
        byte[] bytes;
        String type;
    }

    /**
     * Thrown by a handler: the reply gets this status and status_det and no data.
     */
    static class Fail extends RuntimeException {
        final String status;
        final String statusDetail;

        Fail(String status, String statusDetail) {
            super(status + "/" + statusDetail);
            this.status = status;
            this.statusDetail = statusDetail;
        }

        static Fail generic() {
            return new Fail("ERROR_GENERIC", null);
        }
    }

    /**
     * Turns the relative times of the seed into clock times and links members to households.
     */
    void prepare() {
        long now = now();
        for (Store store : stores) {
            store.create_time = now - store.days_ago * 86400L;
            store.mobile = normalizePhone(store.mobile);
            for (Person employee : store.store_employees) {
                employee.mobile = normalizePhone(employee.mobile);
            }
            for (Cashout cashout : store.cashouts) {
                cashout.create_time = now - cashout.days_ago * 86400L;
                if (cashout.id == null) {
                    cashout.id = randomHex(24);
                }
            }
        }
        for (Household household : households) {
            for (Member member : household.members) {
                member.home = household;
                member.phone = normalizePhone(member.phone);
                for (BoughtItem item : member.bought) {
                    prepareBought(member, item, now);
                }
            }
            for (Transaction transaction : household.ledger) {
                transaction.time = now - transaction.days_ago * 86400L;
                if (transaction.description == null) {
                    transaction.description = text("tx_" + transaction.kind);
                }
                if (transaction.id == null) {
                    transaction.id = randomHex(24);
                }
            }
        }
        for (Purchase purchase : orders) {
            purchase.create_time = now - purchase.days_ago * 86400L;
            purchase.store_data = storeData(store(purchase.store_code));
        }
    }

    /**
     * Fills in the times of a seeded bought item, and the name, picture and price it leaves out.
     */
    private void prepareBought(Member owner, BoughtItem item, long now) {
        item.owner = owner;
        item.create_time = now - item.days_ago * 86400L;
        item.expire_time = now + item.expires_in_days * 86400L;
        Coupon coupon = coupon(item.ref_id);
        Product product = product(item.ref_id);
        if (item.name == null) {
            item.name = coupon != null ? coupon.name : product.name;
        }
        if (item.image_url == null) {
            item.image_url = coupon != null ? coupon.image_url : product.image_url;
        }
        if (item.price == 0) {
            item.price = item.count * (coupon != null ? coupon.price : product.price);
        }
        if (item.used_store_code != null) {
            item.used_time = now - item.used_days_ago * 86400L;
            item.used_store_data = storeData(store(item.used_store_code));
        }
    }

    /**
     * The server's clock in seconds.
     */
    long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /**
     * The seed's text under this key, or the key itself.
     */
    String text(String key) {
        return texts.getOrDefault(key, key);
    }

    /**
     * A path starting with "/" becomes a full URL on this server; other values stay as they are.
     */
    String url(String path) {
        return path != null && path.startsWith("/") ? baseUrl + path : path;
    }

    Member memberByPhone(String phone) {
        if (phone == null) {
            return null;
        }
        for (Household household : households) {
            for (Member member : household.members) {
                if (phone.equals(member.phone)) {
                    return member;
                }
            }
        }
        return null;
    }

    Member memberByNationalId(String nationalId) {
        for (Household household : households) {
            for (Member member : household.members) {
                if (member.national_id.equals(nationalId)) {
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * The first item whose id (as idOf gives it) is the given one, or null.
     */
    static <T> T byId(List<T> items, Function<T, String> idOf, String id) {
        for (T item : items) {
            if (idOf.apply(item).equals(id)) {
                return item;
            }
        }
        return null;
    }

    Coupon coupon(String couponInfoId) {
        return byId(coupons, coupon -> coupon.coupon_info_id, couponInfoId);
    }

    Product product(String productId) {
        return byId(products, product -> product.product_id, productId);
    }

    Category category(String categoryId) {
        return byId(categories, category -> category.category_id, categoryId);
    }

    Store store(String storeCode) {
        return byId(stores, store -> store.store_code, storeCode);
    }

    Province province(String provinceId) {
        return byId(provinces, province -> province.province_id, provinceId);
    }

    /**
     * The city of the province with this id; null when the province is null.
     */
    City city(Province province, String cityId) {
        if (province != null) {
            for (City city : province.cities) {
                if (city.city_id.equals(cityId)) {
                    return city;
                }
            }
        }
        return null;
    }

    /**
     * The code of the store that put up the sticker, or null.
     */
    String stickerStore(String qrCode) {
        for (Sticker sticker : qr_stickers) {
            if (sticker.qr_code.equals(qrCode)) {
                return sticker.store_code;
            }
        }
        return null;
    }

    /**
     * Owner or employee record of a seller phone, or null.
     */
    Person sellerPerson(String phone) {
        for (Store store : stores) {
            if (phone.equals(store.mobile)) {
                return owner(store);
            }
            for (Person employee : store.store_employees) {
                if (phone.equals(employee.mobile)) {
                    return employee;
                }
            }
        }
        return null;
    }

    /**
     * Whether the phone is the store owner's or one of its employees'.
     */
    boolean worksAt(Store store, String phone) {
        if (phone.equals(store.mobile)) {
            return true;
        }
        for (Person employee : store.store_employees) {
            if (phone.equals(employee.mobile)) {
                return true;
            }
        }
        return false;
    }

    static Person owner(Store store) {
        Person owner = new Person();
        owner.name = store.name;
        owner.family = store.family;
        owner.national_id = store.national_id;
        owner.mobile = store.mobile;
        return owner;
    }

    /**
     * The app's short store data: code, name and address.
     */
    Map<String, Object> storeData(Store store) {
        return map("store_code", store.store_code, "name", store.store_name, "address", store.address);
    }

    /**
     * The app's StoreInfoObject.
     */
    Map<String, Object> storeInfo(Store store) {
        Province province = province(store.province_id);
        City city = city(province, store.city_id);
        return map("store_code", store.store_code, "name", store.store_name, "address", store.address,
                "province_name", province != null ? province.name : null, "city_name", city != null ? city.name : null,
                "area_name", store.area_name, "owner_name", store.name, "owner_family", store.family,
                "main_image", url(store.main_image), "location", store.location);
    }

    BoughtItem boughtItem(String qrToken) {
        for (Household household : households) {
            for (Member member : household.members) {
                for (BoughtItem item : member.bought) {
                    if (item.qr_token.equals(qrToken)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * NotUsed, Used or Expired (not used and past expire_time).
     */
    String status(BoughtItem item) {
        if ("Used".equals(item.status)) {
            return "Used";
        }
        return item.expire_time < now() ? "Expired" : "NotUsed";
    }

    /**
     * A fresh 16-digit token, unused by any bought item or user token.
     */
    String newToken() {
        while (true) {
            String token = randomDigits(16);
            boolean taken = boughtItem(token) != null;
            for (Household household : households) {
                for (Member member : household.members) {
                    taken |= token.equals(member.user_token);
                }
            }
            if (!taken) {
                return token;
            }
        }
    }

    /**
     * The app's Order (customer, with store_data) or EmployeeOrder (seller).
     */
    Map<String, Object> order(Purchase purchase) {
        return map("order_track_id", purchase.order_track_id, "create_time", purchase.create_time,
                "total_price", purchase.total_price, "subsidy_credit", purchase.subsidy_credit,
                "store_data", purchase.store_data, "order_objects", purchase.order_objects);
    }

    /**
     * Household ledger entry; the balance is changed by the caller.
     */
    Transaction addTransaction(Household household, String kind, long amount, String performer, List<Detail> details) {
        Transaction transaction = new Transaction();
        transaction.id = randomHex(24);
        transaction.kind = kind;
        transaction.total_price = amount;
        transaction.time = now();
        transaction.description = text("tx_" + kind);
        transaction.performer_name = performer;
        transaction.transaction_details = details;
        household.ledger.add(transaction);
        return transaction;
    }

    /**
     * Random decimal digits of this length, the first never 0.
     */
    static String randomDigits(int length) {
        StringBuilder digits = new StringBuilder();
        digits.append((char) ('1' + RANDOM.nextInt(9)));
        while (digits.length() < length) {
            digits.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return digits.toString();
    }

    static String randomHex(int length) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length) {
            hex.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return hex.toString();
    }

    /**
     * Any accepted form (+98..., 0098..., 09..., 98...) to 98XXXXXXXXXX; null when it is no mobile number.
     */
    static String normalizePhone(String raw) {
        if (raw == null) {
            return null;
        }
        String phone = raw.trim();
        if (phone.startsWith("+")) {
            phone = phone.substring(1);
        } else if (phone.startsWith("00")) {
            phone = phone.substring(2);
        } else if (phone.startsWith("0")) {
            phone = "98" + phone.substring(1);
        }
        return phone.matches("989\\d{9}") ? phone : null;
    }

    /**
     * An ordered map of alternating keys and values, the shape of every JSON answer.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The string under key, or null when it is missing or JSON null.
     */
    static String stringField(JsonObject data, String key) {
        JsonElement element = data.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * The number under key, or 0 when it is missing or JSON null.
     */
    static long longField(JsonObject data, String key) {
        JsonElement element = data.get(key);
        return element == null || element.isJsonNull() ? 0 : element.getAsLong();
    }

    /**
     * One page of a list: puts the page under listKey plus has_continue and next_start_id. A null,
     * empty or unknown startId gives page 1.
     */
    <T> Map<String, Object> page(String listKey, List<T> all, String startId, Function<T, String> idOf, Function<T, Object> viewOf) {
        int from = 0;
        for (int i = 0; startId != null && i < all.size(); i++) {
            if (startId.equals(idOf.apply(all.get(i)))) {
                from = i;
            }
        }
        int to = Math.min(all.size(), from + settings.page_size);
        List<Object> pageItems = new ArrayList<>();
        for (T item : all.subList(from, to)) {
            pageItems.add(viewOf.apply(item));
        }
        boolean hasContinue = to < all.size();
        return map(listKey, pageItems, "has_continue", hasContinue, "next_start_id", hasContinue ? idOf.apply(all.get(to)) : null);
    }

    /**
     * Newest first; of two with the same time, the one added later comes first.
     */
    static <T> List<T> newestFirst(List<T> list, Function<T, Long> timeOf) {
        List<T> sorted = new ArrayList<>(list);
        Collections.reverse(sorted);
        sorted.sort(Comparator.comparing(timeOf).reversed());
        return sorted;
    }
}
