/*
 * Holds one snapshot of a signed-in user's account, plan, device limits and entitlement as an
 * immutable value.
 */
package ru.dalsanor.android.auth

import java.time.Instant

/**
 * registeredDeviceId is the only nullable field; every other value must be supplied.
 */
data class AuthMeResult(
    val userId: String,
    val email: String,
    val planCode: String,
    val subscriptionStatus: String,
    val expiresUtc: Instant,
    val maxDevices: Int,
    val registeredDeviceLimit: Int,
    val registeredDeviceCount: Int,
    val activeVpnDeviceLimit: Int,
    val activeVpnDeviceCount: Int,
    val isEntitled: Boolean,
    val entitlementKind: String,
    val isDeviceBound: Boolean,
    val registeredDeviceId: String?,
)
