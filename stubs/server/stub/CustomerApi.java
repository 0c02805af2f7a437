package stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stub.State.*;

/**
 * Part of the stand-in replacement of the app's backend (not the real server): the customer calls
 * (posted to /): catalogue, cart, wallet payment, bought items, family, stores, purchase token and
 * orders. Cart and bought lines are keyed "Coupon:<coupon_info_id>" or "Product:<product_id>".
 */
class CustomerApi {

    private final State state;

    CustomerApi(State state) {
        this.state = state;
    }

    /**
     * The answer of one call, or null for a method the customer side does not have.
     */
    Object handle(String method, JsonObject data, Member member) {
        Household household = member.home;
        switch (method) {
            case "getMainInfo":
                return map("item_cart_count", cartCount(member), "account_name", member.name + " " + member.family,
                        "account_city", member.city_name, "total_account_balance", household.allocation,
                        "remain_account_balance", household.balance);
            case "getWalletStatus": {
                List<Detail> rows = new ArrayList<>();
                rows.add(new Detail(state.text("wallet_allocation"), "", household.allocation));
                for (String kind : new String[]{"Buy", "Store", "Refund"}) {
                    long sum = 0;
                    int count = 0;
                    for (Transaction transaction : household.ledger) {
                        if (transaction.kind.equals(kind)) {
                            sum += Math.abs(transaction.total_price);
                            count++;
                        }
                    }
                    rows.add(new Detail(state.text("tx_" + kind), count + " " + state.text("count_unit"), sum));
                }
                return map("wallet_amount", household.balance, "wallet_details", rows);
            }
            case "getWalletTransactions":
                return state.page("transactions", newestFirst(household.ledger, transaction -> transaction.time),
                        stringField(data, "start_id"), transaction -> transaction.id,
                        transaction -> map("total_price", transaction.total_price, "time", transaction.time,
                                "description", transaction.description, "performer_name", transaction.performer_name,
                                "transaction_details", transaction.transaction_details));
            case "getFamilyInfo": {
                List<Object> others = new ArrayList<>();
                for (Member relative : household.members) {
                    if (relative != member) {
                        others.add(map("name", relative.name, "family", relative.family, "national_id", relative.national_id,
                                "is_head", relative.is_head,
                                "access_status", relative.access_status != null ? relative.access_status : "NoAccess"));
                    }
                }
                return map("user", user(member), "family_members", others);
            }
            case "addMemberAccess": {
                Member relative = relative(household, member, stringField(data, "member_national_id"));
                String phone = normalizePhone(stringField(data, "member_phone"));
                Member holder = state.memberByPhone(phone);
                String error = null;
                if (!member.is_head) {
                    error = "err_not_head";
                } else if (relative == null) {
                    error = "err_no_member";
                } else if (phone == null) {
                    error = "err_bad_phone";
                } else if (holder != null && holder != relative) {
                    error = "err_phone_taken";
                }
                if (error != null) {
                    return map("status", "Error", "error_message", state.text(error));
                }
                if (!phone.equals(relative.phone) || !"Done".equals(relative.access_status)) {
                    relative.access_status = "Pending";
                }
                relative.phone = phone;
                return map("status", "OK");
            }
            case "removeMemberAccess": {
                Member relative = relative(household, member, stringField(data, "member_national_id"));
                String error = null;
                if (!member.is_head) {
                    error = "err_not_head";
                } else if (relative == null) {
                    error = "err_no_member";
                }
                if (error != null) {
                    return map("status", "Error", "error_message", state.text(error));
                }
                // The member's sessions resolve through the phone, so they end here too.
                relative.phone = null;
                relative.access_status = "NoAccess";
                return map("status", "OK");
            }
            case "getStores": {
                String search = stringField(data, "search_text");
                search = search == null ? "" : search.trim().toLowerCase();
                List<Store> found = new ArrayList<>();
                for (Store store : state.stores) {
                    Map<String, Object> info = state.storeInfo(store);
                    String text = (store.store_name + " " + store.address + " " + info.get("city_name") + " " + store.area_name
                            + " " + store.store_code).toLowerCase();
                    if (text.contains(search)) {
                        found.add(store);
                    }
                }
                return state.page("stores", found, stringField(data, "start_id"), store -> store.store_code, state::storeInfo);
            }
            case "getStoreInfoByQrCode": {
                String storeCode = state.stickerStore(stringField(data, "qr_code"));
                Store store = storeCode == null ? null : state.store(storeCode);
                if (store == null) {
                    return map("status", "NotExist");
                }
                return map("status", "OK", "store", state.storeInfo(store));
            }
            case "getNearStores": {
                double fromLatitude = data.get("from_latitude").getAsDouble();
                double toLatitude = data.get("to_latitude").getAsDouble();
                double fromLongitude = data.get("from_longitude").getAsDouble();
                double toLongitude = data.get("to_longitude").getAsDouble();
                List<Object> found = new ArrayList<>();
                for (Store store : state.stores) {
                    if (store.location != null && found.size() < 200
                            && store.location.latitude >= Math.min(fromLatitude, toLatitude)
                            && store.location.latitude <= Math.max(fromLatitude, toLatitude)
                            && store.location.longitude >= Math.min(fromLongitude, toLongitude)
                            && store.location.longitude <= Math.max(fromLongitude, toLongitude)) {
                        found.add(state.storeInfo(store));
                    }
                }
                return map("stores", found);
            }
            case "getCategories": {
                List<Object> list = new ArrayList<>();
                for (Category category : state.categories) {
                    list.add(map("category_id", category.category_id, "name", category.name, "image_url", state.url(category.image_url)));
                }
                return map("categories", list);
            }
            case "getCategoryItemList": {
                String categoryId = stringField(data, "category_id");
                List<String> keys = new ArrayList<>();
                for (Coupon coupon : state.coupons) {
                    if (coupon.stock > 0 && (categoryId == null || categoryId.equals(coupon.category_id))) {
                        keys.add("Coupon:" + coupon.coupon_info_id);
                    }
                }
                for (Product product : state.products) {
                    if (product.stock > 0 && (categoryId == null || categoryId.equals(product.category_id))) {
                        keys.add("Product:" + product.product_id);
                    }
                }
                return state.page("category_items", keys, stringField(data, "start_id"), key -> key,
                        key -> itemObject(key, "cart_count", member.cart.getOrDefault(key, 0)));
            }
            case "actionCouponToCart":
                return setCartCount(member, "Coupon:" + stringField(data, "coupon_info_id"), (int) longField(data, "count"));
            case "actionProductToCart":
                return setCartCount(member, "Product:" + stringField(data, "product_id"), (int) longField(data, "count"));
            case "getCartItems": {
                List<Object> lines = new ArrayList<>();
                long total = 0;
                for (Map.Entry<String, Integer> line : member.cart.entrySet()) {
                    lines.add(itemObject(line.getKey(), "count", line.getValue()));
                    total += price(line.getKey()) * line.getValue();
                }
                return map("cart_items", lines, "total_count", total);
            }
            case "buyCart": {
                if (member.cart.isEmpty() || !inStock(member.cart.entrySet())) {
                    return map("status", "Impossible", "cart_object_count", cartCount(member));
                }
                Payment payment = new Payment();
                payment.token = randomHex(32);
                payment.customer = member.national_id;
                payment.state = "Pending";
                payment.expires = state.now() + state.settings.payment_ttl_s;
                for (Map.Entry<String, Integer> line : member.cart.entrySet()) {
                    payment.lines.add(new String[]{line.getKey(), String.valueOf(line.getValue())});
                    payment.amount += price(line.getKey()) * line.getValue();
                }
                state.payments.put(payment.token, payment);
                return map("status", "OK", "cart_object_count", cartCount(member), "payment_info", map("payment_token", payment.token,
                        "payment_amount", payment.amount, "reduction_amount", 0, "payment_description", state.text("payment_description")));
            }
            case "getPaymentOption": {
                Payment payment = state.payments.get(stringField(data, "payment_token"));
                if (payment == null || !payment.customer.equals(member.national_id) || !payment.state.equals("Pending")) {
                    return map("token_status", "Invalid");
                }
                if (state.now() > payment.expires) {
                    return map("token_status", "Expired");
                }
                if (household.balance < payment.amount) {
                    return map("token_status", "Impossible");
                }
                return map("token_status", "OK", "payment_option", map("provider", "Wallet"));
            }
            case "confirmPayment":
                return confirmPayment(member, state.payments.get(stringField(data, "payment_token")));
            case "getBoughtCoupons":
                return boughtPage(member, "Coupon", "coupons", stringField(data, "coupon_status"), stringField(data, "start_id"));
            case "getBoughtProducts":
                return boughtPage(member, "Product", "products", stringField(data, "product_status"), stringField(data, "start_id"));
            case "reverseBoughtCoupon": {
                BoughtItem item = state.boughtItem(stringField(data, "coupon_token"));
                if (item == null || item.owner != member) {
                    throw Fail.generic();
                }
                if (!state.status(item).equals("NotUsed")) {
                    return map("status", "Used", "total_wallet_amount", household.balance);
                }
                member.bought.remove(item);
                household.balance += item.price;
                restock(item.type + ":" + item.ref_id, item.count);
                List<Detail> details = new ArrayList<>();
                details.add(new Detail(item.name, item.count + " " + state.text("count_unit"), item.price));
                state.addTransaction(household, "Refund", item.price, null, details);
                return map("status", "OK", "total_wallet_amount", household.balance);
            }
            case "getUserToken":
                if (member.user_token == null || state.now() >= member.user_token_exp) {
                    member.user_token = state.newToken();
                    member.user_token_exp = state.now() + state.settings.user_token_ttl_s;
                }
                return map("user_token", member.user_token, "expired_time", member.user_token_exp);
            case "getTokenOrders": {
                boolean open = "Open".equals(stringField(data, "state"));
                List<Purchase> list = new ArrayList<>();
                for (Purchase purchase : state.orders) {
                    if (!purchase.customer.equals(member.national_id)) {
                        continue;
                    }
                    boolean openNow = purchase.state.equals("Open") && state.now() <= purchase.expires;
                    if (open ? openNow : purchase.state.equals("Done")) {
                        list.add(purchase);
                    }
                }
                return state.page("orders", newestFirst(list, purchase -> purchase.create_time), stringField(data, "start_id"),
                        purchase -> purchase.order_track_id, state::order);
            }
            default:
                return null;
        }
    }

