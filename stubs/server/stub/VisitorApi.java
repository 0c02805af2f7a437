package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static stub.State.*;

/**
 * Part of the stand-in replacement of the app's backend (not the real server): the visitor calls
 * (posted to /visitor): the visitor's stores, categories, provinces and cities, pre-registered store
 * data, QR stickers, image upload forms, add, edit and delete store.
 */
class VisitorApi {

    /**
     * The store fields an edit may change (keys of the app's AddStoreInput).
     */
    private static final Set<String> EDITABLE = Set.of("store_code", "store_name", "guild_number", "province_id", "city_id",
            "village", "address", "area_name", "location", "main_image", "business_license", "name", "family", "national_id",
            "mobile", "phone", "postal_code", "sheba_number", "categories", "store_employees");

    private final State state;

    VisitorApi(State state) {
        this.state = state;
    }

    /**
     * The answer of one call, or null for a method the visitor side does not have.
     */
    Object handle(String method, JsonObject data, String phone) {
        switch (method) {
            case "getCategories": {
                List<Object> list = new ArrayList<>();
                for (Category category : state.categories) {
                    list.add(map("category_id", category.category_id, "name", category.name));
                }
                return map("categories", list);
            }
            case "getProvince": {
                List<Object> list = new ArrayList<>();
                for (Province province : state.provinces) {
                    list.add(map("province_id", province.province_id, "name", province.name));
                }
                return map("provinces", list);
            }
            case "getProvinceCity": {
                Province province = state.province(String.valueOf(stringField(data, "province_id")));
                return map("cities", province != null ? province.cities : List.of());
            }
            case "getVisitorStore": {
                List<Store> mine = new ArrayList<>();
                for (Store store : state.stores) {
                    if (phone.equals(store.visitor)) {
                        mine.add(store);
                    }
                }
                return state.page("stores", newestFirst(mine, store -> store.create_time), stringField(data, "start_id"),
                        store -> store.store_code, this::visitorStore);
            }
            case "getInitialStoreInfo": {
                for (InitialStore initial : state.initial_stores) {
                    if (initial.initial_code.equals(stringField(data, "initial_code"))) {
                        return map("store", visitorStore(initial.store));
                    }
                }
                return map("store", null);
            }
            case "getStoreCodeByQrCode": {
                String storeCode = state.stickerStore(String.valueOf(stringField(data, "qr_code")));
                if (storeCode == null) {
                    return map("status", "NotExist");
                }
                return map("status", "Exist", "store_code", storeCode);
            }
            case "uploadImage": {
                // The key waits in uploads for the file, which the app then posts to /upload.
                String fileName = String.valueOf(stringField(data, "file_name"));
                String key = "up/" + UUID.randomUUID() + "/" + fileName.substring(fileName.lastIndexOf('/') + 1);
                state.uploads.put(key, null);
                // The form's algorithm, credential, policy and signature are fixed placeholder
                // strings, and main_url points to this server's own /upload path. A real Amazon S3
                // browser-upload form would instead carry an AWS4-HMAC-SHA256 signature computed
                // over a signed policy, and would post to a storage bucket.
                return map("form_data", map("main_url", state.baseUrl + "/upload", "x_amz_algorithm", "STUB",
                        "x_amz_credential", "stub", "x_amz_date", String.valueOf(state.now()), "policy", "stub",
                        "x_amz_signature", "stub", "key", key, "download_url", state.baseUrl + "/files/" + key));
            }
            case "addStore": {
                Store store = StubServer.GSON.fromJson(data, Store.class);
                if (store.store_code != null && state.store(store.store_code) != null) {
                    return map("status", "Used");
                }
                store.visitor = phone;
                store.create_time = state.now();
                store.objects = new ArrayList<>();
                store.cashouts = new ArrayList<>();
                store.earnings = 0;
                check(store);
                state.stores.add(store);
                return map("status", "OK");
            }
            case "editStore":
                return editStore(data, phone);
            case "deleteStore": {
                // Orders and ledger keep the store's name in their own copy; objects and employees' access go with it.
                state.stores.remove(ownStore(stringField(data, "store_code"), phone));
                return map();
            }
            default:
                return null;
        }
    }

