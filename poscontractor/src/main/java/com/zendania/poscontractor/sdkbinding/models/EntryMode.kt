package com.zendania.poscontractor.sdkbinding.models

/**
 * How the card was read: swiped, inserted, or tapped (contactless).
 */
enum class EntryMode {
    MAG,
    ICC,
    CTL
}
