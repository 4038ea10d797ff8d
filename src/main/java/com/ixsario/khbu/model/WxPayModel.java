/*
 * Public string fields for a payment request, with no logic.
 */
package com.ixsario.khbu.model;

public class WxPayModel {

    public String appid;
    public String partnerid;
    public String prepayid;
    public String noncestr;
    public String timestamp;
    public String sign;
}
