/*
 * Holds the details of one purchase: order, price, currency, item and server fields, plus whether
 * the item is consumable. The constructor is private, so instances are filled through the nested
 * Builder, with extension also open as a public field. toJSON and fromJSON map the fields to
 * snake_case keys. copyToBuilder returns a builder preloaded with every field, so a changed copy
 * can be built from an existing request.
 */
package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PayRequest {

    private String orderId;
    private int price;
    private double exchangeRate;
    private String unit; // 货币单位

    /**
     * 道具
     */
    private String itemId;
    private long itemIdSerial;
    private String itemName;
    private String itemDesc;
    private String coinIconPath;
    public String extension;
    private String internalItemId;

    /**
     * 区服
     */
    private String servername;
    private String serverId;

    private boolean isConsumable;

    /**
     * Requests are consumable unless told otherwise, and fromJSON relies on this default when
     * is_consumable is absent. Numeric fields start at 0, so exchangeRate is 0.0, not NaN, and
     * toJSON writes it even when it was never set.
     */
    private PayRequest(){

        isConsumable = true;
    }

    public String getOrderId(){
        return orderId;
    }

    public int getPrice(){
        return price;
    }

    public double getExchangeRate(){
        return exchangeRate;
    }

    public String getUnit(){
        return unit;
    }

    public String getItemId(){
        return itemId;
    }
    public String getItemName(){
        return itemName;
    }
    public String getItemDesc(){
        return itemDesc;
    }
    public String getCoinIconPath(){
        return coinIconPath;
    }

    public String getExtension(){
        return extension;
    }

    public long getItemIdSerial(){
        return itemIdSerial;
    }

    public String getInternalItemId(){
        return internalItemId;
    }

    public String getServername() {
        return servername;
    }

    public String getServerId() {
        return serverId;
    }

    public boolean isConsumable(){
        return isConsumable;
    }

    /**
     * Unlike toJSON, this also copies server name and id. The builder gets a fresh PayRequest, so
     * its setters do not change this request; string fields are shared references.
     */
    public Builder copyToBuilder(){
        Builder builder = new Builder();

        builder.setOrderId(orderId);
        builder.setPrice(price);
        builder.setExchangeRate(exchangeRate);
        builder.setUnit(unit);
        builder.setItemId(itemId);
        builder.setItemIdSerial(itemIdSerial);
        builder.setItemName(itemName);
        builder.setItemDesc(itemDesc);
        builder.setCoinIconPath(coinIconPath);
        builder.setExtension(extension);
        builder.setInternalItemId(internalItemId);
        builder.setServerName(servername);
        builder.setServerId(serverId);
        builder.setConsumable(isConsumable);

        return builder;
    }

    /**
     * Null strings and a NaN exchange_rate are left out, while price, item_id_serial and
     * is_consumable are always written. Server name and id are never written, so they do not
     * survive a toJSON/fromJSON round trip.
     */
    public JSONObject toJSON(){

        JSONObject ret = new JSONObject();

        // JSONObject.put rejects non-finite doubles, so an infinite exchangeRate lands in the
        // catch. The object is then returned holding only the keys written before it.
        try {

            if(orderId != null){
                ret.put("order_id", orderId);
            }

            // Example: with only price 600 set, the result holds price 600, exchange_rate 0.0,
            // item_id_serial 0 and is_consumable true.
            ret.put("price", price);
            if(!Double.isNaN(exchangeRate)){
                ret.put("exchange_rate", exchangeRate);
            }

            if(unit != null){
                ret.put("unit", unit);
            }
            if(itemId != null){
                ret.put("item_id", itemId);
            }

            ret.put("item_id_serial", itemIdSerial);

            if(itemName != null){
                ret.put("item_name", itemName);
            }

            if(itemDesc != null){
                ret.put("item_desc", itemDesc);
            }

            if(coinIconPath != null){
                ret.put("coin_icon_path", coinIconPath);
            }

            if(extension != null){
                ret.put("extension", extension);
            }
            if(internalItemId != null){
                ret.put("internal_item_id", internalItemId);
            }

            ret.put("is_consumable", isConsumable);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * A key is read only when present, so a missing key leaves the builder default: null strings,
     * 0 numbers, consumable true. The opt readers coerce rather than fail. A non-numeric price
     * becomes 0, and a non-numeric exchange_rate becomes NaN, which toJSON then omits.
     */
    public static PayRequest fromJSON(JSONObject jsonRequest){

        // A null object yields null rather than an empty request.
        if(jsonRequest == null){
            return null;
        }

        Builder builder = new Builder();
        if(jsonRequest.has("order_id")){
            builder.setOrderId(jsonRequest.optString("order_id"));
        }
        if(jsonRequest.has("price")){
            builder.setPrice(jsonRequest.optInt("price"));
        }
        if(jsonRequest.has("exchange_rate")){
            builder.setExchangeRate(jsonRequest.optDouble("exchange_rate"));
        }
        if(jsonRequest.has("unit")){
            builder.setUnit(jsonRequest.optString("unit"));
        }
        if(jsonRequest.has("item_id")){
            builder.setItemId(jsonRequest.optString("item_id"));
        }
        if(jsonRequest.has("item_id_serial")){
            builder.setItemIdSerial(jsonRequest.optLong("item_id_serial"));
        }
        if(jsonRequest.has("item_name")){
            builder.setItemName(jsonRequest.optString("item_name"));
        }
        if(jsonRequest.has("item_desc")){
            builder.setItemDesc(jsonRequest.optString("item_desc"));
        }
        if(jsonRequest.has("coin_icon_path")){
            builder.setCoinIconPath(jsonRequest.optString("coin_icon_path"));
        }
        if(jsonRequest.has("extension")){
            builder.setExtension(jsonRequest.optString("extension"));
        }
        if(jsonRequest.has("internal_item_id")){
            builder.setInternalItemId(jsonRequest.optString("internal_item_id"));
        }
        if(jsonRequest.has("is_consumable")){
            builder.setConsumable(jsonRequest.optBoolean("is_consumable"));
        }

        return builder.build();
    }

    /**
     * Malformed text is caught here and returned as null, the same result as a null JSONObject, so
     * callers must check for null.
     */
    public static PayRequest fromJSON(String jsonData){

        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            return fromJSON(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each builder owns a single PayRequest made at construction. build hands out that same
     * object, so setters called after build keep changing the request already returned.
     */
    public final static class Builder{

        private PayRequest request;

        public Builder(){

            request = new PayRequest();
        }

        public Builder setOrderId(String orderId){

            request.orderId = orderId;
            return this;
        }

        public Builder setPrice(int price){

            request.price = price;
            return this;
        }

        public Builder setExchangeRate(double exchangeRate){

            request.exchangeRate = exchangeRate;
            return this;
        }

        public Builder setUnit(String unit){

            request.unit = unit;
            return this;
        }

        public Builder setItemId(String itemId){

            request.itemId = itemId;
            return this;
        }

        public Builder setItemIdSerial(long itemIdSerial){

            request.itemIdSerial = itemIdSerial;

            return this;
        }

        public Builder setItemName(String itemName){

            request.itemName = itemName;
            return this;
        }

        public Builder setItemDesc(String itemDesc){

            request.itemDesc = itemDesc;
            return this;
        }

        public Builder setCoinIconPath(String coinIconPath){

            request.coinIconPath = coinIconPath;
            return this;
        }

        public Builder setExtension(String value){

            request.extension = value;
            return this;
        }

        public Builder setInternalItemId(String internalItemId){

            request.internalItemId = internalItemId;
            return this;
        }
        public Builder setServerName(String serverName){

            request.servername = serverName;
            return this;
        }

        public Builder setServerId(String serverId){

            request.serverId = serverId;
            return this;
        }

        public Builder setConsumable(boolean consumable){

            request.isConsumable = consumable;
            return this;
        }

        public PayRequest build(){

            return request;
        }
    }
}
