/*
 * Runs the order-creation call as a request task. The constructor copies the order details plus
 * the uid and token from the login and attaches a loading dialog. doRequest later builds a
 * CreateOrderRequest from those fields and executes it through ApiClient, returning the parsed
 * result with its redirect URL.
 */
package com.netease.mpay.oversea.payment;

import android.app.Activity;

import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ApiClient;
import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.payment.order.CreateOrderRequest;
import com.netease.mpay.oversea.payment.order.CreateOrderResult;
import com.netease.mpay.oversea.widget.LoadingDialog2;

import org.json.JSONObject;

public class CreateOrderTask extends BaseRequestTask<CreateOrderResult> {

    String deviceId;
    String userId;
    int payMethod;
    String token;
    String currency;
    String gameOrderId;
    String goodsId;
    String goodsName;
    int goodsCount;
    float price;
    JSONObject orderInfo;

    public CreateOrderTask(Activity activity,
                           String deviceQrCode,
                           String deviceId,
                           LoginInfo loginInfo,
                           int payMethod,
                           String currency,
                           String gameOrderId,
                           String goodsId,
                           String goodsName,
                           int goodsCount,
                           float price,
                           JSONObject orderInfo,
                           ApiCallback callback) {
        // deviceQrCode goes only to the base task; the device_id sent with the order comes from
        // deviceId.
        super(activity, deviceQrCode, null, callback);
        setLoadingDialog(LoadingDialog2.getInstance().create(activity));
        this.deviceId = deviceId;
        // loginInfo must not be null; its uid and token are copied here, so a later login change
        // is not picked up by this task.
        this.userId = loginInfo.uid;
        this.payMethod = payMethod;
        this.token = loginInfo.token;
        this.currency = currency;
        this.gameOrderId = gameOrderId;
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsCount = goodsCount;
        this.price = price;
        this.orderInfo = orderInfo;
    }

    /**
     * activity and gameId come from the base task; an ApiException2 from execute propagates to the
     * caller of doRequest.
     */
    @Override
    protected CreateOrderResult doRequest(Callback2 callback) throws ApiException2 {
        return new ApiClient<CreateOrderResult>(activity, gameId, callback).execute(
                new CreateOrderRequest(
                        this.deviceId,
                        this.userId,
                        this.token,
                        this.payMethod,
                        this.currency,
                        this.gameOrderId,
                        this.goodsId,
                        this.goodsName,
                        this.goodsCount,
                        this.price,
                        this.orderInfo)
        );
    }
}
