/*
 * Public-field holder for one goods entry, with no behaviour of its own.
 */
package com.ixsario.khbu.model;

public class GoodModel {
    public String sName;
    public int iState;
    public double dPrice;
    public String ID;
    public String uLiveSvcId;
    public String sIntroduce;
    public String sImage;


}
