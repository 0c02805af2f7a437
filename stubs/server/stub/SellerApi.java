package stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stub.State.*;

/**
 * Part of the stand-in replacement of the app's backend (not the real server): the seller calls
 * (posted to /store): employee stores, bought-item check and use, store objects, invoices on a
 * customer's purchase token, orders, income and cashouts.
 */
class SellerApi {

    private final State state;

    SellerApi(State state) {
        this.state = state;
    }

    /**
     * The answer of one call, or null for a method the seller side does not have.
     */
    Object handle(String method, JsonObject data, String phone) {
        if (method.equals("getEmployeeStores")) {
            List<Object> list = new ArrayList<>();
            for (Store store : state.stores) {
                if (state.worksAt(store, phone)) {
                    list.add(state.storeData(store));
                }
            }
            return map("employee_stores", list);
        }
        if (method.equals("ackPurchase")) {
            return ackPurchase(phone, stringField(data, "purchase_track_id"), stringField(data, "action"));
        }
        // Every other call names the store; the caller must work there.
        Store store = state.store(String.valueOf(stringField(data, "store_code")));
        if (store == null || !state.worksAt(store, phone)) {
            throw Fail.generic();
        }
        switch (method) {
            case "getAccountInfo": {
                Person employee = state.sellerPerson(phone);
                for (Person person : store.store_employees) {
                    if (phone.equals(person.mobile)) {
                        employee = person;
                    }
                }
                if (phone.equals(store.mobile)) {
                    employee = owner(store);
                }
                return map("employee", employee, "employee_store", state.storeData(store), "income", store.earnings,
                        "show_income", phone.equals(store.mobile));
            }
            case "getWalletStatus":
                return walletStatus(store);
            case "getStoreCashouts":
                return state.page("cashouts", newestFirst(store.cashouts, cashout -> cashout.create_time),
                        stringField(data, "start_id"), cashout -> cashout.id,
                        cashout -> map("create_time", cashout.create_time, "amount", cashout.amount,
                                "description", cashout.description, "status", cashout.status));
            case "getStoreOrders": {
                List<Purchase> list = new ArrayList<>();
                for (Purchase purchase : state.orders) {
                    if (purchase.store_code.equals(store.store_code) && purchase.state.equals("Done")) {
                        list.add(purchase);
                    }
                }
                return state.page("orders", newestFirst(list, purchase -> purchase.create_time), stringField(data, "start_id"),
                        purchase -> purchase.order_track_id, state::order);
            }
            case "getStoreObjects": {
                // Bulk also lists BulkPrice objects: the selection screen takes both.
                String type = String.valueOf(stringField(data, "object_type"));
                List<StoreObject> list = new ArrayList<>();
                for (StoreObject object : store.objects) {
                    if (object.object_type.equals(type) || type.equals("Bulk") && object.object_type.equals("BulkPrice")) {
                        list.add(object);
                    }
                }
                return state.page("objects", list, stringField(data, "start_id"), object -> object.object_id, object -> object);
            }
            case "addStoreObject":
                return addStoreObject(store, data);
            case "getObjectByBarcode": {
                String objectId = String.valueOf(stringField(data, "object_id"));
                StoreObject object = object(store, objectId);
                if (object != null && object.object_type.equals("General") && object.total_price > 0) {
                    return map("status", "OK", "has_price", true, "object", line(objectId, object.object_name, object.total_price));
                }
                // Without a price here, the name still comes from this store, the barcode catalogue or another store.
                String name = object != null ? object.object_name : null;
                for (StoreObject known : state.barcode_catalog) {
                    if (name == null && known.object_id.equals(objectId)) {
                        name = known.object_name;
                    }
                }
                for (Store other : state.stores) {
                    if (name == null && object(other, objectId) != null) {
                        name = object(other, objectId).object_name;
                    }
                }
                if (name == null) {
                    return map("status", "NotFound");
                }
                return map("status", "OK", "has_price", false, "object", line(objectId, name, 0));
            }
            case "createInvoice":
                return createInvoice(store, data);
            case "checkValidateItem": {
                BoughtItem item = state.boughtItem(String.valueOf(stringField(data, "qr_token")));
                if (item == null) {
                    return map("status", "NotValid");
                }
                return map("status", checkStatus(store, item), "item", itemObject(item));
            }
            case "useItem": {
                BoughtItem item = state.boughtItem(String.valueOf(stringField(data, "qr_token")));
                if (item == null) {
                    return map("status", "NotValid");
                }
                String status = checkStatus(store, item);
                if (!status.equals("Valid")) {
                    return map("status", status);
                }
                item.status = "Used";
                item.used_time = state.now();
                item.used_store_code = store.store_code;
                item.used_store_data = state.storeData(store);
                store.earnings += item.price;
                return map("status", "OK");
            }
            default:
                return null;
        }
    }

