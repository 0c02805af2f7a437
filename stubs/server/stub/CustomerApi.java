// Stand-in replacement of the app's backend for local runs and tests (not the real server).
// CustomerApi.java: the customer calls (posted to /): catalogue, cart, wallet payment, bought items,
// family, stores, purchase token and orders.
package stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stub.State.*;

class CustomerApi {

    private final State st;

    CustomerApi(State st) {
        this.st = st;
    }

    /** The answer of one call, or null for a method the customer side does not have. */
    Object handle(String method, JsonObject d, Member me) {
        Household h = me.home;
        switch (method) {
            case "getMainInfo":
                return m("item_cart_count", cartCount(me), "account_name", me.name + " " + me.family,
                        "account_city", me.city_name, "total_account_balance", h.allocation, "remain_account_balance", h.balance);
            case "getWalletStatus": {
                List<Detail> rows = new ArrayList<>();
                rows.add(new Detail(st.t("wallet_allocation"), "", h.allocation));
                for (String kind : new String[]{"Buy", "Store", "Refund"}) {
                    long sum = 0;
                    int n = 0;
                    for (Tx t : h.ledger) if (t.kind.equals(kind)) { sum += Math.abs(t.total_price); n++; }
                    rows.add(new Detail(st.t("tx_" + kind), n + " " + st.t("count_unit"), sum));
                }
                return m("wallet_amount", h.balance, "wallet_details", rows);
            }
            case "getWalletTransactions":
                return st.page("transactions", newestFirst(h.ledger, t -> t.time), str(d, "start_id"), t -> t.id,
                        t -> m("total_price", t.total_price, "time", t.time, "description", t.description,
                                "performer_name", t.performer_name, "transaction_details", t.transaction_details));
            case "getFamilyInfo": {
                List<Object> others = new ArrayList<>();
                for (Member x : h.members) {
                    if (x != me) {
                        others.add(m("name", x.name, "family", x.family, "national_id", x.national_id, "is_head", x.is_head,
                                "access_status", x.access_status != null ? x.access_status : "NoAccess"));
                    }
                }
                return m("user", user(me), "family_members", others);
            }
            case "addMemberAccess": {
                Member x = member(h, me, str(d, "member_national_id"));
                String phone = State.phone(str(d, "member_phone"));
                Member holder = st.memberByPhone(phone);
                String err = !me.is_head ? "err_not_head" : x == null ? "err_no_member" : phone == null ? "err_bad_phone"
                        : holder != null && holder != x ? "err_phone_taken" : null;
                if (err != null) return m("status", "Error", "error_message", st.t(err));
                if (!phone.equals(x.phone) || !"Done".equals(x.access_status)) x.access_status = "Pending";
                x.phone = phone;
                return m("status", "OK");
            }
            case "removeMemberAccess": {
                Member x = member(h, me, str(d, "member_national_id"));
                String err = !me.is_head ? "err_not_head" : x == null ? "err_no_member" : null;
                if (err != null) return m("status", "Error", "error_message", st.t(err));
                // The member's sessions resolve through the phone, so they end here too.
                x.phone = null;
                x.access_status = "NoAccess";
                return m("status", "OK");
            }
            case "getStores": {
                String q = str(d, "search_text");
                q = q == null ? "" : q.trim().toLowerCase();
                List<Store> found = new ArrayList<>();
                for (Store s : st.stores) {
                    Map<String, Object> info = st.storeInfo(s);
                    String text = (s.store_name + " " + s.address + " " + info.get("city_name") + " " + s.area_name + " " + s.store_code).toLowerCase();
                    if (text.contains(q)) found.add(s);
                }
                return st.page("stores", found, str(d, "start_id"), s -> s.store_code, st::storeInfo);
            }
            case "getStoreInfoByQrCode": {
                String code = st.stickerStore(str(d, "qr_code"));
                Store s = code == null ? null : st.store(code);
                return s == null ? m("status", "NotExist") : m("status", "OK", "store", st.storeInfo(s));
            }
            case "getNearStores": {
                double lat1 = d.get("from_latitude").getAsDouble(), lat2 = d.get("to_latitude").getAsDouble();
                double lng1 = d.get("from_longitude").getAsDouble(), lng2 = d.get("to_longitude").getAsDouble();
                List<Object> found = new ArrayList<>();
                for (Store s : st.stores) {
                    if (s.location != null && found.size() < 200
                            && s.location.latitude >= Math.min(lat1, lat2) && s.location.latitude <= Math.max(lat1, lat2)
                            && s.location.longitude >= Math.min(lng1, lng2) && s.location.longitude <= Math.max(lng1, lng2)) {
                        found.add(st.storeInfo(s));
                    }
                }
                return m("stores", found);
            }
            case "getCategories": {
                List<Object> list = new ArrayList<>();
                for (Category c : st.categories) list.add(m("category_id", c.category_id, "name", c.name, "image_url", st.url(c.image_url)));
                return m("categories", list);
            }
            case "getCategoryItemList": {
                String cat = str(d, "category_id");
                List<String> keys = new ArrayList<>();
                for (Coupon c : st.coupons) if (c.stock > 0 && (cat == null || cat.equals(c.category_id))) keys.add("Coupon:" + c.coupon_info_id);
                for (Product p : st.products) if (p.stock > 0 && (cat == null || cat.equals(p.category_id))) keys.add("Product:" + p.product_id);
                return st.page("category_items", keys, str(d, "start_id"), k -> k, k -> line(k, "cart_count", me.cart.getOrDefault(k, 0)));
            }
            case "actionCouponToCart":
                return toCart(me, "Coupon:" + str(d, "coupon_info_id"), (int) num(d, "count"));
            case "actionProductToCart":
                return toCart(me, "Product:" + str(d, "product_id"), (int) num(d, "count"));
            case "getCartItems": {
                List<Object> lines = new ArrayList<>();
                long total = 0;
                for (Map.Entry<String, Integer> e : me.cart.entrySet()) {
                    lines.add(line(e.getKey(), "count", e.getValue()));
                    total += price(e.getKey()) * e.getValue();
                }
                return m("cart_items", lines, "total_count", total);
            }
            case "buyCart": {
                if (me.cart.isEmpty() || !inStock(me.cart.entrySet())) return m("status", "Impossible", "cart_object_count", cartCount(me));
                Payment p = new Payment();
                p.token = hex(32);
                p.customer = me.national_id;
                p.state = "Pending";
                p.expires = st.now() + st.settings.payment_ttl_s;
                for (Map.Entry<String, Integer> e : me.cart.entrySet()) {
                    p.lines.add(new String[]{e.getKey(), String.valueOf(e.getValue())});
                    p.amount += price(e.getKey()) * e.getValue();
                }
                st.payments.put(p.token, p);
                return m("status", "OK", "cart_object_count", cartCount(me), "payment_info", m("payment_token", p.token,
                        "payment_amount", p.amount, "reduction_amount", 0, "payment_description", st.t("payment_description")));
            }
            case "getPaymentOption": {
                Payment p = st.payments.get(str(d, "payment_token"));
                if (p == null || !p.customer.equals(me.national_id) || !p.state.equals("Pending")) return m("token_status", "Invalid");
                if (st.now() > p.expires) return m("token_status", "Expired");
                if (h.balance < p.amount) return m("token_status", "Impossible");
                return m("token_status", "OK", "payment_option", m("provider", "Wallet"));
            }
            case "confirmPayment":
                return confirmPayment(me, st.payments.get(str(d, "payment_token")));
            case "getBoughtCoupons":
                return bought(me, "Coupon", "coupons", str(d, "coupon_status"), str(d, "start_id"));
            case "getBoughtProducts":
                return bought(me, "Product", "products", str(d, "product_status"), str(d, "start_id"));
            case "reverseBoughtCoupon": {
                Bought b = st.bought(str(d, "coupon_token"));
                if (b == null || b.owner != me) throw Fail.generic();
                if (!st.status(b).equals("NotUsed")) return m("status", "Used", "total_wallet_amount", h.balance);
                me.bought.remove(b);
                h.balance += b.price;
                restock(b.type + ":" + b.ref_id, b.count);
                List<Detail> details = new ArrayList<>();
                details.add(new Detail(b.name, b.count + " " + st.t("count_unit"), b.price));
                st.addTx(h, "Refund", b.price, null, details);
                return m("status", "OK", "total_wallet_amount", h.balance);
            }
            case "getUserToken":
                if (me.user_token == null || st.now() >= me.user_token_exp) {
                    me.user_token = st.newToken();
                    me.user_token_exp = st.now() + st.settings.user_token_ttl_s;
                }
                return m("user_token", me.user_token, "expired_time", me.user_token_exp);
            case "getTokenOrders": {
                boolean open = "Open".equals(str(d, "state"));
                List<Purchase> list = new ArrayList<>();
                for (Purchase p : st.orders) {
                    if (p.customer.equals(me.national_id)
                            && (open ? p.state.equals("Open") && st.now() <= p.expires : p.state.equals("Done"))) list.add(p);
                }
                return st.page("orders", newestFirst(list, p -> p.create_time), str(d, "start_id"), p -> p.order_track_id, st::order);
            }
            default:
                return null;
        }
    }

