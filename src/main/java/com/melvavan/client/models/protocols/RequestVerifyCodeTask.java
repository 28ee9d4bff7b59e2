/*
 * Asks the server to send an SMS verification code to a mobile number, with the request tagged by
 * a reason code.
 */
package com.melvavan.client.models.protocols;

import com.loopj.android.http.RequestParams;

/**
 * 请求一个用于验证登录用的验证码。
 */
public class RequestVerifyCodeTask extends ProtocolTask {
    public static final String SIGN_UP = "1";
    public static final String FORGET_PASSWD = "2";
    /**
     * @param reason       请求验证码的理由，比如“注册”、“忘记密码”等。
     *                     对于相应理由的值是上面定义的常量。
     */
    public void execute(
            String mobileNumber,
            String reason,
            ResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
        RequestParams params = new RequestParams();
        params.put("MOBILE_NUM", mobileNumber);
        params.put("TYPE", reason);
        // Uses plain httpGet rather than httpGetWithSignedInfo, so no signed login info goes with
        // the request; reason should be SIGN_UP or FORGET_PASSWD.
        httpGet("ios_send_sms_validation.php", params);
    }

}
