/*
 * Holds one special offer parsed from JSON: a campaign id, discounted product ids, price and count
 * factors, a redeemable flag, a used flag, custom values, a payload and activation and finish
 * times. The times are epoch milliseconds and are compared with LandeTor.GetServerTime to decide
 * whether the offer has started or expired. save writes the fields back as JSON text under the
 * same keys the constructor reads, so a saved offer can be rebuilt by parsing that text and
 * passing it to the constructor. Custom values are not included in that output.
 */
package com.landetor.sdk.protocol;

import com.landetor.sdk.LandeTor;
import com.landetor.sdk.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Данные для описания специального предложения
 */
public class SpecialOfferData {
    private static final String TAG = "GOW.SpecialOfferData";
    private String camp;
    private List<String> products = new ArrayList<>();
    private Date finishedAt;

    private float priceFactor = 1.f;
    private float countFactor = 1.f;
    private boolean redeemable = true;
    private boolean used = false;
    private Map<String, Object> customValues = new HashMap<>();
    private String payload;

    private Date activatedAt;

    /**
     * Создание предложения из JSON
     *
     * @param json входные данные
     */
    public SpecialOfferData(JSONObject json) {
        try {
            // Keys are read in order and a JSONException stops parsing at the failing key, so
            // later fields keep their defaults: a missing countFactor leaves countFactor at 1,
            // redeemable true, both dates null and products empty.
            camp = json.getString("camp");
            priceFactor = (float) json.getDouble("priceFactor");
            countFactor = (float) json.getDouble("countFactor");
            redeemable = json.getBoolean("redeemable");
            finishedAt = new Date(json.getLong("finishedAt"));
            activatedAt = new Date(json.getLong("activatedAt"));
            payload = json.getString("payload");
            // used and custom are optional; every other key read here is required.
            if (json.has("used"))
                used = json.getBoolean("used");

            if (json.has("custom")) {
                JSONObject customJSON = json.getJSONObject("custom");
                for (Iterator<String> iter = customJSON.keys(); iter.hasNext(); ) {
                    String name = iter.next();
                    // Values are stored as org.json returns them: strings, numbers, booleans or
                    // nested JSONObject and JSONArray instances.
                    customValues.put(name, customJSON.get(name));
                }
            }

            JSONArray dataProducts = json.getJSONArray("products");
            for (int i = 0; i < dataProducts.length(); i++)
                products.add(dataProducts.getString(i));
        } catch (JSONException e) {
            L.e(TAG, e.getMessage());
        }
    }

    public String save() {
        try {
            JSONObject object = new JSONObject();
            object.put("camp", camp);
            object.put("priceFactor", priceFactor);
            object.put("countFactor", countFactor);
            object.put("redeemable", redeemable);
            // A null date, left by a failed parse, throws here and save returns null.
            object.put("finishedAt", finishedAt.getTime());
            object.put("activatedAt", activatedAt.getTime());
            object.put("used", used);
            object.put("payload", payload);
            JSONArray productsObjects = new JSONArray();
            for (String product : products)
                productsObjects.put(product);
            object.put("products", productsObjects);
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Map<String, Object> getCustomValues() {
        return customValues;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean flag) {
        used = flag;
    }

    /**
     * Id кампании
     *
     * @return оригинальный ID
     */
    public String getId() {
        // A null camp, left by a failed parse, is reported as the empty string.
        return camp == null ? "" : camp;
    }

    /**
     * Дата окончания предложения
     *
     * @return дата окончания
     */
    public Date getFinishedAt() {
        // Null becomes epoch 0 for callers; getLeftTime reads the field itself and does not use
        // this fallback.
        return finishedAt == null ? new Date(0) : finishedAt;
    }

    /**
     * Дата старта предложения
     *
     * @return дата старта
     */
    public Date getActivatedAt() {
        return activatedAt == null ? new Date(0) : activatedAt;
    }

    /**
     * Список продуктов со скидкой
     *
     * @return массив id продуктов
     */
    public List<String> getProducts() {
        return products;
    }

    /**
     * Коэффициент скидки на покупку
     *
     * @return коэф скидки
     */
    public float getPriceFactor() {
        return priceFactor;
    }

    /**
     * Коэффициент скидки на кол-во
     *
     * @return коэф скидки
     */
    public float getCountFactor() {
        return countFactor;
    }

    /**
     * Функция определения "просроченности" эвента
     *
     * @return флаг состояния "просроченность"
     */
    public boolean isExpired() {
        // A missing finish time makes getLeftTime return -1, so such an offer counts as expired.
        return getLeftTime() <= 0;
    }


    /**
     * Функция проверки "старта" эвента
     *
     * @return флаг проверки "старта" эвента
     */
    public boolean isActivated() {
        // Example: activatedAt 5,000 and server time 7,000 give -2,000, so the offer counts as
        // started; a missing activation time gives -1 and also counts as started.
        return getLeftTimeTillActivate() <= 0;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Функция получения оставшегося времени до "истечения" эвента
     *
     * @return время до экспаери
     */
    public long getLeftTime() {
        try {
            if (finishedAt == null)
                return -1;

            // Example: finishedAt 10,000 and server time 4,000 leave 6,000 ms, so the offer is not
            // expired; at server time 10,000 the result is 0 and it is expired.
            return finishedAt.getTime() - LandeTor.GetServerTime();
        } catch (Exception e) {
            // An exception here is printed and the method returns -1, which isExpired treats as
            // expired.
            e.printStackTrace();

        }
        return -1;
    }

    /**
     * Функция получения оставшегося времени активация эвента
     *
     * @return время до активации
     */
    public long getLeftTimeTillActivate() {
        if (activatedAt == null)
            return -1;

        return activatedAt.getTime() - LandeTor.GetServerTime();
    }

    /**
     * Флаг "redeemable" предложения
     *
     * @return значение флага
     */
    public boolean isRedeemable() {
        return redeemable;
    }
}
