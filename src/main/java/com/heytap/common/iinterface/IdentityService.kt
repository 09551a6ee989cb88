package com.heytap.common.iinterface

/**
 * Component key of the app's identity (IdentityProvider).
 */
interface IdentityService