    /**
     * The store's earnings, and what they came from: paid invoices, used coupons and used products.
     */
    private Object walletStatus(Store store) {
        long invoices = 0;
        long coupons = 0;
        long products = 0;
        int invoiceCount = 0;
        int couponCount = 0;
        int productCount = 0;
        for (Purchase purchase : state.orders) {
            if (purchase.store_code.equals(store.store_code) && purchase.state.equals("Done")) {
                invoices += purchase.subsidy_credit;
                invoiceCount++;
            }
        }
        for (Household household : state.households) {
            for (Member member : household.members) {
                for (BoughtItem item : member.bought) {
                    if (!store.store_code.equals(item.used_store_code)) {
                        continue;
                    }
                    if (item.type.equals("Coupon")) {
                        coupons += item.price;
                        couponCount++;
                    } else {
                        products += item.price;
                        productCount++;
                    }
                }
            }
        }
        String unit = " " + state.text("count_unit");
        return map("wallet_amount", store.earnings, "wallet_details", List.of(
                new Detail(state.text("income_invoices"), invoiceCount + unit, invoices),
                new Detail(state.text("income_coupons"), couponCount + unit, coupons),
                new Detail(state.text("income_products"), productCount + unit, products)));
    }

    /**
     * Adds a General object, or with can_edit changes the price (and a given name) of the one with this id.
     */
    private Object addStoreObject(Store store, JsonObject data) {
        String objectId = stringField(data, "object_id");
        String name = stringField(data, "object_name");
        long price = longField(data, "price");
        if (objectId == null || objectId.isEmpty() || price < 0) {
            throw Fail.generic();
        }
        StoreObject object = object(store, objectId);
        if (object != null) {
            if (!data.has("can_edit") || !data.get("can_edit").getAsBoolean()) {
                return map("status", "Exist");
            }
            object.total_price = price;
            if (name != null && !name.isEmpty()) {
                object.object_name = name;
            }
            return map("status", "OK");
        }
        if (name == null || name.trim().isEmpty()) {
            throw Fail.generic();
        }
        store.objects.add(line(objectId, name, price));
        return map("status", "OK");
    }

    private static StoreObject object(Store store, String objectId) {
        for (StoreObject object : store.objects) {
            if (object.object_id.equals(objectId)) {
                return object;
            }
        }
        return null;
    }

    /**
     * A General invoice line with count 1 (the app adds it as it is).
     */
    private static StoreObject line(String objectId, String name, long price) {
        StoreObject line = new StoreObject();
        line.object_id = objectId;
        line.object_name = name;
        line.object_type = "General";
        line.total_price = price;
        line.count = 1;
        return line;
    }

    /**
     * Valid, Used, Expired, or NotValid when the coupon's category is not one the store accepts.
     */
    private String checkStatus(Store store, BoughtItem item) {
        String status = state.status(item);
        if (!status.equals("NotUsed")) {
            return status;
        }
        Coupon coupon = item.type.equals("Coupon") ? state.coupon(item.ref_id) : null;
        return coupon != null && !store.categories.contains(coupon.category_id) ? "NotValid" : "Valid";
    }

