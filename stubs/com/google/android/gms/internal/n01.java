// Stand-in for Play Services code: a custom template ad holding its template id.
package com.google.android.gms.internal;

public class n01 implements n21 {
    private final String templateId;

    public n01(String templateId) {
        this.templateId = templateId;
    }

    @Override
    public String M() {
        return templateId;
    }
}
