/*
 * Plain holder for a node name, its PropertyNode list and a status field that starts at 1.
 */
package com.rentebex.sonyericsson.mail.pim;

import java.util.ArrayList;

public class VNode {
    public String VName;

    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();

    public int parseStatus = 1;

};
