/*
 * Holds the selected backend environment, a mutable global that defaults to UAT, and maps it to
 * the matching gateway base URL.
 */
package com.dratavia.ideallife

object AppConfig {

    enum class EnvironmentEnum {
        DEV, UAT, PROD
    }

    var environment: EnvironmentEnum = EnvironmentEnum.UAT

    fun getServerUrl(): String {
        return when (environment) {
            EnvironmentEnum.DEV -> "https://gateway-dev.example"
            EnvironmentEnum.UAT -> "https://gateway-uat.example"
            EnvironmentEnum.PROD -> "https://gateway.example"
        }
    }
}
