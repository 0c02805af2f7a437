// Stand-in replacement of the app's backend for local runs and tests (not the real server).
// VisitorApi.java: the visitor calls (posted to /visitor): the visitor's stores, categories, provinces
// and cities, pre-registered store data, QR stickers, image upload forms, add, edit and delete store.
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

class VisitorApi {

    /** The store fields an edit may change (keys of the app's AddStoreInput). */
    private static final Set<String> EDITABLE = Set.of("store_code", "store_name", "guild_number", "province_id", "city_id",
            "village", "address", "area_name", "location", "main_image", "business_license", "name", "family", "national_id",
            "mobile", "phone", "postal_code", "sheba_number", "categories", "store_employees");

    private final State st;

    VisitorApi(State st) {
        this.st = st;
    }

    /** The answer of one call, or null for a method the visitor side does not have. */
    Object handle(String method, JsonObject d, String phone) {
        switch (method) {
            case "getCategories": {
                List<Object> list = new ArrayList<>();
                for (Category c : st.categories) list.add(m("category_id", c.category_id, "name", c.name));
                return m("categories", list);
            }
            case "getProvince": {
                List<Object> list = new ArrayList<>();
                for (Province p : st.provinces) list.add(m("province_id", p.province_id, "name", p.name));
                return m("provinces", list);
            }
            case "getProvinceCity": {
                Province p = st.province(String.valueOf(str(d, "province_id")));
                return m("cities", p != null ? p.cities : List.of());
            }
            case "getVisitorStore": {
                List<Store> mine = new ArrayList<>();
                for (Store s : st.stores) if (phone.equals(s.visitor)) mine.add(s);
                return st.page("stores", newestFirst(mine, s -> s.create_time), str(d, "start_id"), s -> s.store_code, this::visitorStore);
            }
            case "getInitialStoreInfo": {
                for (Initial i : st.initial_stores) {
                    if (i.initial_code.equals(str(d, "initial_code"))) return m("store", visitorStore(i.store));
                }
                return m("store", null);
            }
            case "getStoreCodeByQrCode": {
                String code = st.stickerStore(String.valueOf(str(d, "qr_code")));
                return code == null ? m("status", "NotExist") : m("status", "Exist", "store_code", code);
            }
            case "uploadImage": {
                String file = String.valueOf(str(d, "file_name"));
                String key = "up/" + UUID.randomUUID() + "/" + file.substring(file.lastIndexOf('/') + 1);
                st.uploads.put(key, null);
                return m("form_data", m("main_url", st.base + "/upload", "x_amz_algorithm", "STUB", "x_amz_credential", "stub",
                        "x_amz_date", String.valueOf(st.now()), "policy", "stub", "x_amz_signature", "stub", "key", key,
                        "download_url", st.base + "/files/" + key));
            }
            case "addStore": {
                Store s = StubServer.GSON.fromJson(d, Store.class);
                if (s.store_code != null && st.store(s.store_code) != null) return m("status", "Used");
                s.visitor = phone;
                s.create_time = st.now();
                s.objects = new ArrayList<>();
                s.cashouts = new ArrayList<>();
                s.earnings = 0;
                check(s);
                st.stores.add(s);
                return m("status", "OK");
            }
            case "editStore": {
                Store s = own(str(d, "store_code"), phone);
                JsonElement u = d.get("update_parameters");
                if (u == null || !u.isJsonObject()) return m();
                JsonObject changes = u.getAsJsonObject();
                String newCode = str(changes, "store_code");
                if (newCode != null && !newCode.equals(s.store_code) && st.store(newCode) != null) throw Fail.generic();
                // The edit is made and checked on a copy, which then takes the store's place.
                Store edited = StubServer.GSON.fromJson(StubServer.GSON.toJsonTree(s), Store.class);
                try {
                    for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
                        if (!EDITABLE.contains(e.getKey())) continue;
                        Field f = Store.class.getDeclaredField(e.getKey());
                        f.set(edited, StubServer.GSON.fromJson(e.getValue(), f.getGenericType()));
                    }
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
                check(edited);
                st.stores.set(st.stores.indexOf(s), edited);
                return m();
            }
            case "deleteStore": {
                // Orders and ledger keep the store's name in their own copy; objects and employees' access go with it.
                st.stores.remove(own(str(d, "store_code"), phone));
                return m();
            }
            default:
                return null;
        }
    }

    /** A store this visitor registered, or ERROR_GENERIC. */
    private Store own(String code, String phone) {
        Store s = code == null ? null : st.store(code);
        if (s == null || !phone.equals(s.visitor)) throw Fail.generic();
        return s;
    }

    /** The rules of the app's store form, plus known province, city and categories. Phones are normalised. */
    private void check(Store s) {
        Province p = st.province(String.valueOf(s.province_id));
        boolean ok = notEmpty(s.store_code) && notEmpty(s.store_name) && notEmpty(s.guild_number) && notEmpty(s.address)
                && notEmpty(s.name) && notEmpty(s.family) && notEmpty(s.postal_code) && s.location != null
                && String.valueOf(s.national_id).matches("\\d{10}") && String.valueOf(s.sheba_number).length() == 24
                && State.phone(s.mobile) != null && st.city(p, s.city_id) != null
                && s.categories != null && !s.categories.isEmpty();
        for (String c : ok ? s.categories : List.<String>of()) ok &= st.category(c) != null;
        if (s.store_employees == null) s.store_employees = new ArrayList<>();
        for (Person e : s.store_employees) {
            ok &= String.valueOf(e.national_id).matches("\\d{10}") && State.phone(e.mobile) != null;
        }
        if (!ok) throw Fail.generic();
        s.mobile = State.phone(s.mobile);
        for (Person e : s.store_employees) e.mobile = State.phone(e.mobile);
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** The app's VisitorStoreObject. */
    private Map<String, Object> visitorStore(Store s) {
        Province p = s.province_id == null ? null : st.province(s.province_id);
        City c = st.city(p, s.city_id);
        List<Object> cats = new ArrayList<>();
        for (String id : s.categories) {
            Category k = st.category(id);
            if (k != null) cats.add(m("category_id", k.category_id, "name", k.name));
        }
        return m("store_code", s.store_code, "store_name", s.store_name, "guild_number", s.guild_number,
                "province", p == null ? null : m("province_id", p.province_id, "name", p.name),
                "city", c == null ? null : m("city_id", c.city_id, "name", c.name),
                "village", s.village, "address", s.address, "area_name", s.area_name, "location", s.location,
                "main_image", st.url(s.main_image), "business_license", s.business_license, "name", s.name, "family", s.family,
                "national_id", s.national_id, "mobile", s.mobile, "phone", s.phone, "postal_code", s.postal_code,
                "sheba_number", s.sheba_number, "categories", cats, "store_employees", s.store_employees);
    }
}
