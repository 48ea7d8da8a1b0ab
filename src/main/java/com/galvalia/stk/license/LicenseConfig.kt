package com.galvalia.stk.license

/** License check configuration and the public key used to verify signed tokens. */
object LicenseConfig {
    const val URL = "https://licensing.example/crm/api/v1/app/license"

    /** Epoch seconds. */
    const val LEGACY_KEY_UNTIL = 1796428800L

    /** Re-check interval (seconds). */
    const val CHECK_EVERY_SEC = 3600L * 24

    const val OFFLINE_HINT_AFTER = 3

    const val OFFLINE_LOCK_DAYS = 0

    /**
     * APP_KEY and APP_LABEL spell the same name in lower and upper case, so change them together.
     */
    const val APP_KEY = "citsstk"
    const val APP_LABEL = "CITSSTK"

    /** PEM-encoded X.509 SubjectPublicKeyInfo (RSA). */
    const val PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyIu38irjCzMG8f3rKx1j\n6igP+OsLk/Ej3UiFJ8QNeAg33PvB8nAzvGnK8X+1pxYsq+KvHbC3+QYyU9U6u5j8\n5ocFTQE+C6hxkF4ybr5XihcItcUCtkma9AQjb4pTHdg9e5hGxiB3tYf5TvqXyguW\n017gn9OmBRLeYcJ7pz/272mKRz+P1mBQ1+RxP+oQqjer0gBiuLJZsRPCePOrZD3r\navsfiKW9/29rYtSn30Jiv2nM43l4amTvcyzKOw5RZPFsbVO0JjtG8oHTGLB1puRb\nhUKMUbFIqurVeJkwzgZeTuLojWbWiXreN/vrccEMiG7OfNLEKR71VamRquVEsFut\n8QIDAQAB\n-----END PUBLIC KEY-----"
}
