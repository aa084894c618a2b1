/*
 * Describes a store product for display: id, title, description, a preformatted price string and a
 * type code. It is a plain mutable holder with getters and setters. toJSON turns it into a
 * JSONObject.
 */
package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuItem {

    /**
     * These are the type codes held in itemType. The no-argument constructor leaves itemType at 0,
     * which is TYPE_INAPP rather than TYPE_UNKNOWN.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_INAPP = 0;
    public static final int TYPE_SUBSCRIPTION = 1;


    private String productId;
    private String title;
    private String description;
    /**
     * The price is already formatted as display text; it is stored and serialised unchanged, never
     * parsed.
     */
    private String formatPrice;

    private int itemType;

    public SkuItem(){

    }

    public SkuItem(String title, String desc, String formatPrice, String productId, int itemType){

        this.title = title;
        this.description = desc;
        this.formatPrice = formatPrice;
        this.productId = productId;
        this.itemType = itemType;
    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFormatPrice() {
        return formatPrice;
    }

    public void setFormatPrice(String formatPrice) {
        this.formatPrice = formatPrice;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getItemType(){
        return itemType;
    }

    public void setItemType(int type){
        this.itemType = type;
    }


    /**
     * Null strings are left out, but item_type is always written. For example, a SkuItem made with
     * the no-argument constructor serialises to just item_type 0.
     */
    public JSONObject toJSON(){

        JSONObject jsonObject = new JSONObject();

        try {
            if(title != null){
                jsonObject.put("title", title);
            }

            if(description != null){
                jsonObject.put("description", description);
            }

            if(formatPrice != null){
                jsonObject.put("format_price", formatPrice);
            }

            if(productId != null){
                jsonObject.put("product_id", productId);
            }

            jsonObject.put("item_type", itemType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