    /**
     * The app's ItemObject (the coupon's picture is img_url there).
     */
    private Map<String, Object> itemObject(BoughtItem item) {
        Map<String, Object> view = map("qr_token", item.qr_token, "name", item.name, "count", item.count, "price", item.price);
        if (item.type.equals("Coupon")) {
            view.put("img_url", state.url(item.image_url));
            return map("type", "Coupon", "coupon", view);
        }
        return map("type", "Product", "product", view);
    }

    /**
     * The credit of the customer's household pays for the invoice (up to its balance).
     */
    private Object createInvoice(Store store, JsonObject data) {
        String token = stringField(data, "user_token");
        Member customer = null;
        for (Household household : state.households) {
            for (Member member : household.members) {
                if (token != null && token.equals(member.user_token) && state.now() < member.user_token_exp) {
                    customer = member;
                }
            }
        }
        if (customer == null) {
            return map("inquiry_status", "InvalidUserToken");
        }
        if (!data.has("invoice_objects") || !data.get("invoice_objects").isJsonArray()) {
            throw Fail.generic();
        }
        StoreObject[] lines = StubServer.GSON.fromJson(data.get("invoice_objects"), StoreObject[].class);
        if (lines.length == 0) {
            throw Fail.generic();
        }
        Purchase purchase = new Purchase();
        for (StoreObject line : lines) {
            if (line.object_id == null || object(store, line.object_id) == null || line.total_price < 0) {
                throw Fail.generic();
            }
            purchase.order_objects.add(line);
            purchase.total_price += line.total_price;
        }
        long credit = customer.home.balance;
        purchase.order_track_id = randomDigits(12);
        purchase.store_code = store.store_code;
        purchase.store_data = state.storeData(store);
        purchase.customer = customer.national_id;
        purchase.state = "Open";
        purchase.subsidy_credit = Math.min(purchase.total_price, credit);
        purchase.create_time = state.now();
        purchase.expires = state.now() + state.settings.invoice_ttl_s;
        state.orders.add(purchase);
        return map("inquiry_status", credit >= purchase.total_price ? "EnoughCredit" : "NotEnoughCredit",
                "subsidy_credit", purchase.subsidy_credit, "purchase_track_id", purchase.order_track_id);
    }

    /**
     * Done or Cancel of an open invoice; the invoice's store must be one the caller works at.
     */
    private Object ackPurchase(String phone, String trackId, String action) {
        Purchase purchase = null;
        for (Purchase order : state.orders) {
            if (order.order_track_id.equals(trackId)) {
                purchase = order;
            }
        }
        Store store = purchase == null ? null : state.store(purchase.store_code);
        if (store == null || !state.worksAt(store, phone) || !purchase.state.equals("Open")) {
            return map("ack_status", "NotValid");
        }
        if (state.now() > purchase.expires) {
            return map("ack_status", "Expired");
        }
        if ("Cancel".equals(action)) {
            purchase.state = "Cancel";
            return map("ack_status", "Cancel");
        }
        if (!"Done".equals(action)) {
            throw Fail.generic();
        }
        Member customer = state.memberByNationalId(purchase.customer);
        Household household = customer.home;
        if (household.balance < purchase.subsidy_credit) {
            return map("ack_status", "Impossible");
        }
        household.balance -= purchase.subsidy_credit;
        List<Detail> details = new ArrayList<>();
        for (StoreObject line : purchase.order_objects) {
            String amount = line.object_type.equals("Bulk") ? line.value + " " + line.unit : line.count + " " + state.text("count_unit");
            details.add(new Detail(line.object_name, amount, line.total_price));
        }
        state.addTransaction(household, "Store", -purchase.subsidy_credit, store.store_name, details);
        store.earnings += purchase.subsidy_credit;
        purchase.state = "Done";
        purchase.create_time = state.now();
        return map("ack_status", "Done");
    }
}
