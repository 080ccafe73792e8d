package com.syvilix.desktop

/** same jar serves two products: run with -Dkage=true for the KAGE edition */
object Brand {
    val kage = System.getProperty("kage") == "true"
    /**
     * Test mode applies only to the KAGE edition; the flag alone does nothing otherwise.
     */
    val test = kage && System.getProperty("kage.test") == "true"
    /**
     * Test is checked before kage because a test run also has kage set.
     */
    val name = when { test -> "KAGE Test"; kage -> "KAGE"; else -> "Lucas AI" }
    val dir = when { test -> "KAGE-Test"; kage -> "KAGE"; else -> "LucasAI" }
    val icon = if (kage) "kage_icon.png" else "icon.png"
    // company logo for the KAGE edition
    val logo = if (kage) "kage_company.png" else "icon.png"
}
