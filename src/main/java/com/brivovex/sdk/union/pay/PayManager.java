package com.brivovex.sdk.union.pay;

import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.pay.gateway.BasePay;
import com.brivovex.sdk.union.pay.gateway.LianlianPay;

import java.lang.reflect.Field;
import java.util.HashMap;

public class PayManager {

    private static PayManager instance = new PayManager();

    private HashMap<Integer, String> errorMessages;

    /**
     * 这里约定错误码，查询出错误描述。
     */
    public String getErrorMessage(int errorCode) {
        // Returns "UNKNOWN" when the table is unset or has no entry for the code.
        Integer _errorCode = new Integer(errorCode);
        if (errorMessages != null && errorMessages.containsKey(_errorCode)) {
            return errorMessages.get(_errorCode);
        } else {
            return "UNKNOWN";
        }
    }

    /** 获取实例 **/
    public static PayManager getInstance() {
        return instance;
    }

    /** 支付类型代码在 Constants.Pay.Type 中的名字 **/
    public String getPayWay(int payType) {
        for (Field field : Constants.Pay.Type.class.getFields()) {
            try {
                if (field.getInt(null) == payType) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return "UNKNOWN";
    }

    /** 根据支付类型获取支付实例 **/
    public BasePay getPayChannel(String type) {
        // Every type gets a new LianlianPay instance, so the returned channel is never shared
        // between payments.
        BasePay pay = null;
        pay = new LianlianPay();
        return pay;
    }

}