    /**
     * The app's UserObject.
     */
    static Map<String, Object> user(Member member) {
        return map("name", member.name, "family", member.family, "phone", member.phone, "national_id", member.national_id,
                "is_head", member.is_head, "city_name", member.city_name);
    }

    /**
     * Another member of the household with this national id, or null.
     */
    private static Member relative(Household household, Member member, String nationalId) {
        for (Member relative : household.members) {
            if (relative != member && relative.national_id.equals(nationalId)) {
                return relative;
            }
        }
        return null;
    }

    private static int cartCount(Member member) {
        int total = 0;
        for (int count : member.cart.values()) {
            total += count;
        }
        return total;
    }

    private Coupon coupon(String key) {
        return key.startsWith("Coupon:") ? state.coupon(key.substring("Coupon:".length())) : null;
    }

    private Product product(String key) {
        return key.startsWith("Product:") ? state.product(key.substring("Product:".length())) : null;
    }

    private long price(String key) {
        return coupon(key) != null ? coupon(key).price : product(key).price;
    }

    private int stock(String key) {
        return coupon(key) != null ? coupon(key).stock : product(key).stock;
    }

    private void restock(String key, int delta) {
        if (coupon(key) != null) {
            coupon(key).stock += delta;
        } else if (product(key) != null) {
            product(key).stock += delta;
        }
    }

