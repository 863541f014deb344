/*
 * Defines string constants that name Azure log fields, each value being its constant's name in
 * lower case. The class holds no state or methods; other code refers to these static fields
 * directly, so changing a value changes the key that code uses.
 */
package org.zennoren.enterprise.integrations.azure.external.model;

public class AzureLogsSchema {

    public static final String AZURE_RESOURCE_ID = "azure_resource_id";
    public static final String AZURE_OPERATION_VERSION = "azure_operation_version";
    public static final String AZURE_RESULT_TYPE = "azure_result_type";
    public static final String AZURE_RESULT_SIGNATURE = "azure_result_signature";
    public static final String AZURE_RESULT_DESCRIPTION = "azure_result_description";
    /**
     * Correlation, identity and event keys follow; each value is distinct, so no two constants
     * collide.
     */
    public static final String AZURE_EVENT_CORRELATION_ID = "azure_event_correlation_id";
    public static final String AZURE_IDENTITY = "azure_identity";
    public static final String AZURE_EVENT_NAME = "azure_event_name";
    public static final String AZURE_EVENT_DETAILS = "azure_event_details";
    public static final String AZURE_EVENT_RESOURCE_CATEGORY = "azure_event_resource_category";
    /**
     * Initiating keys name the caller side of an event: application id, name and principal, plus
     * user IP and principal.
     */
    public static final String AZURE_INITIATING_APP_ID = "azure_initiating_app_id";
    public static final String AZURE_INITIATING_APP_NAME = "azure_initiating_app_name";
    public static final String AZURE_INITIATING_APP_PRINCIPAL_ID = "azure_initiating_app_principal_id";
    public static final String AZURE_INITIATING_APP_PRINCIPLE_NAME = "azure_initiating_app_principle_name";
    public static final String AZURE_INITIATING_USER_IP = "azure_initiating_user_ip";
    public static final String AZURE_INITIATING_USER_PRINCIPAL = "azure_initiating_user_principal";
    /**
     * Target keys carry their own prefix, so this value differs from AZURE_RESOURCE_ID.
     */
    public static final String AZURE_TARGET_RESOURCE_ID = "azure_target_resource_id";
    public static final String AZURE_TARGET_RESOURCE_NAME = "azure_target_resource_name";
    public static final String AZURE_TARGET_RESOURCE_TYPE = "azure_target_resource_type";
    public static final String AZURE_TARGET_RESOURCE_PRINCIPAL = "azure_target_resource_principal";
    public static final String AZURE_TARGET_RESOURCE_GROUP = "azure_target_resource_group";
    public static final String AZURE_MODIFIED_PROPERTIES = "azure_modified_properties";
}