    /** The app's UserObject. */
    static Map<String, Object> user(Member me) {
        return m("name", me.name, "family", me.family, "phone", me.phone, "national_id", me.national_id,
                "is_head", me.is_head, "city_name", me.city_name);
    }

    private static Member member(Household h, Member me, String nationalId) {
        for (Member x : h.members) if (x != me && x.national_id.equals(nationalId)) return x;
        return null;
    }

    private static int cartCount(Member me) {
        int n = 0;
        for (int c : me.cart.values()) n += c;
        return n;
    }

    // Cart and bought lines are keyed "Coupon:<coupon_info_id>" or "Product:<product_id>".
    private Coupon coupon(String key) { return key.startsWith("Coupon:") ? st.coupon(key.substring(7)) : null; }
    private Product product(String key) { return key.startsWith("Product:") ? st.product(key.substring(8)) : null; }
    private long price(String key) { return coupon(key) != null ? coupon(key).price : product(key).price; }
    private int stock(String key) { return coupon(key) != null ? coupon(key).stock : product(key).stock; }

    private void restock(String key, int delta) {
        if (coupon(key) != null) coupon(key).stock += delta;
        else if (product(key) != null) product(key).stock += delta;
    }

    private boolean inStock(Iterable<Map.Entry<String, Integer>> lines) {
        for (Map.Entry<String, Integer> e : lines) if (e.getValue() > stock(e.getKey())) return false;
        return true;
    }