    private boolean inStock(Iterable<Map.Entry<String, Integer>> lines) {
        for (Map.Entry<String, Integer> line : lines) {
            if (line.getValue() > stock(line.getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The app's CategoryItemObject (countKey cart_count) or CartItemObject (countKey count).
     */
    private Map<String, Object> itemObject(String key, String countKey, int count) {
        Coupon coupon = coupon(key);
        Product product = product(key);
        if (coupon != null) {
            return map("type", "Coupon", "coupon_info", map("coupon_info_id", coupon.coupon_info_id, "name", coupon.name,
                    "price", coupon.price, "coupon_code", coupon.coupon_code, "price_description", coupon.price_description,
                    "image_url", state.url(coupon.image_url), "max_coupon_add_to_cart", coupon.max_coupon_add_to_cart),
                    countKey, count);
        }
        return map("type", "Product", "product_info", map("product_id", product.product_id, "name", product.name,
                "price", product.price, "price_description", product.price_description, "image_url", state.url(product.image_url)),
                countKey, count);
    }

    /**
     * count is the line's new absolute count; 0 removes the line.
     */
    private Object setCartCount(Member member, String key, int count) {
        if ((coupon(key) == null && product(key) == null) || count < 0) {
            throw Fail.generic();
        }
        int max = Math.min(stock(key), coupon(key) != null ? coupon(key).max_coupon_add_to_cart : product(key).max_count);
        if (count > max) {
            return map("status", "Impossible", "max_possible_count", max, "total_cart_count", cartCount(member));
        }
        if (count == 0) {
            member.cart.remove(key);
        } else {
            member.cart.put(key, count);
        }
        return map("status", "OK", "max_possible_count", max, "total_cart_count", cartCount(member));
    }

    /**
     * The wallet stands in for the payment gateway: a debit of the household balance.
     */
    private Object confirmPayment(Member member, Payment payment) {
        Household household = member.home;
        if (payment == null || !payment.customer.equals(member.national_id) || !payment.state.equals("Pending")
                || state.now() > payment.expires) {
            return map("payment_status", "Invalid");
        }
        if (household.balance < payment.amount) {
            return map("payment_status", "LowWallet");
        }
        List<Map.Entry<String, Integer>> lines = new ArrayList<>();
        for (String[] line : payment.lines) {
            lines.add(Map.entry(line[0], Integer.parseInt(line[1])));
        }
        if (!inStock(lines)) {
            return map("payment_status", "NotPaid");
        }
        household.balance -= payment.amount;
        List<Detail> details = new ArrayList<>();
        for (Map.Entry<String, Integer> line : lines) {
            Coupon coupon = coupon(line.getKey());
            Product product = product(line.getKey());
            BoughtItem item = new BoughtItem();
            item.qr_token = state.newToken();
            item.type = coupon != null ? "Coupon" : "Product";
            item.ref_id = coupon != null ? coupon.coupon_info_id : product.product_id;
            item.name = coupon != null ? coupon.name : product.name;
            item.image_url = coupon != null ? coupon.image_url : product.image_url;
            item.count = line.getValue();
            item.price = price(line.getKey()) * item.count;
            item.status = "NotUsed";
            item.create_time = state.now();
            item.expire_time = state.now() + (coupon != null ? coupon.valid_days : product.valid_days) * 86400L;
            item.owner = member;
            member.bought.add(item);
            restock(line.getKey(), -item.count);
            details.add(new Detail(item.name, item.count + " " + state.text("count_unit"), item.price));
        }
        member.cart.clear();
        payment.state = "Paid";
        state.addTransaction(household, "Buy", -payment.amount, null, details);
        String trackCode = randomDigits(10);
        return map("payment_status", "OK", "user_message", state.text("payment_ok"), "total_amount", payment.amount,
                "track_code", trackCode, "share_string", state.text("payment_share") + " " + trackCode);
    }

    /**
     * Bought coupons or products of the user with the given effective status, newest first.
     */
    private Object boughtPage(Member member, String type, String listKey, String status, String startId) {
        List<BoughtItem> list = new ArrayList<>();
        for (BoughtItem item : member.bought) {
            if (item.type.equals(type) && (status == null || status.equals(state.status(item)))) {
                list.add(item);
            }
        }
        return state.page(listKey, newestFirst(list, item -> item.create_time), startId, item -> item.qr_token, item -> {
            Map<String, Object> view = map("qr_token", item.qr_token, "name", item.name, "count", item.count, "price", item.price,
                    "image_url", state.url(item.image_url), "status", state.status(item), "expire_time", item.expire_time);
            if (type.equals("Product")) {
                view.put("product_id", item.ref_id);
                view.put("create_time", item.create_time);
                view.put("used_time", item.used_time);
                view.put("used_store_data", item.used_store_data);
            }
            return view;
        });
    }
}
