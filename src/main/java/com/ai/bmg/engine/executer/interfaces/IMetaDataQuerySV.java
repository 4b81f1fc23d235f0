package com.ai.bmg.engine.executer.interfaces;

import com.ai.bmg.engine.bean.ExtensionImplementBean;
import com.ai.bmg.engine.bean.ExtensionPointBean;
import com.ai.bmg.engine.bean.TenantAbilityBean;

// Reads extension metadata; each method gives null where nothing is stored
public interface IMetaDataQuerySV {

    ExtensionPointBean getExtensionPoint(String extensionCode) throws Exception;

    ExtensionImplementBean getExtensionImplement(String bizIdentifyCode, String extensionCode) throws Exception;

    TenantAbilityBean getTenantAbility(String tenantId, String bizAbilityId) throws Exception;
}