    /** The app's CategoryItemObject (countKey cart_count) or CartItemObject (countKey count). */
    private Map<String, Object> line(String key, String countKey, int count) {
        Coupon c = coupon(key);
        Product p = product(key);
        if (c != null) {
            return m("type", "Coupon", "coupon_info", m("coupon_info_id", c.coupon_info_id, "name", c.name, "price", c.price,
                    "coupon_code", c.coupon_code, "price_description", c.price_description, "image_url", st.url(c.image_url),
                    "max_coupon_add_to_cart", c.max_coupon_add_to_cart), countKey, count);
        }
        return m("type", "Product", "product_info", m("product_id", p.product_id, "name", p.name, "price", p.price,
                "price_description", p.price_description, "image_url", st.url(p.image_url)), countKey, count);
    }

    /** count is the line's new absolute count; 0 removes the line. */
    private Object toCart(Member me, String key, int count) {
        if ((coupon(key) == null && product(key) == null) || count < 0) throw Fail.generic();
        int max = Math.min(stock(key), coupon(key) != null ? coupon(key).max_coupon_add_to_cart : product(key).max_count);
        if (count > max) return m("status", "Impossible", "max_possible_count", max, "total_cart_count", cartCount(me));
        if (count == 0) me.cart.remove(key);
        else me.cart.put(key, count);
        return m("status", "OK", "max_possible_count", max, "total_cart_count", cartCount(me));
    }

    /** The wallet stands in for the payment gateway: a debit of the household balance. */
    private Object confirmPayment(Member me, Payment p) {
        Household h = me.home;
        if (p == null || !p.customer.equals(me.national_id) || !p.state.equals("Pending") || st.now() > p.expires) {
            return m("payment_status", "Invalid");
        }
        if (h.balance < p.amount) return m("payment_status", "LowWallet");
        List<Map.Entry<String, Integer>> lines = new ArrayList<>();
        for (String[] l : p.lines) lines.add(Map.entry(l[0], Integer.parseInt(l[1])));
        if (!inStock(lines)) return m("payment_status", "NotPaid");
        h.balance -= p.amount;
        List<Detail> details = new ArrayList<>();
        for (Map.Entry<String, Integer> l : lines) {
            Coupon c = coupon(l.getKey());
            Product pr = product(l.getKey());
            Bought b = new Bought();
            b.qr_token = st.newToken();
            b.type = c != null ? "Coupon" : "Product";
            b.ref_id = c != null ? c.coupon_info_id : pr.product_id;
            b.name = c != null ? c.name : pr.name;
            b.image_url = c != null ? c.image_url : pr.image_url;
            b.count = l.getValue();
            b.price = price(l.getKey()) * b.count;
            b.status = "NotUsed";
            b.create_time = st.now();
            b.expire_time = st.now() + (c != null ? c.valid_days : pr.valid_days) * 86400L;
            b.owner = me;
            me.bought.add(b);
            restock(l.getKey(), -b.count);
            details.add(new Detail(b.name, b.count + " " + st.t("count_unit"), b.price));
        }
        me.cart.clear();
        p.state = "Paid";
        st.addTx(h, "Buy", -p.amount, null, details);
        String track = digits(10);
        return m("payment_status", "OK", "user_message", st.t("payment_ok"), "total_amount", p.amount,
                "track_code", track, "share_string", st.t("payment_share") + " " + track);
    }

    /** Bought coupons or products of the user with the given effective status, newest first. */
    private Object bought(Member me, String type, String listKey, String status, String startId) {
        List<Bought> list = new ArrayList<>();
        for (Bought b : me.bought) if (b.type.equals(type) && (status == null || status.equals(st.status(b)))) list.add(b);
        return st.page(listKey, newestFirst(list, b -> b.create_time), startId, b -> b.qr_token, b -> {
            Map<String, Object> v = m("qr_token", b.qr_token, "name", b.name, "count", b.count, "price", b.price,
                    "image_url", st.url(b.image_url), "status", st.status(b), "expire_time", b.expire_time);
            if (type.equals("Product")) {
                v.put("product_id", b.ref_id);
                v.put("create_time", b.create_time);
                v.put("used_time", b.used_time);
                v.put("used_store_data", b.used_store_data);
            }
            return v;
        });
    }
}