    /**
     * Changes the EDITABLE fields given in update_parameters. The edit is made and checked on a copy,
     * which then takes the store's place.
     */
    private Object editStore(JsonObject data, String phone) {
        Store store = ownStore(stringField(data, "store_code"), phone);
        JsonElement updateParameters = data.get("update_parameters");
        if (updateParameters == null || !updateParameters.isJsonObject()) {
            return map();
        }
        JsonObject changes = updateParameters.getAsJsonObject();
        String newCode = stringField(changes, "store_code");
        if (newCode != null && !newCode.equals(store.store_code) && state.store(newCode) != null) {
            throw Fail.generic();
        }
        Store edited = StubServer.GSON.fromJson(StubServer.GSON.toJsonTree(store), Store.class);
        try {
            for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
                if (!EDITABLE.contains(change.getKey())) {
                    continue;
                }
                Field field = Store.class.getDeclaredField(change.getKey());
                field.set(edited, StubServer.GSON.fromJson(change.getValue(), field.getGenericType()));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        check(edited);
        state.stores.set(state.stores.indexOf(store), edited);
        return map();
    }

    /**
     * A store this visitor registered, or ERROR_GENERIC.
     */
    private Store ownStore(String storeCode, String phone) {
        Store store = storeCode == null ? null : state.store(storeCode);
        if (store == null || !phone.equals(store.visitor)) {
            throw Fail.generic();
        }
        return store;
    }

    /**
     * The rules of the app's store form, plus known province, city and categories. Phones are normalised.
     */
    private void check(Store store) {
        Province province = state.province(String.valueOf(store.province_id));
        boolean ok = notEmpty(store.store_code) && notEmpty(store.store_name) && notEmpty(store.guild_number)
                && notEmpty(store.address) && notEmpty(store.name) && notEmpty(store.family) && notEmpty(store.postal_code)
                && store.location != null
                && String.valueOf(store.national_id).matches("\\d{10}") && String.valueOf(store.sheba_number).length() == 24
                && normalizePhone(store.mobile) != null && state.city(province, store.city_id) != null
                && store.categories != null && !store.categories.isEmpty();
        if (ok) {
            for (String categoryId : store.categories) {
                ok &= state.category(categoryId) != null;
            }
        }
        if (store.store_employees == null) {
            store.store_employees = new ArrayList<>();
        }
        for (Person employee : store.store_employees) {
            ok &= String.valueOf(employee.national_id).matches("\\d{10}") && normalizePhone(employee.mobile) != null;
        }
        if (!ok) {
            throw Fail.generic();
        }
        store.mobile = normalizePhone(store.mobile);
        for (Person employee : store.store_employees) {
            employee.mobile = normalizePhone(employee.mobile);
        }
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * The app's VisitorStoreObject.
     */
    private Map<String, Object> visitorStore(Store store) {
        Province province = store.province_id == null ? null : state.province(store.province_id);
        City city = state.city(province, store.city_id);
        List<Object> categories = new ArrayList<>();
        for (String categoryId : store.categories) {
            Category category = state.category(categoryId);
            if (category != null) {
                categories.add(map("category_id", category.category_id, "name", category.name));
            }
        }
        return map("store_code", store.store_code, "store_name", store.store_name, "guild_number", store.guild_number,
                "province", province == null ? null : map("province_id", province.province_id, "name", province.name),
                "city", city == null ? null : map("city_id", city.city_id, "name", city.name),
                "village", store.village, "address", store.address, "area_name", store.area_name, "location", store.location,
                "main_image", state.url(store.main_image), "business_license", store.business_license,
                "name", store.name, "family", store.family, "national_id", store.national_id, "mobile", store.mobile,
                "phone", store.phone, "postal_code", store.postal_code, "sheba_number", store.sheba_number,
                "categories", categories, "store_employees", store.store_employees);
    }
}
