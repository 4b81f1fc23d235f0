/*
 * Carries the business identity code that a tenant id and a business ability id map to in
 * BMG_TENANT_ABILITY.
 */
package com.ai.bmg.engine.bean;

import com.ai.bmg.common.extension.bean.CachedResultObject;

public class TenantAbilityBean extends CachedResultObject {

    private String bizIdentifyCode;

    public String getBizIdentifyCode() {
        return bizIdentifyCode;
    }

    public void setBizIdentifyCode(String bizIdentifyCode) {
        this.bizIdentifyCode = bizIdentifyCode;
    }
}
