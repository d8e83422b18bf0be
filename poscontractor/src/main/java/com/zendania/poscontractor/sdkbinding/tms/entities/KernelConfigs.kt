package com.zendania.poscontractor.sdkbinding.tms.entities

/**
 * The EMV kernel's configuration from the TMS.
 */
class KernelConfigs
