package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireManualSyncWhenRoamingElement extends BooleanElement
        implements TargetNamespace {
    public final static String ELEMENT_TAG = "RequireManualSyncWhenRoaming";

    private RequireManualSyncWhenRoamingElement(boolean value) {
        super(value);
    }

    static RequireManualSyncWhenRoamingElement createInstance(String value) {
        RequireManualSyncWhenRoamingElement instance = null;
        if (value != null) {
            try {
                instance = new RequireManualSyncWhenRoamingElement(Integer
                        .parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid RequireManualSyncWhenRoaming: "
                        + value);
            }
        }
        return instance;
    }

    public static RequireManualSyncWhenRoamingElement createInstance(Element tag) {
        String value = "";
        int childCount = tag.getChildCount();
        if (childCount > 0) {
            Object child = tag.getChild(0);
            value = (String) child;
        }
        return createInstance(value);
    }

    @Override
    public Namespace targetNamespace() {
        return this.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return this.ELEMENT_TAG;
    }
}
