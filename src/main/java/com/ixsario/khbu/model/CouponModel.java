package com.ixsario.khbu.model;

public class CouponModel {
    public String iEffectDays;//天数
    public String sName;//名称
    public String ID;
    public int iType;//类型
    public String iRequire;//要求
    public boolean bGet;//是否领取
    public String iValue;//值

}
