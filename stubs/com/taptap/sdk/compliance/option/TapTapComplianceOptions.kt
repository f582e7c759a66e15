// Stand-in for the vendor SDK's age check options (a compliance service, not rebuilt).
package com.taptap.sdk.compliance.option

class TapTapComplianceOptions(val showSwitchAccount: Boolean, val useAgeRange: Boolean)
