package com.dalvitro.evoandroid;

/** The fixed addresses are settings: a system property of the run (evo.*) overrides each default. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dalvitro.evoandroid";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1299;

    public static final String VERSION_NAME = "0.0.1-dev.1299";

    /** Remote update server base URL. */
    public static final String UPDATE_BASE_URL = System.getProperty("evo.update_base_url", "https://repo.example/repository/bin-dev");

    /** Whether remote update packages may be installed without Android PackageManager signature verification. */
    public static final boolean UPDATE_ALLOW_UNSIGNED = false;

    /** Personal OIDC issuer for native OAuth login. */
    public static final String PERSONAL_ISSUER = System.getProperty("evo.personal_issuer", "https://keycloak-dev.example/realms/main");

    /** Organization OIDC issuer for native OAuth login. */
    public static final String ORG_ISSUER = System.getProperty("evo.org_issuer", "https://org-keycloak-dev.example/realms/main");

    /** Bug-report gateway endpoint. */
    public static final String BUG_REPORT_URL = System.getProperty("evo.bug_report_url", "https://dispatch-dev.example");

    /** Privacy policy URL for the personal account. */
    public static final String PRIVACY_URL_PERSONAL = System.getProperty("evo.privacy_url_personal", "https://docs-dev.example/privacy/");

    /** Privacy policy URL for the organization account. */
    public static final String PRIVACY_URL_ORG = System.getProperty("evo.privacy_url_org", "https://org-docs-dev.example/privacy/");

    /** Whether this is a debug build. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** Whether development updates are enabled. */
    public static final boolean DEV_UPDATES = true;
}
