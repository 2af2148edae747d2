package com.calnevia.purejiasu

// ktlint-disable
internal class VpnServiceExternalSyntheticApiModelOutline0
