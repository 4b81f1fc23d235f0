/*
 * Resolves which implementation class and method should run for an extension point under the
 * current business context, caching metadata in one static map whose entries expire after a
 * duration read from application.properties. getAOPInfo first derives a business identity code
 * through matchBizIdentifyCode, then fetches the implementation bean through
 * inquiryBizIdentifyCodeExtensionPoint, picks the method name for the requested advice type and,
 * when the bean carries a DMN decision, evaluates it with variables from BmgContext and the call's
 * arguments to choose the class. Each lookup checks the map first and, on a miss or an expired
 * entry, queries IMetaDataQuerySV, loads any named classes by reflection and stores the result.
 * Empty service results are returned as null and never cached.
 */
package com.ai.bmg.engine.executer;

import com.ai.appframe2.service.ServiceFactory;
import com.ai.bmg.common.BmgContext;
import com.ai.bmg.common.extension.bean.CachedResultObject;
import com.ai.bmg.common.extension.bean.ExtensionInterface;
import com.ai.bmg.engine.bean.ExtensionImplementBean;
import com.ai.bmg.engine.bean.ExtensionPointBean;
import com.ai.bmg.engine.bean.TenantAbilityBean;
import com.ai.bmg.engine.executer.interfaces.IMetaDataQuerySV;
import com.ai.bmg.engine.util.ExtensionMethodUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.camunda.bpm.dmn.engine.DmnDecision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionMetadataHelper {

    private static final Logger log = LoggerFactory.getLogger(ExtensionMetadataHelper.class);

    // 缓存的时长，超过这个时长就无效
    static long VALID_DURATION = 0;
    /**
     * Prefix shared by every cache key except the bare extension-code key used for extension
     * points inside inquiryBizIdentifyCodeExtensionPoint.
     */
    static String EXTENSION_POINT_KEY = "ExtensionPoint|";

    /**
     * Holds tenant-ability, extension-point and implementation beans side by side, and readers
     * cast by key shape, so key formats must never collide across bean types. Hashtable
     * synchronizes each get and put, but a lookup followed by a fetch is not atomic: two threads
     * missing at once both query the service and the later put stays.
     */
    private static Hashtable<String, CachedResultObject> metadataCachedMap;

    // 类加载的时候获取到缓存的时长
    static {
        // The duration is read before the map is created and only once per class load, so property
        // changes need a restart.
        loadValidDuration();
        metadataCachedMap = new Hashtable<String, CachedResultObject>();
    }

    // 获取缓存的超时的时长
    private static void loadValidDuration() {
        if (VALID_DURATION == 0) {
            try (InputStream is = ExtensionMetadataHelper.class.getClassLoader()
                    .getResourceAsStream("application.properties")) {
                Properties properties = new Properties();
                // A missing resource gives a null stream and a missing property makes parseLong
                // fail; both land in the catch, which only logs, leaving VALID_DURATION at 0.
                properties.load(is);
                VALID_DURATION = Long
                        .parseLong(properties.getProperty("com.ai.bmg.extension.cache.valid-duration"));
            } catch (Exception e) {
                log.error("从application.properties读取com.ai.bmg.extension.cache.valid-duration出错，请检查！");
            }
        }
    }

    // 从通用上下文中获取租户、能力、渠道、交互内码，放入决策表里，以便推导
    public static void variablesFromBmgContext(Map<String, Object> variables) {
        // Null or empty values are skipped, so the decision table sees the variable as absent
        // rather than as an empty string.
        String tenantString = BmgContext.getTenantId();
        if (null != tenantString && !tenantString.isEmpty())
            variables.put("tenantId", tenantString);
        String bizAbilityString = BmgContext.getBizAbilityId();
        if (null != bizAbilityString && !bizAbilityString.isEmpty())
            variables.put("bizAbilityId", bizAbilityString);
        String channelId = BmgContext.getChannelId();
        if (null != channelId && !channelId.isEmpty())
            variables.put("channelId", channelId);
        String bizInteractionId = BmgContext.getBizInteractionId();
        if (null != bizInteractionId && !bizInteractionId.isEmpty())
            variables.put("bizInteractionId", bizInteractionId);
        String bizInteractionItemId = BmgContext.getBizInteractionItemId();
        if (null != bizInteractionItemId && !bizInteractionItemId.isEmpty())
            variables.put("bizInteractionItemId", bizInteractionItemId);
    }

    // 从业务参数（实际入参）中获取定制点自己声明的参数，放入决策表里，以便推导
    public static <L> void variablesFromBizParas(Map<String, Object> variables, String paramString, L... businessParas) {
        // paramString lists declared parameters as "Type name" pairs; for "String orderId,int qty"
        // the two arguments are stored under "orderId" and "qty".
        String[] paramPair = paramString.split(",");
        int count = 0;
        for (L param : businessParas) {
            // businessParas must not outnumber the declared pairs, or this index throws
            // ArrayIndexOutOfBoundsException.
            String aParamPair = paramPair[count];
            if (null != aParamPair && !aParamPair.trim().isEmpty()) {
                // Element 1 after splitting on a single space is the name, so a pair must start
                // with its type and no leading space: " int qty" would yield "int".
                String[] aDeclaredParam = aParamPair.split(" ");
                variables.put(aDeclaredParam[1], param);
            }
            // The counter advances even for blank pairs so later arguments stay aligned with their
            // declarations.
            count++;
        }
    }

    // 获得业务身份编码：优先从BMG_CONTEXT上下文中获得
    static String matchBizIdentifyCode() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("定制点执行器：参数转换开始...");
            log.debug("定制点执行器：获取租户和能力编码，并组装成业务身份标识...");
        }
        String tenantCode = BmgContext.getTenantCode();
        String abilityCode = BmgContext.getBizAbilityCode();
        if (log.isDebugEnabled()) {
            log.debug("定制点执行器：租户编码为<" + tenantCode + ">，能力编码为<" + abilityCode + ">...");
        }

        // With tenant code "T01" and ability code "AB" the identity is "T01_AB" and no cache or
        // service is consulted.
        if (null != tenantCode && null != abilityCode && !tenantCode.isEmpty() && !abilityCode.isEmpty())
            return tenantCode + "_" + abilityCode;
        else {
            String tenantId = BmgContext.getTenantId();
            String bizAbilityId = BmgContext.getBizAbilityId();

            // Falls back to the ids: tenant id "1001" and ability id "22" give the key
            // "ExtensionPoint|1001|22".
            String tenantAbilityCachedKey = EXTENSION_POINT_KEY + tenantId + "|" + bizAbilityId;
            TenantAbilityBean tenantAbilityBean = (TenantAbilityBean) metadataCachedMap
                    .get(tenantAbilityCachedKey);
            // A missing or expired entry is read from the service and cached; the result is null
            // only when the service knows no identity for the two ids.
            if (tenantAbilityBean != null && tenantAbilityBean.calcCachedDuration() < VALID_DURATION) {
                tenantAbilityBean = (TenantAbilityBean) tenantAbilityBean.returnActualObject();
                if (log.isDebugEnabled()) {
                    log.debug("定制点执行器：组装结束的业务身份编码为<" + tenantAbilityBean.getBizIdentifyCode() + ">");
                    log.debug("定制点执行器：参数转换结束!");
                }
                return tenantAbilityBean.getBizIdentifyCode();
            }
            IMetaDataQuerySV metaDataQueryService = (IMetaDataQuerySV) ServiceFactory.getService(IMetaDataQuerySV.class
                    .getName());
            tenantAbilityBean = metaDataQueryService.getTenantAbility(tenantId, bizAbilityId);
            // A null or empty result is not cached, so every call with these ids queries the
            // service again and returns null.
            if (null != tenantAbilityBean && !tenantAbilityBean.getIsNullResult()) {
                metadataCachedMap.put(tenantAbilityCachedKey, tenantAbilityBean);
                return tenantAbilityBean.getBizIdentifyCode();
            }
        }

        return null;
    }

    // 获得业务身份标识，按类型取对应定制点实现的方法名及实现类
    public static <L> ExtensionInterface getAOPInfo(String extensionCode, String type,
            L... businessParas) throws Exception {
        // Without an identity code there is nothing to look up and null is returned immediately.
        String bizIdentifyCode = matchBizIdentifyCode();
        if (null != bizIdentifyCode && !bizIdentifyCode.isEmpty()) {
            ExtensionImplementBean bean = inquiryBizIdentifyCodeExtensionPoint(bizIdentifyCode,
                    extensionCode);
            ExtensionInterface returnValue = null;
            if (null != bean) {
                String methodName = null;
                // The type is compared after trimming; any other value leaves methodName null, so
                // the result is null.
                if (type.trim().equals("before")) {
                    methodName = bean.getBeforeMethodName();
                } else if (type.trim().equals("after")) {
                    methodName = bean.getAfterMethodName();
                } else if (type.trim().equals("replace")) {
                    methodName = bean.getReplaceMethodName();
                } else if (type.trim().equals("exception")) {
                    methodName = bean.getExceptionMethodName();
                }

                // This class, loaded when the implementation bean has no decision XML, is the
                // fallback when there is no decision or the decision gives no match.
                Class implClass = bean.getExtensionImplClass();
                if (null != methodName && !methodName.trim().isEmpty()) {
                    DmnDecision decision = bean.getDecision();
                    if (null != decision) {
                        Map<String, Object> variables = new HashMap<String, Object>();
                        // Decision inputs are the context ids plus, when the extension point
                        // declares parameters, the call's arguments under their declared names.
                        variablesFromBmgContext(variables);

                        String paramString = bean.getExtensionPointBean().getParamString();

                        // 如果带了参数字符串，说明定制点声明了参数，就从业务参数中获取
                        if (null != paramString && !paramString.trim().isEmpty() && null != businessParas
                                && businessParas.length > 0)
                            variablesFromBizParas(variables, paramString, businessParas);

                        // The table is expected to match at most one row. Its single output entry is
                        // the fully qualified name of the implementation class; no match gives null.
                        String implClassName = (String) DecisionTableHelper
                                .evaluateDecisionTable(decision, variables).getSingleEntry();
                        // Class.forName exceptions for an unknown name propagate to the caller
                        // rather than falling back to the default class.
                        if (null != implClassName)
                            implClass = Class.forName(implClassName);
                    }

                    // A usable method name with no resolvable class yields null, the same as no
                    // implementation at all.
                    if (null != implClass) {
                        returnValue = new ExtensionInterface();
                        returnValue.setImplClass(implClass);
                        returnValue.setMethodName(methodName);
                    }
                }
            }

            return returnValue;
        } else
            return null;
    }

    // 获得业务身份标识，取对应定制点实现的before方法名及实现类
    public static <L> ExtensionInterface getBeforeAOPInfo(String extensionCode, L... businessParas)
            throws Exception {
        // Each of the four wrappers only fixes the advice type passed to getAOPInfo.
        return getAOPInfo(extensionCode, "before", businessParas);
    }

    // 获得业务身份标识，取对应定制点实现的after方法名及实现类
    public static <L> ExtensionInterface getAfterAOPInfo(String extensionCode, L... businessParas)
            throws Exception {
        return getAOPInfo(extensionCode, "after", businessParas);
    }

    // 获得业务身份标识，取对应定制点实现的replace方法名及实现类
    public static <L> ExtensionInterface getReplaceAOPInfo(String extensionCode, L... businessParas)
            throws Exception {
        return getAOPInfo(extensionCode, "replace", businessParas);
    }

    // 获得业务身份标识，取对应定制点实现的exception方法名及实现类
    public static <L> ExtensionInterface getExceptionAOPInfo(String extensionCode, L... businessParas)
            throws Exception {
        return getAOPInfo(extensionCode, "exception", businessParas);
    }

    // 根据定制点编码获取定制点元数据
    public static ExtensionPointBean getDomainExtensionPoint(String extensionCode) throws Exception {
        // Unlike inquiryBizIdentifyCodeExtensionPoint, a null code is rejected here with an error
        // log before any cache or service access.
        if (null == extensionCode) {
            log.error("定制点执行器：定制点编码入参为空，无法获取定制点Bean，直接返回null");
            return null;
        }

        if (log.isDebugEnabled()) {
            log.debug("定制点执行器：参数转换开始...");
            log.debug("定制点执行器：将业务身份编码和定制点编码转换成缓存匹配KEY...");
        }
        // For code "ORDER_CHECK" the key is "ExtensionPoint||ORDER_CHECK", because the prefix
        // already ends in "|" and another is appended.
        String extensionCachedKey = EXTENSION_POINT_KEY + "|" + extensionCode;
        if (log.isDebugEnabled()) {
            log.debug("定制点执行器：缓存匹配KEY为<" + extensionCachedKey + ">...");
            log.debug("定制点执行器：准备根据缓存匹配KEY<" + extensionCachedKey + ">获取唯一定制实现类...");

            log.debug("定制点执行器：准备从二级缓存中匹配KEY<" + extensionCachedKey + ">...");
        }
        ExtensionPointBean extensionPointBean = (ExtensionPointBean) metadataCachedMap.get(extensionCachedKey);
        // A hit returns returnActualObject of the entry, while a miss returns the freshly loaded
        // bean that also goes into the map.
        if (extensionPointBean != null && extensionPointBean.calcCachedDuration() < VALID_DURATION) {
            if (log.isDebugEnabled()) {
                log.debug("定制点执行器：根据二级缓存匹配KEY<" + extensionCachedKey + ">找到了唯一的定制类ExtensionPointBean");
            }
            return (ExtensionPointBean) extensionPointBean.returnActualObject();
        }
        if (log.isDebugEnabled()) {
            log.debug("定制点执行器：根据匹配KEY<" + extensionCode + ">未找到唯一实现类，准备从redis缓存中寻找数据...");
        }

        IMetaDataQuerySV metaDataQueryService = (IMetaDataQuerySV) ServiceFactory.getService(IMetaDataQuerySV.class
                .getName());
        extensionPointBean = metaDataQueryService.getExtensionPoint(extensionCode);
        if (null != extensionPointBean && !extensionPointBean.getIsNullResult()) {
            // 判断定制点的扩展类型
            String extensionClassName = extensionPointBean.getExtensionClassName();
            int extensionType = extensionPointBean.getExtensionType();
            // 扩展类型为类时，加载扩展类、扩展方法及默认实现类
            if (extensionType == 1 && null != extensionClassName && !extensionClassName.isEmpty()) {
                Class extensionClass = Class.forName(extensionClassName);
                extensionPointBean.setExtensionClass(extensionClass);

                String methodName = extensionPointBean.getMethodName();
                String paramString = extensionPointBean.getParamString();
                if (null != methodName && !methodName.isEmpty()) {
                    // paramString is passed along with the name so the method can be selected
                    // among overloads by its declared parameters.
                    Method extensionMethod = ExtensionMethodUtil.getClassMethod(extensionClass, methodName,
                            paramString);
                    extensionPointBean.setExtensionMethod(extensionMethod);
                }

                String defaultImplClassName = extensionPointBean.getDefaultImplClassName();
                if (null != defaultImplClassName && !defaultImplClassName.isEmpty()) {
                    extensionPointBean.setDefaultImplClass(Class.forName(defaultImplClassName));
                }
            }

            // Type 3 copies the same default value into the document content.
            if (extensionType == 2) {
                // 如果是枚举类型，则把定义值塞进去
                extensionPointBean.setExtensionEnumCode(extensionPointBean.getDefaultValue());
            } else if (extensionType == 3) {
                extensionPointBean.setExtensionDocumentContent(extensionPointBean.getDefaultValue());
            }

            // Only non-empty results reach the cache; an empty service answer is requeried on
            // every call.
            metadataCachedMap.put(extensionCachedKey, extensionPointBean);

            return extensionPointBean;
        } else
            return null;
    }

    // 通过业务身份编码和定制点编码查找所对应的租户定制点实现类
    public static ExtensionImplementBean inquiryBizIdentifyCodeExtensionPoint(String bizIdentifyCode,
            String extensionCode) throws Exception {
        // Only the identity code is checked; a null extensionCode goes on into the key and the
        // service query.
        if (null == bizIdentifyCode)
            return null;

        if (log.isDebugEnabled()) {
            log.debug("定制点执行器：参数转换开始...");
            log.debug("定制点执行器：将业务身份编码和定制点编码转换成缓存匹配KEY...");
        }
        // 定制点主键增加业务身份编码
        String bizIdentifyCodeExtensionCachedKey = EXTENSION_POINT_KEY + bizIdentifyCode + "|"
                + extensionCode;
        if (log.isDebugEnabled()) {
            log.debug("定制点执行器：缓存匹配KEY为<" + bizIdentifyCodeExtensionCachedKey + ">...");
            log.debug("定制点执行器：准备根据缓存匹配KEY<" + bizIdentifyCodeExtensionCachedKey + ">获取唯一定制实现类...");

            log.debug("定制点执行器：准备从二级缓存中匹配KEY<" + bizIdentifyCodeExtensionCachedKey + ">...");
        }
        ExtensionImplementBean extensionImplementBean = (ExtensionImplementBean) metadataCachedMap
                .get(bizIdentifyCodeExtensionCachedKey);
        if (extensionImplementBean != null && extensionImplementBean.calcCachedDuration() < VALID_DURATION) {
            if (log.isDebugEnabled()) {
                log.debug("定制点执行器：根据二级缓存匹配KEY<" + bizIdentifyCodeExtensionCachedKey
                        + ">找到了唯一的定制实现类ExtensionImplementBean");
            }
            // A cached implementation bean is returned with the extension point it was stored
            // with; that point is not rechecked for expiry here.
            return (ExtensionImplementBean) extensionImplementBean.returnActualObject();
        }
        if (log.isDebugEnabled()) {
            log.debug("定制点执行器：根据匹配KEY<" + bizIdentifyCodeExtensionCachedKey + ">找到唯一实现类，准备从redis缓存中寻找数据...");
        }

        IMetaDataQuerySV metaDataQueryService = (IMetaDataQuerySV) ServiceFactory.getService(IMetaDataQuerySV.class
                .getName());
        extensionImplementBean = metaDataQueryService.getExtensionImplement(bizIdentifyCode, extensionCode);
        if (null != extensionImplementBean && !extensionImplementBean.getIsNullResult()) {
            if (log.isDebugEnabled()) {
                log.debug("定制点执行器：根据匹配KEY<" + bizIdentifyCodeExtensionCachedKey + ">找到了实现类!");
            }

            String decisionXml = extensionImplementBean.getDecisionContent();
            String implClass = extensionImplementBean.getExtensionImplClassName();
            // When decision XML is present the implementation class name is not loaded here, so
            // getAOPInfo's fallback class is only what the bean itself already holds.
            if (null != decisionXml && !decisionXml.isEmpty()) {
                InputStream inputStream = IOUtils.toInputStream(decisionXml, StandardCharsets.UTF_8);
                DmnDecision decision = DecisionTableHelper.parseDecision("decision", inputStream);
                // 优先考虑决策表
                extensionImplementBean.setDecision(decision);
            } else if (null != implClass && !implClass.isEmpty())
                extensionImplementBean.setExtensionImplClass(Class.forName(implClass));

            // 根据定制点编码查找定制点元数据
            String extensionCachedKey = extensionCode;
            ExtensionPointBean extensionPointBean = (ExtensionPointBean) metadataCachedMap
                    .get(extensionCachedKey);
            if (extensionPointBean != null && extensionPointBean.calcCachedDuration() < VALID_DURATION) {
                extensionPointBean = (ExtensionPointBean) extensionPointBean.returnActualObject();
                extensionImplementBean.setExtensionPointBean(extensionPointBean);
            } else {
                extensionPointBean = metaDataQueryService.getExtensionPoint(extensionCode);
                // Returning here skips caching the implementation bean, so the next call queries
                // both beans again.
                if (null == extensionPointBean || extensionPointBean.getIsNullResult())
                    return null;

                // 判断定制点的扩展类型
                String extensionClassName = extensionPointBean.getExtensionClassName();
                int extensionType = extensionPointBean.getExtensionType();
                // 扩展类型为类时，加载扩展类、扩展方法及默认实现类
                if (extensionType == 1 && null != extensionClassName && !extensionClassName.isEmpty()) {
                    Class extensionClass = Class.forName(extensionClassName);
                    extensionPointBean.setExtensionClass(extensionClass);

                    String methodName = extensionPointBean.getMethodName();
                    String paramString = extensionPointBean.getParamString();
                    if (null != methodName && !methodName.isEmpty()) {
                        Method extensionMethod = ExtensionMethodUtil.getClassMethod(extensionClass, methodName,
                                paramString);
                        extensionPointBean.setExtensionMethod(extensionMethod);
                    }

                    String defaultImplClassName = extensionPointBean.getDefaultImplClassName();
                    if (null != defaultImplClassName && !defaultImplClassName.isEmpty()) {
                        extensionPointBean.setDefaultImplClass(Class.forName(defaultImplClassName));
                    }
                }

                // As in getDomainExtensionPoint, the enum code and the document content are copied
                // from the default value.
                if (extensionType == 2) {
                    // 如果是枚举类型，则把定义值塞进去
                    extensionPointBean.setExtensionEnumCode(extensionPointBean.getDefaultValue());
                } else if (extensionType == 3) {
                    extensionPointBean.setExtensionDocumentContent(extensionPointBean.getDefaultValue());
                }

                if (null != extensionPointBean)
                    extensionImplementBean.setExtensionPointBean((ExtensionPointBean) extensionPointBean.returnActualObject());

                metadataCachedMap.put(extensionCachedKey, extensionPointBean);
            }

            // The implementation bean is cached only after its extension point has been attached,
            // so later cache hits return the pair together.
            metadataCachedMap.put(bizIdentifyCodeExtensionCachedKey, extensionImplementBean);

            return extensionImplementBean;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("定制点执行器：根据匹配KEY<" + bizIdentifyCodeExtensionCachedKey + ">未找到实现类，直接返回null");
            }

            return null;
        }
    }
}
