/*
 * Describes the order-creation API call. The constructor fixes the endpoint path and stores the
 * order fields. buildParams turns them into key-value parameters with numbers written as decimal
 * strings, adding game_order_info only when extra order data exists. parseResponse keeps just
 * redirect_url in a CreateOrderResult.
 */
package com.netease.mpay.oversea.payment.order;

import android.content.Context;

import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderRequest extends ApiRequest<CreateOrderResult> {

    private String deviceId;
    private String userId;
    private int payMethod;
    private String token;
    private String currency;
    private String gameOrderId;
    private String goodsId;
    private String goodsName;
    private int goodsCount;
    private float price;
    private JSONObject orderInfo;

    public CreateOrderRequest(String deviceQrCode, String userId, String token, int payMethod, String currency, String gameOrderId, String goodsId, String goodsName, int goodsCount, float price, JSONObject orderInfo) {
        super(1, "/api/orders/universal/create");
        // The value arriving as deviceQrCode is stored as deviceId and sent as device_id.
        this.deviceId = deviceQrCode;
        this.userId = userId;
        this.payMethod = payMethod;
        this.token = token;
        this.currency = currency;
        this.gameOrderId = gameOrderId;
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsCount = goodsCount;
        this.price = price;
        this.orderInfo = orderInfo;
    }

    @Override
    protected CreateOrderResult parseResponse(Context context, JSONObject jobj) throws JSONException {
        return new CreateOrderResult(getString(jobj, "redirect_url"));
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        params.add(new KeyValueParam("device_id", deviceId));
        params.add(new KeyValueParam("token", token));
        params.add(new KeyValueParam("user_id", userId));
        // String concatenation formats numbers, so payMethod 3 becomes "3".
        params.add(new KeyValueParam("pay_method", "" + payMethod));
        params.add(new KeyValueParam("currency", currency));
        params.add(new KeyValueParam("goods_id", goodsId));
        params.add(new KeyValueParam("goods_name", goodsName));
        params.add(new KeyValueParam("goods_count", "" + goodsCount));
        // Float formatting keeps a decimal point, so 4.99f is sent as "4.99" and 100f as "100.0".
        params.add(new KeyValueParam("price", "" + price));
        params.add(new KeyValueParam("game_order_id", gameOrderId));
        if (orderInfo != null) {
            // The JSON object is sent as its compact string form, such as {"level":10}.
            params.add(new KeyValueParam("game_order_info", orderInfo.toString()));
        }
        return params;
    }
}
